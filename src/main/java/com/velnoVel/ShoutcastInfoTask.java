package com.velnoVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast-style server for its 7.html page, whose body holds
 * "current listeners,status,peak,max,unique,bitrate,song title". An answer that isn't such a
 * page, or no answer, is reported with its code and the stream's address, so that the screen
 * doesn't ask that address again.
 */
class ShoutcastInfoTask extends TrackInfoTask<String>
{
    /** The server answered, but not with a 7.html page. */
    static final int NOT_7HTML = -1;
    /** The server didn't answer (down, refused or timed out). */
    static final int NO_ANSWER = -3;
    /** Such servers send the stream itself to any client that doesn't look like a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /** A 7.html page is a few hundred bytes; more than this is not one (e.g. the stream). */
    private static final int MAX_PAGE = 16 * 1024;

    ShoutcastInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        String url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                page = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            fail(url, NO_ANSWER);
            return TrackInfo.empty();
        }
        TrackInfo info = page != null ? parse(page) : null;
        if (info == null) {
            fail(url, NOT_7HTML);
            return TrackInfo.empty();
        }
        return info;
    }

    /**
     * The figures of a 7.html page: the text between <body> and </body>, split at its first six
     * commas (the song title may hold commas). Null when the page isn't one.
     */
    static TrackInfo parse(String page)
    {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6];
        return info;
    }

    /**
     * The page's text, or null when it is longer than a 7.html page can be.
     */
    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_PAGE)
                    return null;
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
