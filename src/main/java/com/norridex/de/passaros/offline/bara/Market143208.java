/*
 * Opens the store page named by the Market143208_sublink string, building the link for whichever
 * store MarketHelper reports: Amazon, another store, or Google Play by default.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.widget.Toast;

public class Market143208 {

    public void runIntent(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        String item = appContext.getResources().getString(R.string.Market143208_sublink);
        if (MarketHelper.isAmazonStore()) {
            String id = MarketHelper.extractId(item);
            // An empty extracted id gives no usable Amazon link, so a toast is shown instead.
            if (id.length() > 0) {
                MarketHelper.openLink(ctx, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isOtherStore()) {
            String url = MarketHelper.findStoreId(ctx, item);
            // A null or empty store URL opens nothing and shows no message.
            if (url != null && !url.equals(""))
                MarketHelper.openLink(ctx, url, url);
        } else {
            MarketHelper.openLink(ctx, "market://" + item,
                    item.startsWith("details?") || item.startsWith("developer?") ? "http://play.google.com/store/apps/" + item :
                        item.startsWith("dev?") ? "https://play.google.com/store/apps/" + item :
                            "http://play.google.com/store/" + item);
        }
    }

}
