/*
 * Shows the page whose address arrives in the starting intent's "url" extra in a WebView with
 * JavaScript on, and sends an analytics screen view each time the activity starts. Setting a plain
 * WebViewClient keeps followed links loading in this WebView instead of handing them to another
 * app. The action bar's up arrow goes through the same back handling, so both simply leave the
 * screen.
 */
package io.valralor.android.dev.webBrowser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.dev.App;
import io.valralor.android.dev.ui.CustomActivity;

import rs.telenor.kontakt.R;

/**
 * In-app browser for the "url" extra (e.g. the cart page). Links stay inside the WebView; back
 * and up leave the activity.
 */
public class ActWebBrowser extends CustomActivity {
    private static final String TAG = "ActWebBrowser";
    public static final String ARG_URL = "url";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webViewBrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(ARG_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendScreenView() {
        // The cast requires the running Application object to be an App, which is where the
        // tracker comes from.
        Tracker appTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName("WebBrowser");
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent from onStart rather than onCreate, so coming back to this screen from another
        // activity counts as a new screen view.
        sendScreenView();
    }
}
