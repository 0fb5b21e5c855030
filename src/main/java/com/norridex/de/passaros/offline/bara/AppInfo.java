package com.norridex.de.passaros.offline.bara;

import android.app.Application;
import android.content.Context;

/**
 * The app's name and colour as the screens show them.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's primary colour. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorPrimary);
    }

    /** The app's name (shared when nothing is playing); the colour is the screen's theme colour. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }

    /** The running application, for callers that hand over no context. */
    static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
