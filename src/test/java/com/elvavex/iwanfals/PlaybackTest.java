/*
 * Plays audio through AudioService from three screen classes under Robolectric, checking the
 * service state, the screen views, the notification, the preferences and the share intents
 * together. setUp registers every bundled .ogg asset with ShadowMediaPlayer, creates one service
 * instance and routes every bind to it, so each screen and the test see the same player. Clicks,
 * taps and clock steps go through helpers that finish with run(), which drains the main looper and
 * hands each started-service intent to the service or to a newly built playlist manager.
 * Assertions come only after that drain, because the screens send their commands as started
 * intents, not as direct calls.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screens drive the AudioService they bind; the service plays under
 * Robolectric's ShadowMediaPlayer, every bundled asset lasting three seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {
    /**
     * Every looping test runs once per class here; array() builds resource names from these simple
     * names.
     */
    private static final Class<?>[] SCREENS = { Audio362111.class, Audio362232.class, Audio362342.class };
    /**
     * Length in milliseconds registered for every asset and the remote source; 3000 ms shows as
     * "0:03" in the total-time label.
     */
    private static final int DURATION = 3000;

    private Application app;
    /**
     * Created once in setUp and never started by the framework; run() feeds it the start intents
     * by hand.
     */
    private AudioService service;
    /**
     * Error messages in arrival order; tests read the last entry, so earlier errors from previous
     * steps do not disturb them.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Runs before each test, so assets, the shared service and the error receiver are fresh every
     * time.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only .ogg entries at the asset root get media info, so only they can be prepared by the
        // shadow player.
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".ogg")) {
                // The data source is built from the opened descriptor so it matches what the
                // service hands the player; try-with-resources closes the descriptor afterwards.
                try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                    // A preparation delay of 0 lets prepare finish without the test moving the
                    // clock.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new MediaInfo(DURATION, 0));
                }
            }
        }
        // Only create() runs here; onStartCommand is called later by run() for each intent aimed
        // at AudioService.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to this component gets this binder, so all screens control the instance
        // the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter("com.elvavex.iwanfals.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only local broadcasts with this action reach
        // the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.elvavex.iwanfals.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** On every screen: a tapped row plays; pause, resume with play, stop from the menu. */
    @Test
    public void tappedRowPlaysAndPausesResumesStopsOnEveryScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            // Index 1 is the second row; its title is read from the screen's own string array.
            String title = titles(activity)[1];

            tap(activity, 1);
            assertEquals(name, AudioService.PlayerState.Playing, service.getPlayerState());
            assertEquals(name, title, service.getCurrentItem().title);
            assertEquals(name, title, text(activity, R.id.track_title));
            // Total time comes from the 3000 ms duration, formatted as minutes and seconds.
            assertEquals(name, "0:03", text(activity, R.id.time_total));
            assertTrue(name, showsPause(activity));
            assertTrue(name, isPlayingRow(activity, 1));
            assertFalse(name, isPlayingRow(activity, 0));
            assertFalse(name, shadowOf(service).isForegroundStopped());
            // The foreground notification shows the current title as its text line.
            assertEquals(name, title, shadowOf(service).getLastForegroundNotification().extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString());

            // One second of main-looper time moves the current-time label from "0:00" to "0:01".
            advance(1000);
            assertEquals(name, "0:01", text(activity, R.id.time_current));

            click(activity, R.id.pause);
            assertEquals(name, AudioService.PlayerState.Paused, service.getPlayerState());
            assertFalse(name, showsPause(activity));
            assertTrue(name, isPlayingRow(activity, 1));

            click(activity, R.id.play);
            assertEquals(name, AudioService.PlayerState.Playing, service.getPlayerState());
            assertEquals(name, title, service.getCurrentItem().title);
            // A position still at or past 1000 ms proves play resumed from the pause point rather
            // than from zero.
            assertTrue(name + " resumes, not restarts", service.getPosition() >= 1000);

            assertTrue(name, shadowOf(activity).clickMenuItem(R.id.stop));
            // The menu click is followed by run() so any intent it started reaches the service
            // before the checks.
            run();
            assertEquals(name, AudioService.PlayerState.Stopped, service.getPlayerState());
            assertFalse(name, service.hasTrack());
            assertFalse(name, showsPause(activity));
            assertFalse(name, isPlayingRow(activity, 1));
            assertTrue(name, shadowOf(service).isForegroundStopped());
        }
    }

    /** The time label's blinker (232's while playing, the others' while paused) ends with its screen. */
    @Test
    @SuppressWarnings("unchecked")
    public void timeBlinkEndsWithTheScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen).setup();
            run();
            tap(controller.get(), 0);
            // Following the javadoc above, 232's blinker runs while playing, so only the other
            // screens are paused to start theirs.
            if (screen != Audio362232.class)
                click(controller.get(), R.id.pause);
            // The view is held before destruction, since it cannot be looked up through the
            // activity afterwards.
            View time = controller.get().findViewById(R.id.time_current);
            controller.pause().stop().destroy();
            // The visibility at destruction is the baseline; four 500 ms ticks cover two seconds
            // in which any remaining blink callback would flip it.
            int visibility = time.getVisibility();
            for (int tick = 0; tick < 4; tick++) {
                advance(500);
                assertEquals(screen.getSimpleName(), visibility, time.getVisibility());
            }
        }
    }

    /** Previous and next go through the service while it plays this list, else move the cursor. */
    @Test
    public void previousAndNextFollowTheServiceOrTheList() throws Exception {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            String[] titles = titles(activity);
            // The service is stopped on this list, or plays another screen's list: nothing starts.
            AudioItem before = service.getCurrentItem();
            // Two presses from row 0 keep the cursor at 0, so previous does not wrap while the
            // service is not playing this list.
            click(activity, R.id.prev);
            click(activity, R.id.prev);
            assertEquals(name, 0, current(activity));
            click(activity, R.id.next);
            assertEquals(name, 1, current(activity));
            click(activity, R.id.prev);
            assertEquals(name, 0, current(activity));
            // The very same item object shows that cursor moves started nothing on the service.
            assertSame(name, before, service.getCurrentItem());

            // Tapping row 0 makes the service play this list, so next and previous now change its
            // track.
            tap(activity, 0);
            click(activity, R.id.next);
            assertEquals(name, titles[1], service.getCurrentItem().title);
            assertEquals(name, titles[1], text(activity, R.id.track_title));
            assertTrue(name, isPlayingRow(activity, 1));
            click(activity, R.id.prev);
            assertEquals(name, titles[0], service.getCurrentItem().title);
            assertTrue(name, isPlayingRow(activity, 0));
            // Before the first track with repeat off, previous keeps playing it.
            click(activity, R.id.prev);
            assertEquals(name, titles[0], service.getCurrentItem().title);
            assertTrue(name, service.isPlaying());
        }
    }

    /** Dragging the seek bar seeks the service and the time label follows. */
    @Test
    public void seekBarDragSeeksTheService() throws Exception {
        // Only 342 is used here, on the assumption that the seek bar behaves alike on all screens.
        Activity activity = open(Audio362342.class);
        tap(activity, 0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, so progress values are positions.
        assertEquals(DURATION, seekBar.getMax());
        seekBar.setProgress(2000);
        // The listener is called directly with fromUser true, as a drag would; a programmatic
        // setProgress alone reports fromUser false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Only the main looper is drained, since the seek is expected without a started intent.
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    /** Buttons and menu set shuffle and repeat on the service, the playlist and the prefs. */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        Activity activity = open(Audio362111.class);
        tap(activity, 0);
        // From the initial OFF, each click moves one step: ONE_TRACK, ALL_TRACKS, then back to
        // OFF; the toast for each step is checked too.
        String[] repeats = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < repeats.length; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(repeats[i], service.getRepeatMode().name());
            assertEquals(repeats[i], service.getPlaylist().repeatMode.name());
            // The preference holds the enum name under REPEAT_MODE, kept in step with the service
            // and its playlist.
            assertEquals(repeats[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // The menu sets a mode directly instead of stepping through the cycle.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    /** At a track's end ONE_TRACK repeats it, ALL_TRACKS wraps, OFF stops after the last. */
    @Test
    public void trackEndAdvancesByRepeatAndShuffle() throws Exception {
        Activity activity = open(Audio362232.class);
        String[] titles = titles(activity);

        // Repeat is set before the tap, so the first end of track 2 must restart that same track.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(activity, 2);
        advance(DURATION);
        assertEquals(titles[2], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // With ALL_TRACKS the last row, index 2, wraps to row 0 at its end.
        advance(DURATION);
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(activity, R.id.track_title));
        assertTrue(isPlayingRow(activity, 0));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With OFF: row 0 ends into row 1, then row 2, and the end of row 2 stops playback.
        advance(DURATION);
        assertEquals(titles[1], service.getCurrentItem().title);
        advance(DURATION);
        advance(DURATION);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // Shuffled with repeat off, every track plays once, then playback stops.
        tap(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Set<String> played = new HashSet<>();
        // The loop ends either when playback stops or when a title comes back, since add returns
        // false on a duplicate.
        while (service.isPlaying() && played.add(service.getCurrentItem().title))
            advance(DURATION);
        // Exactly three distinct titles and a stopped player mean each track played once.
        assertEquals(3, played.size());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    /** The menu shares what plays now, the context menu one track. */
    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity activity = open(screen);
            String[] titles = titles(activity);
            String[] files = files(activity);
            tap(activity, 1);
            assertTrue(name, shadowOf(activity).clickMenuItem(R.id.share));
            // The main-menu text formats the title alone and appends the file name after a space.
            assertEquals(name, activity.getString(R.string.listening_to, titles[1]) + " " + files[1], shared(activity));

            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // Creating the row's context menu fills the builder through the row's own listener, as
            // a long press would.
            row(activity, 2).createContextMenu(menu);
            MenuItem share = null;
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getGroupId() == 4)
                    share = menu.getItem(i);
            assertNotNull(name, share);
            assertTrue(name, activity.onContextItemSelected(share));
            // Here the title and the file name are joined first and formatted together, unlike the
            // menu share above.
            assertEquals(name, activity.getString(R.string.listening_to, titles[2] + " " + files[2]), shared(activity));
        }
    }

    /**
     * A PLAY PendingIntent for a playlist the service does not hold loads that playlist through
     * its manager, then plays the track; a playlist that cannot be loaded ends in an error.
     */
    @Test
    public void pendingPlayLoadsItsPlaylistFirst() throws Exception {
        // Opening 111 first lets its screen set up its list; the tap on 342 then gives the service
        // another playlist.
        Activity first = open(Audio362111.class);
        String[] titles = titles(first);
        Activity other = open(Audio362342.class);
        tap(other, 0);

        // Sending records a started-service intent; run() delivers it, along with the manager
        // intents it leads to.
        pendingPlay(2, titles[2]).send();
        run();
        assertEquals(Audio362111.class.getName(), service.getPlaylist().playlistId);
        assertEquals(titles[2], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // The screen of that list follows the service again.
        assertEquals(titles[2], text(first, R.id.track_title));

        tap(other, 0);
        // The file must exist, since 111's screen wrote it; deleting it makes the next load fail.
        assertTrue(app.deleteFile("Audio362111_playlist.json"));
        pendingPlay(1, titles[1]).send();
        run();
        // After the failed load the service keeps 342's playlist, and the error broadcast carries
        // error_no_playlist.
        assertEquals(Audio362342.class.getName(), service.getPlaylist().playlistId);
        assertEquals(app.getString(R.string.error_no_playlist), errors.get(errors.size() - 1));
    }

    /** A remote track streams; one that cannot be opened stops with an error in the title line. */
    @Test
    public void remoteTrackStreamsAndBadTrackReportsError() throws Exception {
        // A loopback address is used; the shadow player plays it from the media info registered on
        // the next line.
        String remote = "http://127.0.0.1/remote.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new MediaInfo(DURATION, 0));
        // The playlist file is written before the screen opens so the screen reads these two
        // tracks; mode 0 is MODE_PRIVATE.
        FileOutputStream out = app.openFileOutput("Audio362232_playlist.json", 0);
        // The JSON uses unquoted keys and single quotes; savedTimeMillis is set to the current
        // time.
        out.write(("{savedTimeMillis:" + System.currentTimeMillis() + ",playlistId:'com.elvavex.iwanfals.Audio362232',"
                + "name:'Audio362232/playlist_829142_681005_362232',folder:'',playlistType:AUTOMATIC,"
                + "shuffleMode:SEQUENTIAL,repeatMode:OFF,tracks:[{uri:'" + remote + "',title:Remote,type:stream},"
                + "{uri:'missing.ogg',title:Missing,type:asset}]}").getBytes("UTF-8"));
        out.close();
        Activity activity = open(Audio362232.class);

        tap(activity, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Remote", text(activity, R.id.track_title));

        // missing.ogg has no registered media info, so opening it stops the player and reports the
        // error.
        tap(activity, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        String message = activity.getString(R.string.error_could_not_get_selected_item);
        assertEquals(message, errors.get(errors.size() - 1));
        assertEquals(message, text(activity, R.id.track_title));
    }

    // ---- helpers

    private Activity open(Class<?> screen) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
        run();
        return activity;
    }

    /** Delivers the intents started so far: AudioService's to the service, the managers' to new managers. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Posted main-looper work runs first, since it may start the services drained below.
        idle();
        Intent intent;
        // Each delivery may start further services; the loop keeps going until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gets an empty name and is dropped without being
            // delivered.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                Service manager = Robolectric.buildService((Class<Service>) Class.forName(name), intent)
                        .create().startCommand(0, 1).get();
                // An IntentService handles work on its own looper, reached here through its
                // private field; idling that looper runs the queued work.
                Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(manager)).idle();
            }
            // Idling after each delivery lets broadcasts and results posted to the main looper
            // reach the screens before the next intent.
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int milliseconds) throws Exception {
        // idleFor moves the fake clock and runs every task due within that span, including player
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        run();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    private void tap(Activity activity, int position) throws Exception {
        row(activity, position).performClick();
        run();
    }

    private static View row(Activity activity, int position) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass RecyclerView binds no rows; 480 by 800 pixels is
        // enough for the first rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A row outside the laid-out area has no holder, which fails the assertion rather than
        // returning null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The row is the current one and shows a play or pause state. */
    private static boolean isPlayingRow(Activity activity, int position) {
        View row = row(activity, position);
        // The row must be activated and show its state icon; activation alone also marks the
        // cursor row.
        return row.isActivated() && row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    /** The position of the activated row. */
    private static int current(Activity activity) {
        int position = 0;
        // Stops at the first activated row; if none is activated, row() eventually fails its null
        // check.
        while (!row(activity, position).isActivated())
            position++;
        return position;
    }

    private static boolean showsPause(Activity activity) {
        // True only when the pause button is visible and play is hidden, as while playing.
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String[] titles(Activity activity) {
        return array(activity, "_track_titles");
    }

    private static String[] files(Activity activity) {
        return array(activity, "_track_files");
    }

    private static String[] array(Activity activity, String suffix) {
        // The name is the activity's simple name plus the suffix; getIdentifier returns 0 when
        // absent, and getStringArray then throws.
        int id = activity.getResources().getIdentifier(activity.getClass().getSimpleName() + suffix, "array",
                activity.getPackageName());
        return activity.getResources().getStringArray(id);
    }

    private static String shared(Activity activity) {
        // Reads the next started activity, so each share consumes one intent and a later call sees
        // the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private android.content.SharedPreferences prefs() {
        // The same preferences file stores the repeat and shuffle choices checked above.
        return app.getSharedPreferences("com.elvavex.iwanfals.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The PLAY PendingIntent as Audio362111 builds it for its context-menu group 11. */
    private PendingIntent pendingPlay(int index, String title) {
        // Targets AudioService explicitly, so run() delivers it to the shared instance.
        Intent play = new Intent("com.elvavex.iwanfals.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.elvavex.iwanfals.extra.TRACK_INDEX", index);
        play.putExtra("com.elvavex.iwanfals.extra.PLAYER_TYPE", 0);
        play.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_ID", Audio362111.class.getName());
        play.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_MANAGER_PREFIX", Audio362111_PlaylistManager.getActionPrefix());
        play.putExtra("com.elvavex.iwanfals.extra.TITLE", title);
        // The load intent names 111's playlist file; deleting that file makes this load fail.
        Intent load = Audio362111_PlaylistManager.createLoadIntent(app, "Audio362111_playlist.json");
        play.putExtra("com.elvavex.iwanfals.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, RequestCodes.nextId(), load, 0));
        return PendingIntent.getService(app, RequestCodes.nextId(), play, 0);
    }
}
