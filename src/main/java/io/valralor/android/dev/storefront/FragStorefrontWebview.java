/*
 * Fetches storefront HTML from the backend and shows it in a WebView whose page scripts can call
 * back into the app through an injected "WAI" object. onCreate gets the shared Downloader, and
 * onCreateView inflates the layout and configures the WebView. Configuration ends by starting the
 * backend request, so the WebView field is set before any response arrives. A non-null result is
 * written to the offline cache (when offline support is on) and then rendered, while a null result
 * or a network error falls back to the cached copy. Fresh and cached data both pass through the
 * same parser before display.
 */
package io.valralor.android.dev.storefront;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.strorefront.EntityWebStorefront;
import io.valralor.android.dev.offline.OfflineWorker;
import io.valralor.android.dev.ui.ChromeCustomTab;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import rs.telenor.kontakt.R;

public class FragStorefrontWebview extends Fragment {

    private static final String TAG = "FragStorefrontWeb";
    private static final String STOREFRONT_WEB_METHOD = "getWebStorefront";
    private WebView webView;
    private Downloader downloader;
    /**
     * Folder name for the offline cache; getKey returns the same string, so the single storefront
     * entry sits under folder and key both equal to "SFW".
     */
    private static final String CACHE_FOLDER = "SFW";

    public static FragStorefrontWebview newInstance() {
        return new FragStorefrontWebview();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared Downloader is given the application context rather than the activity.
        downloader = Downloader.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storefront_webview, container, false);
        webView = (WebView) view.findViewById(R.id.storefront_webview);

        // initWebView also starts the download, so webView must be assigned before this call.
        initWebView();

        return view;
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links are opened in a custom tab, so no outside page gets the "WAI" bridge
                ChromeCustomTab.openTab(getActivity(), url);
                // Returning true stops the WebView from navigating itself, so it keeps showing the
                // HTML loaded by parseStorefrontData.
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Exposes JSInterfaceStorefront to page scripts under the name "WAI"
        webView.addJavascriptInterface(new JSInterfaceStorefront(getActivity()), "WAI");

        // Web content debugging (from KitKat and only for debuggable builds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = getActivity().getApplicationInfo().flags;
            // Masks out every bit except FLAG_DEBUGGABLE, so flags stays nonzero only when the app
            // is marked debuggable.
            flags &= ApplicationInfo.FLAG_DEBUGGABLE;
            if ( 0 != flags ){
                // This switch is static and applies to every WebView in the process, not just this
                // one.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        loadWebStorefrontData();
    }

    public void loadWebStorefrontData() {

        // The method name is appended directly, so url_backend must end with its own separator;
        // the result looks like <backend>getWebStorefront?<screenURLparams>&lang=<locale>.
        String url = getResources().getString(R.string.url_backend) + STOREFRONT_WEB_METHOD;
        url += "?" + App.screenURLparams + "&lang=" + App.getLocale();

        ProtectedRequest req = new ProtectedRequest<>(url, Request.Method.POST, null, null, new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        if (response.result != null) {
                            // The result is stored as JSON text before rendering, so readFromCache
                            // can later rebuild the same JsonElement and render it identically.
                            saveToCache(response.result.toString());
                            parseStorefrontData(response.result);
                        } else {
                            // A response that arrives without a result, such as a JSON-RPC error,
                            // is handled the same way as a network failure.
                            readFromCache();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error: " + error.toString());
                        readFromCache();
                    }
                }
        );
        downloader.add(req);
    }

    private String getKey() {
        return CACHE_FOLDER;
    }

    private boolean saveToCache(String data) {

        if (!App.offlineSupport) {
            // With offline support off nothing is written; the caller ignores the returned flag.
            return false;
        }
        OfflineWorker.saveStringToCache(CACHE_FOLDER, getKey(), data);
        return true;
    }

    private boolean readFromCache() {

        if (!App.offlineSupport) {
            // Returning false without rendering leaves the WebView as it was, which is blank on a
            // first load.
            return false;
        }

        String data = OfflineWorker.readStringFromCache(CACHE_FOLDER, getKey());

        if (data != null) {
            Gson gson = new Gson();
            // The cached text is turned back into a JSON tree so parseStorefrontData receives the
            // same type as on the network path.
            JsonElement je = gson.fromJson(data, JsonElement.class);
            parseStorefrontData(je);
            return true;
        } else {
            return false;
        }
    }

    private void parseStorefrontData(JsonElement je) {

        // Any exception from mapping or loading is logged and swallowed, leaving the current page
        // unchanged.
        try {
            Gson gson = new Gson();
            EntityWebStorefront storefront = gson.fromJson(je, EntityWebStorefront.class);

            if (storefront != null) {
                webView.loadDataWithBaseURL("http://a", storefront.html, "text/html", "UTF-8", null);
            } else {
                Log.e(TAG, "webstorefront data IS NULL !");
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.toString());
        }
    }
}
