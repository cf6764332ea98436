/*
 * Checks how ShoutcastInfoTask reads 7.html pages and how it reports failed fetches. The static
 * parse takes the text between body tags in either case, reads six integers and keeps everything
 * after the sixth comma as the description; any other shape gives null. The failure test runs the
 * task's background work inline, then idles the main looper so the callbacks are recorded in
 * order.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules by which ShoutcastInfoTask reads a 7.html page and reports an answer that isn't one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest
{
    @Test
    public void bodySplitsAtTheFirstSixCommas()
    {
        TrackInfo info = ShoutcastInfoTask.parse("<HTML><meta><BODY>3,0,7,50,2,128,Band, The - Song</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song", info.getDescription());
        // Nothing after the sixth comma gives an empty description rather than null.
        assertEquals("", ShoutcastInfoTask.parse("<body>1,1,1,9,1,64,</body>").getDescription());
    }

    @Test
    public void otherPagesAreNot7Html()
    {
        assertNull(ShoutcastInfoTask.parse("<html><body>404 Not Found</body></html>"));
        // Without body tags the page is rejected, as it is with only six fields or a non-numeric
        // field.
        assertNull(ShoutcastInfoTask.parse("1,1,1,9,1,64,Song"));
        assertNull(ShoutcastInfoTask.parse("<body>1,1,1,9,1,64</body>"));
        assertNull(ShoutcastInfoTask.parse("<body>1,1,one,9,1,64,Song</body>"));
    }

    /** An error answer and no answer are both reported with their code and the stream's address, then empty info. */
    @Test
    public void failuresReportCodeAndStreamAddress() throws Exception
    {
        // The AsyncTask executor runs the work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which is read back to build the stream
        // address.
        HttpServer icecast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icecast.createContext("/", exchange -> {
            // A 404 with length -1 sends no body; the task reports code -1 and then empty info.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        icecast.start();
        String stream = "http://127.0.0.1:" + icecast.getAddress().getPort() + "/stream";
        assertEquals("[error " + stream + " -1, info empty]", run(stream));
        // Once the server is stopped the connection fails, and the task reports code -3.
        icecast.stop(0);
        assertEquals("[error " + stream + " -3, info empty]", run(stream));
    }

    private static String run(String stream)
    {
        List<String> calls = new ArrayList<>();
        new ShoutcastInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
                // Identity comparison: "info empty" is recorded only for the same instance that
                // TrackInfo.empty() returns.
                calls.add(info == TrackInfo.empty() ? "info empty" : "info");
            }

            @Override
            public void onError(String url, int code)
            {
                calls.add("error " + url + " " + code);
            }
        }).execute(stream);
        // The task's results are delivered through the main looper, so idling it runs the
        // callbacks before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return calls.toString();
    }
}
