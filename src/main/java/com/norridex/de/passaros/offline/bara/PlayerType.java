package com.norridex.de.passaros.offline.bara;

/**
 * How a track is played: AUDIO is a finite track (asset, file or URL), STREAM a live stream
 * (radio station), PLAYLIST a remote playlist that the expander turns into its tracks.
 * The track types arrays name them ("audio", "stream", "playlist"; case ignored).
 */
public enum PlayerType {
    AUDIO, STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The type a track types array entry names; AUDIO for anything else. */
    public static PlayerType fromName(String name) {
        if (name != null) {
            for (PlayerType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return AUDIO;
    }
}
