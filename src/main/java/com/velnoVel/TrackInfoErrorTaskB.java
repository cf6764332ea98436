package com.velnoVel;

import android.widget.Toast;

/**
 * Removes the busy dialog and shows a long toast; no info dialog opens.
 */
final class TrackInfoErrorTaskB implements Runnable
{
    TrackInfoErrorTaskB(Audio601240 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio601240.BUSY_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio601240 audio;
}
