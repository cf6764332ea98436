/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks downloads through a bound AudioCacheService, driving both by direct
 * calls and by started-service intents. The playlist is either built straight from resource arrays
 * or, when expandable, obtained from Audio601240_PlaylistManager. Its LOAD, EXPAND and SAVE
 * intents answer with local broadcasts that PlaylistManagerReceiver turns into the playlist field,
 * the adapter contents and the service playlist. onStart binds both services and registers four
 * local receivers; onStop may save the playlist, then cancels the cache sync, unbinds and
 * unregisters them, so onStart must run again before broadcasts arrive. Ringtone-type menu actions
 * park their request in pendingRequestCode and pendingTrackIndex until a permission prompt or the
 * settings screen answers, and track-info dialog state is kept in fields that onSaveInstanceState
 * writes and onCreate reads back.
 */
package com.velnoVel;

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
 * Acts as the listener for its own buttons, row taps and row menus; refreshPlaylistAdapter passes
 * this activity three times into the PlaylistAdapter constructor, so row taps arrive in
 * onTrackClick and row menus in onCreateTrackContextMenu.
 */
public class Audio601240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker with the fixed key "material"; because the checker
		// is a static field, every instance of this screen asks the same object.
		return parentReachability.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent class names from the activity_000_classes string array
        // resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio601240_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	private static boolean defaultEnabled = true;

	/**
	 * Shared by all instances through the static field; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, since onCreate uses it without a null check;
        // the music_controls stub and the individual player controls are optional and
        // null-checked.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -1 until detected in onCreate
    int titleIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Assigned in audioConnection.onServiceConnected and cleared only in onDestroy, so after
     * onStop unbinds it still holds the previous reference until the next connection replaces it.
     * Callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; download, download-and-play and delete fall back to
     * started-service intents when it is null, while cancel and reset-position need it bound.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Group id and row index of a ringtone, notification or alarm request that waits on a
     * permission prompt or the write-settings screen; -1 in both means nothing is pending, and
     * onActivityResult replays the request only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * Reused for every message: showToast creates it once and then only replaces its text, instead
     * of creating a new toast per message.
     */
    private Toast toast = null;
    /**
     * Last swatch color from onToolbarSwatchReady, painted onto the player controls background.
     */
    private int toolbarColor;
    /**
     * Tint for enabled controls and for shuffle and repeat when their mode is on; inactiveColor
     * tints their off state. applyThemeColors, first called at the end of onCreate, recomputes
     * both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindPending is true from a bindService call until onStop. Together they keep onStart from
     * binding twice and let onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the row context menu; each is tested when the menu is built and again when an
     * entry is chosen. shareActionEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Track Info dialog state (persisted across config changes)
    private View trackInfoView;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState while the dialog shows, applied by
     * a posted scrollTo in onPrepareDialog, and reset to 0 by loadTrackInfo for a newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog hides the section of any of these texts that is null or empty; loadTrackInfo
     * sets artist, album and year to empty strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Pending playlist item for metadata fetch (persisted for config changes)
    AudioItem pendingItem;
    /**
     * The running metadata task for pendingItem; loadTrackInfo clears both when results arrive,
     * while the busy dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    // track info for this url is not fetched again
    volatile String lastFailedHtml;

	/**
	 * True when the resource arrays describe a playlist that Audio601240_PlaylistManager expands,
	 * loads and saves; false means onCreate builds the playlist directly from resources. It is
	 * saved in the bundle so a recreation while the manager is busy keeps the answer.
	 */
	private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistAdapter or service connection starts row 0 if the service
     * is stopped or paused on another playlist; onCreate clears it.
     */
    private boolean playFirstPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Kept only when needRefreshAction is true; startRefreshing and stopRefreshing expand and
     * collapse its action view as the busy indicator.
     */
    private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was null, for example when onCreate finds
	 * the manager still expanding before the menu exists; onCreateOptionsMenu replays it and it is
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
    /**
     * True while the info dialog is open; set by loadTrackInfo, cleared by the dialog's OK button
     * and cancel listener, and saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Built from resources in onCreate or replaced from Audio601240_PlaylistManager on load and
     * expand broadcasts; after onServiceConnected adopts a matching service playlist, this field
     * and the service hold the same object.
     */
    private Playlist playlist;
    private AudioCacheControl playlistLoader;

    /**
     * Found lazily; onStop sets trackTitleView and seekBar back to null, and a null trackTitleView
     * also makes updatePlayerUi take the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updatePlayPauseButtons makes exactly one of play and pause visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility applied on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // value from getDefaultDisplay().getRotation()
    private int displayRotation = -1;

    /**
     * Row to play once both the playlist and the service are ready, taken from the AutoPlayTrack
     * extra; -1 means none. Whichever of refreshPlaylistAdapter or onServiceConnected sees both
     * first consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers all local receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601240_activity_title);

        // make sure player UI is inflated
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is present only until it is inflated, after which it leaves the hierarchy.
        // NO_ID as inflated id keeps whatever id the music_controls layout gives its root, which
        // onToolbarSwatchReady later finds as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsMain = stub.inflate();
            if (controlsMain == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // setup player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control is optional in the layout, so listeners are set only on views that exist;
        // all of them route to onClick.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the player controls, the recycler view is required: it is used here without a
        // null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter content changes do not change the list's own size, which lets RecyclerView skip
        // relayout of its bounds on those changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The title index is looked up only once per instance.
        if (titleIndex == -1) {
            // Index of the app title used as the share text fallback when no track text is
            // available.
            titleIndex = AppTitles.getDefaultIndex(this);
        }

        // true if track info was shown or being fetched before the restart
        boolean restoreTrackInfo;

        // Reads back what onSaveInstanceState wrote; the keys must match exactly, LastBad7Html
        // included.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreTrackInfo;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a metadata fetch was running at recreation, which also
            // counts as restoring track info for the playlist age choice below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }

            // retrieve track info for dialog (if needed)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            // A restored title is shown at once; updatePlayerUi later replaces it from the service
            // only when the title view is unset, the text is null, or it equals the no_track
            // string.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request, the refresh item flag and the expandable flag, which
            // the busy-manager branch below relies on instead of recomputing them.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Target row for autoplay; -1 when the extra is absent.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;

        // With the manager idle this screen decides the playlist source itself; while it is
        // loading or expanding, the result arrives later as a broadcast, so only flags and the
        // spinner are set here.
        if (!Audio601240_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio601240_track_types, R.array.Audio601240_track_files);
            if (this.playlistExpandable) {
                // The refresh item is kept only for expandable playlists. The day limit passed
                // below is DateUtils.DAY_IN_MILLIS = 86,400,000 ms.
                this.needRefreshAction = true;
                // accept a saved playlist up to a day old, or of any age while track info is being restored
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
  			} else {
                // create playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This folder string also appears in expandPlaylist and as the asset path fallback
                // in onPrepareDialog; all three must stay equal for asset lookups to match.
                expander.folder = "Audio601240/playlist_1";
                expander = expander.withResources(
                        this,
                        R.array.Audio601240_track_files,
                        R.array.Audio601240_track_titles,
                        R.array.Audio601240_track_descriptions,
                        R.array.Audio601240_track_types);
                // Modes come from getPlaylistMode and getRepeatMode, which read the saved
                // preferences first.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same value expandPlaylist uses, so
                // playlists built either way carry one id.
                expander.id = getClass().getName();
                this.playlist = expander.build();
                // Creates the adapter on first use and may start autoplay if the service has
                // already connected.
                refreshPlaylistAdapter();
			}
		} else {
            // Without a bundle there is no saved flag, so expandability is recomputed; the same
            // value decides whether the refresh item is kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio601240_track_types, R.array.Audio601240_track_files);
            }
            // Only expansion shows the spinner; a running load does not.
            if (Audio601240_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // detect display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set player colors from the toolbar theme (updated when the toolbar swatch is ready)
        applyThemeColors(-1);
    }

    // Update player colors; -1 takes the color from the toolbar theme
    private void applyThemeColors(int themeColor) {
        // With -1, activeColor becomes the contrast color of the toolbar theme background; if the
        // theme attribute does not resolve, activeColor keeps its previous value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackground(this, toolbarTheme));
            }
        } else {
            this.activeColor = themeColor;
        }

        // inactiveColor starts equal to activeColor and becomes ThemeUtils.blendColors of the
        // toolbar background and activeColor when the theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeBackground(this, toolbarTheme), activeColor);
        }

        // Play button
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        // Track time
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        // Prev/Next/Repeat/Shuffle
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // update player background color to match swatch
        if (swatch != -1) {
            this.toolbarColor = swatch;
            // Found by the id kept on the inflated controls root.
            LinearLayout controlsMain = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsMain != null) {
                controlsMain.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Lower-cases the type string and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlaybackType(this);

        // bindPending is set before bindService so that onStop unbinds even if onServiceConnected
        // never ran; the check keeps a second bind from stacking onto a pending one.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.velnoVel.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop without a flag, so
        // these two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // cacheReceiver is a final field, registered here and unregistered in onStop.
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        // The other three receivers are created lazily and set back to null in onStop, so each is
        // registered once per start-stop cycle.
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
            IntentFilter filter = new IntentFilter("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnoVel.Audio601240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the new connection completes: on a first start audioService is null and the
        // idle UI is drawn, while after a restart the reference kept from the previous connection
        // is used.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced with the manager on return.
        if (this.playlistExpandable) {
            AdHelper.refreshAds();

            // EXPANDED runs expansion again and SAVED reloads the saved file with the one-day
            // limit; any other status keeps the playlist already in memory.
            PlaylistStatus status = Audio601240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload saved playlist if not over 24 hours old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
	    super.onPause();
        // Stores the scroll row, the playlist state and the current index so restoreListPosition
        // can return to the same row.
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only while the manager is neither saving nor
        // expanding.
        if (this.playlistExpandable && !Audio601240_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels with interruption; a cancelled AsyncTask delivers onCancelled instead of
        // onPostExecute, so no redraw follows the stop.
        if (this.cacheTask != null) {
            cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind after a completed or a still pending connection. bindPending is cleared so the
        // next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Paired with the unconditional bind in onStart.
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
        // Cleared so the next onStart looks the views up again; a null trackTitleView also makes
        // updatePlayerUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the busy indicator and drops any recorded spinner request.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch and drops its item; when the activity is recreated,
        // onSaveInstanceState has run before this, so the item survives in the bundle.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // The only place the service reference is cleared.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written only while a fetch is pending; its presence on restore sets restoreTrackInfo in
        // onCreate.
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastFailedHtml);

        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is not written
        // and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // grab current scroll position before activity is destroyed
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY",this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle",this.trackInfoTitle);
        state.putString("TrackInfoAlbum",this.trackInfoAlbum);
        state.putString("TrackInfoArtist",this.trackInfoArtist);
        state.putString("TrackInfoYear",this.trackInfoYear);
        state.putString("TrackInfoShoutcast",this.trackInfoShoutcast);
        state.putString("TrackInfoDescription",this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady",this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction",this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",this.playlistExpandable);

        // Kept so onCreate can show the title before the service reconnects.
        state.putString("StatusText",this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
	protected void onUserLeaveHint() {
	}

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velnoVel.Audio601240.PlaylistManager.EXPAND", null, getApplicationContext(), Audio601240_PlaylistManager.class);

        // The builder gets folder, modes and id but no resource arrays; the array ids go to the
        // manager as extras instead, and this template is handed over through setCurrentPlaylist
        // before startService, so it is already set when the EXPAND intent is handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio601240/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist authorPlaylist = expander.build();
        Audio601240_PlaylistManager.setCurrentPlaylist(authorPlaylist);

        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601240_track_files);
        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601240_track_titles);
        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601240_track_descriptions);
        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601240_track_types);
        // Same file name as loadPlaylist, savePlaylist and the download-and-play load intent, so
        // all of them read and write one saved playlist.
        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601240_playlist.json");
        // The manager saves after expanding, and the PLAYLIST_EXPANDED handler below does not call
        // savePlaylist, unlike the PLAYLIST_LOADED handler.
        expandIntent.putExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshing();
    }

    private void refreshPlaylistAdapter() {
        // Nothing to fill before onCreate has found the list.
        if (this.recyclerView == null) {
            return;
        }
        // if adapter has not been set, create it now
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once per activity; later playlists are swapped into it with
            // setPlaylist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601240));
        } else {
            // swap contents of existing adapter
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each refresh scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Autoplay needs both a playlist and a service; without the service the request stays in
        // autoPlayIndex for onServiceConnected. Example: autoPlayIndex 3 with a stopped service
        // plays row 3, then autoPlayIndex becomes -1 and playFirstPending false.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback starts if the service is stopped, or paused on another playlist. If it
                // is paused on this same playlist, the request is dropped but the index is still
                // reset.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // No play-first request: return without touching any flag.
                if (!this.playFirstPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    ///////////////////////////////// Playlist adapter callbacks /////////////////////////////////////////

    @Override
    public final void onTrackClick(int position) {
        // RecyclerView reports -1 for a row no longer bound to a position; such taps are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    // start playing the track at the given index
    private void playTrack(int trackIndex) {
        // The index is set on this playlist first, even when no request is then sent to the
        // service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        // The row item comes from the adapter; with no adapter, no item at that index or no
        // service, nothing is sent.
        AudioItem currentTrack = adapter != null ? adapter.getItem(trackIndex) : null;
        if (currentTrack != null && audioService != null) {
            // The service takes this playlist with startIndex 0 and autostart off; the row to play
            // travels in the TRACK_INDEX extra instead.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackIndex);
            // Started as well as bound, so the service keeps running after this screen unbinds in
            // onStop.
            this.startService(serviceIntent);
            // Nulling the title view makes updatePlayerUi fetch the new track's title from the
            // service.
            this.trackTitleView = null;
            // Rebinds with the same intent when the connection is down; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    //////////////////////////////// Playlist repeat and shuffle menu /////////////////////////////////

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file that holds the list
        // position; repeat and shuffle modes are stored here under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.velnoVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, redraws the indicator, stores the enum
     * name with a synchronous commit, and shows the message when one is given; menu callers pass
     * null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save setting for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this playlist at once; choosing SEQUENTIAL only changes the mode
     * field and leaves the current order.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object, so its mode is set separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // if changing to SHUFFLE, only shuffle the service playlist if its tracks differ
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // save setting for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When preferences are available getSavedRepeatMode returns a value, with OFF for a missing
     * key, so the playlist, service and OFF fallbacks apply only when getPrefs yields null.
     * Example: nothing saved gives OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // first check for a saved user preference
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference first, with SEQUENTIAL for a missing key,
     * then the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        // first check for a saved user preference
        Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // get user preference for repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant, so renaming a constant affects values saved earlier.
            String lastRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(lastRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getSavedPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        // get user preference for shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be a PlaylistMode constant name for valueOf to succeed.
            String lastPlaylistMode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(lastPlaylistMode);
        }
        return playlistMode;
    }

    /////////////////////////////// Track list scroll position persistence ///////////////////////////////////

    private void restoreListPosition() {
        // getPreferences is this activity's own preferences file; listIndex defaults to 0, the top
        // row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // save first completely visible item
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example when one row is taller than the list, and
        // row 0 is stored instead.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The playlist state name and current index go into the same per-activity
                    // file.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    ////////////////////////////////// Options menu ///////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is shown in the toolbar if there is room, with the share icon;
        // otherwise the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a spinner request recorded
        // before the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle checkbox
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem shuffleModeMenu = shuffleSubMenu.findItem(this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        // Set repeat checkbox
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuID = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep the default off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenu = repeatSubMenu.findItem(menuID);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // With no playlist or a current index of -1, a toast is shown instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
               break;

            // Prefers the service's title and URL, then this playlist's current item, then the app
            // title. Example: service title "Song" with a shown URL gives the listening_to text
            // for "Song", a space, then the URL.
            case R.id.share: {
               String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The placeholder no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                }

                // Create share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
               break;
            }
            // Saves the scroll row before expansion replaces the playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            // Set Repeat mode settings
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the item
                // goes on to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Set Shuffle mode settings
            case R.id.shuffle_mode_off:
                // processed stays false for the shuffle entries, so the superclass handler also
                // receives them after the mode is set.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Stop is sent as an intent with the action and class the service reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {

        // only update player if current playlist matches playlist that is actively playing
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.matches(servicePlaylist);
        }
        return false;
    }

    /////////////////////////////////// Context Menu ////////////////////////////////////////////////////////

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Each entry uses the row position as its item id and an action constant as its group id,
        // and onContextItemSelected reads both back. A null item keeps the generic header and
        // offers only the ringtone, notification, alarm and share entries that are enabled.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentTrack = playlist.getItem(position);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when isPhoneDevice reports a phone radio.
            if (this.ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
            // The entries of groups 11 to 19: playback of the row, and the download of a remote file.
            if (currentTrack != null) {
                menu.add(PLAY_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                menu.add(RESTART_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play_now);
                menu.add(PAUSE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                menu.add(RESET_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_reset_position);
                // Download entries need a downloadable, non-live track; the same test is repeated
                // when download or download-and-play is chosen.
                if (currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                    menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_AUDIO_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    menu.add(CANCEL_AUDIO_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(DELETE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Group ids name the action; the ringtone, notification and alarm ids also serve as runtime
     * permission request codes and as pendingRequestCode values.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_AUDIO_GROUP_ID = 12;
    private static final int CANCEL_AUDIO_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int RESTART_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int RESET_TRACK_GROUP_ID = 18;
    private static final int DELETE_TRACK_GROUP_ID = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is not a row from this menu and goes to the
        // superclass.
        int currentTrackIndex = item.getItemId();
        if (currentTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;

        switch (item.getGroupId()) {
            case RINGTONE_GROUP_ID:
                if (this.ringtoneMenuEnabled) {
                    // System settings write access is checked first and storage permission second,
                    // inside setRingtoneWithPermission; without write access the request is parked
                    // and the user is sent to the settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_GROUP_ID, currentTrackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_GROUP_ID, currentTrackIndex);
                    }
                }
                break;

            case NOTIFICATION_GROUP_ID:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_GROUP_ID, currentTrackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, currentTrackIndex);
                    }
                }
                break;

            case ALARM_GROUP_ID:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_GROUP_ID, currentTrackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_GROUP_ID, currentTrackIndex);
                    }
                }
                break;

            case SHARE_GROUP_ID:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    // Shares text built for the chosen row rather than the playing track; a
                    // missing playlist or item gives an error toast and no share.
                    if (this.playlist != null) {
                        AudioItem currentTrack = this.playlist.getItem(currentTrackIndex);
                        if (currentTrack != null) {
                            shareText = buildNowPlayingText(currentTrack);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                            }

                            // Create share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (this.playlist != null) {
                    AudioItem currentTrack = this.playlist.getItem(currentTrackIndex);
                    if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                        // Two request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents with equal intents and the
                        // same code are treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = currentTrack.title;

                        // intent to play the track once it has been downloaded
                        Intent playIntent = new Intent("com.velnoVel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velnoVel.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velnoVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velnoVel.extra.PLAYLIST_MANAGER_PREFIX", Audio601240_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velnoVel.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio601240_PlaylistManager.createLoadIntent(this, "Audio601240_playlist.json");
                        playIntent.putExtra("com.velnoVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY true and the
                            // play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(currentTrack.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", currentTrack.url);
                                downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_AUDIO_GROUP_ID: {
                if (this.playlist != null) {
                    AudioItem currentTrack = this.playlist.getItem(currentTrackIndex);
                    if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                        // Plain download without autoplay, directly or through a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (this.cacheService != null) {
                            this.cacheService.download(currentTrack.url);
                        } else {
                            Intent downloadIntent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", currentTrack.url);
                            downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CANCEL_AUDIO_GROUP_ID: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem currentTrack = this.playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        this.cacheService.cancelDownload(currentTrack.url);
                    }
                }
                break;
            }

            // Play and play-now both call playTrack with the row.
            case PLAY_TRACK_GROUP_ID:
                playTrack(currentTrackIndex);

                eventName();
                getActivityTitleForAnalytics();
                break;

            case RESTART_TRACK_GROUP_ID:
                playTrack(currentTrackIndex);

                eventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only when this playlist is the one the service holds and the
                // index is its current one.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex)) {
                    // startIndex 0 and autostart off are set before pausing, as in playTrack.
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case STOP_TRACK_GROUP_ID:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            case RESET_TRACK_GROUP_ID:
                // Resetting the row the service is on seeks to 0 and zeroes its cached progress;
                // for any other row only the cached progress is zeroed, which needs the cache
                // service. Example: row 2 current in the service seeks to 0 and stores 0 for that
                // row's URL.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        // save position to cache
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(currentTrackIndex), 0);
                        }
                        handled = true;
                    } else if (this.cacheService != null) {
                        // save position to cache
                        this.cacheService.setProgress(this.playlist.urlAt(currentTrackIndex), 0);
                        handled = true;
                    }
                    // Rows are redrawn only when a reset happened.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_TRACK_GROUP_ID: {
                if (this.playlist != null) {
                    AudioItem currentTrack = this.playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(currentTrack.url);
                        } else {
                            Intent deleteIntent = new Intent("com.velnoVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velnoVel.extra.FROM_URI", currentTrack.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Stores the row item and opens the busy dialog; onPrepareDialog for that dialog
            // starts the metadata fetch.
            case TRACK_INFO_GROUP_ID: {
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        this.pendingItem = currentItem;
                        showDialog(BUSY_DIALOG_ID);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every matched group reports handled, even when its action was skipped.
        return true;
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        // Stored first so the rationale dialog and onRequestPermissionsResult know which row and
        // sound type were asked for.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // request external storage permission if needed
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RINGTONE_GROUP_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {

                            // BUTTON_POSITIVE asks for permission, any other button drops the request
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio601240.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Both buttons share retryListener, which tells them apart by the button argument;
     * cancelListener handles a cancelled dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener retryListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, retryListener)
                .setNegativeButton(android.R.string.cancel, retryListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group id passed to requestPermissions, and only one permission
        // was asked, so grantResults[0] holds its answer; the pending request is cleared
        // afterwards in every case.
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted permission, so set ringtone now
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted permission, so set ringtone now
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted permission, so set ringtone now
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    // Ask user for permission to change system ringtone settings
    private void requestWriteSettingsPermission(final int groupId, final int currentTrackIndex) {

        // Parked so onActivityResult can replay the request after the settings screen.
        this.pendingRequestCode = groupId;
        this.pendingTrackIndex = currentTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {

                    // BUTTON_POSITIVE opens the system settings, any other button drops the request
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app's
                            // package.
                            intent.setData(Uri.parse("package:com.velnoVel"));
                            // Request code 50 is the value onActivityResult checks.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });

    }

    // Returns true if user has confirmed access to write_settings
    private boolean canWriteSettings() {
        // Before Android M this access needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    void loadTrackInfo(final AudioItem item, final TrackInfo info) {

        // clear task reference
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            // Dialog and field changes are posted to handler, which runs them on the main thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(BUSY_DIALOG_ID);
                    // TrackInfo.empty() is compared by reference and marks a result with no stream
                    // details.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: title "Song" and description "Live" give "Song", two line
                        // separators, then "Live".
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline from
                        // streamStatus, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The playlist item's own description fills the description section.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);

                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    private boolean isNewTrackUrl(String url) {
        // False for a null URL or one equal to lastFailedHtml. Example: lastFailedHtml "u" and url
        // "u" give false, so onPrepareDialog skips the network fetch for that stream.
        return url != null && !url.equals(lastFailedHtml);
    }

    /////////////////////////////////////// Dialogs ////////////////////////////////////////////////////////

    static final int INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; other ids go to the
     * superclass.
     */
    static final int BUSY_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case BUSY_DIALOG_ID:
                // Shown while metadata is fetched; cancelling it stops a running task, clears the
                // item and removes the dialog so it is created fresh next time.
                final ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(BUSY_DIALOG_ID);
                        }
                    }
                });
                dialog = busyDialog;
                break;

            case INFO_DIALOG_ID:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio601240.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears showingTrackInfo, so the dialog is
                            // not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG_ID:
                // Runs each time the dialog is shown; each of the five sections, artist, album,
                // year, stream and description, shows with its heading and divider only when its
                // text is non-empty.
                if (this.showingTrackInfo && trackInfoView != null) {

                    TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            // An empty or null title shows the track_has_no_title string.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View metadataHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View metadataLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView metadataText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.VISIBLE);
                        }
                        if (metadataText != null) {
                            metadataText.setText(this.trackInfoArtist);
                            metadataText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.GONE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.GONE);
                        }
                        if (metadataText != null) {
                            metadataText.setVisibility(View.GONE);
                        }
                    }
                    metadataHeading = trackInfoView.findViewById(R.id.album_heading);
                    metadataLine = trackInfoView.findViewById(R.id.album_line);
                    metadataText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.VISIBLE);
                        }
                        if (metadataText != null) {
                            metadataText.setText(this.trackInfoAlbum);
                            metadataText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.GONE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.GONE);
                        }
                        if (metadataText != null) {
                            metadataText.setVisibility(View.GONE);
                        }
                    }
                    metadataHeading = trackInfoView.findViewById(R.id.year_heading);
                    metadataLine = trackInfoView.findViewById(R.id.year_line);
                    metadataText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.VISIBLE);
                        }
                        if (metadataText != null) {
                            metadataText.setText(this.trackInfoYear);
                            metadataText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.GONE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.GONE);
                        }
                        if (metadataText != null) {
                            metadataText.setVisibility(View.GONE);
                        }
                    }
                    metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.VISIBLE);
                        }
                        if (metadataText != null) {
                            metadataText.setText(this.trackInfoShoutcast);
                            metadataText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.GONE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.GONE);
                        }
                        if (metadataText != null) {
                            metadataText.setVisibility(View.GONE);
                        }
                    }
                    metadataHeading = trackInfoView.findViewById(R.id.description_heading);
                    metadataLine = trackInfoView.findViewById(R.id.description_line);
                    metadataText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.VISIBLE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.VISIBLE);
                        }
                        if (metadataText != null) {
                            metadataText.setText(this.trackInfoDescription);
                            metadataText.setVisibility(View.VISIBLE);

                            // scroll to saved position (screen rotation)
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the new text has been laid out,
                                // so the saved offset lies within the scroll range.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (metadataHeading != null) {
                            metadataHeading.setVisibility(View.GONE);
                        }
                        if (metadataLine != null) {
                            metadataLine.setVisibility(View.GONE);
                        }
                        if (metadataText != null) {
                            metadataText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case BUSY_DIALOG_ID: {
                // Starts the fetch for pendingItem when the busy dialog is shown: live streams use
                // the stream info task, assets and other files their own info tasks.
                final AudioItem currentItem = this.pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLive()) {
                        // get metadata for live stream (if URL is different from last failed attempt)
                        if (isNewTrackUrl(currentItem.url)) {
                            this.pendingItem = currentItem;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallbackB(this, currentItem));
                            this.pendingTask = task;
                            task.execute(currentItem.url);
                        } else {
                            // A URL equal to the last failed one skips the fetch and shows the
                            // item's own text with TrackInfo.empty().
                            loadTrackInfo(currentItem, TrackInfo.empty());
                        }
                    } else {
                        // create appropriate task for on-device or downloaded audio tracks
                        this.pendingItem = currentItem;
                        TrackInfoCallbackB callback = new TrackInfoCallbackB(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.pendingTask = task;
                            try {
                                // Example: folder "Audio601240/playlist_1" and asset "a.mp3" open
                                // "Audio601240/playlist_1/a.mp3"; a null or empty folder opens the
                                // asset name alone.
                                String assetFile = currentItem.url;
                                // Restored after recreation, this can run before an expandable
                                // playlist has loaded again; the screen's own folder stands in.
                                String podcastFolder = playlist != null ? playlist.folder : "Audio601240/playlist_1";
                                String filePath = podcastFolder != null && !"".equals(podcastFolder) ? (podcastFolder + "/" + assetFile) : assetFile;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // A missing asset clears the pending fetch and posts the fallback
                                // task to the main thread.
                                ioe.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                // post an error handler to the UI thread
                                if (this.handler != null) {
                                    this.handler.post(new TrackFallbackTaskB(this, currentItem));
                                }
                            }
                        } else {
                            // Other non-live items are read from their URL by the file info task.
                            FileInfoTask task = new FileInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(currentItem.url);
                        }
                    }
                } else {
                    // post an error handler to the UI thread
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoErrorTaskB(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) { // user has returned from the write settings screen

            // With access granted, the parked request is replayed through
            // setRingtoneWithPermission, which next checks storage permission; without access the
            // request is dropped.
            if (canWriteSettings()) {
                // redo calls to setRingtoneWithPermission if user has granted permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE means no phone
        // radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid row, not a live
        // stream, and for ringtones a phone device; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, folder and sound type go to SetRingtoneService, whose
                        // RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.velnoVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Callers pass only the three RingtoneManager types used by setRingtone; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ///////////////////////////////////// Player UI ///////////////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem item) {
        // Adds album, artist and year in brackets after the title, then the URL when the item asks
        // for it, and wraps the result in listening_to. Example: title "T", album "A", year "Y"
        // gives "T (A, Y)"; with no title the URL alone is used, and with neither an empty string
        // is wrapped.
        String cleanTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += (", " + artist);
                        }
                        if (hasYear) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                    title = trackTitle;
                }
                if (item.shouldShowUrl()) {
                    cleanTitle = title + (title.length() > 0 ? " " : "") + item.url;
                } else {
                    cleanTitle = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    cleanTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, cleanTitle);
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        int viewID = v.getId();
        Intent intent;

        // Play hands this playlist to the service and asks for its current row, or row 0 when
        // there is no playlist.
        if (viewID == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.velnoVel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewID == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if (viewID == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if (viewID == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only this playlist's position moves and the rows are redrawn.
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewID == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewID == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    private void startRefreshing() {
        // Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped through ServiceBinder's service reference.
            audioService = (AudioService) ((ServiceBinder)service).service.get();
            serviceBound = true;
            updatePlayerUi();

            // blink the time text if music is already paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so both sides
                // share one object; an empty or missing one is replaced by this playlist; a
                // different playlist is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay row takes precedence over play-first, and both flags are
                // cleared once used.
                if (autoPlayIndex >= 0) {
                	playTrack(autoPlayIndex);
                	autoPlayIndex = -1;
                	playFirstPending = false;
				} else if (playFirstPending) {
                    playTrack(0); // play the first track
                    playFirstPending = false;
                }
			}
            // Indicators are redrawn once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
		public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).service.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat cache, then calls mergeAndDelete with this
            // screen's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601240_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    ////////////////////////////////// Player controls and UI ///////////////////////////////////////////

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.velnoVel.Audio601240.PlaylistManager.LOAD", null, this, Audio601240_PlaylistManager.class);
        loadIntent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601240_playlist.json");
        // The age limit goes to the manager in milliseconds; onCreate and onRestart pass one day
        // or 0.
        loadIntent.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.velnoVel.Audio601240.PlaylistManager.SAVE", null, this, Audio601240_PlaylistManager.class);
        saveIntent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601240_playlist.json");
        // The playlist is handed over through the static setter before the intent, so it is
        // already set when SAVE is handled.
        Audio601240_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // point the audio service at the given playlist, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service to newPlaylist while keeping the track it is on. If the service
        // playlist differs from this.playlist and does not match newPlaylist, nothing changes.
        // Otherwise its current index is reused when it still points at the playing item; else
        // that item is searched in newPlaylist, first as an item, then by URL. Example: service at
        // index 4 on an item that sits at 2 in newPlaylist sets newPlaylist to index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // look the track up by the item the service is playing
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new playlist carries the same state as the
                // service.
                newPlaylist.state = audioService.getState();
            }
            // With no service playlist the new one is set directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // show pause button while playing the current playlist, else the play button
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist; a service playing another
        // playlist leaves play visible.
        boolean isPlayingTrack = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingTrack ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingTrack ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only retints the icon already shown; SEQUENTIAL and any other mode reset the
            // shuffle icon with inactiveColor.
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the repeat icon
            // and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String text) {

        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // updates seek bar and time readouts after player is bound to service or track is played
    private void updatePlayerUi() {

        // The seek bar is looked up again on each call; a layout without it leaves the UI
        // untouched.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Live values are shown only when the service plays this playlist; otherwise the idle
        // state below is drawn.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {

                // The bar's range is the track duration, so progress values are positions in the
                // same unit as getPosition.
                this.seekBar.setMax(audioService.getDuration());
                // The title is taken from the service when the view was reset, no title is known,
                // or the placeholder is shown; other text, such as an error message, stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int currentPosition = audioService.getPosition();
                // -1 means no position is known and is shown as 0:00.
                if (currentPosition != -1) {

                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {

                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {

                    this.setTotalTimeText(TimeFormatter.format(duration));
                } else {

                    this.setTotalTimeText("0:00");
                }
                // While playing, progressUpdater starts a refresh loop that repeats every 1000 ms.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {

                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is the service's; the time text
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser) {
                        if (audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {

            // Idle state: controls are disabled and zeroed, and the time text shows steadily.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // update recyclerView
            final RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service plays; the loop ends once playback
            // stops or pauses, or when seekBar is null after onStop.
            if (audioService != null) {
                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private String statusText; // track title or status text
    private void setTrackTitle(String text) {
        // statusText keeps the last title for the bundle and for the no_track checks in
        // updatePlayerUi and the receiver, even when the view is missing.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Each tick applies blinkVisible to the current time view and then flips it, so the text
     * alternates between visible and hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink current time text view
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

    private void startBlink() {
        // Needs currentTimeView, which setCurrentTimeText looks up; the view is made visible as
        // the blink starts.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Stops the blink and leaves the current time text visible. */
    private void stopBlink() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

            // ignore broadcasts from non-active playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
			if ("com.velnoVel.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlayerState name, since valueOf throws for anything
				// else.
				String audioState = intent.getStringExtra("com.velnoVel.extra.STATE");
                intent.getIntExtra("com.velnoVel.extra.PLAYER_TYPE", 0);

		        switch (AudioService.PlayerState.valueOf(audioState)) {
            		// Preparing shows the new title, the pause button and a zeroed position before
            		// playback begins.
            		case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

            		// Playing redraws the full UI, which also restarts the progress loop.
            		case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

            		// Paused keeps the position shown and blinks the time text.
            		case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time text view while paused
                        startBlink();
                        break;

            		// Stopped zeroes the position and blanks a real title but keeps the no_track
            		// placeholder.
            		case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
						}
                        break;
		        }
                // Rows are redrawn after each state change.
                adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.velnoVel.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {

					// Updates the bar and the time text; a missing extra gives 0.
					int seekPosition = intent.getIntExtra("com.velnoVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					// Update current time to the left of seek bar
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

				// Empty text becomes the no_track placeholder; while the service is stopped, a
				// shown title is replaced by blank text instead.
				String nowPlayingText = intent.getStringExtra("com.velnoVel.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.velnoVel.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ("com.velnoVel.broadcast.ERROR".equals(action) ) {
				// Errors are shown in the title line.
				String message = intent.getStringExtra("com.velnoVel.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
                }
			}
		}
	}

	// receives messages sent by the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // a loaded cache is checked against the files and the player; every status change redraws the rows
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast starts a CacheSyncTask for this activity, which onStop cancels.
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio601240.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();

    // matches and updates track cache status with the playlist and player state
    private CacheSyncTask cacheTask;
    /**
     * Reads and writes cache state from a background thread through the activity reference set
     * before execute, and reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio601240 activity;

    	@Override
    	protected final void onPostExecute(Boolean dataChanged) {
            if (isCancelled()) {
                return;
            }
            // refresh adapter for new cache status
            if (dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
    	}

        @Override
    	protected final void onCancelled() {

        }

        @Override
    	protected final Boolean doInBackground(Void... voidParams) {
    		boolean dataChanged = false;
            // compare caches and update cache service accordingly
            if (activity.playlist != null && activity.cacheService != null) {
                // With file keeping off, fileExists stays false, so each tracked valid entry
                // checked is marked invalid and each DOWNLOADED entry is reset to NONE.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // If the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and the status updates below also require playlistSame.
                    AudioItem currentItem = playlistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i=0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean currentTrack = item.matches(currentItem);

                        // check status of cache entries for current playlist
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A valid entry whose file is gone is marked invalid.
                            if (cacheItem.valid) {
                                // check that the cached file still exists
                                boolean fileExists = false;
                                if (keepFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                    fileExists = new File(filePath).exists();
                                }
                                if (!fileExists) {
                                    // mark cached file as invalid
                                    activity.cacheService.setValid(url, false);
                                    dataChanged = true;
                                }
                            } else {
                                // An invalid DOWNLOADED entry becomes valid again if its file
                                // exists; otherwise its status drops to NONE.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // if DOWNLOADED file exists, mark as VALID
                                    boolean fileExists = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                        fileExists = new File(filePath).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setValid(url, true);
                                    } else {
                                        // file doesn't exist, so set its status to NONE
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                            CacheItem.CacheStatus itemStatus = cacheItem.status;
                            // With auto download on, queued downloadable non-live entries are
                            // started; a PLAYING or STREAMING entry that is not the service's
                            // current track is set to STOPPED.
                            if (autoDownload && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!playlistSame || !currentTrack)) {
                                // item is marked as playing but is not the current track, so set status to STOPPED
                                activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // set status for item in cache to PLAYING, STREAMING or PAUSED
                        if (playlistSame && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // no audio service: only check cached files
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.valid) {
                                // check that the cached file still exists
                                boolean fileExists = false;
                                if (keepFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                    fileExists = new File(filePath).exists();
                                }
                                if (!fileExists) {
                                    // mark cached file as invalid
                                    activity.cacheService.setValid(url, false);
                                    dataChanged = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // if DOWNLOADED file exists, mark as VALID
                                    boolean fileExists = false;
                                    if (keepFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                        fileExists = new File(filePath).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setValid(url, true);
                                    } else {
                                        // file doesn't exist, so set its status to NONE
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return dataChanged;
        }
    }

    // handles any broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnoVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velnoVel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // handles any broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSameQueue;
            final String action = intent.getAction();
            if ("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or matches the old one.
                isSameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and copied onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio601240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // update audio service's reference to current playing playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    // When the service was on the old playlist, it is pointed at the new one again
                    // after syncServicePlaylist.
                    if (isSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // blink the time text if music is already paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so expand it from resources
                expandPlaylist();
            } else if ("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving or a player UI refresh, and the
                // spinner stops whether or not a playlist came back.
                isSameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio601240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // update audio service's reference to current playing playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.velnoVel.Audio601240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velnoVel.Audio601240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

}
