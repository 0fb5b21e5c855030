package com.norridex.de.passaros.offline.bara;

/**
 * App-wide storage, created once at startup through its holder.
 */
public final class Storage {

    private Storage() {
    }

    static final class Holder {
        static final Storage INSTANCE = new Storage();
    }
}
