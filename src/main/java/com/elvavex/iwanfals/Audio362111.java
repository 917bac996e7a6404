/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, forwards play, pause, seek,
 * skip, shuffle and repeat to a bound AudioService, and mirrors the service's state, received as
 * local broadcasts, in the seek bar, time labels, title and buttons. The playlist comes straight
 * from resource arrays or, when expandable, from a playlist manager service that loads, expands
 * and saves a JSON file and answers through PlaylistManagerReceiver. Per-track menus set sounds
 * after permission steps, share text, drive the audio cache or fetch track info in dialogs 2 and
 * 3. onStart binds and registers what onStop releases, so service code checks audioService first.
 */
package com.elvavex.iwanfals;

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
 * One instance is the click listener for every control button and both the item-click and
 * context-menu listener of the AudioListAdapter, so button presses, row taps and row menus all
 * come back through this class and act on the same playlist field.
 */
public class Audio362111 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when it receives a real background color, and painted onto
     * the music controls layout there.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * under "StatusText" and compared against the no_track string by the Stopped and now-playing
     * handlers.
     */
    private String statusText;
    /**
     * Fetched at the very start of onCreate; onStart and onStop use it to register and unregister
     * the three receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop, so a non-null value means the receiver is currently registered and a second
     * registration is skipped.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 in pendingRequestCode and pendingTrackIndex means no ringtone request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView; it can be replaced by the playlist manager's list or by
     * the service's own instance when both describe the same tracks, so code compares lists with
     * isSameAs rather than by reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * The seek bar and title view are dropped in onStop, and the title view also in playTrackAt,
     * so the next setupSeekBar looks them up again and rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showToast, so quick mode changes update one toast instead of
     * stacking new ones.
     */
    private Toast toast = null;
    /**
     * -1 means the accent has not been resolved yet; onCreate resolves it once and the share
     * fallback passes it to AppResources.getAppName.
     */
    int defaultAccent = -1;
    /**
     * Placeholders until applyToolbarTint runs: activeTint colors the play, pause, skip icons and
     * time texts and marks shuffle or repeat as on, inactiveTint marks them as off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Cancelled and dropped in onStop so a running pass stops between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is released too, and
     * onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; until it is set every
     * control that needs the player does nothing or falls back to moving the local playlist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; the context menu download, cancel, restart and delete actions call
     * it directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheServiceBinding;
    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need the playlist manager to build the list; saved in
     * the bundle so a recreated activity keeps the answer while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so runnables posted to it from task callbacks run on the thread
     * that owns the dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotationValue = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset after one use so a reconnect does not start it again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for playback from position 0 once the service and list are ready; onCreate clears it
     * and the code that honors it clears it again.
     */
    private boolean startFromFirst;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Null when the refresh item was removed or the menu is not built yet; showRefreshActionItem
     * and hideRefreshAction check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Connection to AudioService: on connect it stores the service, rebuilds the seek bar,
     * restarts the pause blink, reconciles the playlist and plays any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a LocalBinder holding a reference to the service object, so the cast
            // works only when the service runs in this process.
            LocalBinder playerBinder = (LocalBinder) binder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;

			// Needs audioService to be set first, because setupSeekBar disables the bar when the
			// service is null.
			setupSeekBar();

			// A service left paused by an earlier session shows the blinking time as soon as the
			// screen reconnects.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
				if (blinkTimer != null) blinkTimer.start();

            if (playlist != null && audioService != null)
            {
				Playlist playlistFromService = audioService.getPlaylist();
				// A service with no tracks takes this list, but with auto-play off so that binding
				// alone never starts sound.
				if (playlistFromService == null || playlistFromService.size() == 0)
				{
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(playlistFromService))
				{
					playlist = playlistFromService;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playlistFromService);
				}

                // An auto-play index from the intent wins over startFromFirst; both are cleared
                // after playing so the next connection does not replay.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
				    startFromFirst = false;
                }
                else if (startFromFirst)
				{
					playTrackAt(0);
				    startFromFirst = false;
				}
			}

			// Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences before falling back to the list or service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

        // Only marks the service unbound; audioService keeps its old reference until onDestroy
        // clears it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected it selects the shared cache file and folds
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            LocalBinder audioCacheBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            cacheBound = true;

            // The shared file is selected before merging, so the entries from
            // "Audio362111_cache.dat" land in "audio_cache.dat".
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio362111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Both the bound flag and the binding manager are dropped, while audioCacheService
            // keeps its last reference.
            cacheServiceBinding = null;
        }
    };
    // Blinks the current time while playback is paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
    {
        // Returns quietly before the time view has been looked up; callers that stop the timer set
        // the view back to VISIBLE themselves.
        @Override
        public void run()
        {
            if (currentTimeView == null)
                return;
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Polls the service once a second while it plays and reposts itself only while isPlaying is
     * true, so the loop ends by itself on pause or stop and is restarted by setupSeekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 from getPosition means the position is unknown; the text then reads 0:00.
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
    };
    /**
     * The fields down to trackInfoDescription hold the content and scroll offset of track info
     * dialog 2; onSaveInstanceState and onCreate carry them across recreation so onPrepareDialog
     * can refill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is filled until its OK button or cancel clears it; it also
     * decides whether onCreate loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
     * recreated activity can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelling dialog 3 or destroying the activity cancels it, and each
     * callback clears it when done.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose status page last came back as unexpected content or missing; marked
     * volatile because the metadata callback may set it off the main thread. Saved in the bundle
     * so the skip survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState
     * look up its child views.
     */
    private View trackInfoView;

	/**
	 * Asks the playlist manager service to read the list from "Audio362111_playlist.json",
	 * accepting it only if no older than maxAgeMs. The answer arrives as PLAYLIST_LOADED, which
	 * installs the list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.elvavex.iwanfals.Audio362111.PlaylistManager.action.LOAD", null, this, Audio362111_PlaylistManager.class);
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362111_playlist.json");
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Builds the share text for one track. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)", followed by a space and the URI when hasUri is true. With no
	 * title the URI alone is used, and a null item yields the listening_to string around empty
	 * text.
	 */
	private String formatListeningTo(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			// Only the present parts go inside the parentheses, separated by ", "; a title with no
			// artist, album or year gets no parentheses at all.
			if (haveArtist || haveAlbum || haveYear)
			{
				text = item.title + " (";
				if (haveArtist)
				{
					text += artist;
					if (haveAlbum)
						text += ", " + album;
					if (haveYear)
						text += ", " + year;
				}
				else if (haveAlbum)
				{
					text += album;
					if (haveYear)
						text += ", " + year;
				}
				else if (haveYear)
				{
					text += year;
				}
				text += ")";
			}
			else
			{
				text = item.title;
			}
            if (item.hasUri())
            {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

    /**
     * Shows dialog 2 for a live stream. Work runs through the handler so the fetch callback can
     * call it from any thread; it closes progress dialog 3, builds title and status lines from the
     * Shoutcast info, blanks the tag fields and opens the dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
		trackInfoTask = null;
        pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String metaInfo;
                    // The object returned by ShoutcastInfo.empty() is compared by reference and
                    // treated like null, which is how the cached-failure path asks for the dialog
                    // with no stream details.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
						String sep = System.getProperty("line.separator");
						// With a description the title becomes title, two line separators and the
						// description; otherwise just the item title.
						trackInfoTitle = info.getDescription().length() > 0 ?
								item.title + sep + sep + info.getDescription() : item.title;
                        // Five lines: online status (any nonzero onlineStatus reads as online),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        metaInfo = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
						trackInfoTitle = item.title;
                        metaInfo = "";
                    }

                    trackInfoShoutcast = metaInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
				}
			});
		}
    }

    /**
     * Drops the finished lookup and its item, as showTrackInfoDialog does.
     */
    void stopTrackInfoRequest()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A newly shown info dialog starts at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels a showing toast, so it does not cover the info dialog.
     */
    void cancelErrorToast()
    {
        if (toast != null)
            toast.cancel();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string reported with analytics events for this screen.
        return getString(R.string.Audio362111_activity_title);
    }

    /**
     * Enables the bar only when the service is bound and playing this playlist, copies duration,
     * position and title from the service, starts the one-second progress loop when playing, and
     * installs a listener that turns user drags into seeks. It is called on start, on connection,
     * on the Playing state, after playlist loads and after playTrackAt.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

		boolean validSeekBar = audioService != null && isPlayingPlaylist();
		seekBar.setEnabled(validSeekBar);

		if (validSeekBar)
		{
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when the view reference was dropped, which onStop
				// and playTrackAt do on purpose.
				if (titleView == null)
					setTrackTitle(audioService.getTrackTitle());
				int position = audioService.getPosition();
				String positionText;
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);

				int duration = audioService.getDuration();
				// -1 from getDuration means unknown and shows 0:00 as total.
				String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(durationText);

				// Starts the polling chain that progressUpdater keeps alive while the service
				// plays.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
                    // fromUser filters out the setProgress calls made by the poller and the
                    // POSITION_CHANGED handler, which would otherwise be sent back to the service
                    // as seeks.
                    if (fromUser && audioService != null)
                    {
	                    if (isPlayingPlaylist())
		                    audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
				}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
			});

			// Pause shows only if the service plays and the list is this one.
			updatePlayButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
		}
    }

	/**
	 * The time and title views are looked up lazily because the controls come from a ViewStub and
	 * may be absent; each setter is a no-op when its view does not exist.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup so the text is saved in the bundle even when no title view
		// is present.
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) titleView.setText(statusText);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * startSetAsWithSettingsPermission. On return, a granted setting resumes the recorded request
     * through the storage permission step; a refusal clears the pending pair so nothing runs
     * later.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					startSetAsWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play gives the service this list and sends a play action for
	 * the list's current index (0 without a list). Prev and next forward to the service only while
	 * it plays this list; otherwise they move the local list's current index and redraw, so the
	 * next play starts from there. Pause and stop need a bound service.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Track index 0 is sent when there is no playlist, which the service receives
				// alongside a null playlist from setPlaylist.
				service.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);

				startService(service);
                analyticsEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast says which is now on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat)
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
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the track position, matching how
	 * onCreateItemContextMenu adds entries. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11
	 * to 13 download, play after download or cancel, 14 and 15 play, 16 and 17 pause or stop, 18
	 * restarts, 19 deletes the cached file; any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// An item id of -1 carries no track position, so the superclass handles it.
		if (id == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem;
		switch (item.getGroupId())
		{
			case 1:
				// When the app may not yet change system settings, the user is first sent through
				// the write-settings screen; onActivityResult then continues to the storage
				// permission step.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						startSetAsWithPermission(1, id);
					else
						startSetAsWithSettingsPermission(1, id);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						startSetAsWithPermission(2, id);
					else
						startSetAsWithSettingsPermission(2, id);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						startSetAsWithPermission(3, id);
					else
						startSetAsWithSettingsPermission(3, id);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					// Share builds a plain-text send intent from the chosen track; when the track
					// text is empty the app name stands in.
					Intent shareIntent = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String msg = formatListeningTo(audioItem);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppResources.getAppName(this, defaultAccent));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					// Kept for onPrepareDialog, which starts the lookup for this item when dialog
					// 3 is shown.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
				break;
			case 11:
			{
				if (playlist == null)
					break;
				audioItem = playlist.getItem(id);
				// Live streams and items that are not downloadable get no download.
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
					break;
				// Each PendingIntent gets a fresh request code from RequestCodes.
				// PendingIntent.getService returns the existing intent when the request code and
				// intent match, so a reused code would replay an earlier track's extras.
				int requestCode = RequestCodes.nextId();
				String title = audioItem.title;

				// The play intent names the track, playlist id and manager prefix, plus the title
				// when present, so the service can start the right track once the download
				// finishes even if this activity is gone.
				Intent playActionIntent = new Intent("com.elvavex.iwanfals.audio.action.PLAY", null, this, AudioService.class);
				playActionIntent.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", id);
				playActionIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
				if (playlist != null)
					playActionIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_ID", playlist.playlistId);
				playActionIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_MANAGER_PREFIX",
						Audio362111_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playActionIntent.putExtra("com.elvavex.iwanfals.extra.TITLE", title);

				// A separate PendingIntent that reloads the list from the JSON file travels inside
				// the play intent, with its own fresh request code.
				Intent loadIntent = Audio362111_PlaylistManager.createLoadIntent(this, "Audio362111_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this,
						RequestCodes.nextId(),
						loadIntent,
						0);
				playActionIntent.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

				PendingIntent playActionPendingIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
				if (playActionPendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				// With the cache service bound the download is requested directly; otherwise the
				// same request goes as a DOWNLOAD intent with auto-play set and the play
				// PendingIntent attached.
				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.uri, false, true, playActionPendingIntent);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
					cacheServiceIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", true);
					cacheServiceIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY_INTENT", playActionPendingIntent);
					startService(cacheServiceIntent);
				}
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 12:
			{
				if (playlist == null)
					break;
				audioItem = playlist.getItem(id);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
					break;
				// Download only: the bound service is called directly, otherwise a DOWNLOAD intent
				// is sent with auto-play off.
				if (audioCacheService != null)
				{
					audioCacheService.requestDownload(audioItem.uri);
					break;
				}
				Intent downloadIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.elvavex.iwanfals.extra.AUTOPLAY", false);
				startService(downloadIntent);
				break;
			}
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist == null || audioCacheService == null)
					break;
				audioItem = playlist.getItem(id);
				if (audioItem == null)
					break;
				audioCacheService.cancelDownload(audioItem.uri);
				break;
			case 14:
			case 15:
				// Play from this position, whether the menu offered play or resume.
				playTrackAt(id);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop are sent only when the service is playing this same playlist and
				// the position is its current track. This keeps the menu from stopping playback
				// started from another list.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 18:
			{
				if (audioService == null || playlist == null)
					break;

				// Restart the track from the beginning.
				boolean changed = false;
                // When the service plays this very track it seeks to 0 and the stored progress is
                // reset too; for any other track only the cache's stored progress is reset, and
                // only when the cache service is bound.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(id), 0);
					changed = true;
				}
				// The list is redrawn only when a seek or progress reset happened.
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			}
	        case 19:
			{
				if (playlist == null)
					break;
				audioItem = playlist.getItem(id);
				if (audioItem == null)
					break;
				// Deletes the cached copy directly when the cache service is bound, else sends a
				// DELETE intent carrying the track URI.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(audioItem.uri);
					break;
				}
				Intent deleteIntent = new Intent("com.elvavex.iwanfals.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.elvavex.iwanfals.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
	            break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, including branches that stopped early because the
		// list, item or service was missing.
		return true;
	}

	/**
	 * Builds the controls from a ViewStub, wires buttons and the list, restores dialog and refresh
	 * state from the bundle, reads any auto-play request, then picks the playlist source: the
	 * manager for expandable lists or the resource arrays directly otherwise.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
        super.onCreate(bundle);

        // Obtained before anything else because onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        setToolbarTitle(R.string.Audio362111_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one
            // assigned by the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
	        if (controlsLayout == null)
		        controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Resolved once; a later recreation runs this again because the field starts at -1 in each
		// new instance.
		if (defaultAccent == -1)
			defaultAccent = AppResources.resolveAccent(this);

		// True when a track info dialog was showing or being prepared.
		boolean gettingTrackInfo = false;
        if (bundle != null)
        {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// A dialog that was showing counts as an info request in progress for the age choice
			// below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");

			// A saved pending item means a lookup was under way when the activity was destroyed.
			pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");

			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			String savedStatusText = bundle.getString("StatusText");
            // Restores the title text through setTrackTitle so statusText and the view agree
            // again.
            if (savedStatusText != null)
	            setTrackTitle(savedStatusText);

			refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null)
		{
            // -1 when the intent carries no auto-play request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = false;
		// Skipped while the manager is already loading or expanding, because its broadcast will
		// deliver the list anyway.
		if (!Audio362111_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio362111_track_types, R.array.Audio362111_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The saved file is accepted if under one day old; when track info was showing or
				// being fetched zero is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
						DateUtils.DAY_IN_MILLIS :
						0);
			}
			else
			{
				// A non-expandable playlist is built straight from the resource arrays. Its name
				// and playlistId must match the ones in expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio362111/playlist_829142_681005_362111";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio362111_track_files,
                        R.array.Audio362111_track_titles,
                        R.array.Audio362111_track_descriptions,
                        R.array.Audio362111_track_types);
				resourceBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The playlist id is this class name, the same id expandPlaylist uses, so lists
				// from both paths compare as the same list.
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				// The list exists at once on this path, so the adapter is filled without waiting
				// for a broadcast.
				refreshTrackList();
			}
		}
		else
        {
            // A fresh start works out the expandable flag again; a recreated one already restored
            // it from the bundle.
            if (bundle == null)
            {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio362111_track_types, R.array.Audio362111_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested now; if the menu does not exist yet, showRefreshActionItem
            // records it for onCreateOptionsMenu.
            if (Audio362111_PlaylistManager.isExpanding(this))
                showRefreshActionItem();
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load up any ads we configured.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotationValue = display.getRotation();

        // -1 asks applyToolbarTint to derive the tint from the toolbar theme.
        applyToolbarTint(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate wait shown while a lookup runs;
	 * any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK and on cancel keeps a recreated activity
								// from reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
			   	progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
			        @Override
			        public void onCancel(DialogInterface dialog)
			        {
				        // Cancelling the wait also cancels the running task and forgets the item,
				        // so its callback finds nothing to show.
				        if (trackInfoTask != null)
				        {
					        trackInfoTask.cancel(true);
					        trackInfoTask = null;
							pendingTrackItem = null;
					        removeDialog(3);
				        }
			        }
		        });
		        dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the share action in the bar when allowed, and keeps the refresh item only when the
	 * list needs refreshing; a spinner requested before this point is applied once the item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

	    if (needRefreshAction)
	    {
		    // The stored item lets showRefreshActionItem and hideRefreshAction swap its action
		    // view later.
		    refreshMenuItem = menu.findItem(R.id.refresh);

		    if (refreshProgressPending)
			    showRefreshActionItem();
	    }
        else
        {
	        refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
    {
		// The content ad is loaded again after the superclass handles the delayed ad load.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference and blink timer before the
	 * superclass tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
        audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

    /**
     * Options menu actions. Refresh saves the scroll position and playback state before starting
     * an expansion. Repeat items need a list. Share uses the service's track title unless it is
     * the no_track text, adds the current item's URI, and falls back to the list's current item
     * and then to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder title is not shared as a track name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = formatListeningTo(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppResources.getAppName(this, defaultAccent));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled false, so after the mode is set the item is also
                // passed to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
	    }

	    // Unhandled items go to the superclass, whose answer becomes the result.
	    if (!handled)
		{
	        if (super.onOptionsItemSelected(item))
		    {
	            return true;
	        }
			return false;
	    }
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause so refreshTrackList can restore the scroll position on the next
		// list load.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 it fills title, artist, album, year, stream and description, hiding each
	 * section's heading, line and text when its value is empty. For dialog 3 it starts the lookup
	 * for pendingTrackItem: tag reading for files and assets, a status fetch for live streams.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Nothing is filled unless showTrackInfo was set, which the fetch paths do before
				// showing the dialog.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else title.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.VISIBLE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.VISIBLE);
					if (shoutCastText != null)
					{
						shoutCastText.setText(trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.GONE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.GONE);
					if (shoutCastText != null)
						shoutCastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the new text is laid out;
							// trackInfoScrollY is the value restored from the bundle or 0 for a
							// new dialog.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			case 3:
				if (pendingTrackItem != null)
				{
					// Live streams go to the stream status fetch; everything else has its tags
					// read.
					boolean live = pendingTrackItem.source.isLive();
					final AudioItem item = pendingTrackItem;

					if (!live)
					{
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							public void onTrackInfo(final TrackMetadata metaData)
							{
								// Null metadata means the lookup failed, and only the wait dialog
								// is closed.
								if (metaData != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											// A missing title or description on the item is filled
											// from the tags, changing the playlist's item in
											// place.
											if (item.title == null || item.title.length() == 0)
											{
												if (metaData.title != null)
													item.title = metaData.title;
											}

											if (item.description == null || item.description.length() == 0)
											{
												if (metaData.description != null)
													item.description = metaData.description;
											}

											// Filled here, not through showTrackInfoDialog,
											// which would blank the tag fields.
											trackInfoTitle = item.title;
											trackInfoArtist = metaData.artist;
											trackInfoAlbum = metaData.album;
											trackInfoYear = metaData.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
									// Cleared right away on the callback's thread; the posted
									// runnable uses the captured item, not the field.
									trackInfoTask = null;
									pendingTrackItem = null;
								}
								else
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
											}
										});
									}
									trackInfoTask = null;
									pendingTrackItem = null;
								}
							}
						};
						// Assets are opened as a file descriptor for AssetInfoTask; other items
						// are read by URI through StreamInfoTask.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							AssetFileDescriptor fd = null;
							try
							{
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset path; with folder "music"
								// and URI "a.mp3" the path becomes "music/a.mp3".
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								fd = getAssets().openFd(path);
								task.execute(fd);
							}
							catch (IOException e)
							{
								// A missing asset clears the request and closes the wait dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
					else
					{
						// A stream whose status page failed last time is not fetched again; its
						// dialog opens at once without stream details.
						if (differsFromLastBadHtml(item.uri))
						{
							pendingTrackItem = item;
							MetadataFetchTask.TrackRequestCallback shoutcastWaiter = new MetadataFetchTask.TrackRequestCallback()
							{
								public void onMetadataStatus(String streamUri, int status)
								{
									// Only these lasting failures skip the lookup next time.
									if (status == MetadataFetchTask.STATUS_UNEXPECTED_CONTENT || status == MetadataFetchTask.STATUS_NO_STATUS_PAGE)
										lastBadHtml = streamUri;
								}

								public void onShoutcastInfo(final ShoutcastInfo info)
								{
									trackInfoTask = null;
									pendingTrackItem = null;

									if (info != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												showTrackInfoDialog(item, info);
											}
										});
									}
									else
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
											}
										});
									}
								}
							};
                            MetadataFetchTask task = new MetadataFetchTask(shoutcastWaiter);
                            trackInfoTask = task;
                            task.execute(item.uri);
							// Leaves at once after starting the fetch; the callbacks close dialog
							// 3 later.
							return;
						}
						else
						{
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
	            }
				else
				{
					// No item to look up, so the wait dialog is closed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the starting choice and also covers any mode not listed below.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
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
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound groups passed to requestPermissions, so a grant sets
	 * that sound type for pendingTrackIndex. A cancelled request delivers empty arrays and sets
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset variables.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, an EXPANDED manager status triggers a fresh expansion and
	 * SAVED reloads the file with a one-day limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();
		if (playlistExpandable)
		{
		    AdManager.refresh();
			PlaylistStatus status = Audio362111_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
    {
		super.onResume();
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the list's player state and
	 * current index, in this activity's private preferences. refreshTrackList reads "listIndex"
	 * back to restore the scroll position.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes before returning, so the values are in place before the
					// activity stops.
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves what onCreate reads back under the same keys. The dialog scroll offset is read from
     * its view only while the dialog is showing; otherwise the last known offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
		super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
	        bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
    }

	/**
	 * Binds AudioService with a START action unless a bind is active or pending, and registers the
	 * service, ringtone and playlist manager receivers if they are not registered. setupSeekBar
	 * runs before the connection arrives, so the bar stays disabled until the service is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent playerIntent = new Intent("com.elvavex.iwanfals.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elvavex.iwanfals.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elvavex.iwanfals.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elvavex.iwanfals.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elvavex.iwanfals.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		setupSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is written back to its file unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio362111_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// Dropping these forces a fresh lookup and a title rewrite on the next setupSeekBar.
		titleView = null;
		seekBar = null;

		// The spinner is cleared so it does not stay visible on return; onRestart starts new work
		// if needed.
		hideRefreshAction();
	}

    /**
     * Before API 23 the permission is granted at install, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check if we have write permissions
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

	/**
	 * True when the system gives no telephony manager; otherwise true only for devices with a
	 * phone type other than none.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasService;
	}

    /**
     * Records the request before any permission check so the permission and settings callbacks can
     * resume it. pendingRequestCode holds the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and pendingTrackIndex holds the track position. -1 in either
     * means nothing is pending.
     */
    private void startSetAsWithPermission(int requestCode, final int index)
    {
        // Save args for later to process permissions.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // The storage permission is requested with the sound group as request code, so
        // onRequestPermissionsResult knows which sound type to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is made only after the user confirms the
            // explaining dialog; a refusal or cancel forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
		                new DialogInterface.OnClickListener()
		                {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which)
		                    {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio362111.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Don't automatically ask for this to be set again.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Don't automatically ask for this to be set again.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
		                        }
		                    }
		                },
                        // Don't automatically ask for this to be set again
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
           // Permission already granted: the sound is set at once and nothing stays pending.
           switch (requestCode)
           {
               case 1:
                   setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                   break;
               case 2:
                   setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                   break;
               case 3:
                   setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                   break;
               default:
                   break;
           }
            // Reset variables.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why the app needs to change system settings; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel or
     * dismiss forgets the request.
     */
    private void startSetAsWithSettingsPermission(int requestCode, final int index)
    {
        // Save args for later to process permissions.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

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
                                intent.setData(Uri.parse("package:" + "com.elvavex.iwanfals"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Don't automatically ask for this to be set again.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Don't automatically ask for this to be set again.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                // Don't automatically ask for this to be set again
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

	// Checks that a cached file exists for the given path.
	private boolean cachedFileExists(String filePath)
	{
		// An empty or null path counts as not cached, and so does any path while the cache service
		// is unbound; the file path is resolved through the cache service before checking it on
		// disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// Brings the given playlist in line with the one the audio service is playing.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Does nothing until the service is bound.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkConsistency();
			// When the service holds a different instance with the same tracks, its current
			// position is copied to the new list. If the service's index does not point at its
			// current item, the item is found in the new list by equality and then by URI; for
			// example, a current item that moved to position 5 makes index 5 current.
			if (!servicePlaylist.isSameInstance(playlist))
			{
				// A service playing a different list is left untouched and nothing is handed over.
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new list takes the service's player state so the rows show the right playing or
			// paused state.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Background pass that reconciles each track's cache entry with the network, the files on disk
	 * and what the service is playing. owner must be set before execute. It returns true when any
	 * entry was changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio362111 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
		    Playlist ownerPlaylist = owner.playlist;
		    boolean result = false;

		    if (ownerPlaylist != null && owner.audioCacheService != null)
		    {
			    boolean isWifiConnected = NetworkChecker.isWifiConnected();
			    boolean isConnected = NetworkChecker.isNetworkAvailable();
			    if (owner.audioService != null)
			    {
				    boolean isOwnerPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
				    // When another list is playing, the comparison target is AudioItem.empty()
				    // instead of the service's current item.
				    AudioItem ownerAudioItem = isOwnerPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
				    int size = owner.playlist.size();
				    for (int i = 0; i < size && !isCancelled(); i++)
				    {
					    AudioItem item = owner.playlist.getItem(i);
					    if (item == null)
						    continue;

					    String uri = item.uri;
					    boolean isItemPlaying = item.equalsItem(ownerAudioItem);

					    if (owner.audioCacheService.containsItem(uri))
					    {
						    CacheItem cacheItem = owner.audioCacheService.getItem(uri);
						    // A pinned entry stays downloaded only while on Wi-Fi with its file on
						    // disk; otherwise it is marked not downloaded.
						    if (cacheItem.pinned)
						    {
							    if (!(isWifiConnected && owner.cachedFileExists(cacheItem.filePath)))
							    {
								    owner.audioCacheService.setDownloaded(uri, false);
								    result = true;
							    }
						    }
						    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						    {
							    if (isWifiConnected && owner.cachedFileExists(cacheItem.filePath))
								    owner.audioCacheService.setDownloaded(uri, true);
							    else
								    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							    result = true;
						    }

						    CacheItem.CacheState itemCacheState = cacheItem.state;
						    // Queued items start downloading once a network is available, skipping
						    // live and non-downloadable ones.
						    if (isConnected && itemCacheState == CacheItem.CacheState.QUEUED)
						    {
							    if (item.isDownloadable() && !item.source.isLive())
								    owner.audioCacheService.requestDownload(item.uri);
						    }
						    else if ((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING)
								    && (!isOwnerPlaying || !isItemPlaying))
						    {
							    // No longer the playing item, mark it stopped.
							    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							    result = true;
						    }
					    }

					    // The track the service is playing from this list gets STREAMING or
					    // PLAYING while sound runs and PAUSED while paused.
					    if (isOwnerPlaying && isItemPlaying)
					    {
						    if (owner.audioService.isPlaying())
						    {
							    owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming()
									    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							    result = true;
						    }
						    else if (owner.audioService.isPaused())
						    {
							    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							    result = true;
						    }
					    }
				    }
			    }
			    else
			    {
				    // Without a bound service only the download states are reconciled; playing
				    // states are left as they are.
				    int size = owner.playlist.size();
				    for (int i = 0; i < size && !isCancelled(); i++)
				    {
					    AudioItem item = owner.playlist.getItem(i);
					    if (item == null)
						    continue;

					    String uri = item.uri;
					    if (!owner.audioCacheService.containsItem(uri))
						    continue;

					    CacheItem cacheItem = owner.audioCacheService.getItem(uri);
					    if (cacheItem.pinned)
					    {
						    if (isWifiConnected && owner.cachedFileExists(cacheItem.filePath))
							    continue;
						    owner.audioCacheService.setDownloaded(uri, false);
					    }
					    else
					    {
						    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							    continue;
						    if (isWifiConnected && owner.cachedFileExists(cacheItem.filePath))
							    owner.audioCacheService.setDownloaded(uri, true);
						    else
							    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
					    }
					    result = true;
				    }
			    }
		    }
		    else if (owner.playlist != null)
		    {
			    AudioCacheService service = owner.audioCacheService;
		    }

	        return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// The result is the Boolean boxed from doInBackground; a cancelled task never redraws.
			Boolean result = (Boolean) object;
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0)
			return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Adds the per-track entries, using the group id for the action and the track position as item
	 * id so onContextItemSelected can find the track. Positions outside the list add nothing; the
	 * ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	private static String analyticsEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * True only when the service is bound and its playlist is the same as this one; seeking,
     * skipping through the service, the pause button and the broadcast receiver all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
	    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing)
    {
	    // Exactly one of play and pause is visible: pause only while the service plays this list.
	    boolean showPause = playing && isPlayingPlaylist();
	    if (playButton == null)
		    playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    {
		    if (showPause)
		    {
			    playButton.setVisibility(View.GONE);
		    }
		    else
		    {
			    playButton.setVisibility(View.VISIBLE);
		    }
	    }
	    if (pauseButton == null)
		    pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
		    if (showPause)
		    {
			    pauseButton.setVisibility(View.VISIBLE);
		    }
		    else
		    {
			    pauseButton.setVisibility(View.GONE);
		    }
	    }
    }

    /**
     * A null URI returns false, so such streams are treated like a known failure and not fetched.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
		return uri != null && !uri.equals(lastBadHtml);
    }

	/**
	 * Receives the result broadcasts from SetRingtoneService; it matches the set and error actions
	 * but changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elvavex.iwanfals.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// A named preferences file that holds the repeat and shuffle modes, separate from the
		// activity-private preferences used for scroll position.
		return getSharedPreferences("com.elvavex.iwanfals.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as default; Enum.valueOf throws for a stored name that is not a
	 * RepeatMode. The list, then the service, then OFF are used only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences playerPrefs = getAppPrefs();
		if (playerPrefs != null)
		{
			String modeString = playerPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (repeatMode == null)
		{
			// Try to use the setting from playlist or service
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup for "PLAYLIST_MODE" with SEQUENTIAL as default and the list, service and
	 * SEQUENTIAL as fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences playerPrefs = getAppPrefs();
		if (playerPrefs != null)
		{
			String modeString = playerPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (shuffleMode == null)
		{
			// Try to use the setting from playlist or service.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service plays this list, so
	 * another screen's playback never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.elvavex.iwanfals.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.elvavex.iwanfals.extra.STATE");
				intent.getIntExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
				// The state name must match an AudioService.PlayerState constant, or Enum.valueOf
				// throws.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the track title, the pause button and a steady 0:00 time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
                        updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing rebuilds the bar, which restarts the one-second poller and sets the
					// duration.
					case Playing:
						setupSeekBar();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blinking time.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elvavex.iwanfals.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.elvavex.iwanfals.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.elvavex.iwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.elvavex.iwanfals.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// New text is blanked while the service is stopped and the title is not the
					// no_track text; empty text becomes the no_track text.
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.elvavex.iwanfals.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.elvavex.iwanfals.broadcast.ERROR".equals(action))
			{
                // An error message replaces the track title.
                String errorMsg = intent.getStringExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces this one with the stored
	 * modes applied, is synced with the service and drawn, a failed load triggers an expansion,
	 * and an expansion error clears the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old list before it is replaced: false with no service, true
				// when the service has no list, and otherwise true only when its list matches the
				// old one.
				boolean serviceTakesPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Audio362111_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved again so the file and the manager's current list stay
					// in step.
					savePlaylist();

					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					// A paused service playing this list restarts the blink, as on a fresh
					// connection.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						if (blinkTimer != null) blinkTimer.start();
				}
			}
			else if ("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceTakesPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Audio362111_PlaylistManager.getCurrentPlaylist();

				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden whether or not the manager returned a list.
				hideRefreshAction();
			}
			else if ("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elvavex.iwanfals.Audio362111.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.elvavex.iwanfals.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							// Only an expansion error clears the spinner; save and load errors
							// change nothing here.
							hideRefreshAction();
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
	 * The manager's static current list is set before the service starts, so the SAVE action
	 * writes this list to the same file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.elvavex.iwanfals.Audio362111.PlaylistManager.action.SAVE", null, this, Audio362111_PlaylistManager.class);
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362111_playlist.json");
		Audio362111_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

    /**
     * The manager's current playlist is set to a fresh empty list with this name, id and the stored
     * modes before the service starts. The expand action fills it from the four resource arrays
     * and saves it to the same file.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.elvavex.iwanfals.Audio362111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362111_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio362111/playlist_829142_681005_362111";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio362111_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362111_track_files);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362111_track_titles);
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362111_track_descriptions);
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362111_track_types);
		intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.FILENAME", "Audio362111_playlist.json");
        intent.putExtra("com.elvavex.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshActionItem();
    }

    /**
     * Creates the adapter or gives it the new list, scrolls to the saved row, then honors a
     * pending auto-play or start-from-first request. Playback starts only while the service is
     * preparing, or paused on a different list; the auto-play index is cleared either way, and
     * without any request the method returns before touching startFromFirst.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_audio362111));
		else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
			}
            else if (startFromFirst)
			{
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
			}
            else return;

            startFromFirst = false;
		}
    }

    /**
     * Marks the position current, hands this list to the service with auto-play off and sends a
     * play action for that index. An empty adapter slot or unbound service stops it after the
     * index change; an unbound service is bound with the same play intent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;

        AudioItem item = adapter.getItem(position);
        if (item == null)
            return;

        if (audioService == null)
	        return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        service.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", position);
        startService(service);

		// Force a reset on the seek bar.
		titleView = null;

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
        // Asks the shared static helper whether the parent can be reached under the "material"
        // theme.
        return themeChecker.isReachable(this, "material");
	}

	/**
	 * Picks the control colors: -1 derives the active tint as the contrast color of the toolbar
	 * theme, and keeps the previous one if the theme does not resolve. The inactive tint is
	 * derived from the active one by the theme. Buttons and time texts get the active tint,
	 * shuffle and repeat the inactive one until their update methods recolor them.
	 */
	private void applyToolbarTint(int tint)
    {
        if (tint == -1)
        {
            int themeId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tint = ThemeHelper.getContrastColor(ThemeHelper.getThemeStyle(this, themeId));
                activeTint = tint;
            }
        }
        else
        {
            activeTint = tint;
        }

        inactiveTint = activeTint;

	    int themeId = ThemeHelper.resolveThemeRes(this, R.attr.toolbar_theme);
	    if (themeId != 0)
	    {
		    inactiveTint = ThemeHelper.tintedColor(ThemeHelper.getThemeStyle(this, themeId), activeTint);
	    }

        // Replace play icon tint
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Replace pause icon tint
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Replace title text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        // Replace current time color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        // Replace prev icon tint
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Replace next icon tint
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Replace shuffle icon tint
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
		    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        // Replace repeat icon tint
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
		    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        // Replace total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

	/**
	 * -1 means no background color was found, so the controls keep their background and only the
	 * tint changes.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor)
	{
		if (toolbarBackgroundColor != -1)
		{
			toolbarColor = toolbarBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

        applyToolbarTint(toolbarTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sends the track to SetRingtoneService after checks: external storage must be mounted, the
	 * position valid, the track not live, and a ringtone also needs phone service. Each failed
	 * check shows a toast and sends nothing.
	 */
	private void setRingtoneOfType(int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);

			if (item != null)
			{
				if (item.source.isLive())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

                Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for the error toasts; any other value throws.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int textRes;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(textRes);
	}

	/**
	 * Replaces the refresh item with an indeterminate spinner; if the menu item does not exist
	 * yet, the request is remembered and onCreateOptionsMenu applies it.
	 */
	private void showRefreshActionItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
		{
			// Shown later, once the menu item exists.
			refreshProgressPending = true;
		}
	}

	/**
	 * Restores the refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
	 * uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int tint;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			int tint;
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, shuffling each when turned on. The
	 * service's list is not shuffled again when it is the same instance as this one. The mode is
	 * stored as "PLAYLIST_MODE" and the message shown only when non-empty; menu calls pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences playerPrefs = getAppPrefs();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the mode through the service, sets it on this list, updates the icon and stores it
	 * as "REPEAT_MODE"; a null message from the menu shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences playerPrefs = getAppPrefs();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		// The toast is created once with empty text and reused, changing only its text per
		// message.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
}
