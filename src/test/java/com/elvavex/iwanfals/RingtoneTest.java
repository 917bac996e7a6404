/*
 * Checks setting ringtone, notification and alarm sounds from Audio362111's long-press row menu.
 * setUp serves one file from a local HttpServer and writes a fresh saved playlist whose rows are
 * an asset, the served file, a live stream and an unserved path. It then grants storage and
 * settings access, binds a real AudioService, opens the screen and runs its playlist manager so
 * the rows exist. Each test picks a menu item by row position and group id, runs the
 * SetRingtoneService intent the screen started, and checks the broadcasts, the MediaStore row and
 * the system default URI.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Ringtones through Audio362111's context menu: the permission prompts, then SetRingtoneService copies the
 * track (an asset, or a remote file from a server on 127.0.0.1) and sets it as the default sound
 * of its type; refused requests end in their toasts and set nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RingtoneTest {

    /**
     * Bytes the server returns for the remote file; assertDefault compares the copied file with
     * them.
     */
    private static final byte[] REMOTE = "remote ogg bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the action without its prefix plus any message, e.g. "RINGTONE_SET" or "ERROR
     * " and the text.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Audio362111 activity;
    /** Held here, as the binder holds the service weakly. */
    private AudioService player;

    @Before
    public void openScreen() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /remote.ogg is served, so /missing.ogg gets the server's default 404.
        server.createContext("/remote.ogg", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            exchange.getResponseBody().write(REMOTE);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tests address rows by position: 0 asset, 1 remote file, 2 live stream, 3 missing file.
        writePlaylist(track("audio362111_1.ogg", "Tone", "asset"),
                track(base + "/remote.ogg", "Remote", "stream"),
                track(base + "/live", "Radio", "live"),
                track(base + "/missing.ogg", "Missing", "stream"));

        // Mounted storage, the storage permission and settings access let a request go straight to
        // the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.elvavex.iwanfals.SetRingtoneService.MESSAGE");
                broadcasts.add(intent.getAction().replace("com.elvavex.iwanfals.SetRingtoneService.", "")
                        + (message != null ? " " + message : ""));
            }
        }, new IntentFilter("com.elvavex.iwanfals.SetRingtoneService.RINGTONE_SET") {{
            // The anonymous subclass's initializer adds ERROR to the filter built for
            // RINGTONE_SET.
            addAction("com.elvavex.iwanfals.SetRingtoneService.ERROR");
        }});

        player = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bind receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        activity = Robolectric.buildActivity(Audio362111.class).setup().get();
        // Runs the manager so the saved playlist is loaded and the rows are drawn.
        runPlaylistManagers();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    /** Ringtone and notification (a remote file) with access granted; the alarm after both prompts. */
    @Test
    public void eachTypeIsSetToTheCopiedTrack() throws Exception {
        // Group 1 on the asset row sets the ringtone.
        select(menuItem(0, 1));
        runRingtoneService();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("audio362111_1.ogg"),
                MediaStore.Audio.Media.IS_RINGTONE);

        // Group 2 on the remote row sets the notification sound, copying the served bytes.
        select(menuItem(1, 2));
        runRingtoneService();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, REMOTE,
                MediaStore.Audio.Media.IS_NOTIFICATION);

        // Alarm: no WRITE_SETTINGS yet, so the settings screen opens with code 50; on return the
        // storage permission is asked for with the group as its code.
        setCanWrite(false);
        // Both accesses are withdrawn so the alarm request goes through both prompts.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(menuItem(0, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        setCanWrite(true);
        // The result is delivered after access is restored, so the screen moves on to the storage
        // permission.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The service waits for the permission result.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Hands the screen a granted result for its own request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runRingtoneService();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("audio362111_1.ogg"),
                MediaStore.Audio.Media.IS_ALARM);
        // Three sets and no ERROR.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    /**
     * A live stream, unmounted storage and a ringtone once phone service is gone end in their
     * toasts without starting the service; a remote file that cannot be fetched ends in ERROR.
     */
    @Test
    public void refusedRequestsSetNothing() throws Exception {
        // The live row cannot be copied, so the toast names the notification sound and no service
        // starts.
        select(menuItem(2, 2));
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));

        // With storage unmounted the alarm request stops at its toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(menuItem(0, 3));
        assertToast(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Taken while phone service exists, since afterwards the row's menu has no ringtone entry.
        MenuItem ringtone = menuItem(0, 1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(ringtone);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertNull("no ringtone entry without phone service", findItem(0, 1));

        // The missing file's request starts the service, which fails to fetch it and broadcasts
        // ERROR naming the file.
        select(menuItem(3, 2));
        runRingtoneService();
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0), broadcasts.get(0).startsWith("ERROR ") && broadcasts.get(0).contains("missing.ogg"));
        // The failed copy added no MediaStore audio row and no type has a default.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // ---- helpers

    /** The default of the type is a MediaStore row flagged as that type, for the copy in its directory. */
    private void assertDefault(int type, String directory, byte[] content, String flag) throws Exception {
        // The default URI points at a MediaStore row; its path column and the type's flag column
        // are read.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(set);
        Cursor row = app.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals(flag, 1, row.getInt(1));
        row.close();
        // The copy lies directly in the type's directory on external storage and holds the
        // expected bytes.
        assertEquals(new File(Environment.getExternalStorageDirectory(), directory).getAbsoluteFile(), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // A refused request must show its toast without starting the service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // canWrite reads the WRITE_SETTINGS app op; MODE_ERRORED makes it false, as the check
        // below confirms.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private MenuItem menuItem(int position, int group) {
        MenuItem item = findItem(position, group);
        assertNotNull("group " + group + " of row " + position, item);
        return item;
    }

    /** The item of the given group in the row's long-press menu, or null. */
    private MenuItem findItem(int position, int group) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Builds the menu from the row's view as a long press would, and returns the first item
        // with that group id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    private void select(MenuItem item) {
        activity.onContextItemSelected(item);
        idle();
    }

    /** Runs the SetRingtoneService intent the screen started. */
    private void runRingtoneService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("SetRingtoneService started", intent);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the copy, download and
        // broadcast finish before it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idles so the broadcasts reach the receiver.
        idle();
    }

    private byte[] asset(String path) throws Exception {
        InputStream in = app.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the asset in 8192-byte chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    private static JSONObject track(String uri, String title, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("description", "").put("type", type);
    }

    /** The screen's saved playlist, in the format its manager loads. */
    private void writePlaylist(JSONObject... tracks) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject track : tracks)
            items.put(track);
        JSONObject json = new JSONObject()
                .put("savedTimeMillis", System.currentTimeMillis())
                .put("playlistId", "com.elvavex.iwanfals.Audio362111")
                .put("name", "Audio362111/playlist_829142_681005_362111")
                .put("title", "Audio362111")
                .put("folder", "")
                .put("playlistType", "AUTOMATIC")
                .put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF")
                .put("tracks", items);
        // The file Audio362111's manager loads; saved just now so it counts as fresh.
        FileOutputStream out = app.openFileOutput("Audio362111_playlist.json", 0);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    /** Runs the playlist manager intents the screen starts, on the manager's own looper. */
    private void runPlaylistManagers() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().endsWith("_PlaylistManager"))
                continue;
            // Only this screen's manager is built, as only its intents are expected here.
            Audio362111_PlaylistManager manager = Robolectric.buildService(Audio362111_PlaylistManager.class, intent)
                    .create().startCommand(0, 1).get();
            Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            // Runs the queued load on the manager's private worker looper, then idles the main
            // looper for its broadcasts.
            shadowOf((Looper) looper.get(manager)).idle();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
