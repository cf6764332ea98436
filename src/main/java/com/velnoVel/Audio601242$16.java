package com.velnoVel;

        final class Audio601242$16
        implements DownloadListener.PlaylistLoadListener
        {
                Audio601242$16(Audio601242 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void onLoaded(DownloadResult download) {
                        // Passes the downloaded result and the item on to Audio601242.access$2900.
                        Audio601242.access$2900(activity, item, download);
                }

                @Override
                public final void onError(String html, int errorId) {
                        // Only error ids -3 and -1 keep the returned html. Every other error is
                        // ignored here.
                        if(errorId == -3 || errorId == -1) {
                                activity.errorHtml = html;
                        }
                }
        }
