/*
 * Forwards metadata-fetch results for one AudioItem to Audio362342. Shoutcast info goes straight
 * to showTrackInfo with that item; status reports only record the stream URI.
 */
package com.elvavex.iwanfals;

final class Audio362342TrackRequestCallback implements MetadataFetchTask.TrackRequestCallback {

	final Audio362342 audio;
	final AudioItem item;

	Audio362342TrackRequestCallback(Audio362342 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
    }

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onMetadataStatus(String streamUri, int status) {
		// Only these two statuses keep the returned HTML. All others are ignored.
		if (status != MetadataFetchTask.STATUS_UNEXPECTED_CONTENT && status != MetadataFetchTask.STATUS_NO_STATUS_PAGE) {
			return;
		}
		// The value stored is the stream URI passed in, not any page content.
		audio.lastBadHtml = streamUri;
	}

}
