/*
 * Ends a failed track-info lookup on an Audio362232 screen by removing progress dialog 3 and
 * showing a long toast; no trackInfo field and no other dialog changes.
 */
package com.elvavex.iwanfals;

import android.widget.Toast;

final class Audio362232ErrorToastTask implements Runnable {
    final Audio362232 owner;

            Audio362232ErrorToastTask(Audio362232 owner) {
                    this.owner = owner;
            }

            @Override
            public final void run() {
                    this.owner.removeDialog(3);
                    // owner serves as the Context.
                    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
}
