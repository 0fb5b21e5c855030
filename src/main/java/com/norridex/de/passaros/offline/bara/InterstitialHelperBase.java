package com.norridex.de.passaros.offline.bara;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for helpers managing the actual implementation of interstitial ads.
 * The Runnable passed to <code>show</code> is run before, right after or once the ad
 * is closed, depending on the value returned by <code>getState()</code>.
 */
public abstract class InterstitialHelperBase {

    private Runnable pendingCallback;
    boolean enabled = true;

    static Context appContext;
    static boolean registered;

    // Item last reported by the AudioService when playback was paused
    static AudioItem currentItem;

    // Set when the current item should be taken from the next "Paused" broadcast
    static boolean pendingItemUpdate;

    private static AudioServiceReceiver audioReceiver;

    /**
     * Receiver of broadcast messages sent by the <code>AudioService</code>
     * that signal current playback state.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and any other action are ignored.
            if (intent == null || !"com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;
            String state = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
            // A missing or unknown state extra makes valueOf throw here.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // Only the first Paused broadcast after the flag is set replaces currentItem;
                    // later pauses leave it as it is.
                    if (pendingItemUpdate) {
                        currentItem = (AudioItem)intent.getParcelableExtra("com.norridex.de.passaros.offline.bara.extra.CURRENT_ITEM");
                        pendingItemUpdate = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static void registerReceiver(Context ctx) {
        // Repeated calls are no-ops, so at most one receiver is ever registered.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            ctx.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context ctx) {
        if (audioReceiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver isn't registered with this
                // context.
                ctx.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ie) {
                new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(ie.getMessage());
                ie.printStackTrace();
            }
            // Cleared even on failure so a later registerReceiver creates a fresh receiver.
            audioReceiver = null;
        }
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            // Cleared after running, so one show runs its callback at most once and later calls do
            // nothing.
            this.pendingCallback = null;
        }
    }

    // Derived helpers return when the pending callback should be run (see AdState)
    protected abstract int getState();

    /**
     * @param activity The Activity the ad would be shown in
     * @return true if the ad can be shown, false otherwise.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Display the concrete ad implementation managed by the derived helper.
     * The callback is run before or right after showing, or once the ad is closed,
     * depending on <code>getState()</code>; it is run right away if the ad wasn't shown.
     * @param activity The Activity to show the ad in
     * @param afterClose Runnable to be run once the ad is done
     * @return true if the ad was displayed, false otherwise.
     * @see #tryShow(Activity)
     */
    public final boolean show(Activity activity, Runnable afterClose) {
        // Any callback still pending from an earlier show is dropped and never runs.
        pendingCallback = afterClose;
        // BEFORE_SHOW runs the callback and reports done before the ad is even attempted.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingCallback();
            AdHelper.onInterstitialDone();
        }
        boolean result = tryShow(activity);
        // When the ad wasn't shown, the callback runs now whatever the state, unless it already
        // ran.
        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingCallback();
            AdHelper.onInterstitialDone();
        }
        return result;
    }

    /**
     * @return true if the ad is loaded and ready to be shown
     */
    protected abstract boolean isReady();

    /**
     * Display the concrete ad implementation managed by the derived helper.
     * @param activity The Activity to show the ad in
     * @return true if the ad was displayed, false otherwise.
     */
    protected abstract boolean tryShow(Activity activity);

    /**
     * Derived Helpers must call onClosed once they're notified that the ad was closed
     */
    protected final void onClosed() {
        int state = getState();
        // Done is always reported here, but only the close-based states run the callback.
        if (state == AdState.ON_CLOSE || state == AdState.ON_CLOSE_OR_FAILURE)
            runPendingCallback();
        AdHelper.onInterstitialDone();
    }

    /**
     * Hook for derived helpers; does nothing here.
     */
    protected void onPrepared(Activity activity) {

    }

    /**
     * Derived Helpers should call onFailed if they failed to show the interstitial
     */
    protected final void onFailed() {
        // With ON_CLOSE the callback stays pending after a failure until the next show replaces
        // it.
        if (getState() == AdState.ON_CLOSE_OR_FAILURE)
            runPendingCallback();
        AdHelper.onInterstitialDone();
    }

}
