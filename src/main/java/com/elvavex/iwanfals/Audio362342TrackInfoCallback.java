/*
 * Callback that fills the Audio362342 track info fields when a TrackMetadata result arrives, then
 * opens dialog 2. Artist, album and year come from the result, or become empty strings when the
 * result is null; title and description always come from the AudioItem.
 */
package com.elvavex.iwanfals;

final class Audio362342TrackInfoCallback implements TrackInfoCallback {

	Audio362342TrackInfoCallback(Audio362342 audio, AudioItem item) {
	    super();
	    this.audio = audio;
	    this.item = item;
    }

	final Audio362342 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		if (result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both paths because TrackMetadata supplies no value for
		// it.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Reset before showDialog(2), so the dialog opens at its top.
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.cancelErrorToast();
		this.audio.showDialog(2);
	}

}
