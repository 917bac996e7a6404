/*
 * Runs through TrackInfoTask's doInBackground and hands the result in onPostExecute to the
 * TrackInfoCallback given at construction. It points a MediaMetadataRetriever at the asset's bytes
 * and wraps the retriever in TrackMetadata; in every outcome it then releases the retriever.
 */
package com.elvavex.iwanfals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its file descriptor, which it closes. The callback gets
 * null when they cannot be read, and nothing when the task is cancelled.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select just this asset's bytes inside the file the descriptor
            // refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // TrackMetadata is built while the retriever is still open, before the finally block
            // releases it.
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from the TrackMetadata constructor turns
            // into a null result.
            e.printStackTrace();
            return null;
        } finally {
            // Release and close each have their own try block, so a failure in one does not skip
            // the other.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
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
