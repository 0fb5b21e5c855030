package com.norridex.de.passaros.offline.bara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. The app is built for Google Play.
 */
final class MarketHelper {

    // The store the app is published on.
    static String store = "google";

    private MarketHelper() {
    }

    static boolean isAmazonStore() {
        return "amazon".equals(store);
    }

    static boolean isOtherStore() {
        return !isAmazonStore() && !"google".equals(store);
    }

    /** The id after "id=" in a store sub-link, or "" when it has none. */
    static String extractId(String item) {
        int start = item.indexOf("id=");
        if (start == -1) {
            return "";
        }
        int end = item.indexOf('&', start);
        return item.substring(start + 3, end == -1 ? item.length() : end);
    }

    /** The web link of the app on another store, or null when it has no id. */
    static String findStoreId(Context ctx, String item) {
        String id = extractId(item);
        return id.length() > 0 ? "https://play.google.com/store/apps/details?id=" + id : null;
    }

    /** Opens the store's own link, or the web link when no store app takes it. */
    static void openLink(Context ctx, String link, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
