package com.velnoVel;

import android.widget.Toast;

/**
 * Removes the fetch dialog and shows a long toast; no info dialog opens.
 */
final class TrackInfoErrorTaskA implements Runnable
{
    TrackInfoErrorTaskA(Audio600338 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600338.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio600338 audio;
}
