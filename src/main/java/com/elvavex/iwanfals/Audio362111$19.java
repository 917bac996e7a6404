package com.elvavex.iwanfals;

import android.widget.Toast;

  final class Audio362111$19 implements Runnable {

    final Audio362111 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio362111$19(Audio362111 audio362111)
    {
        activity = audio362111;
    }
}
