// Stand-in for the ad network that AdHelper hands on to: ads are a service that is not rebuilt
// here, so it loads nothing into the banner layout and never has an interstitial ready.
package com.norridex.de.passaros.offline.bara.ads;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdNetwork {

    private AdNetwork() {
    }

    public static void initialize() {
    }

    /** Loads no banner; the layout stays empty. */
    public static void loadBanner(Activity activity, ViewGroup layout) {
    }

    /** No interstitial is ever ready. */
    public static boolean isInterstitialReady() {
        return false;
    }
}
