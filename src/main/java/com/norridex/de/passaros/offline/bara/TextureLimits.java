package com.norridex.de.passaros.offline.bara;

/**
 * The largest bitmap size the display's hardware canvas takes, recorded at the first draw.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
