/*
 * Runnable that, when run, removes the activity's dialog 3 and then shows a long toast saying the
 * track's info could not be got.
 */
package com.velnoVel;

import android.widget.Toast;

final class TrackInfoErrorTaskC implements Runnable {
    final Audio601241 activity;

    TrackInfoErrorTaskC(Audio601241 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
