package com.velnoVel;

import android.content.Context;

import com.velnoVel.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one CacheItem per remote address. AudioCacheService uses it on the
 * main thread, the screens' sync tasks and the saver and updater services on worker threads, so
 * every access is synchronized. Its file (audio_cache.dat, or a screen's older AudioNNNNNN_cache.dat,
 * in the app's private files) holds the entry count, then for each entry the address, the file
 * path, the valid flag, the status name and the saved position.
 */
public class AudioCacheMap
{
    /** Told when the map deletes a file because its entry was evicted. */
    public interface DeleteListener
    {
        void onFileDeleted(String from_uri, String to_path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The application, set by AudioCacheService: its files hold the downloads. */
    static Context context;

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Past maxSize entries the oldest entry is dropped and its downloaded file deleted.
     */
    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                if (eldest.getValue().valid && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** This map takes over the other map's entries; where both hold an address, the other's wins. */
    public synchronized void merge(AudioCacheMap other)
    {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** The address has a usable downloaded file. */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.valid;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    /** The file of a tracked address; a stored path (what the screens pass) is its own file. */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : key;
    }

    public String getFileName(String key)
    {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String path)
    {
        item(key).filePath = path;
    }

    /** A path in the cache folder, unique per address, that keeps the address's file name. */
    public String createFilePath(String key)
    {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    /** The app-specific external folder for downloads, or the private files folder without one. */
    public String getDirectory()
    {
        File dir = context.getExternalFilesDir("audio");
        return (dir != null ? dir : new File(context.getFilesDir(), "audio")).getPath();
    }

    public synchronized CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    /** Adds the entry if the address is new; tells the statusListener when the status changes. */
    public void setStatus(String key, CacheStatus status)
    {
        StatusListener listener = statusListener;
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setValid(String key, boolean valid)
    {
        item(key).valid = valid;
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheStatus status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The entry of the address, or an empty one. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Reads the map from the app's private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.filePath = in.readUTF();
                item.valid = in.readBoolean();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /** Writes the map to the app's private file. */
    synchronized void write(Context context, String fileName) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filePath);
                out.writeBoolean(entry.getValue().valid);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }
}
