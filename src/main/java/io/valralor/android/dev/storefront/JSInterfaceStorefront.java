/*
 * Methods marked @JavascriptInterface are what page scripts reach through the "WAI" object that
 * the fragments inject, and Android calls them on a WebView background thread rather than the UI
 * thread. Each call becomes an Intent that opens a screen or URL, a field update on the hosting
 * ActMain followed by a bus event, or a toast. filter and the PayPal path cast the stored context
 * to ActMain, so they only work when the interface is created with that activity. Buying picks
 * between a PayPal cart page opened inside the app and an external purchase URL, based on a
 * boolean resource.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.events.EventStorefront;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;
import io.valralor.android.dev.tab.FragSectionTab;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.webBrowser.ActWebBrowser;

import rs.telenor.kontakt.R;

public class JSInterfaceStorefront {

    /**
     * Used both to start activities and, through casts, as the hosting Activity or ActMain.
     */
    private final Context context;
    private final static String TAG = "JSInterfaceStorefront";

    public JSInterfaceStorefront(Context c) {
        this.context = c;
    }

    // Filter on list by subcategory filterJSON is now null or a JSON string
    @JavascriptInterface
    public void filter(String filterJSON) {

        ActMain m = (ActMain) context;

        // Both null and the empty string clear the filter, so a script can pass "" to reset it.
        if ( filterJSON == null || filterJSON.equals("") ) {
            m.filterJSON = null;
        } else {
            m.filterJSON = filterJSON;
        }

        // The event carries no data; the filter value itself travels through ActMain.filterJSON
        // set above.
        App.bus.post(new EventStorefront());
    }

    @JavascriptInterface
    public void url(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app handles the URL, ActivityNotFoundException is caught and a short toast
            // appears instead.
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void openIssue(long id, boolean preview, String title, String subtitle) {

        // The reader receives the id, preview flag, title and subtitle as extras under these exact
        // keys.
        Intent i = new Intent(context, ActReader.class);

        i.putExtra("id", id);
        i.putExtra("preview", preview);
        i.putExtra("title", title);
        i.putExtra("subtitle", subtitle);

        context.startActivity(i);
    }

    @JavascriptInterface
    public void buy(long id) {

        // For example, with paypal false and a non-empty url_buy, buy(42) and buy(7) open the same
        // URL; the id only matters on the PayPal path or in the log line.
        if ( App.getContext().getResources().getBoolean(R.bool.paypal) ) {
            openBuyPayPal(id);
        } else {
            String url = App.getContext().getString(R.string.url_buy);
            if (!url.equals("")) {
                openBuyUrl(url);
            } else {
                Log.e(TAG, "buy - no url " + id);
            }
        }
    }

    private void openBuyUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            Activity a = (Activity) context;
            a.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    //paypal
    private void openBuyPayPal(long id) {
        // An empty token is treated as logged out and sends the user to login instead of the cart.
        String token = UserAuth.getToken(App.getContext());

        if (token.equals("")) {
            Toast.makeText(context, App.getContext().getResources().getString(R.string.login_to_buy), Toast.LENGTH_LONG).show();
            // not logged in: load the user / login
            ActMain a = (ActMain) context;
            a.loadUser();
        } else {

            // Example: id 42, locale "en" and token "T" give
            // <url_root>site/cart?id=42&lang=en&token=T, with values appended as-is.
            String url = App.getContext().getResources().getString(R.string.url_root);
            url += "site/cart";
            url += "?id=" + id;
            url += "&lang=" + App.getLocale();
            url += "&token=" + token;

            Activity a = (Activity) context;

            Intent intent = new Intent(a, ActWebBrowser.class);
            intent.putExtra("url", url);
            // Started from the activity, so the result reaches the activity's onActivityResult
            // under BUY_REQUEST_ID, the code FragSectionTab's handler matches.
            a.startActivityForResult(intent, FragSectionTab.BUY_REQUEST_ID);
        }
    }

    @JavascriptInterface
    public void openWebPage(String id) {

        Intent i = new Intent(context, ActReaderWebPage.class);
        // The id goes in as a String extra here, unlike the long id that openIssue passes.
        i.putExtra("id", id);
        context.startActivity(i);
    }

    @JavascriptInterface
    public void ok() {
        // Logs at error level and shows a toast; it has no other effect.
        Log.e(TAG, "OK clicked");
        Toast.makeText(context, "OK clicked", Toast.LENGTH_SHORT).show();
    }
}
