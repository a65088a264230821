/*
 * Initializes process-wide state once in onCreate and exposes it through static fields and
 * getters: the application context, the current locale, the offline-support flag, screen metrics
 * and a shared Otto bus that accepts posts from any thread. The order in onCreate matters, because
 * context is stored first so that setLocale and checkOfflineSupport can read it through
 * getContext, and screenURLparams is built only after size, density and pixel dimensions are
 * known. The locale choice is kept in shared preferences and falls back to the first entry of a
 * resource list. Analytics trackers are created lazily and cached per tracker name.
 */
package io.valralor.android.dev;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.valralor.android.dev.push.GCM;

import java.util.HashMap;

import rs.telenor.kontakt.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Holds the Application itself, assigned at the start of onCreate; the static helpers read
     * resources through it.
     */
    private static Context context;
    private static String locale;

    // Feature flags
    public static boolean offlineSupport;

    // Screen parameters
    public static String screenSize, screenURLparams;
    /**
     * screenWidthPixels is always the shorter side and screenHeightPixels the longer, whatever the
     * orientation at startup.
     */
    public static int screenDensity, screenWidthPixels, screenHeightPixels;

    // OTTO
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

    /**
     * Identifies the analytics tracker to use.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public static boolean hasCustomFont = false;

    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        Log.e(TAG, "---------------- APP CREATE --------------------------");
        super.onCreate();

        context = this;

        checkLocale();

        initCustomFont();

        // Get screen params
        screenSize = getScreenSize();
        screenDensity = getScreenDensity();
        getScreenPixelDimensions();

        // Example: a normal-size 480 dpi phone of 1080x1920 gives
        // "ss=NORMAL&sd=480&sw=1080&sh=1920".
        screenURLparams = "ss=" + screenSize + "&sd=" + screenDensity + "&sw=" + screenWidthPixels + "&sh=" + screenHeightPixels;

        checkOfflineSupport();

        // Register GCM, unless the user turned push off in the settings
        GCM gcm = new GCM(this);

        if (gcm.checkEnabled() == 1)
            gcm.registerGCM();
    }

    private static void checkOfflineSupport() {
        // Check whether offline support is enabled
        offlineSupport = getContext().getResources().getBoolean(R.bool.offline_support);
    }

    public void initCustomFont() {
        String fontName = getString(R.string.custom_font);

        // An empty custom_font resource leaves Calligraphy unconfigured and hasCustomFont false.
        if(!fontName.equals("")) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(fontName)
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            hasCustomFont = true;
        }
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Needs locale to be set, so it is valid only after checkLocale has run; under "sr" one
     * specific Cyrillic app name is swapped for a Latin-script spelling, and every other name is
     * returned unchanged.
     */
    public static String getAppName() {
        // Check for Serbian language and return transcribed app name
        String name = context.getResources().getString(R.string.app_name);
        if(locale.equals("sr")) {
            if(name.equals("Демо киоск")) {
                name = "Demo kiosk";
            }
        }

        return name;
    }

    public static String getLocale() {
        return locale;
    }

    /**
     * Maps a language code to its display label from resources; an unknown code is returned as its
     * own label, e.g. "fr" gives "fr".
     */
    public static String getLocaleName(String locale) {
        String ret = "";

        switch(locale) {
            case "en":
                ret = getContext().getString(R.string.language_en);

                break;
            case "sr":
                ret = getContext().getString(R.string.language_sr);

                break;
            case "cu":
                ret = getContext().getString(R.string.language_cu);

                break;
            case "hr":
                ret = getContext().getString(R.string.language_hr);

                break;
            case "si":
                ret = getContext().getString(R.string.language_si);

                break;
            case "hu":
                ret = getContext().getString(R.string.language_hu);

                break;
            case "al":
                ret = getContext().getString(R.string.language_al);

                break;
            case "it":
                ret = getContext().getString(R.string.language_it);

                break;
            case "de":
                ret = getContext().getString(R.string.language_de);

                break;
            default:
                // Set as locale is
                ret = locale;

                break;
        }

        return ret;
    }

    @SuppressLint("CommitPrefEdits")
    public static void setLocale(String lang) {
        // Uses the same preferences file and "lang" key that checkLocale reads, so the choice
        // survives restarts; commit writes it before returning.
        SharedPreferences sharedPref = getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        sharedPref.edit().putString("lang", lang).commit();

        locale = lang;
    }

    private void checkLocale() {
        // Check if user has a different language choice saved
        SharedPreferences sharedPref = getSharedPreferences("", Context.MODE_PRIVATE);
        String chosenLanguage = sharedPref.getString("lang", "");

        // With no saved choice, the first comma-separated entry of R.string.language is taken and
        // persisted, e.g. "sr,en" gives "sr", so later launches use the saved value instead.
        if(chosenLanguage.equals("")) {
            // Set language from string resource
            String[] separated = getResources().getString(R.string.language).split(",");

            setLocale(separated[0]);
        } else {
            locale = chosenLanguage;
        }
    }

    /**
     * Synchronized so concurrent callers share one Tracker per name; any name other than
     * APP_TRACKER or GLOBAL_TRACKER gets the ecommerce tracker id.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;

            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(getString(R.string.google_analytics_app_tracker));
            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(getString(R.string.google_analytics_global_tracker));
            } else {
                t = analytics.newTracker(getString(R.string.google_analytics_ecommerce_tracker));
            }

            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    // SCREEN PARAMS
    private String getScreenSize() {
        String screenSize = "UNKNOWN";

        // Below Honeycomb the result stays "UNKNOWN". Sizes are tested from largest down because
        // isLayoutSizeAtLeast also matches every smaller category, and a screen matching none of
        // them also stays "UNKNOWN".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if (getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE))
                screenSize = "XLARGE";
            else if (getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE))
                screenSize = "LARGE";
            else if (getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_NORMAL))
                screenSize = "NORMAL";
            else if (getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_SMALL))
                screenSize = "SMALL";
        }

        Log.i(TAG, "SCREEN SIZE: " + screenSize);

        return screenSize;
    }

    private int getScreenDensity() {
        int screenDensity;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // densityDpi is the dots-per-inch bucket, e.g. 480 on an xxhdpi device.
        screenDensity = metrics.densityDpi;

        Log.i(TAG, "DENSITY: " + screenDensity);

        return screenDensity;
    }

    private void getScreenPixelDimensions() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The shorter side is stored as width and the longer as height: a 1920x1080 landscape
        // display gives width 1080 and height 1920, and equal sides give the same values either
        // way.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Check for portrait
        if(width < height) {
            screenWidthPixels = width;
            screenHeightPixels = height;
        } else {
            screenWidthPixels = height;
            screenHeightPixels = width;
        }


        Log.i(TAG, "SCREEN WIDTH PIXELS: " + screenWidthPixels);
        Log.i(TAG, "SCREEN HEIGHT PIXELS: " + screenHeightPixels);
    }

}
