/*
 * Receives the tags a TrackInfoTask read for one item of an Audio362232 screen, fills the screen's
 * trackInfo fields from them and the item, and swaps progress dialog 3 for info dialog 2; null
 * tags give empty artist, album and year.
 */
package com.elvavex.iwanfals;

final class Audio362232TrackInfoCallback implements TrackInfoCallback {
    final Audio362232 owner;
    final AudioItem item;

    Audio362232TrackInfoCallback(Audio362232 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Dialog 3 is removed and the fields are cleared before filling, so no value from an
		// earlier track remains.
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year empty rather than null.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tags read from a file carry no stream status, so the Shoutcast block is always emptied
		// on this route.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.cancelErrorToast();
		owner.showDialog(2);
	}
}
