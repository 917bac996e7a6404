/*
 * Ties a Shoutcast metadata request to one item of an Audio362232 screen. A reply goes to the
 * screen's showTrackInfo with that item, and for the two error statuses the stream uri is stored.
 */
package com.elvavex.iwanfals;

/**
 * Forwards Shoutcast info for item to owner. Only statuses -3 and -1 overwrite owner.lastBadHtml.
 */
final class Audio362232TrackRequestCallback implements MetadataFetchTask.TrackRequestCallback {
	final Audio362232 owner;
	final AudioItem item;
	
	Audio362232TrackRequestCallback(Audio362232 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// The item bound at construction goes along, so the reply is shown for the item that was
		// asked about.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onMetadataStatus(String streamUri, int metadataStatus) {
		// keep the stream uri of a failed request
		if (metadataStatus == MetadataFetchTask.STATUS_UNEXPECTED_CONTENT
				|| metadataStatus == MetadataFetchTask.STATUS_NO_STATUS_PAGE) {
			owner.lastBadHtml = streamUri;
		}
	}
}
