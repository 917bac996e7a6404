/*
 * Tests AudioCacheService in Robolectric against a local HttpServer that serves a normal track, an
 * HTML page and a body that stalls until released. A receiver gathers the service's local
 * broadcasts into events. The polling helpers idle the main looper and sleep in turns, since the
 * downloader works on other threads. Loader, saver and updater requests are pulled from the
 * started-service queue and run by hand on the test thread. Every test therefore has to consume
 * each service start it causes, or later nextService checks see the wrong intent.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService through its intents and binder, with its loader, saver, updater and
 * downloader driven from the intents it starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extras, actions and broadcasts of the service. A wrong prefix shows up as a
     * timeout in await or nextService, not as a compile error.
     */
    private static final String X = "com.elvavex.iwanfals.extra.";
    private static final String ACTION = "com.elvavex.iwanfals.AudioCache.action.";
    private static final String EVENT = "com.elvavex.iwanfals.AudioCache.broadcast.";
    private static final String LOADER_LOADED = "com.elvavex.iwanfals.AudioCacheLoader.broadcast.LOADED";
    /**
     * Cache file names used by the tests. setUp clears them from the static registry.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio362111_cache.dat";
    private static final String OTHER = "Audio362232_cache.dat";
    /**
     * Filled in setUp with a repeating pattern, so a copy that drops or shifts bytes fails the
     * byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * The length the slow endpoint declares. It sends 8192 bytes of it at once and holds the rest
     * back until releaseSlow opens.
     */
    private static final int SLOW_LENGTH = 65536;

    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /**
     * Server threads add to this list while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<String>();
    /**
     * Holds the slow response open. tearDown counts it down, so a test that ends early does not
     * leave a handler blocked for up to 10 seconds.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<ServiceController<?>> workers = new ArrayList<ServiceController<?>>();
    /**
     * A plain list is enough: broadcasts arrive through the main looper, which only the test
     * thread runs through idle().
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Records every request's Accept header, so a test can prove a second download
                // never reached the network.
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
                reply(exchange, "audio/mpeg", AUDIO);
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An HTML answer under an .mp3 name, used to test that a non-audio content type
                // ends in ERROR.
                reply(exchange, "text/html; charset=utf-8", "<html><body>Not here</body></html>".getBytes("UTF-8"));
            }
        });
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the first part at once, the rest only when the test lets it go
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SLOW_LENGTH);
                OutputStream body = exchange.getResponseBody();
                try {
                    body.write(new byte[8192]);
                    body.flush();
                    // After a 10-second timeout the rest is still written. Only an interrupt from
                    // shutdownNow ends the wait without it.
                    releaseSlow.await(10, TimeUnit.SECONDS);
                    body.write(new byte[SLOW_LENGTH - 8192]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (IOException ignored) {
                    // the client went away
                }
                exchange.close();
            }
        });
        // A cached pool lets the stalled slow handler hold one thread while other requests are
        // still served.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // the registry of maps is static and outlives a test
        for (String name : new String[]{SHARED, SCREEN, OTHER})
            AudioCacheService.registerCacheMap(name, null);
        IntentFilter filter = new IntentFilter(LOADER_LOADED);
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(EVENT + event);
        // An IntentFilter matches only if every category of the intent is in the filter. Adding
        // DEFAULT lets broadcasts that carry it through; those without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Released first, so the slow handler can finish before the server stops.
        releaseSlow.countDown();
        // Worker services are destroyed before the cache service whose requests they handled.
        for (ServiceController<?> worker : workers)
            worker.destroy();
        if (controller != null)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed-length reply: the declared length equals the body length.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void startCacheService() {
        // Only created, never started; commands arrive through send().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // the screens' way in: the binder's serviceReference
        LocalBinder binder = (LocalBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceReference.get();
    }

    private void stopCacheService() {
        controller.destroy();
        controller = null;
        // Each call removes one queued start, so the empty loop drains the queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // a save started by onDestroy is not part of these tests
        }
    }

    private void send(Intent intent) {
        // Every command gets start id 1. Only the cancel in the second test uses 2.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    /**
     * Runs everything posted to the main looper, including local broadcasts, on the test thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            // With 500 rounds, each polling helper waits about 10 seconds before it fails.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // the next service the app started, waiting for work on other threads
    private Intent nextService(Class<?> type) {
        for (int i = 0; i < 500; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // A start of another class fails the test here instead of being skipped, so starts
                // must be taken in the order they happen.
                assertEquals(type.getName(), intent.getComponent().getClassName());
                return intent;
            }
            pause();
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    // the first event with this action not yet taken
    private Intent await(String action) {
        for (int i = 0; i < 500; i++) {
            idle();
            for (Intent event : events) {
                if (action.equals(event.getAction())) {
                    // Removing during the loop is fine only because the method returns right away.
                    events.remove(event);
                    return event;
                }
            }
            pause();
        }
        throw new AssertionError("no event " + action);
    }

    private void awaitState(String uri, CacheItem.CacheState state) {
        // Polls until the item reaches the state. The assertion after the loop gives a clear
        // failure on timeout.
        for (int i = 0; i < 500 && service.getItem(uri).state != state; i++) {
            pause();
            idle();
        }
        assertEquals(state, service.getItem(uri).state);
    }

    private void awaitGone(File file) {
        for (int i = 0; i < 500 && file.exists(); i++) {
            pause();
            idle();
        }
        assertFalse(file.exists());
    }

    // a loader, saver or updater request, handled on this thread
    private void handle(Intent intent) {
        String type = intent.getComponent().getClassName();
        if (type.equals(AudioCacheLoader.class.getName())) {
            // Each worker is built and created with its request, and onHandleIntent is then called
            // directly. The IntentService's own thread is never used, so the work finishes before
            // handle returns.
            ServiceController<AudioCacheLoader> worker = Robolectric.buildService(AudioCacheLoader.class, intent).create();
            workers.add(worker);
            worker.get().onHandleIntent(intent);
        } else if (type.equals(AudioCacheSaver.class.getName())) {
            ServiceController<AudioCacheSaver> worker = Robolectric.buildService(AudioCacheSaver.class, intent).create();
            workers.add(worker);
            worker.get().onHandleIntent(intent);
        } else if (type.equals(AudioCacheUpdater.class.getName())) {
            ServiceController<AudioCacheUpdater> worker = Robolectric.buildService(AudioCacheUpdater.class, intent).create();
            workers.add(worker);
            worker.get().onHandleIntent(intent);
        } else {
            fail("unexpected service " + type);
        }
        // Delivers the broadcasts the worker sent.
        idle();
    }

    // every loader, saver or updater request started so far, in order
    private void handleStarted() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            handle(intent);
    }

    // the downloader runs the request on its own worker thread
    private ServiceController<FileDownloader> runDownloader(Intent request) {
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        workers.add(downloader);
        // A real start command, so FileDownloader handles the request on its own worker thread and
        // the test has to poll for its results.
        downloader.startCommand(0, 1);
        return downloader;
    }

    private void selectShared() {
        service.select(SHARED);
        // nothing saved yet: the loader finds no file
        handle(nextService(AudioCacheLoader.class));
        // Consumes the ERROR from the missing file, so a later await for ERROR cannot pick it up.
        await(EVENT + "ERROR");
    }

    @Test
    public void downloadIsCachedOnceThenDeleted() throws IOException {
        String uri = base + "/track.mp3";
        send(download(uri));
        // The item is QUEUED as soon as the command is handled, before the downloader runs.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        Intent request = nextService(FileDownloader.class);
        assertEquals("audio/*", request.getStringExtra(X + "ACCEPT_HEADER"));
        runDownloader(request);

        Intent downloaded = await(EVENT + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The download is written to a .part file that no longer exists once it is done.
        assertFalse(new File(path + ".part").exists());
        assertEquals("audio/*", acceptHeaders.get(0));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download is pinned.
        assertTrue(item.pinned);
        assertTrue(service.isCached(uri));
        // the screens look the file up by the item's stored name
        assertEquals(path, service.getFilePath(item.filePath));

        // a second request is answered from the cache, without the network or the foreground
        send(download(uri));
        assertEquals(path, await(EVENT + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No service start means the answer came from the cache alone.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        // The foreground state ends even though no download ran.
        assertTrue(shadowOf(service).isForegroundStopped());

        send(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", uri));
        assertEquals(path, await(EVENT + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        // After a delete the item goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorAndCancelStopsDownload() {
        String page = base + "/page.mp3";
        send(download(page));
        runDownloader(nextService(FileDownloader.class));
        Intent error = await(EVENT + "ERROR");
        // The message is also the assertion text, so a failure shows what the service reported.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        // A rejected download leaves no file behind.
        assertFalse(new File(service.getFilePath(page)).exists());

        String slow = base + "/slow.mp3";
        send(download(slow));
        ServiceController<FileDownloader> downloader = runDownloader(nextService(FileDownloader.class));
        // DOWNLOADING means the worker holds the open response while the server waits on
        // releaseSlow.
        awaitState(slow, CacheItem.CacheState.DOWNLOADING);
        // Cancelling does not stop the worker directly; it starts a FileDownloader CANCEL command,
        // which the next lines deliver.
        service.cancelDownload(slow);
        Intent cancel = nextService(FileDownloader.class);
        assertEquals("com.elvavex.iwanfals.FileDownloader.action.CANCEL", cancel.getAction());
        // the cancel reaches the downloader while its worker is inside the download
        downloader.withIntent(cancel).startCommand(0, 2);
        // The release lets the blocked read return, so the worker can notice the cancel.
        releaseSlow.countDown();
        awaitState(slow, CacheItem.CacheState.CANCELLED);
        String path = service.getFilePath(slow);
        assertFalse(new File(path).exists());
        // Neither the final file nor the partial one may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void saveCacheThenLoadCacheGivesEntriesBack() {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        // an entry made before the first file is selected goes into that file
        service.setStatus(a, CacheItem.CacheState.DOWNLOADED);
        selectShared();
        service.setDownloaded(a, true);
        service.setStatus(b, CacheItem.CacheState.QUEUED);
        service.setProgress(b, 40);

        // without FILENAME the current file is saved
        send(new Intent(ACTION + "SAVE_CACHE"));
        handle(nextService(AudioCacheSaver.class));
        assertEquals(SHARED, await(EVENT + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // a new service with nothing in memory
        stopCacheService();
        // Without this the static registry would still hold the map, and the reload would prove
        // nothing.
        AudioCacheService.registerCacheMap(SHARED, null);
        startCacheService();
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", SHARED));
        handle(nextService(AudioCacheLoader.class));
        // The loader's own LOADED broadcast, not the service's, carries the loaded file name.
        assertEquals(SHARED, await(LOADER_LOADED).getStringExtra(X + "FILENAME"));

        // the loaded map is taken when the file is selected, without a second load
        service.select(SHARED);
        // No new start shows the registered map was reused.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);
        assertTrue(service.getItem(a).pinned);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(b).state);
        assertEquals(40, service.getItem(b).progress);
        assertFalse(service.getItem(b).pinned);
    }

    @Test
    public void mergeAndDeleteFoldsScreenCacheIntoShared() throws IOException {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        selectShared();
        service.setStatus(b, CacheItem.CacheState.QUEUED);
        // the screen's own cache file, as an earlier run left it
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setFileName(a, "a.mp3");
        screenMap.setDownloaded(a, true);
        screenMap.setStatus(a, CacheItem.CacheState.DOWNLOADED);
        screenMap.setStatus(b, CacheItem.CacheState.ERROR);
        AudioCacheMap.save(app, SCREEN, screenMap);

        service.mergeAndDelete(SCREEN);
        Intent load = nextService(AudioCacheLoader.class);
        // The loader is told to merge the file into the current map and then delete it.
        assertTrue(load.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        handle(load);
        assertEquals(SCREEN, await(EVENT + "LOADED").getStringExtra(X + "FILENAME"));
        // The file is removed after the LOADED broadcast, so the test polls for it.
        awaitGone(app.getFileStreamPath(SCREEN));

        assertTrue(service.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);
        // the entry already in the shared map wins over the screen's
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(b).state);
        // The screen's map is dropped from the registry after the merge.
        assertNull(AudioCacheService.getCacheMap(SCREEN));
        assertTrue(AudioCacheService.getCacheMap(SHARED).contains(a));
        // a merged name is not loaded again
        service.mergeAndDelete(SCREEN);
        assertNull(shadowOf(app).getNextStartedService());

        // a screen without a cache file is remembered as such
        service.mergeAndDelete(OTHER);
        handle(nextService(AudioCacheLoader.class));
        service.mergeAndDelete(OTHER);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(AudioCacheService.getCacheMap(OTHER));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() {
        String uri = base + "/track.mp3";
        selectShared();
        send(download(uri));
        Intent request = nextService(FileDownloader.class);
        // The request names the file that was current when it started, which decides where its
        // result is recorded.
        assertEquals(SHARED, request.getStringExtra(X + "AUDIO_CACHE_FILENAME"));

        // another file becomes current before the download ends; the shared one is saved
        service.select(OTHER);
        // Runs the saver for SHARED and the load started for OTHER.
        handleStarted();
        await(EVENT + "SAVED");
        assertTrue(app.getFileStreamPath(SHARED).exists());
        // the updater has to read the shared file from storage
        AudioCacheService.registerCacheMap(SHARED, null);

        runDownloader(request);
        Intent update = nextService(AudioCacheUpdater.class);
        // Because SHARED is no longer current, the result goes through the updater, which writes
        // the entry into that file on storage.
        assertEquals("com.elvavex.iwanfals.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(SHARED, update.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals(uri, update.getStringExtra(X + "KEY"));
        handle(update);
        Intent downloaded = await(EVENT + "DOWNLOADED");
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertNotNull(path);
        assertTrue(new File(path).exists());
        // The current map, now OTHER, does not get the item.
        assertFalse(service.containsItem(uri));
        handleStarted();

        // back on the shared file, its entry comes from storage as downloaded
        service.select(SHARED);
        handleStarted();
        assertEquals(SHARED, await(EVENT + "LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        // The stored path matches the path the DOWNLOADED broadcast gave.
        assertEquals(path, service.getFilePath(uri));
    }
}
