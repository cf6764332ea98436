package com.velnoVel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info for the info dialog. The failure, if any, and
 * then the result reach the callback on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    private final TrackInfoCallback callback;
    /** Set by a run that failed: the address it asked and the failure's code. */
    private String failedUrl;
    private int failureCode;

    TrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Records a failure of this run, reported before its result.
     */
    void fail(String url, int code)
    {
        failedUrl = url;
        failureCode = code;
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (failedUrl != null)
            callback.onError(failedUrl, failureCode);
        callback.onTrackInfo(info);
    }

    /**
     * The title, artist, album and year tags of the retriever's source.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.description = title != null ? title : "";
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Frees the retriever; a failure to do so changes nothing for the result.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
