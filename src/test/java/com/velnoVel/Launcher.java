package com.velnoVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

/**
 * Test host: starts a screen the way the launcher does (its MAIN/LAUNCHER entry of the manifest)
 * and plays the system's part: binds the real AudioService and AudioCacheService, and hands each
 * playlist manager intent the screens start to a new manager instance (CANCEL through
 * onStartCommand, the others to its worker method), then the main looper delivers the broadcasts. The stand-in server of
 * stubs/ serves the remote addresses.
 */
final class Launcher
{
    /**
     * The thread that keeps the stand-in server: it stops the server when interrupted. A thread is
     * found JVM-wide by its name, so every Robolectric sandbox (each has its own copy of this
     * class) sees the one server that holds the port.
     */
    private static final String SERVING = "stand-in server keeper";

    private Launcher()
    {
    }

    private static Thread keeper()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (SERVING.equals(thread.getName())) {
                return thread;
            }
        }
        return null;
    }

    static synchronized void serve() throws Exception
    {
        if (keeper() == null) {
            final StandInServer server;
            try {
                server = new StandInServer(8765, new File("stubs/server/media"), 32).start();
            } catch (BindException e) {
                return; // a test serves the port itself
            }
            Thread keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    server.stop();
                }
            }, SERVING);
            keeper.setDaemon(true);
            keeper.start();
        }
    }

    /** Stops the stand-in server started by serve(), if any; the next serve() starts it afresh. */
    static synchronized void stopServing() throws InterruptedException
    {
        Thread keeper = keeper();
        if (keeper != null) {
            keeper.interrupt();
            keeper.join();
        }
    }

    /** Resolves the screen's launcher entry and starts it; the playlist work started is done. */
    static ActivityController<? extends Activity> start(String screen) throws Exception
    {
        ActivityController<? extends Activity> controller = launch(screen);
        settle();
        return controller;
    }

    /** Runs the manager intents started so far (and those they lead to), delivering broadcasts. */
    static void settle() throws Exception
    {
        idle();
        while (runNext() != null) {
        }
    }

    /** Resolves the screen's launcher entry and starts it, leaving the managers' work queued. */
    static ActivityController<? extends Activity> launch(String screen) throws Exception
    {
        serve();
        // Every bind names AudioService, but the plain one of AudioCacheService.
        Application app = RuntimeEnvironment.getApplication();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
                idle();
                return controller;
            }
        }
        throw new AssertionError("no MAIN/LAUNCHER entry for " + screen);
    }

    /**
     * Runs the next playlist manager intent started (other services' intents are passed over)
     * and delivers the broadcasts; returns it, or null when none is left.
     */
    static Intent runNext() throws Exception
    {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                run(intent);
                return intent;
            }
        }
        return null;
    }

    static void run(Intent intent) throws Exception
    {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service manager = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        if (intent.getAction().endsWith(".CANCEL")) {
            manager.onStartCommand(intent, 0, 1);
        } else {
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(manager, intent);
        }
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    /** The options menu, as the action bar holds it. */
    static Menu menu(Activity screen)
    {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    static RecyclerView list(Activity screen)
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Lays the list out in the given height, as a window of that size would. */
    static void layout(RecyclerView list, int height)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** What the list's rows show: "title | description" each (all rows laid out). */
    static List<String> rows(Activity screen)
    {
        RecyclerView list = list(screen);
        layout(list, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }
}
