/*
 * Downloads each requested address to the requested path on the IntentService worker thread, one
 * request at a time, and reports through local broadcasts. Cancels are recorded on the main thread
 * in a static concurrent map keyed by address, and the worker reads that map before and during the
 * copy. A request counts as cancelled when a cancel for its address is stamped at or after the
 * request's own timestamp. Each broadcast carries every extra the request has gathered by then.
 */
package com.velnoVel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request for AudioCacheService, one after the other, and reports
 * each as DOWNLOADING, PROGRESS and then exactly one of DOWNLOADED, CANCELLED or ERROR, with the
 * request's extras echoed. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.velnoVel.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.velnoVel.FileDownloader.broadcast.";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velnoVel.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.velnoVel.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.velnoVel.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.velnoVel.extra.TOTAL_BYTES";

    /** Time of the latest cancel per address: requests made before it are dropped. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, before the queue, so that it reaches the download under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs as each intent arrives, while the worker may be busy, so the cancel is seen
        // mid-download instead of after it. A newer cancel for the same address overwrites the
        // older one; a missing timestamp is stored as 0.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The cancel still passes through the queue because super.onStartCommand enqueues every
        // intent; it was already handled above.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code != HttpURLConnection.HTTP_OK) {
                // The status line, for example "404 Not Found", is added to the request intent
                // itself, so the ERROR broadcast echoes it.
                broadcast("ERROR", intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, code + " " + connection.getResponseMessage()));
                return;
            }
            // Only the media type is compared, so "text/html; charset=UTF-8" is checked as
            // "text/html".
            if (type != null && refused.contains(type.split(";")[0].trim())) {
                broadcast("ERROR", intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, type));
                return;
            }
            // HttpURLConnection gives -1 when the length is unknown; PROGRESS then carries -1 as
            // the total.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked once per chunk of up to 8192 bytes, so a cancel stops
                // the copy after at most one more chunk read.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // The progress extras stay on the request intent, so the final DOWNLOADED or
                    // CANCELLED broadcast also carries the last byte counts.
                    broadcast("PROGRESS", intent.putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // Checked after the streams are closed, so the partial file can be deleted, and a
            // cancel that arrives after the last chunk still counts.
            if (isCancelled(intent)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            broadcast("ERROR", intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // With a request stamped 100, a cancel stamped 150 gives 150 >= 100, so it is cancelled; a
        // later request stamped 200 is not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** Sends the result under the given name, with all of the request's extras. */
    private void broadcast(String result, Intent request)
    {
        // The action is the prefix plus the result name, such as BROADCAST_PREFIX + "DOWNLOADED".
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
