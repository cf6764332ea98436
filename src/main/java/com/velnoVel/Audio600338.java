/*
 * Shows one playlist screen: an audio list in a RecyclerView with play, pause, seek, previous,
 * next, shuffle and repeat controls, where playback runs in a bound AudioService and download
 * state comes from a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio600338_PlaylistManager, whose results
 * come back as local broadcasts that replace the playlist field and hand it to the player. Both
 * services are bound and four receivers registered in onStart, then released in onStop. Most UI
 * updates first check isCurrentPlaylistActive, so the controls follow the player only while it
 * holds a playlist that matches this screen's. A long press on a row opens actions for track info
 * (fetched by async tasks behind a progress dialog), ringtone setting after permission steps,
 * sharing, playback and cache downloads; repeat and shuffle modes persist in shared preferences.
 */
package com.velnoVel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control clicks through onClick, and row taps and row context menus from the
 * PlaylistAdapter that refreshPlaylistAdapter creates with this activity as both listeners.
 */
public class Audio600338
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

  /* ------------------------------------------------------------------------
   * Fields
   */
  int                         themeId                = -1;
  /**
   * Set once in onCreate; every receiver in onStart and onStop is registered and unregistered
   * through this manager, so they only see app-local broadcasts.
   */
  private LocalBroadcastManager broadcastManager;
  private static boolean      flagEnabled            = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable delegates to it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


  /* ------------------------------------------------------------------------
   * Protected
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio600338_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }



  /* ------------------------------------------------------------------------
   * Private
   */
  private static final int    CONTEXT_MENU_RINGTONE             = (1);
  private static final int    CONTEXT_MENU_NOTIFICATION_SOUND   = (2);
  private static final int    CONTEXT_MENU_ALARM_SOUND          = (3);
  private static final int    CONTEXT_MENU_SHARE                = (4);
  private static final int    CONTEXT_MENU_TRACK_INFO           = (6);
  private static final int    CONTEXT_MENU_DOWNLOAD_AND_PLAY    = (11);
  private static final int    CONTEXT_MENU_DOWNLOAD             = (12);
  private static final int    CONTEXT_MENU_CANCEL_DOWNLOAD      = (13);
  private static final int    CONTEXT_MENU_PLAY                 = (14);
  private static final int    CONTEXT_MENU_PLAY_NOW             = (15);
  private static final int    CONTEXT_MENU_PAUSE                = (16);
  private static final int    CONTEXT_MENU_STOP                 = (17);
  private static final int    CONTEXT_MENU_RESET_POSITION       = (18);
  private static final int    CONTEXT_MENU_DELETE               = (19);

  /**
   * Each code names the sound type to set, so whichever callback completes the permission flow can
   * map it back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private static final int    RINGTONE_WRITE_REQUEST_CODE           = 1;
  private static final int    NOTIFICATION_SOUND_WRITE_REQUEST_CODE = 2;
  private static final int    ALARM_SOUND_WRITE_REQUEST_CODE        = 3;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult; it differs
   * from the three permission codes above, so the two kinds of result can't be confused.
   */
  private static final int    REQUEST_CHANGE_SETTINGS        = 50;

  /**
   * Managed dialog ids passed to showDialog; onCreateDialog builds each once and onPrepareDialog
   * fills or starts it on every show.
   */
  static final int    DIALOG_TRACK_INFO              = 2;
  static final int    DIALOG_FETCH_TRACK_INFO        = 3;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * A new task is made for each cache BROADCAST_LOADED; onStop cancels the current one.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Final and created with the activity, unlike the other receivers, because onStart registers it
   * and onStop unregisters it on every pass.
   */
  private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private Playlist playlist;
  private AudioCacheControl pendingTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  /**
   * True while the track info dialog is open. It is saved in the instance state, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The six texts and the scroll offset below are what the track info dialog shows;
   * onSaveInstanceState stores them and onCreate reads them back, so a restored dialog shows the
   * same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched; it stays non-null from the menu choice until the fetch
   * ends or is cancelled, and it is saved as "GettingTrackInfo" so a recreated screen restarts the
   * fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * These two hold a pending sound request across the settings screen and the permission dialogs;
   * -1 in either means nothing is pending, and every end of the flow resets both.
   */
  private int permissionRequestCode = -1;
  private int contextTrackIndex = -1;
  private PlaybackType playerType = PlaybackType.STREAM;
  private boolean changingConfig;
  /**
   * True when the track list has to go through the playlist manager (load or expand) rather than
   * being built directly from resources; it also decides whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and refreshPlaylistAdapter, which play track 0 when it is set and
   * then clear it.
   */
  private boolean needsPlaylistSync;
  private int toolbarColor;
  /**
   * Tints for the controls: applyColors recomputes both, accent for play, pause, next, previous
   * and times, default for the inactive shuffle and repeat icons.
   */
  private int accentColor        = -536870913;
  private int defaultColor       = -536870913;
  /**
   * serviceBound is set only once the connection arrives, while bindRequested is set as soon as
   * bindService is called, so onStart doesn't bind twice while a connection is still pending.
   */
  private boolean serviceBound   = false;
  private boolean bindRequested  = false;
  private boolean cacheBound;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Switches for the context menu entries; all four start true and are read both when building the
   * menu and when handling a choice.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  /**
   * Which visibility the next blink tick applies; it flips after each tick.
   */
  private boolean blinkVisible = false;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
   * starts the animation once the item is found. It is kept in the saved state.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  private boolean showShareAction = true;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here run on
   * the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * The running info fetch; it is cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared against stream URLs in isNewMetadataUrl and saved under "LastBad7Html"; volatile, so
   * a write from any thread is visible to the UI thread.
   */
  volatile String lastBadHtml;
  private int displayRotation = -1;
  /**
   * Track to start from the "AutoPlayTrack" launch extra, -1 for none. onServiceConnected or
   * refreshPlaylistAdapter plays it, whichever first has both a playlist and the service, and then
   * resets it so it plays only once.
   */
  private int autoPlayTrackIndex = -1;


  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder has to be a ServiceBinder; the reference's get() result may be null, which the
      // checks below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // The controls are refreshed before the playlists are reconciled, so they show the service's
      // state right away.
      updatePlaybackUi();
      if (audioService != null && isCurrentPlaylistActive()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          startTimeBlink();
        }
      }
      // With an empty service the screen's list is handed over without auto start. With an
      // equivalent list the screen adopts the service's instance, so both share one object and the
      // rows show the player's current index. A service playing some other list is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending auto-play track wins over the sync request, and both flags are cleared so
        // neither fires again on a later reconnect.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          needsPlaylistSync = false;
        } else if (needsPlaylistSync) {
          playTrack(0);
          needsPlaylistSync = false;
        }
      }
      // Redrawn here because getShuffleMode and getRepeatMode can fall back to playlist or service
      // values that were only just set.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;
      // The shared cache file is selected before mergeAndDelete is called with this screen's own
      // cache file name.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio600338_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The pending cache control only applies to this connection, so it is dropped with it.
      pendingTask = null;
    }
  };

  /**
   * Each tick of the BlinkTimer toggles the current-time view, making the time flash while
   * playback is paused; startTimeBlink and stopTimeBlink drive it.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public void run()
      {
        // Ticks are ignored until the time view has been looked up.
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Polls the player once a second and moves the seek bar and current-time label; updatePlaybackUi
   * starts it.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
        if (audioService == null) {
          return;
        }
        if (seekBar == null) {
          return;
        }
        // A position of -1 means the player has none, so the label shows "0:00" instead of a
        // formatted time.
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // It reschedules itself only while playing, so the polling chain ends on its own after a
        // pause or stop.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    };

  /**
   * Before API 23 (M) no runtime grant is needed to write system settings, so the result stays
   * true there.
   */
  private boolean canWriteSystemSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Callback for the live stream's task and for the failure paths. The task reference and
   * pendingTrackItem are cleared first, so a later save or rotation does not start the fetch
   * again.
   */
  void showTrackInfo(final AudioItem itemSnap, final TrackInfo info)
  {
    // Both are cleared before the handler check, so even an early return leaves no fetch pending.
    metadataTask = null;
    pendingTrackItem = null;

    if (handler == null) {
      return;
    }

    // Posting moves all dialog and field changes onto the UI thread, whichever thread calls this.
    handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // removeDialog also drops the progress dialog from the managed set, so it is not
            // reshown after a rotation.
            removeDialog(DIALOG_FETCH_TRACK_INFO);
            // The empty case is a reference check against the object TrackInfo.empty() returns;
            // then only the item title shows and the stream block is blank, so its section hides.
            if ((info == null) || (info == TrackInfo.empty())) {
              trackInfoTitle = itemSnap.title;
              trackInfoShoutcast = "";
            } else {
              // The description follows the title after a blank line, e.g. title "Radio" and
              // description "Jazz" give "Radio", an empty line, then "Jazz".
              String lineSep = System.getProperty("line.separator");
              if (info.getDescription().length() > 0) {
                trackInfoTitle = itemSnap.title + lineSep + lineSep + info.getDescription();
              } else {
                trackInfoTitle = itemSnap.title;
              }
              // Five lines: online when streamStatus is non-zero and offline when it is 0, then
              // current and unique listeners, peak, maximum and bitrate, each through its format
              // string.
              trackInfoShoutcast =
                  getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                  + lineSep +
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                  + lineSep +
                  getString(R.string.metadata_peak_listeners, info.peakListeners) +
                  lineSep +
                  getString(R.string.metadata_max_listeners, info.maxListeners) +
                  lineSep +
                  getString(R.string.metadata_bitrate, info.bitrate);
            }
            // Stream info has no artist, album or year, so these are cleared to hide those
            // sections instead of showing values left from an earlier track.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = itemSnap.description;
            // Fresh info starts at the top; only a restored dialog reuses a saved offset.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // The flag has to be set before showDialog, because onPrepareDialog fills the views
            // only when it is true.
            showDialog(DIALOG_TRACK_INFO);
            isNewMetadataUrl(itemSnap.url);
          }
        });
  }

  /**
   * Returns false for a null URL or one equal to lastBadHtml; onPrepareDialog then shows empty
   * info for the stream instead of starting a network task.
   */
  private boolean isNewMetadataUrl(final String url)
  {
    if (url == null) {
      return false;
    }
    if (url.equals(lastBadHtml)) {
      return false;
    }
    return true;
  }

  /**
   * Checks, in order, storage, playlist, index, live stream and, for ringtones only, phone
   * capability; each failure shows a toast and returns. When all pass it starts SetRingtoneService
   * with the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    final Intent intent;
    final AudioItem item;

    if (!isStorageMounted()) {
      // ringtoneTypeName throws for any type other than the three RingtoneManager constants, so
      // callers must pass one of those.
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    } else {
      item = null;
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLive()) {
      String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    // Devices without telephony may still set notification and alarm sounds; only a ringtone is
    // refused.
    if (!isPhoneDevice()) {
      if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
    }
    intent = new Intent(this, SetRingtoneService.class);
    // The item travels as a Parcelable extra, the same way onCreate reads it back from the saved
    // state.
    intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.velnoVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * The framework calls this once per id until removeDialog; the content is filled in
   * onPrepareDialog, so a reused dialog still shows current data.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                  // Both closing paths clear the flag, so a closed dialog isn't filled or restored
                  // again.
                  showingTrackInfo = false;
                }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                  showingTrackInfo = false;
                }
              })
            .create();
        break;
      case DIALOG_FETCH_TRACK_INFO: {
        // Indeterminate while one of the info tasks runs; cancelling it (e.g. with Back) stops the
        // task.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              // With no task running the cancel only closes the dialog; with one, the task is
              // stopped, the pending item dropped and the dialog removed so a restore won't start
              // it again.
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_FETCH_TRACK_INFO);
              }
            }
          });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs before each show. For the progress dialog it picks and starts a fetch task from the
   * pending item's type; for the info dialog it fills each section from the trackInfo fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_FETCH_TRACK_INFO:
        // The do/while(false) lets each branch break to the shared return once its task is
        // started.
        do {
          final AudioItem itemSnap = pendingTrackItem;
          // Without a pending item nothing can be fetched; the removal is posted so it runs after
          // this prepare call returns rather than inside it.
          if (itemSnap == null) {
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_FETCH_TRACK_INFO);
                }
              });
            }
            return;
          }
          // Live streams query their stream URL with ShoutcastInfoTask; a URL refused by
          // isNewMetadataUrl goes straight to showTrackInfo with empty info.
          if (itemSnap.type.isLive()) {
            if (!isNewMetadataUrl(itemSnap.url)) {
              showTrackInfo(itemSnap, TrackInfo.empty());
              break;
            }

            // The item stays pending while the task runs, so onSaveInstanceState can keep it if
            // the screen is recreated.
            pendingTrackItem = itemSnap;
            TrackInfoCallback callback = new ShoutcastInfoCallbackA(this, itemSnap);
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
            metadataTask = shoutcastTask;
            shoutcastTask.execute(itemSnap.url);
            break;
          }

          pendingTrackItem = itemSnap;
          TrackInfoCallback callback = new TrackInfoCallbackA(this, itemSnap);
          // Bundled assets are read through a file descriptor; other items are read by
          // FileInfoTask from their URL.
          if (itemSnap.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            metadataTask = assetTask;
            try {
              String assetFileName = itemSnap.url;
              // Restored after recreation, this can run before an expandable playlist has loaded
              // again; the screen's own folder stands in for it.
              String assetFolder = (playlist != null) ? playlist.folder : "Audio600338/playlist_0";
              // With folder "Audio600338/playlist_0" and URL "track1.mp3" the asset opened is
              // "Audio600338/playlist_0/track1.mp3"; an empty or null folder leaves the bare URL.
              if ((assetFolder != null) && (!"".equals(assetFolder))) {
                assetFileName = assetFolder + "/" + assetFileName;
              }
              // openFd throws an IOException when the asset can't be opened as a descriptor, e.g.
              // when it is missing or stored compressed.
              AssetFileDescriptor afd = getAssets().openFd(assetFileName);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    showTrackInfo(itemSnap, TrackInfo.empty());
                  }
                });
              }
            }
          } else {
            FileInfoTask fileTask = new FileInfoTask(callback);
            metadataTask = fileTask;
            fileTask.execute(itemSnap.url);
          }
        } while (false);

        return;
      case DIALOG_TRACK_INFO:
        // Nothing is filled until showTrackInfo or a restored state has set the flag and the view
        // exists.
        if (!showingTrackInfo) {
          return;
        }
        if (trackInfoView == null) {
          return;
        }
        // Each section (title, artist, album, year, stream, description) has a heading, a divider
        // and a text view; an empty or null value hides all three, and any view missing from the
        // layout is skipped.
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            // A blank title still shows a line, using the "no title" string.
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted rather than done here, so it runs after the new text is set;
            // the offset is 0 for fresh info or the saved value after recreation.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                  @Override public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        }
    }
  }

  /**
   * Gives the localized name used in the error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    String result = "";
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * Counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager and
   * other phone types (e.g. SIP) also count as a phone.
   */
  private boolean isPhoneDevice()
  {
    boolean result;

    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    if (telephonyManager == null) {
      result = true;
    } else {
      switch (telephonyManager.getPhoneType())
      {
        case TelephonyManager.PHONE_TYPE_NONE:
          result = false;
          break;
        case TelephonyManager.PHONE_TYPE_GSM:
        case TelephonyManager.PHONE_TYPE_CDMA:
          result = true;
          break;
        default:
          result = true;
          break;
      }
    }
    return result;
  }

  /**
   * Only the fully mounted state passes; read-only external storage counts as unavailable.
   */
  private static boolean isStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A grant continues with the track stored in contextTrackIndex, mapping the request code back to
   * its sound type. A denial, or an empty result array from an interrupted request, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case RINGTONE_WRITE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(contextTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_SOUND_WRITE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(contextTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_SOUND_WRITE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(contextTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared after every branch, the default one included, so no stale request survives.
    permissionRequestCode = -1;
    contextTrackIndex = -1;
  }

  /**
   * False when the cache service isn't bound or the name is null or empty; otherwise the cache
   * service resolves the name to a path and the file must exist.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /*
   * Hands the given playlist to the service, keeping the service's current
   * track selected when it still plays an equivalent playlist.
   */
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    // Nothing is handed over without both a service and a new list.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist oldPlaylist = audioService.getPlaylist();
    if (oldPlaylist != null) {
      Playlist.resetState();
      // Callers assign the playlist field first, so the test compares with the new list. When the
      // service already holds an equal list, nothing is carried over; when its list doesn't even
      // match, the service keeps it and this returns without handing anything over.
      if (!oldPlaylist.isEqualTo(playlist)) {
        if (!oldPlaylist.matches(newPlaylist)) {
          return;
        }
        int oldIndex = oldPlaylist.getCurrentIndex();
        // The old index is trusted only when it still points at the service's current item.
        // Otherwise the current item is looked up in the new list, first as an item and then by
        // URL; -1 means it isn't there and the new list keeps its own index.
        if ((oldIndex == -1) || (!AudioItem.isSameTrack(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            oldIndex = newPlaylist.indexOf(currentItem);
            if (oldIndex == -1) {
              oldIndex = newPlaylist.indexOfUrl(currentItem.url);
            }
          } else {
            oldIndex = -1;
          }
        }
        if (newPlaylist.isValidIndex(oldIndex)) {
          newPlaylist.setCurrentIndex(oldIndex);
        }
      }
      // The new list takes the player's state, so rows show playing or paused at once.
      newPlaylist.state = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    // startIndex goes back to 0 on every hand-over, the same as in every other place the playlist
    // is set.
    audioService.startIndex = 0;
  }

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
   * list and goes to the player, an unloaded one triggers an expand, and an expand error ends the
   * refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the field is replaced: true only when the service is bound and holds
        // no list or one matching the old list, so a service that was following this screen moves
        // on to the new one.
        boolean serviceUsesPlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          serviceUsesPlaylist = false;
        }
        // Modes are read before the replacement, so the new list takes the user's current settings
        // rather than whatever it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode mode = getShuffleMode();
        Playlist newplaylist = Audio600338_PlaylistManager.getCurrentPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = mode;
          attachPlaylistToService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A freshly loaded list is written back through the manager at once.
          savePlaylist();
          if (serviceUsesPlaylist) {
            // A service that followed this screen is given the new list even when
            // attachPlaylistToService returned early because the lists no longer match.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isCurrentPlaylistActive())) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              startTimeBlink();
            }
          }
        }
        return;
      }

      // No stored list could be loaded, so it is rebuilt from the resource arrays.
      if ("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }

      // Same handling as a load, except nothing is saved here (the expand request already asks the
      // manager to save) and the refresh animation stops even when no list came back.
      if ("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceUsesPlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          serviceUsesPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode mode = getShuffleMode();
        Playlist newplaylist = Audio600338_PlaylistManager.getCurrentPlaylist();
        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = mode;
          attachPlaylistToService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }

      if ("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }

      // The status extra has to be a PlaylistStatus name, since valueOf throws on any other value;
      // only an expand error changes the UI.
      if ("com.velnoVel.Audio600338.PlaylistManager.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.STATUS");
        if (text != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status)
          {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Applies the player's broadcasts to the controls; everything is ignored unless the player holds
   * this screen's playlist, which also covers an unbound service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isCurrentPlaylistActive()) {
        return;
      }

      if ("com.velnoVel.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.velnoVel.extra.STATE");
        intent.getIntExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlayerState name. valueOf throws on a null or unknown value.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button, stops any blink and resets the
          // position to 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            setPlayButtonsVisible(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // onStop drops the seek bar reference, so it is looked up again here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            setPlayButtonsVisible(false);
            stopTimeBlink();
            // A shown title other than "no track" is blanked; "no track" itself is left as it is.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing does a full refresh, which also restarts the one-second progress polling.
            updatePlaybackUi();
            setPlayButtonsVisible(true);
            stopTimeBlink();
            break;
          case Paused:
            setPlayButtonsVisible(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so each row's playing state follows the
        // player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.velnoVel.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          return;
        }
        // A missing extra reads as 0 and resets the bar to the start.
        int currentPosition = intent.getIntExtra("com.velnoVel.extra.SEEK_POSITION", 0);
        seekBar.setProgress(currentPosition);
        setCurrentTimeText(TimeFormatter.format(currentPosition));
        return;
      }

      if ("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.velnoVel.extra.NOW_PLAYING_TEXT");
        // An empty text shows "no track". When the player is stopped and the title isn't already
        // "no track", the title is blanked instead, matching the Stopped case above.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlayerState.Stopped) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
        return;
      }

      if ("com.velnoVel.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.velnoVel.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.velnoVel.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
        return;
      }
    }
  }

  /**
   * Registered for both of SetRingtoneService's result actions; neither changes anything here.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.velnoVel.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // no-op
      }
      else if ("com.velnoVel.SetRingtoneService.ERROR".equals(action))
      {
        // no-op
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    /**
     * A loaded cache index is checked against the files and the player; every status change
     * redraws the rows.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
      if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
        // doInBackground reads the activity field, so it is set before execute.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio600338.this;
        cacheSyncTask.execute();
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Builds the share text for an item. With title "Song", album "A", no artist and year "1999" the
   * inner text is "Song (A, 1999)"; with no extras it is just "Song"; with no title it falls back
   * to the URL. The result is always wrapped in the "listening to" string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlayingText = "";
    if (item != null) {
      String name = item.title;
      if ((name != null) && (name.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          nowPlayingText = name + " (";
          if (hasAlbum) {
            nowPlayingText += album;
            if (hasArtist) {
              nowPlayingText += ", " + artist;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else {
            if (hasArtist) {
              nowPlayingText += artist;
              if (hasYear) {
                nowPlayingText += ", " + year;
              }
            } else {
              if (hasYear) {
                nowPlayingText += year;
              }
            }
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = name;
        }
        // For items that ask for it, the URL follows the name after a space.
        if (item.shouldShowUrl()) {
          String url = item.url;
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += url;
        }
      } else {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          nowPlayingText = url;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  private void startRefreshAnimation()
  {
    // Before the menu exists the request is remembered; onCreateOptionsMenu calls this again once
    // refreshMenuItem is set.
    if (refreshMenuItem == null) {
      startProgressPending = true;
    } else {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    }
  }

  private void stopRefreshAnimation()
  {
    // Also clears the pending request, so a later menu creation doesn't start it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Asks the manager to load the saved JSON list with the given maximum age; onCreate passes 0
   * when track info is open or pending, and onCreate and onRestart pass one day otherwise. The
   * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMillis)
  {
    Intent intent =
        new Intent("com.velnoVel.Audio600338.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Audio600338_PlaylistManager.class);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio600338_playlist.json");
    intent.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent =
        new Intent("com.velnoVel.Audio600338.PlaylistManager.action.SAVE",
                   null,
                   this,
                   Audio600338_PlaylistManager.class);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio600338_playlist.json");
    // The list travels through the manager's static slot, so it must be set before the service
    // starts.
    Audio600338_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Re-syncs the seek bar, times, title and buttons with the player. Without a player or with a
   * different playlist active, everything resets to "0:00", "no track" and the play button.
   */
  private void updatePlaybackUi()
  {
    // Looked up on each call, because onStop drops the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isCurrentPlaylistActive())) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayButtonsVisible(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      // The player's title is used only when no title is shown yet or it reads "no track", so a
      // now-playing text from a broadcast isn't overwritten.
      if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
        setTrackTitle(audioService.getTrackTitle());
      }
      int position = audioService.getPosition();
      // -1 means the player has no position or duration yet, shown as "0:00".
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      int duration = audioService.getDuration();
      if (duration != -1) {
        setTotalTimeText(TimeFormatter.format(duration));
      } else {
        setTotalTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        // Starts the one-second polling; progressUpdater keeps itself going only while playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // The listener is set again on every call, replacing the previous one.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // Only user drags seek; setProgress calls from this screen report fromUser as false, so
          // they don't feed back into the player.
          if (fromUser) {
            if (audioService != null) {
              if (isCurrentPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {}
        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
      });
    boolean playing = audioService.isPlaying();
    setPlayButtonsVisible(playing);
  }

  /**
   * Exactly one of play and pause is shown; pause only when playing and the player holds this
   * playlist. Buttons are looked up lazily and skipped when absent.
   */
  private void setPlayButtonsVisible(boolean playing)
  {
    if ((!playing) || (!isCurrentPlaylistActive())) {
      playing = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton == null) {
      // no-op
    } else if (playing) {
      playButton.setVisibility(View.GONE);
    } else {
      playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton == null) {
      // no-op
    } else if (playing) {
      pauseButton.setVisibility(View.VISIBLE);
    } else {
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Sequential shows the shuffle icon in the muted default tint; shuffle keeps the drawable and
   * switches to the accent tint.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode mode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null) {
      return;
    }
    switch (mode) {
      case SEQUENTIAL: {
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case SHUFFLE: {
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Off shows the plain repeat icon muted; one track uses the repeat-one icon in accent; all
   * tracks uses the plain icon in accent.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) {
      return;
    }
    switch (repeatMode) {
      case OFF: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ONE_TRACK: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ALL_TRACKS: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One toast is reused, so quick taps replace its text instead of queueing several toasts.
   */
  private Toast toast = null;
  private void showToast(String message)
  {
    if ((message == null) || (message.length() == 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast == null) {
      return;
    }
    toast.setText(message);
    toast.show();
  }

  /**
   * Applies the mode to the player and the screen's list, redraws the icon and stores the name
   * under "REPEAT_MODE"; an empty or null message skips the toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a following read of the preference sees the new mode.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView == null) {
      return;
    }
    totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView == null) {
      return;
    }
    currentTimeView.setText(text);
  }

  /**
   * Mirrors the last title text even when the view is missing, so state checks and
   * onSaveInstanceState can use it.
   */
  private String statusText;
  /**
   * Each setter below looks its view up once and caches it; a missing view leaves the text unset
   * but statusText still updated.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView == null) {
      return;
    }
    titleView.setText(text);
  }

  /**
   * Does nothing until setCurrentTimeText has looked up the time view; the view is made visible as
   * the blink starts.
   */
  private void startTimeBlink()
  {
    if (blinkHelper == null) {
      return;
    }
    if (currentTimeView == null) {
      return;
    }
    blinkHelper.start();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /** Stops the blink and leaves the current time visible. */
  private void stopTimeBlink()
  {
    // Safe to call when no blink runs; the time view is left visible.
    if (blinkHelper != null) {
      blinkHelper.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Rebuilds the list from the resource arrays through the manager: a blank playlist carrying the
   * folder, modes and id is placed in the manager's static slot first, then the service fills it
   * and replies with PLAYLIST_EXPANDED, saving the result afterwards.
   */
  private void expandPlaylist()
  {
    Intent intent =
        new Intent("com.velnoVel.Audio600338.PlaylistManager.action.EXPAND",
                   null,
                   getApplicationContext(),
                   Audio600338_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio600338/playlist_0";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playlistMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist blank = builder.build();
    Audio600338_PlaylistManager.setCurrentPlaylist(blank);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600338_track_files);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600338_track_titles);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600338_track_descriptions);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600338_track_types);
    intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio600338_playlist.json");
    intent.putExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The animation runs until the expanded broadcast, an expand error or onStop.
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current list, restores the saved
   * scroll position, then starts any pending auto-play or sync track.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio600338));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrackIndex >= 0) {
        // True when the player holds some other list, which lets a paused player switch over.
        boolean playlistChanged = ! playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||. A stopped service therefore always starts the track, and a
        // paused one does so only when it holds a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        needsPlaylistSync = false;
      } else if (needsPlaylistSync) {
        boolean playlistChanged = ! playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
          playTrack(0);
        }
        needsPlaylistSync = false;
      }
    }
  }

  /**
   * getPrefs is private to this activity and holds the list position; getAudioPrefs is a named
   * file that holds the modes and is shared by any code opening the same name.
   */
  private SharedPreferences getPrefs()
  {
    return getPreferences(MODE_PRIVATE);
  }

  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.velnoVel.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // The stored value defaults to OFF, and valueOf throws for a string that isn't a RepeatMode
      // name. Null is returned only when prefs is null, which is the only case where
      // getRepeatMode's fallbacks apply.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Updates the screen's list, the player's list, the icon and the "PLAYLIST_MODE" preference. The
   * player's list is shuffled separately only when hasSameTracks reports a difference from the
   * screen's list, or when there is no screen list.
   */
  private void setShuffleMode(final Playlist.PlaylistMode mode, String message)
  {
    if (playlist != null) {
      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        if ((playlist != null ? ! servicePlaylist.hasSameTracks(playlist) : true)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Preferences come first; valueOf throws for a stored string that isn't a PlaylistMode name. The
   * fallbacks (playlist, then service, then SEQUENTIAL) apply only when the preferences object is
   * null.
   */
  private Playlist.PlaylistMode getShuffleMode()
  {
    Playlist.PlaylistMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.playlistMode;
      } else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      } else {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: stored value, then playlist, then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.PlaylistMode loadShuffleMode()
  {
    Playlist.PlaylistMode mode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  private void restoreListPosition()
  {
    // Without a saved index the list scrolls to row 0.
    SharedPreferences prefs = getPrefs();
    if (prefs == null) {
      return;
    }
    int listIndex = prefs.getInt("listIndex", 0);
    if (layoutManager == null) {
      // no-op
    } else {
      layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager == null) return;
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION means no row is fully visible, so 0 is stored instead.
    if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
    SharedPreferences prefs = getPrefs();
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putInt("listIndex", listIndex);
    if (playlist != null) {
      // playlist.state is read with name(), so it must be non-null whenever a playlist exists.
      editor.putString("playerState", playlist.state.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }


  /* ------------------------------------------------------------------------
   * Methods AndromoActivity
   */
  @Override
  protected String getActivityTypeForAnalytics() {
   return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {}

 /*
  * Activity results
  * ----------------
  *
  * @param   requestCode   int
  * @param   resultCode    int
  * @param   intent        Intent
  */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
  {
    // Back from the write-settings screen the permission is checked again directly, so resultCode
    // doesn't matter; with permission the stored request continues, without it the pending state
    // is cleared.
    if (requestCode == REQUEST_CHANGE_SETTINGS) {
      if (canWriteSystemSettings()) {
        if ((permissionRequestCode != -1) && (contextTrackIndex != -1)) {
          requestRingtonePermission(permissionRequestCode, contextTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        contextTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

 /*
  * Activity creation
  * -----------------
  *
  * @param   savedState
  */
  @Override
  public void onCreate(final Bundle savedState)
  {
    // Sets up the controls and list, restores dialog and title state from savedState, then either
    // starts a playlist load or builds the list at once.
    super.onCreate(savedState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio600338_activity_title);

    // The controls layout is inflated into the stub; NO_ID leaves the inflated root's own id
    // untouched.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // All control buttons report to onClick; absent buttons are skipped.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);
    // The layout must contain the RecyclerView, since it is used here without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppTitles.getDefaultIndex(this);
    }

    boolean forceReload = false;
    if (savedState == null) {
      // first time launching activity
    } else {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      // An open info dialog or a pending fetch forces loadPlaylist(0) below.
      forceReload = showingTrackInfo;
      lastBadHtml = savedState.getString("LastBad7Html");
      // Restoring the item lets onPrepareDialog restart the fetch when the progress dialog is
      // restored.
      pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        forceReload = true;
      }
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsPlaylistSync = false;
    // When the manager isn't already loading, an expandable list is requested (the answer comes by
    // broadcast) and a fixed one is built and shown at once. During a load the broadcast will
    // follow; the flags are recomputed only on a fresh launch, since a restore read them from
    // savedState.
    if (!Audio600338_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio600338_track_types, R.array.Audio600338_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        if ((showingTrackInfo) || (forceReload)) {
          loadPlaylist(0);
        } else {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio600338/playlist_0";
        builder = builder.withResources(this,
                                        R.array.Audio600338_track_files,
                                        R.array.Audio600338_track_titles,
                                        R.array.Audio600338_track_descriptions,
                                        R.array.Audio600338_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audio600338_track_types,
                                                   R.array.Audio600338_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio600338_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Theme-derived colours first; onToolbarSwatchReady may apply them again later.
    applyColors(-1);
  }

  /**
   * Always returns "audio_event".
   */
  private static String buildEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * For -1 the accent is a contrast colour to the toolbar theme background; otherwise the given
   * colour is the accent. The default tint is the accent blended with that background when the
   * theme attribute exists, else the accent itself. Play, pause, next, previous, title and times
   * take the accent; shuffle and repeat take the default.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int attrValue = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (attrValue != 0)
      {
        color = ThemeUtils.getThemeBackground(this, attrValue);
        accentColor = ThemeUtils.getContrastColor(color);
      }
    } else {
      accentColor = color;
    }
    defaultColor = accentColor;
    int attrValue = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (attrValue != 0)
    {
      color = ThemeUtils.getThemeBackground(this, attrValue);
      color = ThemeUtils.blendColors(color, accentColor);
      defaultColor = color;
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  /**
   * A swatch of -1 leaves the controls' background alone; the text colour becomes the accent, and
   * -1 there falls back to the theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
  {
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
  }

 /*
  * Activity start
  * --------------
  */
  @Override public void onStart()
  {
    // Binds the player once per start, binds the cache service every time, and registers the
    // receivers, which are all released in onStop.
    super.onStart();
    playerType = PodcastPreferences.getPlaybackType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The bind intent carries the START action and player type 0.
      Intent playerIntent = new Intent("com.velnoVel.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
    cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

    // The other receivers are made only when absent; onStop nulls them, so each start registers
    // them once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnoVel.broadcast.STATE_CHANGED");
      filter.addAction("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velnoVel.broadcast.POSITION_CHANGED");
      filter.addAction("com.velnoVel.broadcast.TRACK_CHANGED");
      filter.addAction("com.velnoVel.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnoVel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velnoVel.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velnoVel.Audio600338.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // The controls are refreshed now and again when onServiceConnected runs.
    updatePlaybackUi();
  }

 /*
  * Activity restart
  */
  @Override
  protected void onRestart()
  {
    // For expandable lists: an EXPANDED status repeats the expand, a SAVED status reloads with a
    // one-day maximum age.
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refreshAds();
      PlaylistStatus status = Audio600338_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

 /*
  * Activity resume
  * ---------------
  */
  @Override
  public void onResume()
  {
    super.onResume();
  }

 /*
  * Activity 'Back'
  */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

 /*
  * Activity pause
  * --------------
  */
  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is stored on every pause, so refreshPlaylistAdapter can scroll back to it.
    saveListPosition();
    changingConfig = false;
  }

 /*
  * Activity stopping
  * -----------------
  */
  @Override public void onStop()
  {
    super.onStop();

    // The list is saved only while the manager isn't busy with another load, expand or save.
    if ((playlistExpandable) && (!Audio600338_PlaylistManager.isBusy(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still pending is also released, and both flags are reset so the next onStart binds
    // again.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unconditional, matching the unconditional bind in onStart.
    unbindService(cacheConnection);
    broadcastManager.unregisterReceiver(cacheReceiver);

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // View references are dropped and looked up again on next use.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }


 /*
  * Activity release resources
  * --------------------------
  */
  @Override
  public void onDestroy()
  {
    // A fetch still running is cancelled with interruption allowed, and the pending item and
    // service reference are dropped.
    if (metadataTask != null) {
      boolean mayInterruptIfRunning = true;
      metadataTask.cancel(mayInterruptIfRunning);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }


 /*
  * config changes
  * --------------
  */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    changingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys must match what onCreate reads. The scroll offset is captured only while the info
   * dialog is open; otherwise the last stored value is kept in the field.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle restoredState)
  {
    super.onRestoreInstanceState(restoredState);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects the track in the screen's list, then sends the whole list and the index to the player.
   * The item comes from the adapter, so an index the adapter can't resolve sends nothing.
   */
  private void playTrack(int trackNum)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackNum);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackNum);
    }
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackNum);
      startService(intent);
      // The title view is looked up again on the next title change.
      titleView = null;
      // Without a connection the play intent is also used to bind; otherwise the controls refresh
      // at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }


 /*
  * ---------------
  * OnClickListener
  * ---------------
  *
  * @param  view    View
  */
  @Override
  public void onClick(final View view)
  {
    // Play resends the list with its current index (0 without a list); pause and stop go straight
    // to the player. Previous and next go to the player only while it holds this list, otherwise
    // they just move the list's own selection and redraw the rows.
    if (view == null) {
      return;
    }
    int viewId = view.getId();

    switch (viewId)
    {
      case R.id.play: {
        if (audioService == null) {
          break;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.velnoVel.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.pause: {
        if (audioService == null) {
          break;
        }
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        break;
      }
      case R.id.stop: {
        if (audioService == null) {
          break;
        }
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        break;
      }
      case R.id.prev: {
        if (isCurrentPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.next: {
        if (isCurrentPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // Toggles between the two modes, with a toast naming the new one.
        Playlist.PlaylistMode currentMode = getShuffleMode();
        if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: { // repeat cycles between current song, playlist, off
        // Each tap goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
        Playlist.RepeatMode currentMode = getRepeatMode();
        switch (currentMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      }
    }
  }

  /**
   * Share is forced into the action bar. Refresh stays only when needRefreshAction is set, and a
   * deferred animation starts as soon as its item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * Checks the submenu entry that matches the current mode each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSub = shuffleMenu.getSubMenu();
      if (shuffleSub != null) {
        Playlist.PlaylistMode mode = getShuffleMode();
        int itemId = mode == Playlist.PlaylistMode.SEQUENTIAL ?
          R.id.shuffle_mode_off
          : R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleSub.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSub = repeatMenu.getSubMenu();
      if (repeatSub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off; // default, also when OFF
        switch (mode)
        {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem modeItem = repeatSub.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    final int itemId = item.getItemId();

    boolean handled = false; // assume not

    switch (itemId)
    {
      // The scroll position is saved first, so the rebuilt list can return to it.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        String nowPlayingText = "";
        // Share text comes from the player's track title (unless it is "no track") plus the URL,
        // else from the list's current item, else from the app title.
        if ((audioService != null) && (audioService.hasTrack())) {
          String trackTitle = audioService.getTrackTitle();
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            if (!trackTitle.equals(getString(R.string.no_track))) {
              nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.shouldShowUrl()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += currentItem.url;
            }
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        String shareText;
        if (nowPlayingText.length() == 0) {
          shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
        } else {
          shareText = nowPlayingText;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      }
      case R.id.goto_current_track: {
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The repeat entries act, and count as handled, only when a playlist exists.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * True only with a bound service whose playlist matches this screen's; most control updates
   * depend on it.
   */
  private boolean isCurrentPlaylistActive()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }

  /**
   * The track position is the item id of every entry. Track info and the playback entries need a
   * resolvable item; ringtone needs a phone; download entries are added only for downloadable,
   * non-live items.
   */
  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
  {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu) {
          if (isPhoneDevice()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (showNotificationMenu) {
          menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
          menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
          menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // The entries of groups 11 to 19: playback of the row, and the download of a remote file.
        if (item != null) {
          menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
          menu.add(CONTEXT_MENU_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
          menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
          menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
          menu.add(CONTEXT_MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
          if (item.isDownloadable() && !item.type.isLive()) {
            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackNum = item.getItemId();

    // An item id of -1 isn't a track entry, so the superclass handles it.
    if (trackNum == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackNum);
          if (trackItem != null) {
            // Setting the pending item before showDialog lets onPrepareDialog start the fetch.
            pendingTrackItem = trackItem;
            showDialog(DIALOG_FETCH_TRACK_INFO);
          }
        }
        break;
      case CONTEXT_MENU_RINGTONE:
        if (showRingtoneMenu) {
          // When system settings can't be written, the write-settings step comes first; otherwise
          // the storage permission step starts directly.
          if (canWriteSystemSettings()) {
            requestRingtonePermission(RINGTONE_WRITE_REQUEST_CODE, trackNum);
          } else {
            requestWriteSettingsPermission(RINGTONE_WRITE_REQUEST_CODE, trackNum);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION_SOUND:
        if (showNotificationMenu) {
          if (canWriteSystemSettings()) {
            requestRingtonePermission(NOTIFICATION_SOUND_WRITE_REQUEST_CODE, trackNum);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_SOUND_WRITE_REQUEST_CODE, trackNum);
          }
        }
        break;
      case CONTEXT_MENU_ALARM_SOUND:
        if (showAlarmMenu) {
          if (canWriteSystemSettings()) {
            requestRingtonePermission(ALARM_SOUND_WRITE_REQUEST_CODE, trackNum);
          } else {
            requestWriteSettingsPermission(ALARM_SOUND_WRITE_REQUEST_CODE, trackNum);
          }
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (showShareMenu) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackNum);
            if (playlistItem != null) {
              String nowPlayingText = buildNowPlayingText(playlistItem);
              String shareText;
              if (nowPlayingText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeId));
              } else {
                shareText = nowPlayingText;
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackNum);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable()) {
              if (!playlistItem.type.isLive()) {
                // A fresh code from RequestCodes.next() per PendingIntent matters: with flags 0, a
                // PendingIntent whose code and filter-equal intent (extras ignored) match an
                // existing one reuses that one's extras.
                final int requestCode = RequestCodes.next();
                Playlist copyOfPlaylist = playlist;
                final String trackTitle = playlistItem.title;
                Intent playintent = new Intent("com.velnoVel.audio.action.PLAY", null, this, AudioService.class);
                playintent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackNum);
                playintent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                if (copyOfPlaylist != null) {
                  playintent.putExtra("com.velnoVel.extra.PLAYLIST_ID", copyOfPlaylist.id);
                }
                playintent.putExtra("com.velnoVel.extra.PLAYLIST_MANAGER_PREFIX", Audio600338_PlaylistManager.getActionPrefix());
                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                  playintent.putExtra("com.velnoVel.extra.TITLE", trackTitle);
                }
                // The player also gets a PendingIntent that reloads this screen's saved JSON list.
                Intent loadIntent = Audio600338_PlaylistManager.createLoadIntent(this, "Audio600338_playlist.json");
                playintent.putExtra("com.velnoVel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             RequestCodes.next(),
                                                             loadIntent,
                                                             0));
                PendingIntent playAfterDownload =
                  PendingIntent.getService(this,
                                           requestCode,
                                           playintent,
                                           0);
                if (playAfterDownload != null) {
                  // A bound cache service queues the download with the play intent; otherwise the
                  // cache service is started with the DOWNLOAD action and the same data as extras.
                  if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(playlistItem.url, false, true, playAfterDownload);
                  } else {
                    Intent intent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
                    intent.putExtra("com.velnoVel.extra.AUTOPLAY", true);
                    intent.putExtra("com.velnoVel.extra.AUTOPLAY_INTENT", playAfterDownload);
                    startService(intent);
                  }
                  buildEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackNum);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable()) {
              if (!playlistItem.type.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(playlistItem.url);
                } else {
                  Intent intent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
                  intent.putExtra("com.velnoVel.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        break;
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (playlist != null) {
          if (audioCacheService == null) {
            break;
          } else {
            AudioItem playlistItem = playlist.getItem(trackNum);
            if (playlistItem != null) {
              audioCacheService.cancelDownload(playlistItem.url);
            }
          }
        }
        break;
      case CONTEXT_MENU_PLAY:
        playTrack(trackNum);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case CONTEXT_MENU_PLAY_NOW:
        playTrack(trackNum);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case CONTEXT_MENU_PAUSE:
        // Pause and stop act only on the row that is the current track of the list the player
        // holds.
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNum))) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case CONTEXT_MENU_STOP:
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNum))) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case CONTEXT_MENU_RESET_POSITION:
        if ((audioService != null) && (playlist != null)) {
          boolean refreshNeeded = false;
          // For the current track of the active list the player seeks to 0 as well; any other
          // track only has its saved progress set to 0, and only when the cache service is bound.
          if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNum))) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.urlAt(trackNum), 0);
            }
            refreshNeeded = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.urlAt(trackNum), 0);
            refreshNeeded = true;
          }
          if (refreshNeeded) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case CONTEXT_MENU_DELETE:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackNum);
          if (playlistItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(playlistItem.url);
            } else {
              Intent intent = new Intent("com.velnoVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String messageToShow, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageToShow)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Stores the pending request, then asks first; OK opens the system write-settings screen for the
   * package, and onActivityResult continues with REQUEST_CHANGE_SETTINGS. Negative, other buttons
   * and cancel all clear the pending state.
   */
  private void requestWriteSettingsPermission(final int requestCode,
                                              final int trackToSet)
  {
    permissionRequestCode = requestCode;
    contextTrackIndex = trackToSet;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.velnoVel"));
                                         startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                         permissionRequestCode = -1;
                                         contextTrackIndex = -1;
                                         break;
                                     default:
                                         permissionRequestCode = -1;
                                         contextTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener() {
                             @Override public void onCancel(DialogInterface dialog)
                             {
                                 permissionRequestCode = -1;
                                 contextTrackIndex = -1;
                             }
                         }
                        );
  }

  /**
   * With storage permission the sound is set at once and the pending state cleared. Otherwise a
   * rationale dialog or the system request follows, and onRequestPermissionsResult finishes with
   * the stored track.
   */
  private void requestRingtonePermission(final int requestCode,
                                         final int trackToSet)
  {
    permissionRequestCode = requestCode;
    contextTrackIndex = trackToSet;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode)
      {
        case RINGTONE_WRITE_REQUEST_CODE:
          setRingtone(trackToSet, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_WRITE_REQUEST_CODE:
          setRingtone(trackToSet, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_WRITE_REQUEST_CODE:
          setRingtone(trackToSet, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      contextTrackIndex = -1;
    }
    else
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                               @Override public void onClick(DialogInterface dialog, int result) {
                                 switch (result) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                     // The request code is read from the field at click time; it
                                     // still holds the code stored above.
                                     ActivityCompat.requestPermissions(Audio600338.this,
                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                       permissionRequestCode);
                                     break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                     permissionRequestCode = -1;
                                     contextTrackIndex = -1;
                                     break;
                                   default:
                                     permissionRequestCode = -1;
                                     contextTrackIndex = -1;
                                     break;
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener() {
                               @Override public void onCancel(DialogInterface dialog)
                               {
                                 permissionRequestCode = -1;
                                 contextTrackIndex = -1;
                               }
                             }
                            );
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode);
      }
    }
  }

  /*
   * Brings the cache state of each playlist item in line with the files on
   * storage and with the player's current track.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the receiver before execute; doInBackground reads its playlist and services from the
     * worker thread.
     */
    Audio600338 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // doInBackground always returns a Boolean, so the unboxing here never meets null.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Nothing is checked without a playlist or a bound cache service, and the result stays
      // false.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageReadable = DeviceState.isStorageReadable();
        boolean networkConnected = DeviceState.isNetworkConnected();
        if (activity.audioService != null) {
          // When the player holds another list a placeholder item is used as the current one.
          boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A valid entry whose file can't be read is marked invalid; an invalid DOWNLOADED
                // entry becomes valid again when its file is present and drops to NONE when it
                // isn't.
                if (cacheItem.valid) {
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                    activity.audioCacheService.setValid(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setValid(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // With a network, queued downloadable non-live items are downloaded; a PLAYING or
                // STREAMING entry that isn't the active current track is set to STOPPED.
                if (networkConnected && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!active || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its status from the player: STREAMING or PLAYING while
              // playing, PAUSED when paused; in any other state it is skipped without marking a
              // change.
              if (active && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a player only file validity is reconciled; entries that need no fix are
          // skipped and don't mark a change.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.valid) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setValid(url, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setValid(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}
  }

}
