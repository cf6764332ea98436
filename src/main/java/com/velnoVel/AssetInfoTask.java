package com.velnoVel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the screen as an AssetFileDescriptor, with
 * MediaMetadataRetriever, and closes the descriptor; TrackInfo.empty() when they can't be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds)
    {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
