package com.velnoVel;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a file that isn't an asset (a remote address) with MediaMetadataRetriever;
 * TrackInfo.empty() when they can't be read.
 */
class FileInfoTask extends TrackInfoTask<String>
{
    FileInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
