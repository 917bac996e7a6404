/*
 * Reads the tags in doInBackground from the first parameter only and returns a TrackMetadata, or
 * null on failure. The main thread then hands the result to the callback in onPostExecute.
 */
package com.elvavex.iwanfals;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (an http or https uri) or of a local file path. The callback gets
 * null when they cannot be read, and nothing when the task is cancelled.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The http and https forms go through the overload that takes request headers (here
            // none); any other string is passed as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs after both success and failure, so the retriever is released even when
                // setDataSource threw.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
