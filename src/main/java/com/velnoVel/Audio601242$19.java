package com.velnoVel;

import android.widget.Toast;

        final class Audio601242$19
        implements Runnable
        {
                Audio601242$19(Audio601242 activity2) {
                        activity = activity2;
                }
                final Audio601242 activity;

                @Override
                public final void run() {
                        // The failure path closes dialog 3 and shows a long toast instead of
                        // dialog 2.
                        activity.removeDialog(3);
                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
        }
