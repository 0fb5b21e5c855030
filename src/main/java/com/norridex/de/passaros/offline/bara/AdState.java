package com.norridex.de.passaros.offline.bara;

/**
 * When an interstitial helper runs the callback passed to its show.
 */
public final class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FAILURE = 3;

    private AdState() {
    }
}
