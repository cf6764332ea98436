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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the player buttons and as the row click and row menu listener for
 * PlaylistAdapter, so every button and row action arrives in onClick, onTrackClick or the context
 * menu pair.
 */
public class Audio601241 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Local broadcasts stay inside the app process. The services and the playlist manager report
     * back to this screen only through this manager, which onCreate obtains before onStart first
     * uses it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null means not registered. onStart registers a new receiver only when this field is null,
     * and onStop unregisters it and sets the field back to null, so each start gets exactly one
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled from the binder in playerConnection and set to null in onDestroy. Nearly every method
     * checks it for null because taps and broadcasts can arrive before the service connects.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A new task starts on every BROADCAST_LOADED from the cache service, and onStop cancels it
     * because doInBackground reads this activity's playlist and services.
     */
    private CacheSyncTask cacheTask;
    /**
     * Unlike the other receivers, this one is final and is registered and unregistered
     * unconditionally in each onStart and onStop pair.
     */
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl cacheObserver;
    /**
     * The playlist the list shows. It can be replaced by the service's own matching Playlist on
     * connect, or by the manager's loaded or expanded one, so code should not hold on to an older
     * reference.
     */
    private Playlist playlist;
    /**
     * Index into AppTitles, defaulted in onCreate. The share actions use its title when no track
     * text is available.
     */
    int sourceIndex = -1;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet, so onCreateOptionsMenu
     * can start the spinner once the menu is built. It is kept across recreation in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefresh;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1 when
     * nothing is pending. It lives in a field because the answer arrives in a later callback.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; the permission paths set and clear the two
     * together.
     */
    private int pendingArgument = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and it stays null when the refresh item was removed;
     * showRefreshAction and hideRefreshAction check it before use.
     */
    private MenuItem refreshItem;
    /**
     * Looked up again on every refreshPlayerUi and cleared in onStop, so null here means the
     * controls have not been refreshed since the last stop.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it, and refreshPlayerUi uses it to tell whether the "no track"
     * text is showing.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the player buttons and labels, and for the shuffle and repeat indicators while
     * their mode is on. applyToolbarColors sets it from the theme or from the toolbar palette.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * blends it from the toolbar background and primaryColor.
     */
    private int accentColor = -0x20000001;
    private int swatchColor;

    /**
     * Set in onServiceConnected, and cleared by onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set once a bind has been requested, so onStart does not bind a second time while the first
     * bind is still in flight; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    /**
     * These four flags gate the ringtone, notification, alarm and share rows of the track menu,
     * and onContextItemSelected checks them again when a row is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item sits on the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    /**
     * The visibility the blink runnable applies to the current time label on its next tick.
     */
    private boolean cursorVisible = false;

    /**
     * Created by the thread that constructs the activity, which is the main thread, so runnables
     * posted from info task callbacks touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * True while the track info dialog is open. It is saved so the dialog can come back after
     * recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it, and it is
     * applied again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch, kept so onDestroy and the progress dialog's cancel handler can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and onPrepareDialog
     * for dialog 3 starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * URL that isNewMetadata treats as having no new stream metadata; volatile, so a read sees the
     * latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * These texts feed the track info dialog's sections; a null or empty value hides its section
     * in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by onServiceConnected or updatePlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, track 0 starts once the playlist and the service are both present; it is cleared
     * wherever a start is attempted.
     */
    private boolean playFirstPending;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It is saved in
     * the state, so a recreated screen does not have to work it out again.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            // The binder must be this app's ServiceBinder; the checks below allow for audioService
            // being null after get.
            audioService = (AudioService)((ServiceBinder)ibinder).service.get();
            serviceBound = true;
            // The controls are redrawn first so they show the service's state before the playlist
            // hand-off below.
            refreshPlayerUi();
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startTimeBlink();
            // There are three cases. If the service holds a matching non-empty playlist, this
            // screen adopts it so both work on one object. If the service holds none, or an empty
            // one, it receives ours. If it holds another playlist, that playlist is left playing
            // untouched.
            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if(playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Every hand-off in this class resets startIndex to 0, and most of them
                        // turn auto start off, so the service waits for an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins over playFirstPending, and both are cleared so
                // a later reconnect does not start playback again. Unlike updatePlaylistView, this
                // path starts the track whatever the service is already doing.
                if(autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else
                if(playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Refreshed here because currentPlaylistMode and currentRepeatMode can fall back to
            // the service, which is only available now.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).service.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected before mergeAndDelete is called with this
            // screen's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601241_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer cursorBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // Each tick applies cursorVisible and then flips it, so the label alternates
                // between shown and hidden; stopTimeBlink forces it visible again.
                if(cursorVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                cursorVisible = !cursorVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It posts itself again only while the service reports
     * playing, so pausing or stopping ends the loop without an explicit removal; refreshPlayerUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when no position is known. setProgress clamps that to
                    // the bar's minimum, and the label shows 0:00.
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}

    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio601241_activity_title);}

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601241_activity_title);
        // The controls are inflated from a ViewStub. setInflatedId with NO_ID lets the inflated
        // root keep the id from its own layout, and onToolbarSwatchReady later looks that root up
        // as music_controls.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because setPlayControlsVisible toggles them often. The
        // other buttons only need this activity as their click listener, and onClick handles all
        // of them.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills in the default title index unless sourceIndex was set before onCreate.
        if(sourceIndex == -1)
            sourceIndex = AppTitles.getDefaultIndex(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was open or a fetch was in progress;
            // in either case the cached playlist is not reused below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before any service connects.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // A missing AutoPlayTrack extra gives -1, which means no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the manager is busy, nothing is requested again here, and its broadcast will
        // deliver the playlist. Otherwise an expandable playlist is loaded through the manager,
        // and a fixed one is built right away.
        if(!Audio601241_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio601241_track_types, R.array.Audio601241_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to a day old is reused unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays in this
                // screen's asset folder. The saved shuffle and repeat modes are applied before the
                // list is drawn.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio601241/playlist_2";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio601241_track_files, R.array.Audio601241_track_titles,
                        R.array.Audio601241_track_descriptions, R.array.Audio601241_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playlistMode = currentPlaylistMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                // The class name is the playlist id here and in expandPlaylist, so both kinds of
                // playlist from this screen carry the same id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // After recreation these flags came back from the saved state, so they are only
            // computed on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio601241_track_types, R.array.Audio601241_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is running, the refresh spinner is shown, or the request is held
            // until the menu exists.
            if(Audio601241_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The volume keys then adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors for theme colours until onToolbarSwatchReady supplies palette
        // colours.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int color) {
        // color is an ARGB value, or -1 for theme colours. With -1 and a toolbar theme,
        // primaryColor becomes a contrast colour for that theme's background; with -1 and no
        // theme, it keeps its previous value.
        if(color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(theme != 0)
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackground(this, theme));
        }
        else
            primaryColor = color;
        // accentColor starts equal to primaryColor and, when a toolbar theme exists, becomes a
        // blend of that theme's background and primaryColor.
        accentColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(theme != 0)
            accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeBackground(this, theme), primaryColor);

        // The player buttons, the title and both time labels take primaryColor. The shuffle and
        // repeat indicators take accentColor here, and the indicator update methods switch them to
        // primaryColor while their mode is on.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryColor);
        TextView posView = (TextView)findViewById(R.id.time_current);
        if(posView != null)
            posView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView durView = (TextView)findViewById(R.id.time_total);
        if(durView != null)
            durView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // swatch is the background colour, or -1 to leave the background as it is. textColor goes
        // to applyToolbarColors, where -1 means theme colours.
        if(swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventKey() {
        // Builds "audio_event" by lower-casing the activity type name used for analytics.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Binding with the START action and player type 0 creates the service if needed.
        // bindPending stops a second bind before onServiceConnected arrives.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.velnoVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Each of these receivers is registered only if its field is null; onStop unregisters it
        // and clears the field.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnoVel.broadcast.STATE_CHANGED");
            filter.addAction("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnoVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnoVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnoVel.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnoVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnoVel.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the first connection audioService is null, so this draws the disabled "no track"
        // state; onServiceConnected redraws the controls later.
        refreshPlayerUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
        // expansion and skips the load. A SAVED status reloads the saved file with the same
        // one-day maxAge that onCreate uses. Any other status leaves the playlist as it is.
        if(playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio601241_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {super.onResume();}

    @Override
    public void onBackPressed() {super.onBackPressed();}

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored on every pause, so restoreListPosition can scroll
        // back to it.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A SAVE request is not sent while the manager is already saving or expanding.
        if(playlistExpandable && !Audio601241_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync task reads this activity's playlist and services, which are unbound below, so
        // it is cancelled first.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the guard. bindPending covers a bind that has not connected yet.
        if(serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        broadcastManager.unregisterReceiver(cacheReceiver);

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next refreshPlayerUi looks them up
        // again; a null trackTitleView also makes it rewrite the title.
        trackTitleView = null;

        seekBar = null;

        // The spinner is collapsed and any held spinner request is cleared, so nothing stays
        // running while the screen is stopped.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled before the activity is torn down, and the pending item
        // is dropped with it.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written only when non-null. On restore, a missing key reads as null, which means no
        // fetch is pending.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is absent and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        // These let a recreated screen restore the refresh spinner, the refresh item and the
        // expandable flag without asking the manager again.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.velnoVel.Audio601241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601241_PlaylistManager.class);

        // The template carries the folder, the expand mode, the current shuffle and repeat modes
        // and this screen's id. It goes into the manager's static slot before startService, so it
        // is already there when the EXPAND intent is handled.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio601241/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = currentPlaylistMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio601241_PlaylistManager.setLastPlaylist(builder.build());

        // The manager receives resource array ids rather than the arrays, plus the file name
        // shared with loadPlaylist and savePlaylist, and it is asked to save once expansion is
        // done.
        intent.putExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601241_track_files);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601241_track_titles);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601241_track_descriptions);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601241_track_types);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601241_playlist.json");
        intent.putExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshAction();
    }

    private void updatePlaylistView() {
        if(recyclerView == null)
            return;

        PlaylistAdapter adapter;
        // The adapter is created once, with this activity as its click and menu listener; later
        // playlists are swapped into the same adapter.
        if(recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601241);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved scroll position is reapplied every time a playlist is set.
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; without them the requests wait for
        // onServiceConnected.
        if(playlist == null || audioService == null)
            return;

        if(autoPlayIndex >= 0) {
            boolean matchesService = playlist.matches(audioService.getPlaylist());
            // This parses as isStopped() || (isPaused() && !matchesService). The track starts only when the
            // service is stopped, or is paused on another playlist, so playback already in
            // progress is not interrupted. autoPlayIndex is cleared either way, so the request
            // fires at most once.
            if(audioService.isStopped() || audioService.isPaused() && !matchesService)
                playTrack(autoPlayIndex);
            autoPlayIndex = -1;
        }
        else
        if(playFirstPending) {
            boolean matchesService = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !matchesService)
                playTrack(0);
        }
        else
            return;
        // Reached after either branch, so playFirstPending is cleared in both.
        playFirstPending = false;
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // RecyclerView reports -1 for a row with no adapter position, and such clicks are ignored.
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // The local playlist moves to the chosen index first, so the list marks that track even
        // when the service is not available.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        // The item is looked up through the adapter. Nothing is sent if the index has no item or
        // the service is not bound yet.
        if(adapter != null)
            audioitem = adapter.getItem(trackIndex);
        if(audioitem != null && audioService != null) {
            // The service receives this screen's playlist, then a PLAY intent with the track
            // index, built from the service's own action and class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes refreshPlayerUi write the new track's title.
            trackTitleView = null;
            // If the connection has dropped, the same play intent is used to bind again, and
            // onServiceConnected then redraws the controls.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shared by repeat and shuffle modes. This file is separate from the getPreferences(MODE_PRIVATE) file
     * that holds the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.velnoVel.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the shared
        // preferences. commit writes synchronously, so currentRepeatMode reads the new value back
        // at once. A null or empty message shows no toast.
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);

        SharedPreferences preferences = getActivityPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistmode, String message) {
        // Shuffling reorders the local playlist. The service's playlist is shuffled separately
        // only when hasSameTracks reports that it differs from the local one, so an identical list
        // is not shuffled a second time.
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(playlist != null) {
            playlist.playlistMode = playlistmode;
            if(playlistmode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        if(servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistmode;
            if(playlistmode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(playlistmode);

        SharedPreferences preferences = getActivityPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The saved preference wins. savedRepeatMode falls back to OFF when the key is missing, so
        // the playlist, service and OFF fallbacks here apply only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatmode = savedRepeatMode();
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.PlaylistMode currentPlaylistMode() {
        // Same order as currentRepeatMode. The saved value, defaulting to SEQUENTIAL, wins, and
        // the other sources are used only without a preferences object.
        Playlist.PlaylistMode playlistmode = savedPlaylistMode();
        if(playlistmode == null)
            if(playlist != null)
                playlistmode = playlist.playlistMode;
            else
            if(audioService != null)
                playlistmode = audioService.getPlaylistMode();
            else
                playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
        return playlistmode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences preferences = getActivityPrefs();
        if(preferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatmode;
    }

    private Playlist.PlaylistMode savedPlaylistMode() {
        Playlist.PlaylistMode playlistmode = null;
        SharedPreferences preferences = getActivityPrefs();
        if(preferences != null)
            playlistmode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        return playlistmode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the shared mode
        // preferences. A missing key scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        int position;
        SharedPreferences preferences;
        if(layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    // When a playlist exists, its state name and current index are stored
                    // alongside the position.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction, the share item is pinned to the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if(shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. If showRefreshAction ran before
        // the menu existed, startProgressWhenReady is true and the spinner starts now.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio entries follow the current shuffle
        // and repeat modes. Any mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if(submenu != null) {
                MenuItem menuItem;
                if(currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    menuItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = submenu.findItem(R.id.shuffle_mode_on);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if(submenu != null) {
                MenuItem menuItem = null;
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode currentmode = currentRepeatMode();
                // OFF and any unlisted mode take the default branch and check repeat_mode_off.
                switch(currentmode) {
                default:
                    index = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    index = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    index = R.id.repeat_mode_all;
                    break;
                }
                menuItem = submenu.findItem(index);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // Items left with handled false are also passed to the base class. That applies to both
        // shuffle entries, and to the repeat entries when there is no playlist.
        switch(itemId) {
        default:
            handled = false;
            break;
        case R.id.refresh:
            // The list position is saved first, because the expanded playlist replaces the adapter
            // contents and updatePlaylistView restores the saved position.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
                handled = false;
            break;
        case R.id.goto_current_track:
            // A current index of -1 means there is no current track, which is reported with a
            // toast.
            if(playlist != null && playlist.getCurrentIndex() != -1)
                recyclerView.scrollToPosition(playlist.getCurrentIndex());
            else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        case R.id.share:
            // Share text comes from the service's current track when it has one. It is the
            // listening_to text with the title, unless the title is the "no track" text, followed
            // by a space and the URL when the item allows showing it. Without a service track, the
            // local current item goes through formatNowPlaying.
            String shareText = "";
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.shouldShowUrl()) {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.url;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = formatNowPlaying(playlist.getCurrentItem());
            // The app title fills in when the steps above produced nothing, for example for a
            // service track with no usable title and no shown URL.
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, sourceIndex));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        boolean flag;
        // True when the service's playlist matches the local one, and false whenever either is
        // missing, so a caller can use audioService after a true result.
        if(audioService != null && playlist != null)
            flag = playlist.matches(audioService.getPlaylist());
        else
            flag = false;
        return flag;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back. An invalid index adds no entries.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioitem = playlist.getItem(trackIndex);
        if(audioitem != null) {
            contextMenu.setHeaderTitle(audioitem.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony; the notification, alarm and share entries
        // depend only on their flags.
        if(ringtoneEnabled && hasTelephony())
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        // Groups 11 to 19: playback of the row, and the download of a remote file.
        if(audioitem != null) {
            contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play_now);
            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
            // Download entries appear only for downloadable items that are not live streams.
            if(audioitem.isDownloadable() && !audioitem.type.isLive()) {
                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes from onCreateTrackContextMenu; -1 goes to the base class.
        int trackIndex = item.getItemId();
        if(trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6, track info, is handled at the end; every other group is dispatched here.
        if(groupId != 6) {
            Intent intent = null;
            // changed is set when the restart action changes anything.
            boolean changed = false;
            switch(groupId) {
            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission inside setRingtoneWithPermission. Without the settings permission, the
            // user is sent to the system settings page first.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsThenSet(1, trackIndex);
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsThenSet(2, trackIndex);
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsThenSet(3, trackIndex);
                }
                break;
            // Shares the text for a single row, with the app title as fallback. A missing playlist
            // or item is reported with a toast instead of an intent.
            case 4:
                if(shareEnabled) {
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if(playlistItem != null) {
                            String shareText = formatNowPlaying(playlistItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, sourceIndex));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            default:
                // Groups 11 to 19 go through a nested switch, and unknown groups reach its default
                // and go to the base class.
                switch(groupId) {
                case 11:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                            // requestCode is drawn before the load intent's code, so the two PendingIntents
                            // built below never share a request code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            // The play intent targets AudioService directly and carries this
                            // playlist's id, the manager's action prefix and the title, so it
                            // holds everything the service needs when it runs later.
                            Intent playIntent = new Intent("com.velnoVel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                                playIntent.putExtra("com.velnoVel.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.velnoVel.extra.PLAYLIST_MANAGER_PREFIX", Audio601241_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.velnoVel.extra.TITLE", title);
                            // A load intent for the manager's playlist file is attached inside the
                            // play intent as a PendingIntent.
                            Intent loadIntent = Audio601241_PlaylistManager.createLoadIntent(this, "Audio601241_playlist.json");
                            playIntent.putExtra("com.velnoVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // With the cache service bound, the play PendingIntent is queued
                                // along with the download; otherwise a DOWNLOAD intent carries it
                                // as the AUTOPLAY_INTENT extra.
                                if(cacheService != null)
                                    cacheService.enqueueDownload(playlistItem.url, false, true, playPendingIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                            // Same fallback as group 11, but with AUTOPLAY false and no play
                            // intent.
                            if(cacheService != null)
                                cacheService.download(playlistItem.url);
                            else {
                                Intent downloadIntent = new Intent("com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
                                downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if(playlistItem != null)
                            cacheService.cancelDownload(playlistItem.url);
                    }
                    break;
                case 14:
                    // Play and play now both go through playTrack.
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the row is the current track of the service's
                    // playlist; any other row is ignored.
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop uses the same condition as pause.
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if(audioService != null && playlist != null) {
                        // If the row is the playing track, it is rewound and its saved position
                        // cleared. Otherwise only the saved position is cleared, which needs the
                        // cache service. The list is redrawn only when changed shows that something
                        // changed.
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if(playlistItem != null) {
                            // Delete uses the bound cache service, or a DELETE intent when it is
                            // not bound.
                            if(cacheService != null)
                                cacheService.deleteCache(playlistItem.url);
                            else {
                                Intent deleteIntent = new Intent("com.velnoVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velnoVel.extra.FROM_URI", playlistItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
                // Ends the outer default branch once the nested switch has handled its group.
                break;
            }
        } else if(playlist != null) {
            // For track info, the item becomes pendingItem, and showDialog(3) shows the progress
            // dialog, whose onPrepareDialog starts the fetch.
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem != null) {
                pendingItem = audioitem;
                showDialog(3);
            }
        }
        // Every group handled above returns true, even when a check above did nothing.
        return true;
    }

    /**
     * menuGroup is 1 (ringtone), 2 (notification) or 3 (alarm). It and trackIndex are both
     * stored before any dialog so the permission callbacks can finish the job.
     */
    private void setRingtoneWithPermission(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingArgument = trackIndex;
        // When a rationale is due, a dialog explains first and its OK button makes the request;
        // otherwise the request goes out at once with the menu group as request code.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                        // BUTTON_POSITIVE asks for the permission. The request code is the menu
                        // group (1 to 3), so onRequestPermissionsResult can map it back to a
                        // ringtone type.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio601241.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;
                        default:
                            // Cancel clears the pending pair so a later callback cannot act on it.
                            pendingRequestCode = -1;
                            pendingArgument = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingArgument = -1;
                    }
                };
                showPermissionDialog(message, onclicklistener, oncancellistener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, menuGroup);
            }
            // The request is asynchronous, and onRequestPermissionsResult finishes the job.
            return;
        }
        // Menu groups map to the RingtoneManager types that ringtoneTypeLabel accepts.
        switch(menuGroup) {
        case 1:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared after a direct run, so the pair is not left set when nothing is waiting.
        pendingRequestCode = -1;
        pendingArgument = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups, and pendingArgument holds the track index. A
        // denial, or an empty result from an interrupted request, sets nothing. Other codes go to
        // the base class.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingArgument, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingArgument, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingArgument, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingArgument = -1;
    }

    private void requestWriteSettingsThenSet(int menuGroup, int trackIndex) {
        // Stored first so onActivityResult can resume with the same group and track after the
        // settings page.
        pendingRequestCode = menuGroup;
        pendingArgument = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page for this package's write-settings permission; 50 is
                    // the request code that onActivityResult matches.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.velnoVel"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingArgument = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingArgument = -1;
            }

        };
        showPermissionDialog(message, onclicklistener, oncancellistener);
    }

    private boolean canWriteSettings() {
        // Before API 23 this permission is granted at install, so only later versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    void showTrackInfo(final AudioItem audioitem, final TrackInfo trackinfo) {
        // Task state is cleared at once, and the dialog switch is posted to mainHandler, so the
        // caller may run on any thread. removeDialog discards the progress dialog so the next
        // showDialog(3) builds a fresh one, and showDialog(2) makes onPrepareDialog fill the views
        // from the fields set by fillTrackInfo.
        infoTask = null;
        pendingItem = null;
        if(mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioitem, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(audioitem.url);
                }
            });
    }

    private boolean isNewMetadata(String s) {
        boolean flag;
        // True when s is non-null and differs from lastBadHtml. With lastBadHtml null, any
        // non-null URL counts as new; a null URL never does.
        if(s != null && !s.equals(lastBadHtml))
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog; the activity's managed
        // dialog system keeps them across recreation.
        switch(id) {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                setCancelable(true).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                    // restored later.
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {showingTrackInfo = false;}
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {showingTrackInfo = false;}
                }).
                create();
            break;
        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops the fetch and drops the pending item, and removeDialog
                        // discards the dialog so a later request builds a new one.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
            });
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a managed dialog, so the info fetch for id 3 starts here
        // every time the progress dialog is shown, including when it is shown again after
        // recreation.
        super.onPrepareDialog(id, dialog);
        switch(id) {
        default:
            break;
        case 2:
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text only when its text is non-empty; otherwise all three are hidden.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if(trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                if(trackArtist != null && trackArtist.length() > 0) {
                    View artistheadingView = trackInfoView.findViewById(R.id.artist_heading);
                    if(artistheadingView != null)
                        artistheadingView.setVisibility(View.VISIBLE);
                    View artistlineView = trackInfoView.findViewById(R.id.artist_line);
                    if(artistlineView != null)
                        artistlineView.setVisibility(View.VISIBLE);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    View artistheadingView = trackInfoView.findViewById(R.id.artist_heading);
                    if(artistheadingView != null)
                        artistheadingView.setVisibility(View.GONE);
                    View artistlineView = trackInfoView.findViewById(R.id.artist_line);
                    if(artistlineView != null)
                        artistlineView.setVisibility(View.GONE);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                if(trackAlbum != null && trackAlbum.length() > 0) {
                    View albumheadingView = trackInfoView.findViewById(R.id.album_heading);
                    if(albumheadingView != null)
                        albumheadingView.setVisibility(View.VISIBLE);
                    View albumlineView = trackInfoView.findViewById(R.id.album_line);
                    if(albumlineView != null)
                        albumlineView.setVisibility(View.VISIBLE);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    View albumheadingView = trackInfoView.findViewById(R.id.album_heading);
                    if(albumheadingView != null)
                        albumheadingView.setVisibility(View.GONE);
                    View albumlineView = trackInfoView.findViewById(R.id.album_line);
                    if(albumlineView != null)
                        albumlineView.setVisibility(View.GONE);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                if(trackYear != null && trackYear.length() > 0) {
                    View yearheadingView = trackInfoView.findViewById(R.id.year_heading);
                    if(yearheadingView != null)
                        yearheadingView.setVisibility(View.VISIBLE);
                    View yearlineView = trackInfoView.findViewById(R.id.year_line);
                    if(yearlineView != null)
                        yearlineView.setVisibility(View.VISIBLE);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    View yearheadingView = trackInfoView.findViewById(R.id.year_heading);
                    if(yearheadingView != null)
                        yearheadingView.setVisibility(View.GONE);
                    View yearlineView = trackInfoView.findViewById(R.id.year_line);
                    if(yearlineView != null)
                        yearlineView.setVisibility(View.GONE);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    View shoutcastheadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if(shoutcastheadingView != null)
                        shoutcastheadingView.setVisibility(View.VISIBLE);
                    View shoutcastlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if(shoutcastlineView != null)
                        shoutcastlineView.setVisibility(View.VISIBLE);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    View shoutcastheadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if(shoutcastheadingView != null)
                        shoutcastheadingView.setVisibility(View.GONE);
                    View shoutcastlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if(shoutcastlineView != null)
                        shoutcastlineView.setVisibility(View.GONE);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                if(trackDescription != null && trackDescription.length() > 0) {
                    View descheadingView = trackInfoView.findViewById(R.id.description_heading);
                    if(descheadingView != null)
                        descheadingView.setVisibility(View.VISIBLE);
                    View deslineView = trackInfoView.findViewById(R.id.description_line);
                    if(deslineView != null)
                        deslineView.setVisibility(View.VISIBLE);
                    TextView desView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(desView != null) {
                        desView.setText(trackDescription);
                        desView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // ScrollView clamps scrollTo to the content height, so scrolling earlier
                        // could land short.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    View descheadingView = trackInfoView.findViewById(R.id.description_heading);
                    if(descheadingView != null)
                        descheadingView.setVisibility(View.GONE);
                    View deslineView = trackInfoView.findViewById(R.id.description_line);
                    if(deslineView != null)
                        deslineView.setVisibility(View.GONE);
                    TextView desView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(desView != null)
                        desView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            final AudioItem audioitem = pendingItem;
            if(audioitem != null) {
                // A live stream fetches stream details only when isNewMetadata allows it;
                // otherwise the dialog opens at once with empty info, which fillTrackInfo turns
                // into just the title and description.
                if(audioitem.type.isLive()) {
                    if(isNewMetadata(audioitem.url)) {
                        pendingItem = audioitem;
                        // The task is kept in infoTask so the progress dialog's cancel handler and
                        // onDestroy can stop it.
                        TrackInfoCallback shoutcastCallback = new ShoutcastInfoCallbackC(this, audioitem);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastCallback);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{
                            audioitem.url
                        });
                    } else {
                        showTrackInfo(audioitem, TrackInfo.empty());
                    }
                } else {
                    pendingItem = audioitem;
                    // The callback captures the info fields in finals and posts the field updates
                    // and the dialog switch to mainHandler. The title comes from the info's
                    // description text, falling back to the item title, and the stream details
                    // stay empty.
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info.getDescription(), album = info.album, artist = info.artist, year = info.year;
                            infoTask = null;
                            pendingItem = null;
                            if(mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = audioitem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    // Asset items are opened through AssetManager.openFd with the folder as a
                    // prefix; other items go to FileInfoTask by URL.
                    if(audioitem.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask(infoCallback);
                        infoTask = assetinfotask;
                        try {
                            String assetPath = audioitem.url;
                            // Restored after recreation, this can run before an expandable
                            // playlist has loaded again; the screen's own folder stands in.
                            String folder = playlist != null ? playlist.folder : "Audio601241/playlist_2";
                            // A null or empty folder leaves the bare URL as the asset path. For
                            // example, folder "Audio601241/playlist_2" and URL "a.mp3" give
                            // "Audio601241/playlist_2/a.mp3".
                            if(folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            AssetFileDescriptor assetfiledescriptor = getAssets().openFd(assetPath);
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                assetfiledescriptor
                            });
                        } catch(IOException ioexception) {
                            // openFd throws IOException for a missing asset, or for one stored
                            // compressed; the progress dialog is then removed through the handler
                            // and nothing is shown.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        FileInfoTask fileinfotask = new FileInfoTask(infoCallback);
                        infoTask = fileinfotask;
                        fileinfotask.execute(new String[]{
                            audioitem.url
                        });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed; posting defers this until onPrepareDialog has returned.
                if(mainHandler != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. If permission is now granted and a pair
        // is pending, the flow continues into the storage check; otherwise the pair is dropped.
        // Every result still reaches the base class.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingArgument != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingArgument);
            } else {
                pendingRequestCode = -1;
                pendingArgument = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager)this.getSystemService("phone");
        boolean flag;
        // A missing TelephonyManager counts as telephony; only a manager reporting
        // PHONE_TYPE_NONE, as on a device without a phone radio, counts as none.
        if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * ringtoneType is a RingtoneManager type. The checks run in order: external storage mounted,
     * item present, not a stream, and telephony for TYPE_RINGTONE.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(!isStorageMounted()) {
            // The toast names the kind of sound through ringtoneTypeLabel.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem audioitem = null;
            // An invalid index, such as -1 from an unset pendingArgument, leaves audioitem null
            // and shows the could-not-get-item toast.
            if(playlist.isValidIndex(trackIndex))
                audioitem = playlist.getItem(trackIndex);
            if(audioitem != null) {
                if(audioitem.type.isLive())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                else
                if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else{
                    // SetRingtoneService receives the item, its folder and the type; its result
                    // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velnoVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        String label;
        // Callers pass only the three RingtoneManager types listed; any other value throws
        // IllegalArgumentException.
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private static boolean isStorageMounted() {
        // Environment.MEDIA_MOUNTED is "mounted", so read-only or removed storage fails the test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String formatNowPlaying(AudioItem audioitem) {
        // With a title, the non-empty artist, album and year follow in parentheses, separated by
        // commas: title "T", artist "A" and year "Y" with no album give "T (A, Y)", and a year
        // alone gives "T (Y)". Without a title the URL alone is used, or nothing. The result is
        // always wrapped in the listening_to string.
        String s = "";
        if(audioitem != null) {
            String title = audioitem.title;
            if(title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasAlbum) {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasYear)
                        details = details + year;
                    title = details + ")";
                }
                // title cannot be empty here, so a space always separates it from the URL when the
                // item allows showing the URL.
                s = audioitem.shouldShowUrl() ? (title.length() > 0 ? title + " " : title) + audioitem.url : title;
            } else {
                String uri = audioitem.url;
                if(uri != null && uri.length() > 0)
                    s = audioitem.url;
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        int viewId = view.getId();
        // Play hands the local playlist to the service and asks for its current index; when the
        // playlist has no current track, that index is -1 and is sent as it is.
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.velnoVel.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else
        if(viewId == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(viewId == R.id.prev) {
            // When the service is playing this playlist, prev and next go to it. Otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else{
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if(viewId == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else{
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if(viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
            // state.
            if(currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if(viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
            switch(currentRepeatMode()) {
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
        }
    }

    private void showRefreshAction() {
        // When the refresh item exists, its action view expands to show progress; before the menu
        // exists, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears a held request, so a later onCreateOptionsMenu does not start the spinner.
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up afresh. When the service plays this playlist, the bar is
        // enabled, its maximum is set to the track duration and the time labels are filled;
        // otherwise everything resets to the "no track" state. Nothing happens when the layout has
        // no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, nothing has been
                    // shown yet, or the "no track" text is showing, so a now-playing text already
                    // set by a broadcast is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int i = audioService.getPosition();
                    if(i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Dragging seeks only while this playlist
                // is in the service, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {}
                });
                // Pause shows while the service plays, and play shows otherwise.
                setPlayControlsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The list is redrawn so the rows drop any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS; onCreate passes 86400000 (one day) or 0.
     */
    private void loadPlaylist(long maxAge) {
        // The file name matches the one used by savePlaylist and expandPlaylist.
        Intent intent = new Intent("com.velnoVel.Audio601241.PlaylistManager.action.LOAD", null, this, Audio601241_PlaylistManager.class);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601241_playlist.json");
        intent.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.velnoVel.Audio601241.PlaylistManager.action.SAVE", null, this, Audio601241_PlaylistManager.class);
        intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601241_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent, so it is there
        // when the manager handles the intent.
        Audio601241_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void setPlayControlsVisible(boolean flag) {
        // Pause shows only when flag is true and the service plays this playlist, and play shows
        // otherwise; for example, with another screen's playlist playing, a true flag still shows
        // play. Both buttons are looked up if the fields are still empty.
        boolean playing = flag && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistmode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button == null)
            return;
        // SHUFFLE keeps the current icon and tints it primaryColor; every other mode resets the
        // shuffle icon and tints it accentColor.
        switch(playlistmode) {
        case SHUFFLE:
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case SEQUENTIAL:
            Drawable shuffleIcon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            button.setImageDrawable(shuffleIcon);
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            Drawable shuffleIcon2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            button.setImageDrawable(shuffleIcon2);
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview == null)
            return;
        // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain repeat icon,
        // both tinted primaryColor; OFF and any other mode use the plain icon tinted accentColor.
        switch(repeatmode) {
        case OFF:
            Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            imageview.setImageDrawable(repeatIcon);
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            Drawable repeatIconOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
            imageview.setImageDrawable(repeatIconOne);
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            Drawable repeatIconAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            imageview.setImageDrawable(repeatIconAll);
            imageview.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            Drawable repeatIcon2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            imageview.setImageDrawable(repeatIcon2);
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing; the Toast is created on first use with empty text and
        // then reused.
        if(s != null && s.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s) {
        // The label view is found on first use and then kept; onStop does not clear it.
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved state.
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void stopTimeBlink() {
        // The label is forced visible, because stopping mid-blink could leave it hidden.
        if(cursorBlinker == null || currentTimeView == null)
            return;
        cursorBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startTimeBlink() {
        if(cursorBlinker != null)
            cursorBlinker.start();
    }

    private boolean cachedFileExists(String s) {
        // False when the cache service is unbound or the given path is null or empty; otherwise
        // the file at getFilePath must exist on disk.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    private void fillTrackInfo(AudioItem audioitem, TrackInfo trackinfo) {
        // Compared by reference with the shared empty instance. For real stream info, a non-empty
        // stream description is added to the title after two line breaks, and the details become
        // five lines: online or offline status (a non-zero streamStatus is online), current and
        // unique listeners, peak, maximum and bitrate.
        if(trackinfo != null && trackinfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if(trackinfo.getDescription().length() > 0)
                trackTitle = audioitem.title + separator + separator + trackinfo.getDescription();
            else
                trackTitle = audioitem.title;
            trackShoutcast = new StringBuilder()
                    .append(getString(trackinfo.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    trackinfo.currentListeners, trackinfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackinfo.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackinfo.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackinfo.bitrate))
                    .toString();
        } else {
            trackTitle = audioitem.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always blanked here, and the item's own description is used.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioitem.description;
    }

    private void resetSeekBar() {
        // The bar is looked up again if onStop cleared it.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.resetState();
                // At the call sites, playlist already refers to newPlaylist. When isEqualTo reports
                // that the service already holds it, the index remapping below is skipped.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise that item is searched for in the new playlist, first as
                    // an item and then by URL. For example, a track at index 3 in the old list and
                    // at 5 in the new one makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied, so the list shows the same playing, paused or
                // stopped state as the service.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        // Reads both modes the same way the menus do, so the indicators match the checked menu
        // entries.
        updateShuffleIndicator(currentPlaylistMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velnoVel.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.velnoVel.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the previous playlist, before it is replaced.
                // It stays true when the service has no playlist or one matching this screen's,
                // and it is false whenever audioService is null, so the later calls on
                // audioService run only with a service.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                // The modes are read before the swap, so the loaded playlist takes the user's
                // saved shuffle and repeat choices.
                Playlist.RepeatMode repeatmode = currentRepeatMode();
                Playlist.PlaylistMode playlistmode = currentPlaylistMode();
                Playlist loaded = Audio601241_PlaylistManager.getLastPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startTimeBlink();
                }
                return;
            }
            if("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a full expansion starts instead.
                expandPlaylist();
                return;
            }
            if("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving, because the expand request
                // already asked the manager to save.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = currentRepeatMode();
                Playlist.PlaylistMode playlistmode = currentPlaylistMode();
                Playlist expanded = Audio601241_PlaylistManager.getLastPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                hideRefreshAction();
                return;
            }
            if(!"com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velnoVel.Audio601241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this block. The STATUS extra must be a
                // PlaylistStatus name or valueOf throws, and only ERROR_EXPANDING stops the
                // spinner.
                String playlistStatusStr = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.STATUS");
                if(playlistStatusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
                    switch(status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // A loaded cache is checked against the files and the player; every status change redraws
        // the rows.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                // A new sync task starts for each BROADCAST_LOADED and is kept in cacheTask so
                // onStop can cancel it.
                cacheTask = new CacheSyncTask();
                cacheTask.owner = Audio601241.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service plays another playlist or either side is
            // missing.
            if(!isPlayingThisPlaylist())
                return;
            if("com.velnoVel.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velnoVel.extra.STATE");
                intent.getIntExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so the STATE extra must carry an
                // AudioService.PlayerState constant name.
                switch(AudioService.PlayerState.valueOf(state)) {
                // Preparing shows the new title, shows pause, stops the blink and zeroes the
                // position.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    setPlayControlsVisible(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // Stopped zeroes the bar, shows play, stops the blink and blanks the title unless
                // it already shows the "no track" text.
                case Stopped:
                    resetSeekBar();
                    setPlayControlsVisible(false);
                    stopTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing redraws the controls, which also restarts the progress loop.
                case Playing:
                    refreshPlayerUi();
                    setPlayControlsVisible(true);
                    stopTimeBlink();
                    break;

                // Paused shows play and starts the time label blinking.
                case Paused:
                    setPlayControlsVisible(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // The rows are redrawn after every state change, so their playing state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.velnoVel.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position moves both the bar and the time label; a missing extra counts
                    // as 0.
                    int position = intent.getIntExtra("com.velnoVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velnoVel.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" text, and a text arriving while stopped is
                // blanked unless "no track" is showing.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if(!"com.velnoVel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velnoVel.broadcast.ERROR".equals(action)) {
                // When the ERROR broadcast carries a message, it replaces the title.
                String message = intent.getStringExtra("com.velnoVel.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * The reconciliation runs off the main thread, and the rows are redrawn afterwards only if
     * something changed; owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio601241 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the main thread, and AsyncTask skips it after a cancel; the
            // isCancelled check repeats that guard.
            if(!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // Reconciles cache entries with the files on disk and with the current playback state
        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if(currentPlaylist != null && owner.cacheService != null) {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is what each row
                    // is compared with.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if(audioitem != null) {
                            String url = audioitem.url;
                            boolean isCurrentItem = audioitem.matches(currentItem);
                            if(owner.cacheService.isTracked(url)) {
                                CacheItem cacheitem = owner.cacheService.getCacheItem(url);
                                // A valid entry is marked invalid when caching is off or its file
                                // is missing. An invalid entry marked DOWNLOADED becomes valid
                                // again if caching is on and its file exists, and otherwise drops
                                // to NONE; for example, with caching off, every valid entry
                                // becomes invalid and changed is set.
                                if(cacheitem.valid) {
                                    if(!(cacheEnabled && owner.cachedFileExists(cacheitem.filePath))) {
                                        owner.cacheService.setValid(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(cacheEnabled && owner.cachedFileExists(cacheitem.filePath))
                                        owner.cacheService.setValid(url, true);
                                    else
                                        owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cachestatus = cacheitem.status;
                                // With auto download on, a QUEUED downloadable non-live item is
                                // downloaded; otherwise a row left in PLAYING or STREAMING that is
                                // not the service's current item is set to STOPPED.
                                if(autoDownload && cachestatus == CacheItem.CacheStatus.QUEUED) {
                                    if(audioitem.isDownloadable() && !audioitem.type.isLive())
                                        owner.cacheService.download(audioitem.url);
                                } else
                                if((cachestatus == CacheItem.CacheStatus.PLAYING || cachestatus == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; when playback is stopped, the row is
                            // skipped and changed keeps its value.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    else
                                        owner.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                } else {
                                    if(!owner.audioService.isPaused())
                                        continue;
                                    owner.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the validity checks run, and no status follows
                    // playback.
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if(audioitem != null) {
                            String url = audioitem.url;
                            if(owner.cacheService.isTracked(url)) {
                                CacheItem cacheitem = owner.cacheService.getCacheItem(url);
                                if(cacheitem.valid) {
                                    // A valid entry whose file is present is left alone, and an
                                    // invalid entry that is not DOWNLOADED is skipped; every other
                                    // tracked entry changes and sets changed.
                                    if(cacheEnabled && owner.cachedFileExists(cacheitem.filePath))
                                        continue;
                                    owner.cacheService.setValid(url, false);
                                } else {
                                    if(cacheitem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && owner.cachedFileExists(cacheitem.filePath))
                                        owner.cacheService.setValid(url, true);
                                    else
                                        owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
