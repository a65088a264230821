/*
 * Shows one reader page in a WebView with JavaScript and file access enabled. The page index
 * travels in the fragment arguments, and on view creation the HTML is built from the issue data
 * held by the hosting ActReader. Reflow HTML is built from the issue head, the body wrappers and
 * the reader colour when isReflow is non-zero; otherwise replica HTML is sized to the issue's
 * screen width and height. Each finger lift on the page is reported to the attached activity
 * through OnFragmentInteractionListener, which onAttach requires.
 */
package io.valralor.android.dev.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.valralor.android.dev.models.reader.EntityIssuePage;

import rs.telenor.kontakt.R;

/**
 * One page of the reader: the page's replica or reflow HTML in a WebView with the "WAI" bridge.
 */
public class FragReaderPage extends Fragment {
    private static final String TAG = "FragReaderPage";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    /**
     * Passed as the base for loadDataWithBaseURL, so relative references in the generated HTML
     * resolve against the app's asset folder.
     */
    private static final String BASE_URL = "file:///android_asset/";

    private OnFragmentInteractionListener listener;
    private int pageIndex;

    /**
     * pageIndex is the 0-based index into the issue's pages.
     */
    public static FragReaderPage newInstance(int pageIndex) {
        FragReaderPage fragment = new FragReaderPage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public FragReaderPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index is read back from the arguments because the framework recreates fragments
        // through the empty constructor, and then only the arguments remain.
        pageIndex = getArguments().getInt(ARG_PAGE_INDEX);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader_page, container, false);
        WebView webView = (WebView) view.findViewById(R.id.readerPageWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // replica pages declare their own viewport width; fit it to the screen
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The bridge is bound to the hosting activity and is visible to page scripts under the
        // name WAI.
        webView.addJavascriptInterface(new JSInterfaceReader(getActivity()), "WAI");

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is reported, so a tap gives one callback rather than one per move
                // event.
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onWebviewInteraction();
                }
                // the WebView still handles the touch itself
                return false;
            }
        });

        String html = getHTML();
        // With no HTML the WebView stays blank instead of the fragment failing.
        if (html != null) {
            webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
        }

        return view;
    }

    /**
     * Null when the issue is not loaded (yet), e.g. for a page the fragment manager restored.
     */
    private String getHTML() {
        ActReader a = (ActReader) getActivity();
        // Each condition guards the get below; for example, index 5 against a 5-page issue is out
        // of range and returns null instead of throwing.
        if (a.issue == null || a.issue.pages == null || pageIndex >= a.issue.pages.size()) {
            Log.e(TAG, "no issue data for page " + pageIndex);
            return null;
        }

        EntityIssuePage page = a.issue.pages.get(pageIndex);
        // isReflow works as a flag, so any non-zero value selects reflow.
        if (a.isReflow != 0) {
            return GeneratorPageReflow.getHTML(pageIndex, a.issue.head, a.issue.bodyStart, a.issue.bodyEnd, page, a.color);
        }
        return GeneratorPageReplica.getHTML(a.catalogID, pageIndex, page, a.issue.screenWidth, a.issue.screenHeight);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach with a RuntimeException
        // naming it.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared so the touch listener, which checks for null, stops calling a
        // detached activity.
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onWebviewInteraction();
    }
}
