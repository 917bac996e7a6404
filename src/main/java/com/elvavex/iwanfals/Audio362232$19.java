package com.elvavex.iwanfals;

import android.widget.Toast;

final class Audio362232$19 implements Runnable {
    final Audio362232 owner;

            Audio362232$19(Audio362232 audio362222) {
                    this.owner = audio362222;
            }

            @Override
            public final void run() {
                    this.owner.removeDialog(3);
                    // Duration 1 is the value of Toast.LENGTH_LONG, and owner serves as the
                    // Context.
                    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
            }
}
