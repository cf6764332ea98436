package com.velnoVel;

import android.widget.Toast;

        final class TrackInfoErrorTaskD
        implements Runnable
        {
                TrackInfoErrorTaskD(Audio601242 activity) {
                        this.activity = activity;
                }
                final Audio601242 activity;

                @Override
                public final void run() {
                        // The failure path closes the progress dialog and shows a long toast instead of
                        // the info dialog.
                        activity.removeDialog(Audio601242.TRACK_INFO_PROGRESS_DIALOG);
                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
        }
