/*
 * Runs HTTP downloads as queued service requests: onHandleIntent handles them one at a time on a
 * worker thread, while cancels are recorded at once in onStartCommand on the main thread. Each
 * download streams into a .part file beside the target and is renamed onto TO_PATH only when
 * complete. Progress and outcome go out as local broadcasts that copy the request's extras, so
 * receivers can tell requests apart. Cancellation is keyed by uri and timestamp and is checked
 * before the transfer, between reads and after the copy.
 */
package com.elvavex.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP, one request at a time, into TO_PATH. Every broadcast
 * carries all extras of its request (FROM_URI, AUDIO_CACHE_FILENAME, TO_PATH, AUTOPLAY, ...).
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.elvavex.iwanfals.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.elvavex.iwanfals.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.elvavex.iwanfals.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.elvavex.iwanfals.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elvavex.iwanfals.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.elvavex.iwanfals.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.elvavex.iwanfals.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.elvavex.iwanfals.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.elvavex.iwanfals.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.elvavex.iwanfals.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvavex.iwanfals.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.elvavex.iwanfals.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.elvavex.iwanfals.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.elvavex.iwanfals.extra.ERROR_MESSAGE";

    // PROGRESS is sent at most this often
    private static final long PROGRESS_INTERVAL_MILLISECONDS = 500;

    /**
     * Per uri, the TIMESTAMP of the last CANCEL. CANCEL is handled in onStartCommand, so it
     * reaches a running download at once; a download requested at or before that time stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel is recorded even while
     * onHandleIntent is busy with a download; the worker reads cancelTimes at the same time. A
     * cancel without TIMESTAMP is stamped now, which stops every request for that uri made up to
     * this moment.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (from_uri != null)
                cancelTimes.put(from_uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a CANCEL has already been handled in onStartCommand
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
            download(intent);
    }

    /**
     * True when a cancel for the same uri is stamped at or after the request. Example: a request
     * stamped 1000 and a cancel stamped 1500 give true; a later request stamped 2000 gives false
     * and runs.
     */
    private boolean isCancelled(String from_uri, long timestamp) {
        Long cancelTime = cancelTimes.get(from_uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        final String from_uri = request.getStringExtra(EXTRA_FROM_URI);
        final String to_path = request.getStringExtra(EXTRA_TO_PATH);
        final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        // A request without TIMESTAMP counts as 0, so any cancel ever recorded for its uri stops
        // it.
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);

        if (from_uri == null || from_uri.length() == 0 || to_path == null || to_path.length() == 0) {
            sendError(request, "Nothing to download");
            return;
        }
        if (isCancelled(from_uri, timestamp)) {
            send(request, BROADCAST_CANCELLED);
            return;
        }

        final File target = new File(to_path);
        // the file is only renamed into place once complete, so an existing one is whole
        if (!overwrite && target.exists()) {
            send(request, BROADCAST_DOWNLOADED);
            return;
        }

        // DOWNLOADING is sent only when a connection is about to be made; each early return above
        // sends just one final broadcast.
        send(request, BROADCAST_DOWNLOADING);

        final File part = new File(to_path + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // Connect waits up to 15 s and each read up to 30 s; a timeout surfaces as an
            // IOException and ends in ERROR unless the uri was cancelled meanwhile.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            // Only 2xx counts as success; a 404, for example, gives ERROR with "HTTP 404 Not
            // Found" before any .part file is created.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String mimeType = connection.getContentType();
            // The check is skipped when the server names no type or the request lists none.
            // Parameters are cut off and the type lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; list entries must therefore be lowercase to match.
            if (mimeType != null && unacceptable != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            final long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            final byte[] buffer = new byte[8192];
            // lastProgressTime starts at 0, so the first chunk read always sends PROGRESS.
            long done = 0, lastProgressTime = 0;
            boolean cancelled = false;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each chunk is written, so a cancel stops the copy within one read
                // and the chunk in hand is dropped.
                if (isCancelled(from_uri, timestamp)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECONDS) {
                    lastProgressTime = now;
                    Intent progress = newBroadcast(request, BROADCAST_PROGRESS);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    // an unknown length (-1) is left out
                    if (total >= 0)
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            out.close();
            out = null;

            // Checked once more after the loop, so a cancel arriving during the last read still
            // discards the file instead of publishing it.
            if (cancelled || isCancelled(from_uri, timestamp)) {
                part.delete();
                send(request, BROADCAST_CANCELLED);
                return;
            }
            // With overwrite the existing target is removed first, so the renamed .part file takes
            // its place.
            if (overwrite)
                target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                sendError(request, "Unable to write " + to_path);
                return;
            }
            send(request, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            closeQuietly(out);
            out = null;
            part.delete();
            // An IOException after a cancel for this uri is reported as CANCELLED, not ERROR;
            // otherwise the message, or the exception's text when it has none, becomes
            // ERROR_MESSAGE.
            if (isCancelled(from_uri, timestamp))
                send(request, BROADCAST_CANCELLED);
            else
                sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies every extra of the request, so receivers can match FROM_URI or any other value the
     * sender set. Because CATEGORY_DEFAULT is added, a receiver's IntentFilter must list that
     * category too, since an intent matches only when all its categories are in the filter.
     */
    private Intent newBroadcast(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            broadcastIntent.putExtras(request.getExtras());
        return broadcastIntent;
    }

    private void send(Intent request, String action) {
        broadcastManager.sendBroadcast(newBroadcast(request, action));
    }

    private void sendError(Intent request, String message) {
        Intent broadcastIntent = newBroadcast(request, BROADCAST_ERROR);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
