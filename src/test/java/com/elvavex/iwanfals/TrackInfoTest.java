/*
 * Robolectric tests for the track info dialog that each screen opens from a row's context menu.
 * They cover fields filled from metadata tags, a live stream's status lookup over HTTP, which
 * failed lookups are remembered in lastBadHtml, and the dialog after the screen is recreated. Each
 * test writes a screen's playlist file and opens the screen, letting its playlist managers run on
 * their own loopers. It then picks the track info item and waits for a showing dialog that holds
 * title_text. Every StatusServer a test starts is closed afterwards.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Track info and its reopening, through each screen's context menu. Tags come from
 * Robolectric's ShadowMediaMetadataRetriever; a live stream's status page comes from a small HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs apart from the activity: it prepares
     * one only when it creates it, and never saves or restores it. The screens rely on Android's
     * managed dialogs (prepared on every show, reopened after recreation), so these calls go to
     * Activity's own code.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            // Each override forwards to Activity's own method through the reflector; realActivity
            // is the activity this shadow is attached to.
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Dialog text that spans lines is expected to join them with the platform line separator.
     */
    private static final String SEP = System.getProperty("line.separator");

    /**
     * Every server started by serve, kept so tearDown can close each one.
     */
    private final List<StatusServer> servers = new ArrayList<>();

    /** Held here, as the binder holds the service weakly. */
    private AudioService player;

    @Before
    public void bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        // onBind gets a null intent here; the screens receive this binder whenever they bind
        // AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Drops the file descriptor transform that tagAssets installed, so one test's asset data
        // source does not carry over into the next.
        DataSource.reset();
        for (StatusServer server : servers)
            server.close();
    }

    /** On every screen: an asset's or a remote file's artist, album and year come from its tags. */
    @Test
    public void assetAndStreamTracksShowTheirTagsOnEveryScreen() throws Exception {
        tagAssets();
        // Nothing listens on this port. The stream's tags come only from the metadata registered
        // for its URL, so no server is needed.
        String stream = "http://127.0.0.1:" + freePort() + "/rain.ogg";
        DataSource remote = DataSource.toDataSource(stream);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Stream artist");
        // Only album artist and a date are registered. The assertions expect the artist taken from
        // the album artist, the year 2008 cut from the date, and the album hidden.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        List<Class<? extends Activity>> screens = new ArrayList<>();
        screens.add(Audio362111.class);
        screens.add(Audio362232.class);
        screens.add(Audio362342.class);
        for (Class<? extends Activity> screen : screens) {
            String name = screen.getSimpleName();
            // Each screen has its own playlist file, named after the screen, so writing it before
            // open gives that screen exactly these two tracks.
            writePlaylist(name, track("audio362111_1.ogg", "Rain", "Soft rain on a roof", "asset"),
                    track(stream, "Far rain", "Rain from afar", "stream"));
            Activity activity = open(screen).get();

            Dialog dialog = showTrackInfo(activity, 0);
            assertEquals(name, "Rain", text(dialog, R.id.title_text));
            assertEquals(name, "Tag artist", text(dialog, R.id.artist_text));
            assertEquals(name, "Tag album", text(dialog, R.id.album_text));
            assertEquals(name, "1999", text(dialog, R.id.year_text));
            assertEquals(name, "Soft rain on a roof", text(dialog, R.id.description_text));
            // A track that is not live hides the stream status block.
            assertEquals(name, View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            close(dialog);

            dialog = showTrackInfo(activity, 1);
            assertEquals(name, "Far rain", text(dialog, R.id.title_text));
            assertEquals(name, "Stream artist", text(dialog, R.id.artist_text));
            assertEquals(name, View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            assertEquals(name, "2008", text(dialog, R.id.year_text));
            assertEquals(name, "Rain from afar", text(dialog, R.id.description_text));
        }
    }

    /** Live: the server's /7.html line fills the stream block, and its song the title. */
    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // Going by the assertions, the fields read as 12 current listeners, 1 for online, 40 peak,
        // 100 maximum, 9 unique and 128 kbps. Everything after them, commas included, is the song,
        // and &amp; comes out as &.
        StatusServer server = serve(200, "text/html",
                "<html><body>12,1,40,100,9,128,Artist &amp; Band - Song, Live</body></html>");
        writePlaylist("Audio362111", track(server.url("/live"), "Radio", "A live stream", "live"));
        Audio362111 activity = (Audio362111) open(Audio362111.class).get();

        Dialog dialog = showTrackInfo(activity, 0);

        // The song follows the track title after one blank line.
        assertEquals("Radio" + SEP + SEP + "Artist & Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals("The server is online" + SEP + "Listeners: 12 (9 unique)" + SEP
                + "Peak listeners: 40" + SEP + "Maximum listeners: 100" + SEP + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The lookup asks for /7.html exactly once and never requests the track's own /live path.
        assertEquals(Collections.singletonList("GET /7.html"), server.requests);
        assertTrue(server.userAgents.get(0).startsWith("Mozilla/"));
        // A successful lookup leaves lastBadHtml null.
        assertNull(activity.lastBadHtml);
    }

    /**
     * 111 remembers a lasting failure (no status page: -1, the stream itself: -3), which skips the
     * next lookup, but not a refused connection (-2). 342 remembers any failure and still opens the
     * dialog.
     */
    @Test
    public void failedLookupIsRememberedOnlyWhenItLasts() throws Exception {
        StatusServer notFound = serve(404, "text/html", "<html><body>Not found</body></html>");
        // Answers with audio content instead of a status page, for the case of reaching the stream
        // itself.
        StatusServer stream = serve(200, "audio/mpeg", "ID3");
        // A port with nothing listening, so the connection is refused.
        String refused = "http://127.0.0.1:" + freePort() + "/live";
        writePlaylist("Audio362111", track(notFound.url("/live"), "Radio", "A live stream", "live"),
                track(refused, "Gone", "", "live"), track(stream.url("/live"), "Noise", "", "live"));
        Audio362111 activity = (Audio362111) open(Audio362111.class).get();

        // The menu item is picked without waiting for a dialog, because on 111 a failed lookup
        // shows none. awaitLookup instead waits for the task field to clear.
        openTrackInfoMenu(activity, 0);
        awaitLookup(activity);
        // lastBadHtml holds the URL of the track whose lookup failed.
        assertEquals(notFound.url("/live"), activity.lastBadHtml);
        assertNull("no info dialog after a failed lookup", infoDialog());

        Dialog dialog = showTrackInfo(activity, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The server still has only one request, so the remembered failure skipped the lookup and
        // the dialog opened without the status block.
        assertEquals("the second open made no lookup", 1, notFound.requests.size());
        close(dialog);

        openTrackInfoMenu(activity, 1);
        awaitLookup(activity);
        // The refused connection leaves lastBadHtml unchanged; it still names the 404 track.
        assertEquals(notFound.url("/live"), activity.lastBadHtml);

        openTrackInfoMenu(activity, 2);
        awaitLookup(activity);
        // The audio answer replaces it with the stream track's URL.
        assertEquals(stream.url("/live"), activity.lastBadHtml);

        writePlaylist("Audio362342", track(notFound.url("/live"), "Radio", "A live stream", "live"));
        Audio362342 other = (Audio362342) open(Audio362342.class).get();
        // On 342, showTrackInfo finds a dialog even though the lookup failed.
        dialog = showTrackInfo(other, 0);
        assertEquals(notFound.url("/live"), other.lastBadHtml);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A screen recreated while the info dialog shows reopens it with the same fields. */
    @Test
    public void recreatedScreenReopensTheInfoDialog() throws Exception {
        tagAssets();
        writePlaylist("Audio362232", track("audio362111_1.ogg", "Rain", "Soft rain on a roof", "asset"));
        ActivityController<? extends Activity> controller = open(Audio362232.class);
        Dialog before = showTrackInfo(controller.get(), 0);

        // Recreation builds a new screen from saved state, and that screen starts its playlist
        // managers again. They are run here just as open runs them.
        controller.recreate();
        runPlaylistManagers();
        Dialog dialog = infoDialog();

        assertNotNull(dialog);
        assertNotSame("the new screen's own dialog", before, dialog);
        assertEquals("Rain", text(dialog, R.id.title_text));
        assertEquals("Tag artist", text(dialog, R.id.artist_text));
        assertEquals("Tag album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("Soft rain on a roof", text(dialog, R.id.description_text));
    }

    /**
     * With the lookup still running: each screen, recreated while its playlist loads again,
     * looks the asset up anew and shows its tags.
     */
    @Test
    public void recreatedScreenRedoesAPendingLookup() throws Exception {
        tagAssets();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of running, so the lookup is still pending
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        for (Class<? extends Activity> screen : Arrays.asList(Audio362111.class, Audio362232.class, Audio362342.class)) {
            String name = screen.getSimpleName();
            writePlaylist(name, track("audio362111_1.ogg", "Rain", "Soft rain on a roof", "asset"));
            ActivityController<? extends Activity> controller = open(screen);
            // Clears earlier dialogs, so infoDialog can only find one shown after this point.
            ShadowDialog.reset();
            openTrackInfoMenu(controller.get(), 0);

            controller.recreate();
            // The loop runs a snapshot of the held tasks. clear then empties the list, including
            // anything queued while the loop ran.
            for (Runnable task : new ArrayList<>(held))
                task.run();
            held.clear();
            // Idling delivers the tasks' results to the recreated screen on the main looper.
            idle();

            Dialog dialog = infoDialog();
            assertNotNull(name, dialog);
            assertEquals(name, "Rain", text(dialog, R.id.title_text));
            assertEquals(name, "Tag artist", text(dialog, R.id.artist_text));
        }
    }

    // ---- helpers

    /** Gives every asset file descriptor one data source with artist, album and year tags. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        // The tags are registered on the data source built from the same string the transform
        // returns, which is what every asset track resolves to.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * One playlist entry. In these tests type is asset, stream or live, and the dialog's fields
     * depend on it.
     */
    private static JSONObject track(String uri, String title, String description, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type);
    }

    /** Writes the screen's saved playlist in the format Playlist.PlaylistLoader.save writes. */
    private static void writePlaylist(String screen, JSONObject... tracks) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject track : tracks)
            items.put(track);
        // For Audio362111, substring(5) drops Audio, which gives the name
        // Audio362111/playlist_829142_681005_362111. currentIndex 0 points at the first track.
        JSONObject json = new JSONObject()
                .put("savedTimeMillis", System.currentTimeMillis())
                .put("playlistId", "com.elvavex.iwanfals." + screen)
                .put("name", screen + "/playlist_829142_681005_" + screen.substring(5))
                .put("title", screen)
                .put("folder", "")
                .put("playlistType", "AUTOMATIC")
                .put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF")
                .put("currentIndex", 0)
                .put("tracks", items);
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. The file goes into the app's files directory as
        // <screen>_playlist.json and replaces any earlier file of that name.
        FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * setup brings the screen to resumed and visible. The managers it started then run, so its
     * playlist is loaded before any row is read.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        runPlaylistManagers();
        return controller;
    }

    /** Runs the playlist manager intents the screens start, on the managers' own loopers. */
    private static void runPlaylistManagers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        // Each getNextStartedService call removes one recorded start, so the loop drains the queue
        // and skips other services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (!name.endsWith("_PlaylistManager"))
                continue;
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name);
            android.app.Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // IntentService handles intents on the looper in its private mServiceLooper field.
            // Idling it runs onHandleIntent, and idling the main looper then delivers what that
            // posted.
            Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press menu of the row at position, then its track info item. */
    private static void openTrackInfoMenu(Activity activity, int position) {
        // Idling first lets the RecyclerView lay out its rows. A row that is not laid out has no
        // view holder and fails the assertion.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, row);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own context-menu listener fills this menu, as a long press would.
        row.itemView.createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // The track info item is the one in group 6; if several items match, the last one
            // wins.
            if (menu.getItem(i).getGroupId() == 6)
                info = menu.getItem(i);
        }
        assertNotNull("track info item", info);
        // Called directly, the way Android calls it after an item is picked.
        activity.onContextItemSelected(info);
    }

    private static Dialog showTrackInfo(Activity activity, int position) throws Exception {
        // Clearing earlier dialogs means only a dialog shown for this request can match.
        ShadowDialog.reset();
        openTrackInfoMenu(activity, position);
        // The lookup may finish on a background thread, so this polls in real time and idles the
        // main looper each round. It fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Dialog dialog = infoDialog();
            if (dialog != null)
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Closes the info dialog with its button. */
    private static void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click started on the main looper finish before the next step.
        idle();
    }

    /** Waits until the lookup's callback has run. */
    private static void awaitLookup(Activity activity) throws Exception {
        // The field is looked up on the activity's own class without setAccessible, so it must be
        // declared there and be reachable from this package. The loop stops once the field is null
        // or 10 s have passed, and a timeout does not fail the test.
        Field task = activity.getClass().getDeclaredField("trackInfoTask");
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            Thread.sleep(10);
        } while (task.get(activity) != null && System.currentTimeMillis() < end);
        // One more idle delivers anything the finished task posted.
        idle();
    }

    /** The showing track-info dialog, or null. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that contains title_text counts as the info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Checking visibility first makes a hidden field fail here instead of returning stale
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private StatusServer serve(int code, String type, String body) throws Exception {
        StatusServer server = new StatusServer(code, type, body);
        servers.add(server);
        return server;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The port is released at once, so URLs built
        // on it reach nothing unless something else takes it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Answers every request with one fixed status, content type and body, and records them. */
    private static final class StatusServer implements Runnable {
        /**
         * These lists are filled by the server thread and read by the test thread, hence
         * synchronized.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        final List<String> userAgents = Collections.synchronizedList(new ArrayList<String>());
        private final ServerSocket socket;
        private final String response;

        StatusServer(int code, String type, String body) throws Exception {
            socket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
            // ISO-8859-1 maps each character to one byte, so Content-Length equals the body's
            // length as sent.
            byte[] bytes = body.getBytes("ISO-8859-1");
            response = "HTTP/1.0 " + code + " X\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n" + body;
            Thread thread = new Thread(this);
            // A daemon thread, so a server left open cannot keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                // accept throws once close has run. The catch swallows the error, and the loop
                // then ends because the socket is closed.
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    String line = in.readLine();
                    // Keeps the request line without its version, so GET /7.html HTTP/1.0 becomes
                    // GET /7.html.
                    requests.add(line.substring(0, line.lastIndexOf(' ')));
                    while ((line = in.readLine()) != null && line.length() > 0) {
                        // Headers are read up to the blank line. The name is matched
                        // case-insensitively, and the 11 characters of user-agent: are cut off
                        // before trimming.
                        if (line.toLowerCase().startsWith("user-agent:"))
                            userAgents.add(line.substring(11).trim());
                    }
                    OutputStream out = client.getOutputStream();
                    // Every request gets the same response, whatever its path.
                    out.write(response.getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    // closed
                }
            }
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
