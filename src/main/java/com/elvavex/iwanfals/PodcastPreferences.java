package com.elvavex.iwanfals;

import android.content.Context;

/**
 * Stand-in for the podcast preferences: the app has no player-type setting and one player type,
 * so every screen plays by stream.
 */
public class PodcastPreferences {

    /**
     * The context is never read, so any context, even null, gets the same type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
