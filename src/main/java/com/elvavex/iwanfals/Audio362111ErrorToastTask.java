/*
 * Ends a failed track-info lookup on an Audio362111 screen: progress dialog 3 goes away and a long
 * toast appears, while the trackInfo fields and dialog 2 are left alone.
 */
package com.elvavex.iwanfals;

import android.widget.Toast;

  final class Audio362111ErrorToastTask implements Runnable {

    final Audio362111 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio362111ErrorToastTask(Audio362111 audio362111)
    {
        activity = audio362111;
    }
}
