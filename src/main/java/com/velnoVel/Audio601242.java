/*
 * Shows an audio playlist in a RecyclerView with transport controls, and binds to AudioService for
 * playback and to AudioCacheService for downloaded copies. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by the Audio601242_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop undoes all of it. The service-connection
 * callbacks reconcile this screen's playlist with the one the service holds and start any pending
 * autoplay. Shuffle and repeat modes persist in shared preferences, and context-menu group ids
 * drive sharing, track-info dialogs, downloads and the permission flow for setting ringtones.
 */
package com.velnoVel;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three times
 * to the adapter's constructor.
 */
public class Audio601242 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Seeds the four per-instance context-menu flags below. Field initializers copy it when an
	 * instance is constructed, so changing it later affects only activities created afterwards.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * A single static checker shared by every instance, queried by isParentReachable with the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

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
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio601242_activity_title); }

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds (groups 1 to 4) and whether
	 * onContextItemSelected acts on those groups. Both methods test the same flag, so turning one
	 * off removes the entry and its handling together.
	 */
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	// Shows a share button in the action bar
	private boolean shareMenuVisible = true;
	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Used by restoreListPosition and saveListPosition to scroll to, and read back, the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	private MenuItem refreshMenuItem;

	private Playlist playlist;
	private String statusText; // music player status text
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When set, the service connection or refreshPlaylistView plays track 0 once and then clears
	 * it. onCreate starts it at false.
	 */
	private boolean resumePlaybackPending;
	/**
	 * Created anew for each BROADCAST_LOADED from the cache service, and cancelled and dropped in
	 * onStop.
	 */
	private PlaylistAnalysisTask analysisTask;
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	/**
	 * The running metadata lookup. Cancelling the progress dialog or destroying the activity
	 * cancels it, and showTrackInfo and the error paths clear it once a result or failure arrives.
	 */
	TrackInfoTask trackInfoTask;
	// Stream URL compared against before fetching shoutcast track info
	volatile String lastBadHtml;
	/**
	 * True when the playlist has to come from the manager service rather than straight from
	 * resources. It selects the load path in onCreate, the save in onStop and the reload in
	 * onRestart, and it survives recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the framework asks for a retained instance across a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps its refresh item. onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefreshItem was called before the menu existed, so onCreateOptionsMenu can
	 * replay the progress display once refreshMenuItem is known.
	 */
	private boolean startProgressPending;
	private AudioCacheControl pendingTask;
	/**
	 * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it. It is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of the info dialog. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The track whose metadata is being fetched. onPrepareDialog for the progress dialog reads it
	 * to choose a lookup, and it is parcelled into the saved state while a lookup runs.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The info-dialog texts live in fields and in the saved bundle rather than only in the views,
	 * so a recreated dialog can be refilled by onPrepareDialog without repeating the lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not chosen yet. onCreate fills it from AppTitles.getDefaultIndex, and the share
	 * fallbacks pass it to AppTitles.getTitle.
	 */
	int listColor = -1;
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and playlist position waiting
	 * on a permission, with -1 meaning nothing pending. The group id is also used as the
	 * runtime-permission request code, so onRequestPermissionsResult can map the code straight
	 * back to a ringtone type.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Replaced in every onStart by the value from PodcastPreferences.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;

	/**
	 * Two stores are used. The file named here, reached through getPrefs, holds the shuffle and
	 * repeat modes. The list index, player state and current track go to the activity's own
	 * getPreferences file.
	 */
	private static final String PREFS_NAME = "com.velnoVel.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	private static final String ACTION_START = "com.velnoVel.audio.action.START";

	/**
	 * One Toast is kept and reused, so quick taps on the shuffle or repeat indicator replace its
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors start from the same value and are replaced in applyToolbarColors. Active tints
	 * the controls and a set mode indicator, and inactive tints an unset indicator.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBound becomes true once the audio service connects. serviceBinding marks that a bind
	 * was requested and is cleared only in onStop, so it stays true after the connection is made.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;

	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from lookup
	 * callbacks run on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" intent extra in onCreate, with -1 meaning none. It is used
	 * once, either when the service connects or in refreshPlaylistView, and then reset to -1 so a
	 * reconnect does not replay it.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder binder)
		{
			// The binder is assumed to be a ServiceBinder from this app's services. The null
			// checks below allow for get() returning no service.
			audioService = (AudioService) ((ServiceBinder)binder).service.get();
			serviceBound = true;
			// Refreshes the seek bar, times and buttons from the service first, so the controls
			// are correct before the playlists are reconciled.
			updateServiceState();
			
			if (audioService != null)
			{
				// If the service is paused on this screen's list, the current-time label starts
				// blinking, as the Paused broadcast would have done while the activity was away.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// A service with no list, or an empty one, is given this screen's list without
					// auto start. A service already holding a matching list keeps it, and this
					// screen and its adapter adopt that same instance, so the current index and
					// state shown are the service's. A service playing some other list is left
					// alone.
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						if (playlist.matches(audioPlaylist))
						{
							playlist = audioPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(audioPlaylist);
						}
					}

					// An autoplay index from the launching intent takes precedence over a pending
					// resume. Both are cleared once used.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						resumePlaybackPending = false;
					}
					else if (resumePlaybackPending)
					{
						playTrack(0);
						resumePlaybackPending = false;
					}
				}
			}

			// Indicators are redrawn after connecting because getPlaylistMode and getRepeatMode
			// can fall back to the service's modes.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder binder)
		{
			// Selects the shared cache file, then hands the screen-specific cache file name to
			// mergeAndDelete.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio601242_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Any pending cache task is dropped with the connection.
			pendingTask = null;
		}
	};

	/**
	 * Each tick of the timer flips the current-time label between visible and invisible, which
	 * makes it blink while playback is paused. resetBlink stops the timer and leaves the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position once a second. It reposts itself only while the service reports
	 * isPlaying, so it stops on its own when playback stops, and updateServiceState restarts it. A
	 * position of -1 means none is known, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio601242_activity_title);

		// The transport controls are inflated from a stub. With the inflated id set to View.NO_ID,
		// the inflated root keeps the id given in music_controls.xml. If inflation yields nothing,
		// the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields, and updatePlayPauseButtons looks them
		// up the same lazy way. The other buttons only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// playlistView is used without a null check here and in several other methods, so the
		// layout must contain the recycler id.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// listColor is filled only while it still has its unset value of -1.
		if (listColor == -1)
			listColor = AppTitles.getDefaultIndex(this);

		boolean trackInfoPending = false;
		// The bundle keys match onSaveInstanceState one for one. A parcelled pending track means a
		// lookup was running, and that forces the fresh load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back on screen at once, before any service state
			// arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Nothing requests a resume on a fresh creation. Only autoPlayTrackIndex can start
		// playback here.
		resumePlaybackPending = false;

		// If the manager is already loading or expanding, no second load is started; its broadcast
		// will deliver the list. On a first creation the expandable flag is worked out here, while
		// a recreation keeps the values restored from the bundle.
		if (Audio601242_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio601242_track_types, R.array.Audio601242_track_files);

			if (Audio601242_PlaylistManager.isExpanding(this))
				showRefreshItem();

		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio601242_track_types, R.array.Audio601242_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis;
				// With a track-info dialog open or being fetched, the load is requested with a
				// maximum age of 0 instead of one day.
				if (showingTrackInfo || trackInfoPending)
				{
					maxAgeMillis = 0;
				}
				else
				{
					// 24 hrs
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}

				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// A list that needs no expansion is built directly from the four resource arrays,
				// with its assets under the screen's folder. Its id is the class name, the same id
				// expandPlaylist gives, so both paths produce lists with the same id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio601242/playlist_3";
				Playlist.PlaylistExpander expander = builder.withResources(this,
					R.array.Audio601242_track_files,
					R.array.Audio601242_track_titles,
					R.array.Audio601242_track_descriptions,
					R.array.Audio601242_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playlistMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// The current rotation is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 makes applyToolbarColors derive the control color from the toolbar theme
		// until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * swatchColor -1 means derive the active color as the contrast of the toolbar theme's
	 * background. If the theme attribute is missing, activeColor keeps its previous value. The
	 * inactive color is a blend of the toolbar background and the active color, or equals the
	 * active color when no theme is found. Buttons, title and times get the active tint, while the
	 * shuffle and repeat indicators get the inactive tint until updateShuffleIndicator or
	 * updateRepeatIndicator recolors them for their mode.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// Derive the control color from the toolbar theme
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackground(this, themeResId));
		}
		else
			activeColor = swatchColor;

		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeBackground(this, toolbarThemeId), activeColor);

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);

		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null)
			curTime.setTextColor(activeColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Use the computed or default inactive color for the shuffle
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Only a real swatch recolors the controls' background. contrastColor is always passed on, so
	 * a -1 contrast sends applyToolbarColors back to deriving colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(contrastColor);
	}

	/**
	 * Lowercasing "Audio" gives "audio_event".
	 */
	private static String getEventName() { return ("Audio".toLowerCase() + "_event"); }

	/**
	 * Each start binds the audio service at most once, using the START action and player type 0.
	 * The cache service is bound and its receiver registered on every start, matched by the
	 * unconditional unbind and unregister in onStop. The other receivers are registered only when
	 * their field is null, and onStop nulls the fields again, so each start and stop pair
	 * registers each receiver once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaybackType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent(Audio601242.ACTION_START, null, this, AudioService.class);
			audioIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
		cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velnoVel.broadcast.STATE_CHANGED");
			filter.addAction("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velnoVel.broadcast.POSITION_CHANGED");
			filter.addAction("com.velnoVel.broadcast.TRACK_CHANGED");
			filter.addAction("com.velnoVel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.velnoVel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velnoVel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velnoVel.Audio601242.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Draws the controls from whatever service reference is held now. The connection callback
		// calls this again once the service is bound.
		updateServiceState();
	}

	/**
	 * Only expandable lists are refreshed on return. Status EXPANDED starts a fresh expansion,
	 * SAVED requests a load with a one-day maximum age, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refreshAds();
			PlaylistStatus status = Audio601242_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
					requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Every time the activity leaves the foreground, the scroll position and the player state are
	 * saved, so restoreListPosition finds them on the next refresh.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// Only save if the manager is not busy
			if (!Audio601242_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistState();
		}

		// The analysis loop checks isCancelled before each track, and onPostExecute skips the
		// redraw once cancelled, so cancelling here stops further cache updates.
		if (analysisTask != null)
		{
			analysisTask.cancel(true);
			analysisTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		localBroadcastManager.unregisterReceiver(cacheReceiver);
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are dropped so the next setTrackTitle and updateServiceState look them up
		// again in the current layout.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressPending, so a progress display requested before the stop is not
		// replayed later.
		hideRefreshItem();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its callback does not try to open a dialog on a
		// destroyed activity. The pending item and service reference are released with it.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the framework asked for a retained instance. onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The track is saved only while a lookup is running, which is what makes onCreate treat
		// the restore as a pending lookup.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing and its scroll view exists.
		// onPrepareDialog posts a scroll back to this offset when the dialog is rebuilt.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a list with the screen's folder, modes and id but without the resource arrays, and
	 * publishes it through the manager's static setCurrentPlaylist before starting EXPAND. The
	 * intent carries the array ids and the JSON file name, and asks the manager to save after
	 * expanding. The result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.velnoVel.Audio601242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601242_PlaylistManager.class);
		// Build a playlist for this activity to be expanded by the manager
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio601242/playlist_3";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist pl = builder.build();
		Audio601242_PlaylistManager.setCurrentPlaylist(pl);


		intent.putExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601242_track_files);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601242_track_titles);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601242_track_descriptions);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601242_track_types);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601242_playlist.json");
		intent.putExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress at once, or defers it until the menu exists.
		showRefreshItem();
	}

	/**
	 * The first call creates the adapter, and later calls only swap its playlist, so row listeners
	 * stay attached. Playback starts only when the service is stopped, or paused on a different
	 * list, so a list already playing or paused here is not restarted. The autoplay index is used
	 * up either way, but the resume flag is cleared only when one of the two branches ran.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio601242));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The saved scroll position is reapplied after every rebind, including on an empty list.
		restoreListPosition();
		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrackIndex >= 0)
		{
			boolean matchesService = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
				playTrack(autoPlayTrackIndex);
			autoPlayTrackIndex = -1;
		}
		else if (resumePlaybackPending)
		{
			boolean matchesService = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
				playTrack(0);
		}
		else
			return;

		resumePlaybackPending = false;
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0)
			return;

		playTrack(position);

		String action = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the activity's current index first, then checks through the adapter that the row
	 * exists. The service receives this screen's list without auto start and a play intent
	 * carrying TRACK_INDEX. Without a service only the index moves and nothing plays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ?
			adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				playIntent.putExtra("com.velnoVel.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind it.
				// Otherwise the controls are refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateServiceState();
			}
		}
	}

	private SharedPreferences getPrefs() { return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }

	/**
	 * The mode goes to the service, to the activity's list and to the indicator, and is committed
	 * synchronously to preferences so getRepeatMode reads it back at once. Menu callers pass null
	 * text for no toast, while the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Shuffling reorders the activity's list in place. The service's list is shuffled on its own
	 * only when there is no activity list or it holds different tracks. When it has the same
	 * tracks, only its mode changes.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = (audioService != null ?
			audioService.getPlaylist() : null);
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				if ((playlist == null) || !audioServicePlaylist.hasSameTracks(playlist))
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The stored preference wins. Because loadRepeatMode falls back to OFF's name when nothing is
	 * stored, the list and service fallbacks are reached only if no preferences object is
	 * returned. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
	 * fallback.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode mode = loadPlaylistMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(
			prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.PlaylistMode loadPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.PlaylistMode.valueOf(
			prefs.getString(PREFS_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Reads the activity-scoped preferences that saveListPosition writes, not the PREFS_NAME file,
	 * and scrolls to row 0 when no index was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int index;
		if (prefs != null)
		{
			index = prefs.getInt(
				PREFS_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Runs on every pause and before a manual refresh. Besides the index, the list's state name
	 * and current track are stored when a list exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, and the position is then saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREFS_LIST_INDEX, index);
					if (playlist != null)
					{
						editor.putString(PREFS_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the action bar with its icon, or removed when shareMenuVisible
	 * is false. The refresh item's reference is kept for showRefreshItem and hideRefreshItem, and
	 * a progress display requested before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked submenu entries always reflect the current
	 * modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle is on/off (sequential)
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				int id = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled is true only where the case consumed the item. Anything left false is passed to the
	 * base class as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the current row when there is one, and otherwise explains with a
				// toast that no track is current.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					playlistView.scrollToPosition(playlist.getCurrentIndex());
				else
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the rebuilt list returns to
				// the same row.
				saveListPosition();
				expandPlaylist();

				String action = getEventName();
				String label = getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String serviceCurrentTitle = audioService.getTrackTitle();
					if (serviceCurrentTitle != null && serviceCurrentTitle.length() > 0)
						if (!serviceCurrentTitle.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, serviceCurrentTitle);

					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.shouldShowUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += shareItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					shareText = describeTrack(playlist.getCurrentItem());

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppTitles.getTitle(this, listColor));
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(share);

				handled = true;
				break;
			}

			// The repeat entries act only while a list exists.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// The shuffle entries leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when a service is held and this screen's list matches the service's list.
	 * Broadcasts, prev and next, seeking and the pause button all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = false;
		if (audioService != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			Playlist activityPlaylist = playlist;
			if (activityPlaylist != null && playlist.matches(activePlaylist))
				playing = true;
		}

		return playing;
	}

	/**
	 * Every entry uses the playlist position as its item id and the action as its group id, which
	 * is how onContextItemSelected decodes them. The info entry (6) and the playback and download
	 * entries need a real item, and the ringtone entry also needs telephony. Download, cancel and
	 * delete (11, 12, 13, 19) appear only for downloadable tracks that are not live.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled)
				if (hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// Groups 11 to 19: playback of the row, and the download of a remote file.
			if (item != null)
			{
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(15, position, 0, R.string.audio_context_menu_play_now);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
				if (item.isDownloadable() && !item.type.isLive())
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry the playlist position and group ids carry the action; onCreateTrackContextMenu
		// builds the menu with the same scheme.
		int position = item.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Groups 1 to 3 share one flow. With system-settings write access the
			// storage-permission step follows at once; without it the user is first sent to the
			// settings screen, and onActivityResult resumes the flow.
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Check if permitted before attempting
					if (canWriteSettings())
						requestWriteAndSave(1, position);
					else
						requestSettingsPermission(1, position);
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestWriteAndSave(2, position);
					else
						requestSettingsPermission(2, position);
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestWriteAndSave(3, position);
					else
						requestSettingsPermission(3, position);
				}
				break;
			}

			case 4:
			{
				// Share track
				if (shareEnabled)
				{
					String shareText = "";
					Intent share = null;
					// Shares the tapped row's description, or explains with a toast why no item or
					// list was available.
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							shareText = describeTrack(shareItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppTitles.getTitle(this, listColor));
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

					if (share != null)
						startActivity(share);
				}
				break;
			}

			case 6:
			{
				// pendingTrackItem must be set before showDialog, because onPrepareDialog for the
				// progress dialog reads it to start the lookup.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						pendingTrackItem = track;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}

			// Downloads the track and plays it when done. The play intent carries the index,
			// player type, playlist id, manager prefix, title and a PendingIntent that reloads the
			// playlist file. PendingIntents that differ only in extras count as the same one, so
			// each is created with a request code from RequestCodes.next(). A bound cache service
			// queues the download with the callback; otherwise a DOWNLOAD intent with AUTOPLAY
			// true carries it.
			case 11:
			{
				// Download the track, then play it
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
						if (track.isDownloadable() && !track.type.isLive())
						{
							int reqId = RequestCodes.next();
							Playlist pl = playlist;
							String title = track.title;
							Intent playerIntent = new Intent(
								"com.velnoVel.audio.action.PLAY", null, this, AudioService.class);
							playerIntent.putExtra("com.velnoVel.extra.TRACK_INDEX", position);
							playerIntent.putExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
							if (pl != null)
								playerIntent.putExtra("com.velnoVel.extra.PLAYLIST_ID", pl.id);
							playerIntent.putExtra("com.velnoVel.extra.PLAYLIST_MANAGER_PREFIX",
								Audio601242_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playerIntent.putExtra("com.velnoVel.extra.TITLE", title);

							Intent loadPlaylist = Audio601242_PlaylistManager.createLoadIntent(this,
								"Audio601242_playlist.json");
							PendingIntent loadPlaylistIntent = PendingIntent.getService(
								this, RequestCodes.next(),
								loadPlaylist, 0);
							playerIntent.putExtra("com.velnoVel.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
							PendingIntent callbackIntent = PendingIntent.getService(
								this, reqId, playerIntent, 0);
							if (callbackIntent != null)
							{
								if (audioCacheService != null)
									audioCacheService.enqueueDownload(track.url, false, true, callbackIntent);
								else
								{
									Intent downloadIntent = new Intent(
										"com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", track.url);
									downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY_INTENT", callbackIntent);
									startService(downloadIntent);
								}

								String action = getEventName();
								String label = getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
				}
				break;
			}

			// Downloads without autoplay, through the bound service when available and otherwise
			// through a DOWNLOAD start intent.
			case 12:
			{
				// Cache track for later playback
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
						if (track.isDownloadable() && !track.type.isLive())
						{
							if (audioCacheService != null)
								audioCacheService.download(track.url);
							else
							{
								Intent downloadIntent = new Intent(
									"com.velnoVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velnoVel.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.velnoVel.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
				}
				break;
			}

			// Cancelling goes only through the bound cache service. With none bound the entry does
			// nothing.
			case 13:
			{
				// Cancel download
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							audioCacheService.cancelDownload(track.url);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the tapped row through playTrack.
			case 14:
			{
				// Play this track
				playTrack(position);

				String action = getEventName();
				String label = getActivityTitleForAnalytics();

				break;
			}

			case 15:
			{
				// Play this track
				playTrack(position);

				String action = getEventName();
				String label = getActivityTitleForAnalytics();

				break;
			}

			// Pause and stop apply only when the tapped row is the current track of the list the
			// service is playing, so they never interrupt a different list.
			case 16:
			{
				// Pause playback of the current track
				if (audioService != null && playlist != null)
				{
					Playlist activityPlaylist = playlist;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (activityPlaylist.matches(servicePlaylist) && activityPlaylist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:
			{
				// Stop playback of the current track
				if (audioService != null && playlist != null)
				{
					Playlist activityPlaylist = playlist;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (activityPlaylist.matches(servicePlaylist) && activityPlaylist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// For the service's current track the player seeks to 0 and the cached progress is
			// zeroed. For any other row only the cached progress is zeroed, which needs the cache
			// service. Rows are redrawn only when something was actually reset.
			case 18:
			{
				// Reset playhead to the beginning of the track
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					Playlist activityPlaylist = playlist;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (activityPlaylist.matches(servicePlaylist) && activityPlaylist.isCurrentIndex(position))
					{
						// Reset playhead of current track
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.urlAt(position), 0);
						reset = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.urlAt(position), 0);
							reset = true;
						}
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the local copy, through the bound cache service or a DELETE start intent.
			case 19:
			{
				// Delete local copy
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(track.url);
						else
						{
							Intent deleteCopy = new Intent("com.velnoVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteCopy.putExtra("com.velnoVel.extra.FROM_URI", track.url);
							startService(deleteCopy);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending request first, because the permission callbacks and the dialog finish it
	 * later. Without storage permission it either shows the rationale dialog or asks directly with
	 * the group id as request code. With permission it sets the sound now and clears the pending
	 * values.
	 */
	private void requestWriteAndSave(int groupId, int position)
	{
		pendingGroupId = groupId;
		pendingItemId = position;

		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												// Yes
												ActivityCompat.requestPermissions(Audio601242.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingGroupId);
												break;
											}

											case DialogInterface.BUTTON_NEGATIVE:
												// No
											default:
											{
												pendingGroupId = -1;
												pendingItemId = -1;
												break;
											}
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingGroupId = -1;
										pendingItemId = -1;
									}
								});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								groupId);

				// result callback is onRequestPermissionsResult
			}
		}
		else
		{
			// Permission has already been granted
			switch (groupId)
			{
				case 1:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			// Cleared once the sound request is sent, so a later permission result cannot repeat
			// it.
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back or outside taps, so every way of closing the dialog is handled.
	 */
	private void showConfirmDialog(String message,
																 DialogInterface.OnClickListener okClickListener,
																 DialogInterface.OnCancelListener cancelClickListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, okClickListener)
						.setNegativeButton(android.R.string.cancel, okClickListener)
						.setOnCancelListener(cancelClickListener)
						.create()
						.show();
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups passed by requestWriteAndSave. The pending
	 * values are cleared after any result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(
					int requestCode,
					String permissions[],
					int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * Request code for the write-settings screen, separate from the permission codes 1 to 3 and
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestSettingsPermission(int groupId, int itemId)
	{
		// The choice is stored before the dialog opens, because the retry in onActivityResult
		// reads it after the system settings screen returns.
		pendingGroupId = groupId;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Yes
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.velnoVel"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
							// No
						default:
						{
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingGroupId = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result is true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Lookup callbacks may call this from a worker thread. It clears the task and pending item at
	 * once and posts the dialog work to the handler. The identity test against TrackInfo.empty()
	 * separates real metadata from the empty result the error paths pass. For example, title
	 * "Song" with description "Live" becomes "Song", a blank line, then "Live".
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler == null)
			return;

		// Show metadata if avail
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				if (trackInfo != null && trackInfo != TrackInfo.empty())
				{
					String newline = System.getProperty("line.separator");
					StringBuilder sb;
					if (trackInfo.getDescription().length() > 0)
					{
						sb = new StringBuilder(item.title)
							.append(newline)
							.append(newline)
							.append(trackInfo.getDescription());
						trackInfoTitle = sb.toString();
					}
					else
						trackInfoTitle = item.title;

					// Builds the stream block one line at a time: online or offline from a
					// non-zero streamStatus, current and unique listeners, peak, maximum, then
					// bitrate.
					sb = new StringBuilder(getString(trackInfo.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline))
									.append(newline)
									.append(
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
									.append(newline)
									.append(
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
									.append(newline)
									.append(
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
									.append(newline)
									.append(
										getString(R.string.metadata_bitrate, trackInfo.bitrate));
					trackInfoShoutcast = sb.toString();
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are cleared, which hides their sections in
				// onPrepareDialog. The scroll offset is reset so a new dialog opens at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isNewBadHtml(item.url);
			}
		});
	}

	/**
	 * For example, a null URL gives false, a URL equal to lastBadHtml gives false, and any other
	 * URL gives true. onPrepareDialog runs a live-stream lookup only on true.
	 */
	private boolean isNewBadHtml(String streamUri)
	{
		// True unless the URL is the one recorded as bad
		if (streamUri != null && !streamUri.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	/**
	 * Callback for a stream lookup. On error it closes the progress dialog and still opens the
	 * info dialog with empty metadata, so the title and description are shown.
	 */
	class ShoutcastInfoCallback implements TrackInfoCallback
	{
		private Audio601242 activity;
		private AudioItem item;

		ShoutcastInfoCallback(Audio601242 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			if (activity != null)
				activity.showTrackInfo(item, trackInfo);
		}

		@Override
		public void onError(String url, int code)
		{
			removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			if (activity != null)
				activity.showTrackInfo(item, TrackInfo.empty());
		}
	}

	/**
	 * Callback for a file or asset lookup. On error no info dialog opens; the task is cleared and
	 * an error toast is posted instead.
	 */
	class FileInfoCallback implements TrackInfoCallback
	{
		private Audio601242 activity;
		private AudioItem item;

		FileInfoCallback(Audio601242 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			if (activity != null)
				activity.showTrackInfo(item, trackInfo);
		}

		@Override
		public void onError(String url, int code)
		{
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null)
				handler.post(new TrackInfoErrorRunnable(activity, item));
		}
	}

	/**
	 * Closes the progress dialog and toasts the error text followed by the track title.
	 */
	class TrackInfoErrorRunnable implements Runnable
	{
		private Audio601242 activity;
		private AudioItem item;

		TrackInfoErrorRunnable(Audio601242 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			String error = getString(R.string.error_attempting_get_track_info);
			Toast.makeText(activity, error + " " + item.title, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when the progress dialog is prepared without a pending track. It closes the dialog
	 * and reports that the track could not be reached.
	 */
	class MissingTrackRunnable implements Runnable
	{
		private Audio601242 activity;

		MissingTrackRunnable(Audio601242 activity) {this.activity = activity;}

		@Override
		public void run()
		{
			removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			String error = getString(R.string.error_could_not_access_specified_track);
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With managed dialogs this runs only the first time an id is shown. removeDialog discards the
	 * instance, so the progress dialog is rebuilt for every lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, so no info dialog
				// appears afterwards.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});

				break;
			}

			case TRACK_INFO_DIALOG:
			{
				// The body view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Runs every time a managed dialog is shown. For the info dialog each section is visible only
	 * when its text is non-empty and GONE otherwise, and the title falls back to the "no title"
	 * text. For the progress dialog it starts the lookup that matches the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
							tv.setText(trackInfoTitle);
					}
					else
					{
						tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
							tv.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect. The method returns here, after the last
								// section.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}

							return;
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// A live stream with a new URL gets a stream lookup. A live stream whose URL
				// equals lastBadHtml skips it and shows empty metadata at once. Other tracks are
				// read from app assets or, failing that, by URL.
				if (item.type.isLive())
				{
					if (isNewBadHtml(item.url))
					{
						pendingTrackItem = item;
						TrackInfoCallback callback = new ShoutcastInfoCallbackD(this, item);
						ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
						// The task is stored before execute so the progress dialog's cancel
						// listener and onDestroy can cancel it.
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.url);
					}
					else
						showTrackInfo(item, TrackInfo.empty());
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallbackD(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;

						// Append the folder if specified
						try
						{
							String filename = item.url;

							// Asset path example: folder "music" and url "a.mp3" open
							// "music/a.mp3". A null or empty folder uses the url as it stands.
							// Restored after recreation, this can run before an expandable
							// playlist has loaded again; the screen's own folder stands in.
							String folder = (playlist != null) ? playlist.folder : "Audio601242/playlist_3";
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);

							assetInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, item));
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending track, for example when the progress dialog is shown after the
				// lookup already finished, an error toast is posted instead.
				if (handler != null)
					handler.post(new MissingTrackRunnable(this));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen, the access is checked again. If granted, the pending
		// ringtone request resumes at the storage-permission step; if refused, it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Retry pending ringtone write request
				if (pendingGroupId != -1 && pendingItemId != -1)
					requestWriteAndSave(pendingGroupId, pendingItemId);
			}
			else
			{
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone being present. Only an explicit PHONE_TYPE_NONE
	 * reports no telephony.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasPhoneService = false;
		}

		return hasPhoneService;
	}

	/**
	 * The checks run in order, each with its own toast: external storage mounted, a playlist, a
	 * valid row, not a live stream, and telephony for ringtones. SetRingtoneService then receives
	 * the item, the list folder and the type, and reports back through the RINGTONE_SET and ERROR
	 * broadcasts.
	 */
	private void setRingtone(int position, int which)
	{
		if (!isStorageMounted())
		{
			String unableToSetMessage = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(which));
			Toast.makeText(this,
							unableToSetMessage,
							Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		if (item == null)
		{
			Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();

			return;
		}

		if (item.type.isLive())
		{
			String unableToSetMessage = getString(
				R.string.unable_to_set_live_stream,
				getRingtoneTypeName(which));
			Toast.makeText(this,
							unableToSetMessage,
							Toast.LENGTH_LONG).show();

			return;
		}

		if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.velnoVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.velnoVel.SetRingtoneService.RINGTONE_TYPE", which);
		startService(intent);
	}

	/**
	 * Accepts only the three RingtoneManager types that the context menu uses, and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int which)
	{
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
	}

	private static boolean isStorageMounted()
	{
		boolean isMounted = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			isMounted = true;

		return isMounted;
	}

	/**
	 * With a title, any non-empty artist, album and year are added in parentheses, joined by
	 * commas. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)", and with
	 * only album "B" it gives "Song (B)". The URL is appended when the item asks for it. Without a
	 * title the URL alone is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String track = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += (", " + album);
						if (hasYear)
							title += (", " + year);
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += (", " + year);
					}
					else if (hasYear)
						title += year;

					title += ")";
				}
				track = title;
				if (item.shouldShowUrl())
				{
					if (track.length() > 0)
						track += " ";
					track += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					track = item.url;
			}
		}

		return getString(R.string.listening_to, track);
	}

	/**
	 * Play hands this screen's list to the service and plays its current index, or 0 when there is
	 * no list. Prev and next go to the service only while it plays this list; otherwise they just
	 * move this list's index and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each step with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// music controls
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				playIntent.putExtra(
					"com.velnoVel.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra(
					"com.velnoVel.extra.PLAYER_TYPE",
					0);
				startService(playIntent);

				String action = getEventName();
				String label = getActivityTitleForAnalytics();

			}
		}
		else if (id == R.id.pause)
		{
			// music controls
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressPending so onCreateOptionsMenu can do it later.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItem menuItem = refreshMenuItem;
			if (menuItem != null)
				android.support.v4.view.MenuItemCompat.expandActionView(menuItem);

			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	/**
	 * Collapses the action view when possible and always clears the deferred request.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItem menuItem = refreshMenuItem;
			if (menuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
		}

		startProgressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. When this list is
	 * playing, the bar's range is the track duration, position and times come from the service,
	 * polling restarts if playing, and user drags seek. Otherwise everything is reset to 0:00, the
	 * title shows "no track", the blink stops and the rows are redrawn.
	 */
	private void updateServiceState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// A title already shown that is not the "no track" text is kept. Otherwise the
					// service's title is shown.
					if (trackTitleView != null
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
					}
					else
						setTrackTitle(audioService.getTrackTitle());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this list is still the playing one.
						// The time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, accepting it only within maxAgeMillis. The
	 * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
	 * with an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.velnoVel.Audio601242.PlaylistManager.action.LOAD", null, this,
			Audio601242_PlaylistManager.class);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601242_playlist.json");
		intent.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list itself is published through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.velnoVel.Audio601242.PlaylistManager.action.SAVE", null, this,
			Audio601242_PlaylistManager.class);
		intent.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601242_playlist.json");
		Audio601242_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service is playing this list.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Show pause only while this activity's playlist is playing
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current image and takes the active tint. Every other mode resets the
	 * shuffle image and takes the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one image. ALL_TRACKS and ONE_TRACK take the active tint, while
	 * OFF and any other mode take the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing. Otherwise the single kept Toast is retargeted and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into the saved
	 * state and is restored in onCreate.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Stops blinking and forces the label visible, so it never stays hidden mid-blink.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a reloaded list to the service while keeping the service's place. If the service's
	 * list is not equal to the activity's list and does not match the new one, nothing is handed
	 * over. For example, if the service's index 2 no longer holds its current item, indexOf, or
	 * failing that indexOfUrl, finds the item at 4 in the new list, and 4 becomes the new current
	 * index. Only a valid index is applied. The player state is copied in every case.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.resetState();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.matches(newPlaylist))
					return;

				// Keep the service index if it still points at the service's current track
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						index = newPlaylist.indexOf(serviceItem);
						if (index == -1)
							index = newPlaylist.indexOfUrl(serviceItem.url);
					}
					else
						index = -1;
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			newPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velnoVel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velnoVel.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Registered in onStart for the manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean serviceMatchesActivity;
				if (audioService == null)
					serviceMatchesActivity = false;
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Whether the service holds no list or a matching one is decided before
					// playlist is replaced below, so it compares against the list the activity was
					// showing.
					serviceMatchesActivity = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist pl = Audio601242_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// Set modes for the new list, in case they were changed while receiver was destroyed
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// The new list is synced with the service before the view is rebuilt, so
					// refreshPlaylistView sees the service's current index and state.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved right away with the current modes applied.
					savePlaylistState();
					if (serviceMatchesActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlayerState.Paused)
							{
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt through an expansion.
				expandPlaylist();
			}
			else if ("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceMatchesActivity;
				if (audioService == null)
					serviceMatchesActivity = false;
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceMatchesActivity = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// Same handling as a load, except nothing is saved here. The expansion request
				// already asked the manager to save afterwards.
				Playlist pl = Audio601242_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// Set modes for the new list, in case they were changed while receiver was destroyed
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceMatchesActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The progress display is hidden even when the manager returns no list.
				hideRefreshItem();
			}
			else if ("com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velnoVel.Audio601242.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// The status extra is an enum name, and valueOf throws on any other text. Only
					// ERROR_EXPANDING has a visible effect: it hides the progress display.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered from onStart to onStop. A loaded cache is checked against the files and the
	 * player; every status change redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
			{
				// Each LOADED broadcast starts a new analysis. The reference is kept so onStop can
				// cancel it.
				analysisTask = new PlaylistAnalysisTask();
				analysisTask.activity = Audio601242.this;
				analysisTask.execute();
			}
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore broadcasts unless this activity's playlist is playing
			String action = intent.getAction();
			boolean isMyPlaylist = isPlayingCurrentPlaylist();
			if (!isMyPlaylist)
			{
				return;
			}

			// For Preparing, the title comes from the service, pause is shown and the position
			// resets. For Stopped, controls reset and a real status is blanked. For Playing, the
			// whole control area refreshes. For Paused, the time label blinks. Rows are redrawn
			// after every state change.
			if ("com.velnoVel.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.velnoVel.extra.STATE");
				intent.getIntExtra("com.velnoVel.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					case Playing:
					{
						updateServiceState();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();

						break;
					}

					default:break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.velnoVel.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.velnoVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// Update playback timer
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.velnoVel.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "no track" text. While the service is stopped and a
				// real status is shown, the new text is blanked instead, which matches the Stopped
				// handling above.
				if (value == null || value.length() == 0)
					value = getString(R.string.no_track);
				else if (audioService != null
					     && audioService.getState() == AudioService.PlayerState.Stopped
					     && statusText != null
					     && !statusText.equals(getString(R.string.no_track)))
					value = "";

				setTrackTitle(value);
			}
			else if ("com.velnoVel.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velnoVel.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title until the next status text arrives.
				String value = intent.getStringExtra("com.velnoVel.extra.ERROR_MESSAGE");
				if (value != null)
					setTrackTitle(value);
			}
		}
	}

	/**
	 * Reconciles the cache state of the playlist's tracks with the cache and the player.
	 */
	final class PlaylistAnalysisTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio601242 activity;

		@Override
		protected void onCancelled() {}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// For every tracked track, the stored file is checked. A valid entry whose file is
				// gone is invalidated, and since exists stays false when caching is disabled, a
				// disabled cache invalidates every valid entry. A DOWNLOADED entry that is not
				// valid becomes valid if its file exists and NONE otherwise.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentPlaylistItem;
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(
						activity.audioService.getPlaylist());
					// When the service plays another list, each track is compared against
					// AudioItem.empty(), so no row counts as current and any PLAYING or STREAMING
					// mark is reset to STOPPED.
					currentPlaylistItem = (
						playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = (activity.playlist.getItem(i));
						if (item == null)
							continue;

						String url = item.url;
						boolean isCurrentPlaylistItem = item.matches(currentPlaylistItem);
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							boolean exists = false;
							if (cacheItem.valid)
							{
								if (cacheEnabled)
									exists = (activity.audioCacheService != null
										&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
								if (!exists)
								{
									activity.audioCacheService.setValid(url, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (cacheEnabled)
									exists = (activity.audioCacheService != null
										&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
								if (exists)
									activity.audioCacheService.setValid(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								dataChanged = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// With auto-download on, queued downloadable tracks that are not live
							// are started here.
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.download(item.url);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								if (!isCurrentPlaylistItem || !playingThisPlaylist)
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state the row is
						// skipped without marking a change.
						if (playingThisPlaylist && isCurrentPlaylistItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
							}
							else
								continue;
							dataChanged = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run, so playback marks are left
					// untouched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = (activity.playlist.getItem(i));
						if (item == null)
							continue;

						String url = item.url;
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							boolean exists = false;
							if (cacheItem.valid)
							{
								if (cacheEnabled)
									exists = (activity.audioCacheService != null
										&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
								if (!exists)
								{
									activity.audioCacheService.setValid(url, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (cacheEnabled)
									exists = (activity.audioCacheService != null
										&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
								if (exists)
									activity.audioCacheService.setValid(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);

								dataChanged = true;
							}
						}
					}
				}
			}

			// True when any cache entry was changed, which tells onPostExecute to redraw the rows.
			return dataChanged;
		}

		// Do on the UI thread
		@Override
		protected void onPostExecute(Boolean dataChanged)
		{
			if (!isCancelled())
			{
				if (dataChanged)
				{
					if (activity.playlistView != null)
					{
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
