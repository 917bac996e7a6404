package com.elvavex.iwanfals;

import android.widget.Toast;

  final class Audio362053$19 implements Runnable {

    final Audio362053 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio362053$19(Audio362053 audio362053)
    {
        activity = audio362053;
    }
}
