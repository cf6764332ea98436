package com.velnoVel;

import android.widget.Toast;

final class Audio601241Helper19 implements Runnable {
    final /* synthetic */ Audio601241 this$0;

    Audio601241Helper19(Audio601241 activity) {
        this.this$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
