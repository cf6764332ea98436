/*
 * Drives each screen's row context menu for making a playlist track the default ringtone,
 * notification sound or alarm sound, then checks the service intent it starts, what that service
 * broadcasts and what lands in the media provider and the system settings. setUp registers the
 * provider under MediaStore.AUTHORITY, mounts storage, grants storage permission and starts the
 * screen before any test runs. The helpers chain in order: firstRow finds a row of a playback
 * type, choose picks the menu item and captures the SetRingtoneService intent, run executes that
 * service on the test thread and collects its single local broadcast, and assertSetTo follows the
 * new default Uri back to the inserted row and its file.
 */
package com.velnoVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * "Set as ringtone / notification sound / alarm sound" from a row's context menu, on each
 * screen started from its launcher entry. Menu groups 1, 2 and 3 stand for the three sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneTest
{
    /**
     * Both arrays are indexed by group - 1, so group 1 maps to TYPE_RINGTONE with IS_RINGTONE and
     * group 3 maps to TYPE_ALARM with IS_ALARM; the two arrays must keep the same order.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each inner array is one constructor argument, so the runner builds one test instance per
        // screen name and labels it with that name through "{0}".
        return Arrays.asList(new Object[][] {{"Audio600338"}, {"Audio601240"}, {"Audio601241"}, {"Audio601242"}});
    }

    /** Stand-in for the system's media provider: keeps the inserted rows and tells their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Rows keep insertion order, and insert hands back the 1-based position as the Uri's id.
         * For example, the second insert returns an id of 2, which row() reads as rows.get(1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri)
        {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The ContentValues object passed in is stored as it is, so assertSetTo reads back exactly
         * the columns the service inserted.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * The MIME type is answered from the MIME_TYPE column of the row the Uri's id points at.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Only insert keeps data: query returns no cursor, and update and delete report zero rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreStandIn media;
    private Activity activity;

    public SetRingtoneTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        // The returned instance is kept so assertSetTo can look up the rows that the service
        // inserts through the media authority.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Mounted storage and a granted storage permission are the defaults; refusesWithToasts and
        // asksForBothPermissionsThenSets change them within their own tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Launcher.start(screen).get();
        // Clearing the services recorded while the screen started means getNextStartedService
        // later returns only intents caused by the test's own menu picks.
        shadowOf(app).clearStartedServices();
    }

    /** Each of the three items on an asset track makes a copy of it that sound's default. */
    @Test
    public void setsAssetTrackAsEachSound() throws Exception
    {
        int row = firstRow(PlaybackType.ASSET);
        // Each pass consumes the next started service through choose, so the three intents and
        // their results are checked one at a time.
        for (int group = 1; group <= 3; group++) {
            Intent intent = choose(group, row);
            // The expected bytes are read from the asset folder named in the intent plus the row's
            // url, so the check follows whichever folder the screen sends.
            String folder = intent.getStringExtra("com.velnoVel.SetRingtoneService.AUDIO_FOLDER");
            assertSetTo(group, run(intent), app.getAssets().open(folder + "/" + item(row).url));
        }
    }

    /** A remote file is fetched from its address and set as the notification sound. */
    @Test
    public void setsRemoteTrack() throws Exception
    {
        int row = firstRow(PlaybackType.REMOTE);
        String address = item(row).url;
        // The expected bytes come from the local media folder at the URL's path; for example, a
        // URL path /audio/a.ogg is compared with stubs/server/media/audio/a.ogg.
        assertSetTo(2, run(choose(2, row)), Files.newInputStream(new File("stubs/server/media" + new URL(address).getPath()).toPath()));
    }

    /** A remote file that can't be had leaves the setting alone and answers ERROR. */
    @Test
    public void answersErrorForMissingFile() throws Exception
    {
        int row = firstRow(PlaybackType.REMOTE);
        // The adapter's item is changed in place, so the intent the screen builds carries an
        // address whose path names no file.
        item(row).url = "http://127.0.0.1:8765/audio/missing.ogg";
        assertEquals("com.velnoVel.SetRingtoneService.ERROR", run(choose(2, row)));
        // A null default notification Uri shows that no setting was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Without WRITE_SETTINGS the screen opens the system's screen, then asks for storage; granted, it sets. */
    @Test
    public void asksForBothPermissionsThenSets() throws Exception
    {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied and WRITE_SETTINGS is errored, so both checks fail on the alarm pick
        // of row 0.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(menuItem(3, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click take effect, so the settings request is recorded before
        // it is read.
        Launcher.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.velnoVel", settings.intent.getDataString());

        // The op is allowed before the result arrives, so the screen's check on return passes and
        // it moves on to asking for storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No service starts while storage is still ungranted.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same request code and permissions are handed back with a grant, which lets the
        // screen start the service for the alarm type.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra("com.velnoVel.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** A live stream, unmounted storage and the ringtone on a device without a phone radio are refused. */
    @Test
    public void refusesWithToasts()
    {
        // Row 0 is made LIVE for the first refusal and turned back into ASSET afterwards, so the
        // next steps reach the storage and phone checks instead.
        item(0).type = PlaybackType.LIVE;
        activity.onContextItemSelected(menuItem(2, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        item(0).type = PlaybackType.ASSET;

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type of NONE refuses only the ringtone (group 1), and its message carries no
        // sound name.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(menuItem(1, 0));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private AudioItem item(int row)
    {
        // The item comes from the adapter on the live list, so changes to its fields change what
        // the screen acts on.
        return ((PlaylistAdapter) Launcher.list(activity).getAdapter()).getItem(row);
    }

    private int firstRow(PlaybackType type)
    {
        int row = 0;
        // A linear scan from row 0 that expects the playlist to hold a row of this type.
        while (item(row).type != type) {
            row++;
        }
        return row;
    }

    private static RoboMenuItem menuItem(int group, int row)
    {
        // The RoboMenuItem's item id is the row index, and its group picks the sound.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Picks the menu item and returns the intent it starts. */
    private Intent choose(int group, int row)
    {
        activity.onContextItemSelected(menuItem(group, row));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the started service's work as the system would, and returns the answer it broadcast. */
    private String run(Intent intent)
    {
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.velnoVel.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.velnoVel.SetRingtoneService.ERROR");
        // The receiver is registered before the service runs, so its broadcast isn't missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent answer)
            {
                answers.add(answer.getAction());
            }
        }, filter);
        // The service is created and its onHandleIntent called directly on the test thread, so the
        // work finishes before Launcher.idle delivers the local broadcast.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        Launcher.idle();
        // Exactly one answer is expected, either RINGTONE_SET or ERROR.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private void assertSetTo(int group, String answer, InputStream track) throws Exception
    {
        assertEquals("com.velnoVel.SetRingtoneService.RINGTONE_SET", answer);
        // The default Uri for the group's type is mapped back to the inserted row; its flag and
        // DATA path are checked next.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group - 1]);
        ContentValues row = media.row(uri);
        assertTrue(row.getAsBoolean(FLAGS[group - 1]));
        assertArrayEquals(track.readAllBytes(), Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    private void setWriteSettings(int mode)
    {
        // The WRITE_SETTINGS app op is set for this process's uid and the app's package, which is
        // what the screen's permission check reads.
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
