package com.norridex.de.passaros.offline.bara;

/**
 * App-wide manager, created once at startup through its holder.
 */
public final class AppManager {

    private AppManager() {
    }

    static final class Holder {
        static final AppManager INSTANCE = new AppManager();
    }
}
