/*
 * Runs one status lookup on a background thread: doInBackground turns the stream uri into a
 * status-page URL, fetches a size-limited page, strips its HTML and parses the counters into a
 * ShoutcastInfo. On failure it stores a STATUS_ value, which onPostExecute passes on with the uri.
 * The streamUri and status fields carry these results from the worker thread to the main thread,
 * so one task instance serves one lookup.
 */
package com.elvavex.iwanfals;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page of a live stream: GET /7.html on the stream's host and port.
 * Its body is HTML around one line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle", where the song title is the rest of the line and may hold
 * commas. A success calls onShoutcastInfo only. A failure calls onMetadataStatus with the stream
 * uri and a negative status, then onShoutcastInfo(null). A cancelled task calls neither.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * The server answered, but with no status line (an HTTP error, or a server that is not
     * SHOUTcast v1). Lasting for that uri.
     */
    static final int STATUS_NO_STATUS_PAGE = -1;
    /**
     * The request failed (refused, reset or timed out). May pass.
     */
    static final int STATUS_NETWORK_ERROR = -2;
    /**
     * The server answered with something other than a text page, such as the audio stream itself.
     * Lasting for that uri.
     */
    static final int STATUS_UNEXPECTED_CONTENT = -3;

    /**
     * Used for both the connect and the read timeout, so a stalled server ends the lookup with
     * STATUS_NETWORK_ERROR after about 10 s per phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The status page is one short line; more than this is not one.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    interface TrackRequestCallback {

        /**
         * info is null after a failed lookup.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * streamUri is the stream the lookup was made for; status is one of the STATUS_ values.
         */
        void onMetadataStatus(String streamUri, int status);
    }

    private final TrackRequestCallback callback;
    /**
     * Set on the worker thread and read in onPostExecute; status stays 0 on success.
     */
    private String streamUri;
    private int status;

    MetadataFetchTask(TrackRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // v1 servers send the status page to a browser only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_NO_STATUS_PAGE;
                return null;
            }
            String contentType = connection.getContentType();
            // A missing Content-Type is let through to the parser; only an explicit non-text type,
            // such as audio/mpeg, is rejected.
            if (contentType != null && !contentType.startsWith("text/")) {
                status = STATUS_UNEXPECTED_CONTENT;
                return null;
            }
            String page = readPage(connection);
            // A null page means either a cancel, after which AsyncTask skips onPostExecute, or an
            // oversized page whose status readPage has already set.
            if (page == null)
                return null;
            ShoutcastInfo info = parseStatusLine(Html.fromHtml(page).toString().trim());
            if (info == null)
                status = STATUS_NO_STATUS_PAGE;
            return info;
        } catch (MalformedURLException e) {
            status = STATUS_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            status = STATUS_NETWORK_ERROR;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Null when the task is cancelled, or with STATUS_UNEXPECTED_CONTENT when the page is too long.
     */
    private String readPage(HttpURLConnection connection) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error and
        // the char count equals the byte count.
        Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                if (isCancelled())
                    return null;
                page.append(buffer, 0, count);
                // Checked after appending, so up to one buffer past MAX_PAGE_CHARS may be read
                // before giving up.
                if (page.length() > MAX_PAGE_CHARS) {
                    status = STATUS_UNEXPECTED_CONTENT;
                    return null;
                }
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Example: "12,1,40,100,9,128,Artist - Song, Live" gives 12 current, online, peak 40, max 100,
     * 9 unique, 128 kbit/s and the song "Artist - Song, Live". Null when the line has fewer than
     * seven fields or a count is not a number.
     */
    private static ShoutcastInfo parseStatusLine(String line) {
        // The limit of 7 keeps commas after the sixth field inside the title. Example: "5,1,9" has
        // three fields and gives null; "x,1,2,3,4,5,t" fails on its first count.
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The status goes out first, so the callback knows why the lookup failed by the time the
        // null info arrives.
        if (info == null)
            callback.onMetadataStatus(streamUri, status);
        callback.onShoutcastInfo(info);
    }
}
