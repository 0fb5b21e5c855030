package com.norridex.de.passaros.offline.bara;

import android.app.Activity;
import android.view.ViewGroup;

import com.norridex.de.passaros.offline.bara.ads.AdNetwork;

/**
 * The app's entry to its ad network (a stand-in that serves no ads, see README).
 */
public final class AdHelper {

    static boolean interstitialShowing;

    private AdHelper() {
    }

    public static void init() {
        AdNetwork.initialize();
    }

    /** Loads the banner into the screen's ad layout. */
    public static void loadInto(Activity activity, ViewGroup layout) {
        if (layout != null) {
            AdNetwork.loadBanner(activity, layout);
        }
    }

    /** Called when a screen comes back: a shown interstitial is over. */
    public static void refresh() {
        interstitialShowing = false;
    }

    /** Called by the interstitial helpers once their ad is done. */
    public static void onInterstitialDone() {
        interstitialShowing = false;
    }
}
