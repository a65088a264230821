/*
 * Launches a URL in a custom tab with a toolbar in the app's primary colour. When no activity can
 * handle the intent, the failure is only logged.
 */
package io.valralor.android.dev.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import rs.telenor.kontakt.R;

/**
 * Opens links in a Chrome custom tab (or the browser when none supports it).
 */
public class ChromeCustomTab {
    private static final String TAG = "ChromeCustomTab";

    public static void openTab(Activity activity, String url) {
        try {
            CustomTabsIntent tab = new CustomTabsIntent.Builder()
                    .setToolbarColor(activity.getResources().getColor(R.color.primary))
                    .build();
            tab.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + url);
        }
    }
}
