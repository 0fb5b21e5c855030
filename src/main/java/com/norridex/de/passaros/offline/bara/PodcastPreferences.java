package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player the user chose (a PlayerType name); STREAM (play straight away) by default. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.fromName(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
