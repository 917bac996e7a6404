package com.elvavex.iwanfals;

/**
 * Forwards Shoutcast info for item to owner. Only statuses -3 and -1 overwrite owner.lastBadHtml.
 */
final class Audio362232$16 implements MetadataFetchTask.TrackRequestCallback {
	final Audio362232 owner;
	final AudioItem item;
	
	Audio362232$16(Audio362232 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onMetadataStatus(String html, int metadataStatus) {
		// keep the document of a failed request
		if (metadataStatus == -3
				|| metadataStatus == -1) {
			owner.lastBadHtml = html;
		}
	}
}
