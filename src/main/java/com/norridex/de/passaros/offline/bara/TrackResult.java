package com.norridex.de.passaros.offline.bara;

/**
 * A station's status as its status page reports it: whether it is on the air, its listeners,
 * its bitrate and the song playing.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    /** Not 0 when the station is on the air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No status: callers compare with this one instance (==) to show the item alone. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The song playing; "" when the page names none. */
    String getSongTitle() {
        return songTitle;
    }
}
