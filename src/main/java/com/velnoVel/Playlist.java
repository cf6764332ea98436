package com.velnoVel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's playlist: its tracks, the current track, shuffle and repeat modes and the player's
 * state. One instance is shared by a screen, its playlist manager and AudioService.
 * PlaylistExpander builds playlists (from the resource arrays, or by expanding remote .m3u lists),
 * PlaylistLoader reads and writes the playlist file.
 */
public class Playlist
{
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the current track moves on: a user's step, or the end of a track (where ONE_TRACK
     * repeat keeps the same track).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** The owner screen's class name. */
    public String id;
    /** The asset folder: an asset track opens as folder + "/" + url. */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String version;
    public int trackPosition;
    /** The resource arrays the playlist was expanded from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    private final AudioItem[] items;
    private volatile int currentIndex = -1;
    /** The play order while shuffled: order[k] is the row played k-th. */
    private volatile int[] order;

    Playlist(List<AudioItem> items)
    {
        this.items = items.toArray(new AudioItem[0]);
    }

    /**
     * An expandable playlist has a track of type "playlist" (a remote list), so it is expanded
     * by the playlist manager; any other is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        return Arrays.asList(context.getResources().getStringArray(trackTypesResId)).contains("playlist");
    }

    /**
     * Called before two playlists are compared. A playlist keeps no shared state, so there is
     * nothing to reset.
     */
    public static void resetState()
    {
    }

    public int size()
    {
        return items.length;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.length;
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items[index] : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        return Arrays.asList(items).indexOf(item);
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.length; i++) {
            if ((url != null) && url.equals(items[i].url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same owner id), possibly another instance; false for null. */
    public boolean matches(Playlist other)
    {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very playlist. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /** The same tracks in the same rows. */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!AudioItem.isSameTrack(items[i], other.items[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The rows stay where they are; next and previous follow the
     * order while the mode is SHUFFLE.
     */
    public void shuffle()
    {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            rows.add(i);
        }
        Collections.shuffle(rows);
        int[] newOrder = new int[rows.size()];
        for (int k = 0; k < newOrder.length; k++) {
            newOrder[k] = rows.get(k);
        }
        order = newOrder;
    }

    /** The row played k-th; a SHUFFLE playlist that has no play order yet gets one. */
    private int rowAt(int k)
    {
        if (playlistMode == PlaylistMode.SHUFFLE && order == null) {
            shuffle();
        }
        return (playlistMode == PlaylistMode.SHUFFLE) ? order[k] : k;
    }

    /** Where the current row is in the play order, or -1. */
    private int positionOfCurrent()
    {
        for (int k = 0; k < items.length; k++) {
            if (rowAt(k) == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Steps back in the play order; before the first track it wraps round only when all tracks
     * repeat. Returns whether a track is selected.
     */
    public boolean previous()
    {
        if (items.length == 0) {
            return false;
        }
        int k = positionOfCurrent() - 1;
        if (k < 0) {
            k = (repeatMode == RepeatMode.ALL_TRACKS) ? items.length - 1 : 0;
        }
        currentIndex = rowAt(k);
        return true;
    }

    /**
     * Moves on in the play order. At the end of a track ONE_TRACK keeps it; after the last track
     * the list starts again only when all tracks repeat. Returns false when there is no next
     * track (the selection is then left alone).
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.length == 0) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int k = positionOfCurrent() + 1;
        if (k >= items.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            k = 0;
        }
        currentIndex = rowAt(k);
        return true;
    }

    /**
     * The state of a PlaylistExpander's or PlaylistLoader's run. Another thread may set it to
     * CANCELLED at any time; start and finish leave that alone.
     */
    static class Run
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop the run under way. */
        public volatile LoaderState state = LoaderState.PENDING;

        void start()
        {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        void finish()
        {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist. A screen sets the fields and either adds the tracks of its resource
     * arrays (withResources) or leaves it empty as the template that its manager expands; the
     * manager creates one with (id, folder) and calls expand on its worker thread. build()
     * returns null when the expansion failed.
     */
    public static class PlaylistExpander extends Run
    {
        public String id;
        public String folder;
        public ExpandMode expandMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String version;
        public int trackIndex = -1;
        public int trackPosition;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        private boolean failed;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String folder)
        {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds the tracks of the four arrays; their types are asset, remote or live.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources res = context.getResources();
            String[] f = res.getStringArray(filesResId);
            String[] t = res.getStringArray(titlesResId);
            String[] d = res.getStringArray(descriptionsResId);
            String[] ty = res.getStringArray(trackTypesResId);
            for (int i = 0; i < f.length; i++) {
                items.add(new AudioItem(f[i], t[i], d[i], typeOf(ty[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, fetching each "playlist" track's remote .m3u list
         * and putting its http entries in its place as remote tracks. Blocks (network).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            start();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("playlist".equals(trackTypes[i])) {
                        items.addAll(fetchList(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(trackTypes[i])));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            finish();
            return this;
        }

        /**
         * Reads an .m3u list: each http line is a track, titled by the #EXTINF line before it.
         */
        private List<AudioItem> fetchList(String address, String description) throws IOException
        {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        found.add(new AudioItem(line, (title != null) ? title : line, description, PlaybackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }

        private static PlaybackType typeOf(String token)
        {
            return PlaybackType.valueOf(token.toUpperCase(Locale.US));
        }

        /** The playlist, or null when the expansion failed. */
        public Playlist build()
        {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.folder = folder;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.trackPosition = trackPosition;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (playlist.isValidIndex(trackIndex)) {
                playlist.currentIndex = trackIndex;
            }
            return playlist;
        }

        /** May be called from another thread while expand runs. */
        public void cancel()
        {
            state = LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files: a JSON object with the save
     * time ("timestamp", ms), the playlist's fields and its tracks. A missing file raises
     * FileNotFoundException; a file that is no JSON playlist raises IOException.
     */
    public static class PlaylistLoader extends Run
    {
        /** When the file was saved (epoch ms); set by load. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** A loader that reads. */
        public PlaylistLoader()
        {
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException
        {
            start();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context)
        {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                            t.optString("description", null), PlaybackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.trackPosition = json.getInt("trackPosition");
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.version = json.optString("version", null);
                p.files = strings(json.optJSONArray("files"));
                p.titles = strings(json.optJSONArray("titles"));
                p.descriptions = strings(json.optJSONArray("descriptions"));
                p.trackTypes = strings(json.optJSONArray("trackTypes"));
                return p;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            start();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.putOpt("id", playlist.id);
                out.putOpt("folder", playlist.folder);
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("trackPosition", playlist.trackPosition);
                out.putOpt("description", playlist.description);
                out.putOpt("artwork", playlist.artwork);
                out.putOpt("author", playlist.author);
                out.putOpt("category", playlist.category);
                out.putOpt("version", playlist.version);
                out.putOpt("files", jsonArray(playlist.files));
                out.putOpt("titles", jsonArray(playlist.titles));
                out.putOpt("descriptions", jsonArray(playlist.descriptions));
                out.putOpt("trackTypes", jsonArray(playlist.trackTypes));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.putOpt("url", item.url);
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    t.put("type", item.type.name());
                    t.putOpt("artist", item.artist);
                    t.putOpt("album", item.album);
                    t.putOpt("year", item.year);
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                if (isCancelled()) {
                    return;
                }
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        private static JSONArray jsonArray(String[] array)
        {
            return (array != null) ? new JSONArray(Arrays.asList(array)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException
        {
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }

        /** Leaves a CANCELLED state alone. */
        private void fail()
        {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
