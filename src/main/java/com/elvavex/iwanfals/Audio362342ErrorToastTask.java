/*
 * Runnable that removes dialog 3 on the given Audio362342 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.elvavex.iwanfals;

import android.widget.Toast;

final class Audio362342ErrorToastTask implements Runnable {

	Audio362342ErrorToastTask(Audio362342 audio) {
	    super();
	    this.audio = audio;
    }

	final Audio362342 audio;

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
