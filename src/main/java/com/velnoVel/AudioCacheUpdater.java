/*
 * Runs on the IntentService's worker thread, one request at a time. It reads the index file name,
 * address and path from the request and looks first for a map AudioCacheService has registered,
 * then for the file. It marks the address as a valid download and writes the map back. The result
 * broadcast carries the request's own extras.
 */
package com.velnoVel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velnoVel.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than AudioCacheService's current one (the
 * registered map, else its file) and saves that file; reports SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String EXTRA_KEY = "com.velnoVel.extra.KEY";
    public static final String EXTRA_PATH = "com.velnoVel.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(3, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Null means AudioCacheService has no map registered under this file name.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: the index starts empty, capped at the default cache size.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setFilePath creates the entry when the address is new, so the two calls after it
            // always find one.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setValid(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velnoVel.AudioCacheUpdater.broadcast." + result);
        // Copying every extra lets receivers match the result to its address, path and index file.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
