package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for a Shoutcast-style radio server (and the web host of the playlists' remote files),
 * which can't be had here. JDK only. On 127.0.0.1 it serves:
 * <ul>
 * <li>/audio/..., /lists/... : the files under its media folder;</li>
 * <li>/live : the live stream, the bytes of live.ogg in a loop, sent while the client listens
 * (at most LIVE_SECONDS per connection);</li>
 * <li>/7.html : the stream's statistics, "current listeners,status,peak,max,unique,bitrate,song
 * title" inside &lt;body&gt;, computed from its own /live connections, its max-listeners setting
 * and the bitrate and title that live.ogg's Vorbis headers give. Like the real servers, it sends
 * the stream instead to a client whose User-Agent doesn't look like a browser's.</li>
 * </ul>
 * Any other path: 404. Start (after mvn test-compile):
 * java -cp target/test-classes stubs.StandInServer [port=8765] [media=stubs/server/media] [maxListeners=32]
 */
public final class StandInServer
{
    /** How long one /live connection is served at most. */
    static final int LIVE_SECONDS = 600;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File media;
    private final int maxListeners;
    private final byte[] live;
    private final String title;
    private final int bitrate;
    /** Addresses of the clients listening to /live now, one entry per connection. */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;
    private final AtomicInteger statsRequests = new AtomicInteger();

    public StandInServer(int port, File media, int maxListeners) throws IOException
    {
        this.media = media.getCanonicalFile();
        this.maxListeners = maxListeners;
        live = Files.readAllBytes(new File(media, "live.ogg").toPath());
        title = vorbisTitle(live);
        bitrate = vorbisBitrate(live);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public StandInServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many times /7.html was asked for. */
    public int statsRequests()
    {
        return statsRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                statsRequests.incrementAndGet();
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                if (agent != null && agent.contains("Mozilla"))
                    send(exchange, 200, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
                else
                    stream(exchange);
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                File file = new File(media, path).getCanonicalFile();
                if ((path.startsWith("/audio/") || path.startsWith("/lists/")) && file.isFile()
                        && file.getPath().startsWith(media.getPath() + File.separator))
                    send(exchange, 200, path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/ogg", Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The 7.html page for the present state. */
    synchronized String statistics()
    {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<InetAddress>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends live.ogg in a loop, about at its bitrate, until the client leaves or time is up. */
    private void stream(HttpExchange exchange) throws IOException
    {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate) * 1000 / 8 / 4;
            long end = System.currentTimeMillis() + LIVE_SECONDS * 1000L;
            for (int at = 0; System.currentTimeMillis() < end; at = (at + chunk) % live.length) {
                out.write(live, at, Math.min(chunk, live.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client left, or the server stops.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** The TITLE comment of an Ogg Vorbis file's comment header; "" when there is none. */
    static String vorbisTitle(byte[] ogg)
    {
        int at = indexOf(ogg, "\u0003vorbis") + 7;
        if (at < 7)
            return "";
        at += 4 + le32(ogg, at);
        for (int count = le32(ogg, at), i = 0; i < count; i++) {
            int length = le32(ogg, at + 4);
            String comment = new String(ogg, at + 8, length, StandardCharsets.UTF_8);
            if (comment.toUpperCase(Locale.ROOT).startsWith("TITLE="))
                return comment.substring(6);
            at += 4 + length;
        }
        return "";
    }

    /** The nominal bitrate in kbps of an Ogg Vorbis file's identification header; 0 when unknown. */
    static int vorbisBitrate(byte[] ogg)
    {
        int at = indexOf(ogg, "\u0001vorbis");
        return at < 0 ? 0 : le32(ogg, at + 20) / 1000;
    }

    private static int indexOf(byte[] data, String text)
    {
        byte[] key = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i + key.length <= data.length; i++) {
            for (int j = 0; j < key.length; j++)
                if (data[i + j] != key[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static int le32(byte[] data, int at)
    {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File media = new File(args.length > 1 ? args[1] : "stubs/server/media");
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        new StandInServer(port, media, maxListeners).start();
        System.out.println("Stand-in Shoutcast-style server on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }
}
