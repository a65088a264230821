/*
 * Shows one home-page section, chosen by a category id from the fragment arguments, in a WebView
 * with swipe-to-refresh and a progress bar. In the default mode the backend returns section HTML
 * that is rendered inline with the "WAI" bridge. In "webview" mode it returns a page URL and CSS
 * instead; a second request fetches that page, and the CSS is spliced into its head before
 * display. timeLoaded records the last successful parse, onResume reloads once it is over thirty
 * minutes old, and onDestroyView zeroes it so a recreated view reloads on its next resume. The
 * hosting activity must implement OnWebFragmentInteractionListener, and a successful purchase
 * result triggers a reload.
 */
package io.valralor.android.dev.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.tab.EntitySection;
import io.valralor.android.dev.models.tab.EntitySectionURL;
import io.valralor.android.dev.storefront.JSInterfaceStorefront;
import io.valralor.android.dev.ui.ChromeCustomTab;
import io.valralor.android.dev.ui.SwipeRefreshForWebview;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import rs.telenor.kontakt.R;

public class FragSectionTab extends Fragment {
    private static final String TAG = "FragSectionTab";
    private static final String SECTION_METHOD = "getHomePage";

    private OnWebFragmentInteractionListener mListener;
    private Downloader downloader;
    private WebView webView;
    private ProgressBar progress;
    private SwipeRefreshForWebview swipeContainer;
    /**
     * Epoch milliseconds of the last successful parse; 0 means never loaded, which makes the first
     * onResume difference far exceed the threshold.
     */
    private long timeLoaded;

    private String title;
    private String id;

    public static final String ARG_TITLE = "title";
    public static final String ARG_ID = "id";
    public static final String ARG_TYPE = "type";

    /**
     * Only the exact value "webview" selects URL mode; null or any other value means inline HTML
     * mode.
     */
    private String tabType;
    private EntitySectionURL sectionURL;

    /**
     * Request code shared with JSInterfaceStorefront's PayPal flow and checked in
     * onActivityResult.
     */
    public static final int BUY_REQUEST_ID = 6015;

    public FragSectionTab() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is created; without a bundle these calls
        // throw.
        title = getArguments().getString(ARG_TITLE);
        this.id = getArguments().getString(ARG_ID);
        this.tabType = getArguments().getString(ARG_TYPE);

        downloader = Downloader.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        long now = System.currentTimeMillis();
        long diff = now - timeLoaded;

        // Example: thirty-one minutes after a load, diff is 1,860,000 ms, above 1,800,000, so the
        // section reloads; at twenty-nine minutes it does not.
        if (diff > 30 * 60 * 1000) { //half an hour
            // progress is already set here because onCreateView runs before onResume.
            progress.setVisibility(View.VISIBLE);
            downloadSection();
        }
    }

    @Override
    public void onDestroyView() {
        // The recreated view starts with an empty WebView, so zeroing forces a download on the
        // next onResume.
        timeLoaded = 0;
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_webview, container, false);
        webView = ((WebView) view.findViewById(R.id.webView));
        progress = (ProgressBar) view.findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // the "WAI" bridge is offered to section HTML from the backend, not to pages loaded from a section URL
        if (tabType == null || !tabType.equals("webview")) {
            webView.addJavascriptInterface(new JSInterfaceStorefront(getActivity()), "WAI");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links are opened in a custom tab instead of this WebView
                ChromeCustomTab.openTab(getActivity(), url);
                // Returning true keeps this WebView on its loaded content; in URL mode links
                // inside the fetched page also open in a custom tab.
                return true;
            }
        });

        // Web content debugging (from KitKat and only for debuggable builds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = getActivity().getApplicationInfo().flags;
            flags &= ApplicationInfo.FLAG_DEBUGGABLE;
            if ( 0 != flags ){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        swipeContainer = (SwipeRefreshForWebview) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the backend request, and both of its listeners clear the
                // refreshing indicator.
                downloadSection();
            }
        });

        return view;
    }

    public String getTitle() {
        return title;
    }

    public String getID() {
        return id;
    }


    public void downloadSection() {
        String url = getResources().getString(R.string.url_backend) + SECTION_METHOD;

        // Example: id "7" gives <backend>getHomePage?categoryId=7&<screenURLparams>&lang=<locale>;
        // a null id would appear as the text "null".
        url += "?categoryId=" + id;
        url += "&" + App.screenURLparams + "&lang=" + App.getLocale();

        // Method code 1 is Volley's Request.Method.POST, the same method the storefront fragment
        // uses.
        ProtectedRequest req = new ProtectedRequest<>(url, 1, null, null, new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        progress.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);

                        // With a null result only the indicators are cleared; timeLoaded keeps its
                        // old value, so the previous age still governs the next onResume.
                        if (response.result != null) {
                            if (tabType != null && tabType.equals("webview")) {
                                parseSectionURLTabData(response.result);
                            } else {
                                parseSectionTabData(response.result);
                            }
                        }
                    }
                },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    Log.e(TAG, "response error: " + error.toString());
                }
            }
        );

        downloader.add(req);
    }

    private void parseSectionTabData(JsonElement je) {

        try {
            Gson gson = new Gson();
            EntitySection section = gson.fromJson(je, EntitySection.class);

            if (section != null) {
                // Set only once the JSON maps to a non-null section, so parse failures leave the
                // age unchanged.
                timeLoaded = System.currentTimeMillis();
                webView.loadDataWithBaseURL("http://a", section.html, "text/html", "UTF-8", null);
            } else {
                Log.e(TAG, "section data IS NULL !");
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.toString());
        }
    }

    private void parseSectionURLTabData(JsonElement je) {

        try {
            Gson gson = new Gson();
            // Kept in a field because downloadUrlTabContent and its listener read both url and css
            // from it.
            sectionURL = gson.fromJson(je, EntitySectionURL.class);

            if (sectionURL != null) {
                // Stamped before the page download, so a failed page fetch still counts as loaded
                // for the thirty-minute check.
                timeLoaded = System.currentTimeMillis();
                downloadUrlTabContent();
            } else {
                Log.e(TAG, "section data IS NULL !");
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.toString());
        }
    }

    public void downloadUrlTabContent() {

        // The second request shows the progress bar and stops the swipe indicator so only one
        // spinner is visible.
        progress.setVisibility(View.VISIBLE);
        swipeContainer.setRefreshing(false);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, sectionURL.url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progress.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);

                        // inject the section's CSS into the downloaded page
                        String content = response.toString();
                        // String.replace changes every "</head>"; for
                        // "<head><title>x</title></head>" the result ends "<title>x</title><style
                        // type="text/css">CSS</style></head>", and a page without "</head>" gets
                        // no CSS.
                        content = content.replace("</head>", "<style type=\"text/css\">" + sectionURL.css + "</style></head>");
                        // The page's own URL is the base, so its relative links and resources
                        // resolve against the original site.
                        webView.loadDataWithBaseURL(sectionURL.url, content, "text/html", "UTF-8", null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                        Log.e(TAG, "response error: " + error.toString());
                    }
                });

        // Ten-second first timeout and at most two retries; Volley grows the timeout by 1.2 times
        // its current value each retry, giving 22,000 then 48,400 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.2f));

        downloader.add(stringRequest);
    }

    public void onButtonPressed(Uri uri) {
        // mListener is null after onDetach, so calls made while detached do nothing.
        if (mListener != null) {
            mListener.onWebFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnWebFragmentInteractionListener) {
            mListener = (OnWebFragmentInteractionListener) context;
        } else {
            // Attaching to a context without the listener fails at once instead of on first use.
            throw new RuntimeException(context.toString()
                    + " must implement OnWebFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // Only a successful buy result is handled; any other request code or result is ignored.
        if ((requestCode == BUY_REQUEST_ID) && (resultCode == Activity.RESULT_OK)) {
            // Passes the activity's own launching intent to the target fragment rather than the
            // intent that arrived with this result.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            // The section is then downloaded again from the backend.
            downloadSection();
        }
    }

    public interface OnWebFragmentInteractionListener {
        void onWebFragmentInteraction(Uri uri);
    }
}
