/*
 * Runnable that shows track info built only from an AudioItem. It removes dialog 3, stops the info
 * request and error toast, takes the title and description from the item, empties the other
 * fields, resets scrolling and opens dialog 2.
 */
package com.elvavex.iwanfals;

final class Audio362342ShowTrackInfoTask implements Runnable {

	Audio362342ShowTrackInfoTask(Audio362342 audio, AudioItem item) {
	    super();
	    this.audio = audio;
	    this.item = item;
    }

	final Audio362342 audio;
	final AudioItem item;

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		this.audio.cancelErrorToast();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
