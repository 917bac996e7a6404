/*
 * Drives the app's screens, its four playlist manager IntentServices and the Playlist model under
 * Robolectric, checking what each one saves, broadcasts and reports. A manager is worked by
 * queuing intents with onStartCommand and then idling the IntentService's private worker looper,
 * reached by reflection. A LocalBroadcastManager receiver records the broadcasts the manager
 * sends. Each manager's status and current playlist are static and read by reflection, so setUp
 * clears every manager's current playlist and tearDown drops the broadcast manager singleton.
 * Screens bind a real AudioService and start managers, which runStartedManagers takes from the
 * shadow application's started-service queue and runs.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Loading and refreshing through the screens, the playlist managers' intents, and the Playlist rules
 * they rest on: the end of the list by repeat mode, shuffling around the current item and the
 * playlist file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {

    /**
     * Prefix shared by every manager's extras, whereas actions and broadcasts use the per-manager
     * prefix from prefix().
     */
    private static final String EXTRA = "com.elvavex.iwanfals.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to date saved files before or after now for the age check.
     */
    private static final long DAY = 86400000L;

    /**
     * Filled by every receiver that start registers; handle clears it before each run, so
     * afterwards it holds only that run's broadcasts, in the order sent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screens bind a real AudioService, held here because its binder holds it weakly.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService made by a screen receives this service's binder, so
        // screens and tests share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
        // The current playlist is static and would otherwise carry over from an earlier test; null
        // is passed as an explicit Object so invoke sees one argument.
        for (Class<?> manager : managers())
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
    }

    /** Receivers of earlier screens must not outlive the test in the shared instance. */
    @After
    public void tearDown() throws Exception {
        // getInstance rebuilds the singleton when this static field is null, so the next test
        // starts with no registered receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // ---- screens

    /** Without a saved file each screen expands its arrays, saves them and lists the titles. */
    @Test
    public void screenExpandsItsArraysSavesAndListsTheTitles() throws Exception {
        // Runs the same checks for each of the three screens.
        for (Class<? extends Activity> screen : screens()) {
            String name = screen.getSimpleName();
            // open also runs the manager intents the screen started, so the expansion and save are
            // already done when the rows are read.
            Activity activity = open(screen);

            // titles(name) reads the screen's own track_titles array, so the rows must follow the
            // array order.
            assertEquals(name, titles(name), rowTitles(activity));
            assertEquals(name, PlaylistStatus.SAVED, status(manager(name)));
            Playlist saved = read(name + "_playlist.json");
            assertEquals(name, screen.getName(), saved.playlistId);
            // The name is the screen name, a slash, a fixed prefix and the screen name from its
            // sixth character, e.g. "Audio362111" ends in "362111".
            assertEquals(name, name + "/playlist_829142_681005_" + name.substring(5), saved.name);
            assertEquals(name, 3, saved.size());
            // The first file is the lower-cased screen name plus "_1.ogg", e.g.
            // "audio362111_1.ogg", and its type makes it an asset.
            assertEquals(name, name.toLowerCase() + "_1.ogg", saved.getItem(0).uri);
            assertTrue(name, saved.getItem(0).isAsset());
        }
    }

    /** Refresh replaces a fresh one-track file by the arrays; the spinner shows until then. */
    @Test
    public void refreshExpandsAgainAndEndsTheSpinner() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            String name = screen.getSimpleName();
            // A one-track file saved just now, so the screen loads it and shows "Old" instead of
            // expanding the arrays, as the next assertion checks.
            writeFile(name + "_playlist.json", playlistJson(screen.getName(),
                    name + "/playlist_829142_681005_" + name.substring(5), System.currentTimeMillis(),
                    track("old.ogg", "Old", "asset")).toString());
            Activity activity = open(screen);
            assertEquals(name, list("Old"), rowTitles(activity));
            MenuItem refresh = refreshItem(activity);

            // Selecting refresh puts the spinner as the item's action view and starts manager work
            // that has not run yet.
            activity.onOptionsItemSelected(refresh);
            assertNotNull(name + " spinner", MenuItemCompat.getActionView(refresh));
            // Running the started manager intents lets their broadcasts reach the screen, which
            // removes the spinner and redraws the rows.
            runStartedManagers();

            assertNull(name + " spinner", MenuItemCompat.getActionView(refresh));
            assertEquals(name, titles(name), rowTitles(activity));
            // The three array tracks have replaced the one-track file.
            assertEquals(name, 3, read(name + "_playlist.json").size());
        }
    }

    // ---- playlist managers

    /** LOAD: each manager's status and broadcast for a missing, unreadable, old or new file. */
    @Test
    public void loadReportsTheFilesState() throws Exception {
        // Taken once so every saved time below is measured from the same instant.
        long now = System.currentTimeMillis();
        for (Class<? extends IntentService> manager : managers()) {
            String name = manager.getSimpleName();
            // start also registers a receiver for this manager's broadcasts.
            IntentService service = start(manager);
            // Removes a p.json left by the previous manager's round, so the first load sees no
            // file.
            app.deleteFile("p.json");

            // A null age leaves the extra out, so the manager's default age applies.
            Intent notLoaded = handle(service, load(manager, "p.json", null));
            assertEquals(name, PlaylistStatus.NOT_FOUND, status(manager));
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(name, "NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            // Truncated JSON that cannot be parsed.
            writeFile("p.json", "{\"tracks\": [");
            notLoaded = handle(service, load(manager, "p.json", null));
            assertEquals(name, PlaylistStatus.ERROR_LOADING, status(manager));
            assertEquals(name, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));

            // Two days old: under the default age it is too old, reported as NOT_LOADED with
            // status STALE, and no playlist becomes current.
            writeFile("p.json", playlistJson("id", "n", now - 2 * DAY, track("a.ogg", "A", "asset")).toString());
            notLoaded = handle(service, load(manager, "p.json", null));
            assertEquals(name, PlaylistStatus.STALE, status(manager));
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertNull(name, currentPlaylist(manager));

            // A three-day age accepts the same two-day-old file.
            Intent loaded = handle(service, load(manager, "p.json", 3 * DAY));
            assertEquals(name, PlaylistStatus.FRESH, status(manager));
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(name, "id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, "A", currentPlaylist(manager).getItem(0).title);

            // A saved time a day ahead of now is treated as stale, not as new.
            writeFile("p.json", playlistJson("id", "n", now + DAY, track("a.ogg", "A", "asset")).toString());
            handle(service, load(manager, "p.json", null));
            assertEquals(name + " saved in the future", PlaylistStatus.STALE, status(manager));
            // 0 turns the age check off.
            handle(service, load(manager, "p.json", 0L));
            assertEquals(name, PlaylistStatus.FRESH, status(manager));

            // An empty filename ends in an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
            Intent error = handle(service, load(manager, "", null));
            assertEquals(name, PlaylistStatus.ERROR_LOADING, status(manager));
            assertEquals(name, prefix(manager) + "broadcast.ERROR", error.getAction());
        }
    }

    /**
     * EXPAND and SAVE: the shell's identity survives the expansion and the file, and the service
     * that plays the shell goes on with the expanded list at the same track.
     */
    @Test
    public void expandBuildsTheArraysAndSaves() throws Exception {
        for (Class<? extends IntentService> manager : managers()) {
            String name = manager.getSimpleName();
            IntentService service = start(manager);
            // EXPAND names the four Audio362232 arrays, the file to write and asks for a save
            // afterwards.
            Intent expand = new Intent(prefix(manager) + "action.EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362232_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362232_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362232_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362232_track_types);
            expand.putExtra(EXTRA + "FILENAME", "e.json");
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

            // No current playlist yet, so there is nothing to expand into.
            handle(service, expand);
            assertEquals(name + " without a list", PlaylistStatus.ERROR_EXPANDING, status(manager));

            // The service plays the shell's one track, the second of the arrays.
            Playlist shell = new Playlist.PlaylistBuilder("shell.id", "shell/name").addTracks(
                    new String[]{"audio362232_2.ogg"}, new String[]{"Spoken Hello"}, null, null).build();
            // The shell's only track, which matches the second entry of the arrays.
            shell.setCurrentIndex(0);
            // The manager and the player both hold the shell, so the test can check that the
            // player is handed the expanded list.
            setCurrentPlaylist(manager, shell);
            audioService.setPlaylist(shell);
            broadcasts.clear();
            handle(service, expand);
            // Expansion sends two broadcasts, EXPANDED then SAVED; handle returns only the last,
            // so the list is read directly.
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(name, "shell.id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            assertEquals(name, PlaylistStatus.SAVED, status(manager));
            Playlist expanded = currentPlaylist(manager);
            assertEquals(name, titles("Audio362232"), titlesOf(expanded));
            // The player now holds the very instance the manager made current.
            assertSame(name, expanded, audioService.getPlaylist());
            // The shell's track at index 0 is found at index 1 of the expanded list, so playback
            // stays on the same track.
            assertEquals(name, 1, expanded.getCurrentIndex());
            Playlist saved = read("e.json");
            // The file's copy has the shell's identity, as the broadcast's "shell.id" also shows.
            assertTrue(name, saved.isSameAs(expanded));
            assertEquals(name, titles("Audio362232"), titlesOf(saved));

            // Moving the index after the save checks that SAVE writes the current index, 2, and
            // not the old 1.
            expanded.setCurrentIndex(2);
            Intent save = new Intent(prefix(manager) + "action.SAVE");
            save.putExtra(EXTRA + "FILENAME", "e.json");
            assertEquals(name, prefix(manager) + "broadcast.PLAYLIST_SAVED", handle(service, save).getAction());
            assertEquals(name, 2, read("e.json").getCurrentIndex());

            // With no current playlist SAVE broadcasts ERROR and sets ERROR_SAVING.
            setCurrentPlaylist(manager, null);
            assertEquals(name, prefix(manager) + "broadcast.ERROR", handle(service, save).getAction());
            assertEquals(name, PlaylistStatus.ERROR_SAVING, status(manager));
        }
    }

    /** CANCEL: it acts at once, so a load queued before it and every later job are cancelled. */
    @Test
    public void cancelOvertakesQueuedJobs() throws Exception {
        for (Class<? extends IntentService> manager : managers()) {
            String name = manager.getSimpleName();
            // A fresh, valid file, so the load would succeed if it ran.
            writeFile("p.json", playlistJson("id", "n", System.currentTimeMillis(), track("a.ogg", "A", "asset")).toString());
            IntentService service = start(manager);
            // onStartCommand only queues the load on the worker looper, which is not idled yet.
            service.onStartCommand(load(manager, "p.json", null), 0, 1);
            // CANCEL is queued after the load with its own start id, yet the load is reported
            // cancelled, so it takes effect at onStartCommand rather than in queue order.
            service.onStartCommand(new Intent(prefix(manager) + "action.CANCEL"), 0, 2);
            // A null intent only runs the looper, handling the queued load.
            Intent error = handle(service, null);
            assertEquals(name, PlaylistStatus.CANCELLED_LOADING, status(manager));
            assertEquals(name, prefix(manager) + "broadcast.ERROR", error.getAction());
            assertEquals(name, "CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            // Nothing was loaded, so no playlist became current.
            assertNull(name, currentPlaylist(manager));

            // A current playlist gets EXPAND past the no-list check, so the cancellation alone
            // decides its status.
            setCurrentPlaylist(manager, new Playlist.PlaylistBuilder("id", "n").build());
            Intent expand = new Intent(prefix(manager) + "action.EXPAND");
            expand.putExtra(EXTRA + "FILENAME", "p.json");
            handle(service, expand);
            assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, status(manager));
        }
    }

    // ---- Playlist rules

    /** Next and previous at the ends of the list: only ALL_TRACKS wraps; ONE_TRACK repeats an ended track. */
    @Test
    public void endsOfTheListFollowTheRepeatMode() {
        // A new playlist has no current item.
        Playlist playlist = threeTracks();
        // With no current item, a manual next moves to index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("no current item starts at the first", 0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under the builder's repeat mode the last track ending gives false and leaves the index
        // at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last item to 0, and previous from 0 wraps to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK answers an ended track with true at the same index, 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse("a manual next does not wrap", playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        // ONE_TRACK still moves on normally from 0 to 1 on a manual next.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, previous goes from 1 to 0, then fails at 0 without moving.
        assertTrue(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        // An out-of-range index leaves the current index at 0, and getItem gives null for it.
        playlist.setCurrentIndex(7);
        assertEquals("a bad index is ignored", 0, playlist.getCurrentIndex());
        assertNull(playlist.getItem(7));
    }

    /** Shuffle keeps the current item and the row order, then plays every other item once. */
    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEachOnce() {
        // Shuffling is random, so the checks run twenty times to cover different orders.
        for (int round = 0; round < 20; round++) {
            Playlist playlist = threeTracks();
            playlist.setCurrentIndex(1);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Shuffle changes the play order only: the current index and the row order stay as
            // they were.
            playlist.shuffle();
            assertEquals(1, playlist.getCurrentIndex());
            assertEquals(list("A", "B", "C"), titlesOf(playlist));

            List<Integer> played = new ArrayList<>();
            // Advances until advance returns false, recording each index reached.
            while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                played.add(playlist.getCurrentIndex());
            // Two plays, both different, neither the current item 1: each other item exactly once.
            assertEquals(2, played.size());
            assertEquals(2, new HashSet<>(played).size());
            assertFalse(played.contains(1));
            // Previous follows the play order, not the rows: with plays [x, y] it returns from y
            // to x, the first played.
            assertTrue(playlist.moveToPrevious());
            assertEquals(played.get(0), Integer.valueOf(playlist.getCurrentIndex()));
        }
    }

    /** The file and the parcel carry every field; a playlist is the same as its copy, not as another. */
    @Test
    public void playlistSurvivesItsFileAndItemsTheirParcel() throws Exception {
        // Every builder field is set so the file round trip can be checked field by field.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pid", "pname");
        builder.title = "T";
        builder.creator = "C";
        builder.homepageUrl = "http://127.0.0.1/h";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Three URIs but two titles, so the third item has a null title; the three types give an
        // asset, a stream and a live item.
        Playlist playlist = builder.addTracks(new String[]{"a.ogg", "http://127.0.0.1/b.ogg", "http://127.0.0.1/live"},
                new String[]{"A", "B"}, null, new String[]{"asset", "stream", "live"}).build();
        // Artist and year are set after build to check that item fields written later also reach
        // the file.
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "1999";
        playlist.setCurrentIndex(1);

        // A loader built from the playlist writes it; read loads it back through a new loader.
        new Playlist.PlaylistLoader(playlist).save(app, "r.json");
        Playlist copy = read("r.json");

        // The copy has the same identity as the original but is a different object.
        assertTrue(copy.isSameAs(playlist));
        assertFalse(copy.isSameInstance(playlist));
        assertEquals("T", copy.title);
        assertEquals("C", copy.creator);
        assertEquals("http://127.0.0.1/h", copy.homepageUrl);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(3, copy.size());
        assertTrue(copy.getItem(0).isAsset());
        // An http URI with type "stream" is downloadable.
        assertTrue(copy.getItem(1).isDownloadable());
        assertTrue(copy.getItem(2).source.isLive());
        assertNull(copy.getItem(2).title);
        assertEquals("Artist", copy.getItem(1).artist);
        assertTrue(copy.getItem(1).equalsItem(playlist.getItem(1)));
        // The original's item is found in the copy at index 1, so indexOf matches items by content
        // and not by reference.
        assertEquals(1, copy.indexOf(playlist.getItem(1)));
        assertEquals(2, copy.indexOfUri("http://127.0.0.1/live"));
        assertFalse(copy.getItem(0).equalsItem(AudioItem.empty()));

        // Parcel round trip: rewinding to position 0 lets CREATOR read from the start of what was
        // written.
        Parcel parcel = Parcel.obtain();
        copy.getItem(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.source.isLive());
        assertTrue(item.equalsItem(copy.getItem(2)));

        // Same id "pid" but another name, so isSameAs looks at more than the id; null gives false.
        Playlist other = new Playlist.PlaylistBuilder("pid", "other").build();
        assertFalse(other.isSameAs(playlist));
        assertFalse(other.isSameAs(null));
    }

    /** Only two present, non-empty arrays of one length make a playlist expandable. */
    @Test
    public void expandableNeedsTwoArraysOfOneLength() {
        // Audio362111's types and files arrays are present and of one length.
        assertTrue(Playlist.isExpandable(app, R.array.Audio362111_track_types, R.array.Audio362111_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio362111_track_types, R.array.activity_000_classes));
        // Resource id 0 names no array.
        assertFalse(Playlist.isExpandable(app, 0, R.array.Audio362111_track_files));
    }

    // ---- helpers

    @SuppressWarnings("unchecked")
    private static List<Class<? extends Activity>> screens() {
        List<Class<? extends Activity>> screens = new ArrayList<>();
        screens.add(Audio362111.class);
        screens.add(Audio362232.class);
        screens.add(Audio362342.class);
        return screens;
    }

    /**
     * Four managers, one more than the screens, as Audio362053's manager has no screen in this
     * list.
     */
    private static List<Class<? extends IntentService>> managers() {
        List<Class<? extends IntentService>> managers = new ArrayList<>();
        managers.add(Audio362053_PlaylistManager.class);
        managers.add(Audio362111_PlaylistManager.class);
        managers.add(Audio362232_PlaylistManager.class);
        managers.add(Audio362342_PlaylistManager.class);
        return managers;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String screen) throws Exception {
        // The manager's class name is the screen's plus "_PlaylistManager", e.g.
        // Audio362111_PlaylistManager.
        return (Class<? extends IntentService>) Class.forName("com.elvavex.iwanfals." + screen + "_PlaylistManager");
    }

    private static String prefix(Class<?> manager) {
        // Underscores become dots: Audio362111_PlaylistManager gives
        // "com.elvavex.iwanfals.Audio362111.PlaylistManager.", to which "action.LOAD" or
        // "broadcast.ERROR" is appended.
        return "com.elvavex.iwanfals." + manager.getSimpleName().replace("_", ".") + ".";
    }

    private PlaylistStatus status(Class<?> manager) throws Exception {
        // getStatus is static and takes a ContextWrapper, which the Application is; reflection
        // lets one helper serve all four classes.
        return (PlaylistStatus) manager.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app);
    }

    private static Playlist currentPlaylist(Class<?> manager) throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /**
     * A null maxAge omits the extra so the default applies; 0 is sent as a real value.
     */
    private static Intent load(Class<?> manager, String filename, Long maxAge) {
        Intent intent = new Intent(prefix(manager) + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != null)
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        return intent;
    }

    /** A created manager whose broadcasts are recorded. */
    private IntentService start(Class<? extends IntentService> manager) {
        // The filter accepts the five broadcasts whether or not they carry the default category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix(manager) + "broadcast." + action);
        // Each call adds another receiver feeding the same list; tearDown discards them all with
        // the singleton.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created, not started: intents are queued later by handle.
        return Robolectric.buildService(manager).create().get();
    }

    /** Queues the intent (if any), runs the manager's worker looper and returns the last broadcast. */
    private Intent handle(IntentService service, Intent intent) throws Exception {
        // Cleared first so the result comes from this run only.
        broadcasts.clear();
        if (intent != null)
            service.onStartCommand(intent, 0, 1);
        // The worker looper is private to IntentService; idling it runs every queued
        // onHandleIntent.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so it is idled after
        // the worker.
        idle();
        // Null when the run sent no broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        // setup runs the activity through create, start and resume, so it binds and starts its
        // manager.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        runStartedManagers();
        return activity;
    }

    /** Hands every manager intent the screens started to a manager and runs its worker looper. */
    private void runStartedManagers() throws Exception {
        // Idles the main looper first so work the screen posted has run and its services are
        // started.
        idle();
        Intent intent;
        // Drains the started-service queue; intents without a component get an empty name and are
        // skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (!name.endsWith("_PlaylistManager"))
                continue;
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
            // A new manager is built with the intent, startCommand queues it, and handle with null
            // runs it; its broadcasts go to the screen's receivers.
            handle(Robolectric.buildService(type, intent).create().startCommand(0, 1).get(), null);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rowTitles(Activity activity) {
        // Idles so adapter changes are laid out before rows are read.
        idle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Rows that are not laid out have no view holder, hence the check.
            RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
            assertNotNull("row " + i, row);
            titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The screen's refresh item, as kept by its options menu. */
    private static MenuItem refreshItem(Activity activity) throws Exception {
        idle();
        // Looks only at fields declared by the screen class itself, returning the one holding the
        // refresh item.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == MenuItem.class) {
                field.setAccessible(true);
                MenuItem item = (MenuItem) field.get(activity);
                if (item != null && item.getItemId() == R.id.refresh)
                    return item;
            }
        }
        throw new AssertionError("no refresh item");
    }

    private List<String> titles(String screen) {
        // Looks the array up by name, e.g. "Audio362232_track_titles".
        int id = app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName());
        return list(app.getResources().getStringArray(id));
    }

    private static List<String> titlesOf(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values)
            list.add(value);
        return list;
    }

    private static Playlist threeTracks() {
        // Descriptions and types are null, so only URIs and titles are given.
        return new Playlist.PlaylistBuilder("id", "n").addTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, null, null).build();
    }

    private Playlist read(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and createPlaylist builds the Playlist from it.
        loader.load(app, filename);
        return loader.createPlaylist(app);
    }

    private static JSONObject track(String uri, String title, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("type", type);
    }

    private static JSONObject playlistJson(String id, String name, long savedTime, JSONObject... tracks) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject track : tracks)
            items.put(track);
        // The fields the managers read: saved time, id, name, type, both modes and the tracks.
        return new JSONObject().put("savedTimeMillis", savedTime).put("playlistId", id).put("name", name)
                .put("playlistType", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("tracks", items);
    }

    private void writeFile(String filename, String text) throws Exception {
        // Mode 0 is private mode, which replaces any earlier content.
        FileOutputStream out = app.openFileOutput(filename, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
