package io.valralor.android.dev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.telenor.kontakt.R;

/**
 * Shows a web page (help, terms, privacy, contact, about) in a WebView that keeps its links
 * inside, and reports the screen under the given name.
 */
public class FragWeb extends Fragment {
    private static final String TAG = "FragWeb";
    private static final String ARG_URL = "url";
    private static final String ARG_SCREEN_NAME = "screenName";

    private OnFragmentInteractionListener mListener;
    private String url;
    private String screenName;

    public static FragWeb newInstance(String url, String screenName) {
        FragWeb fragment = new FragWeb();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_SCREEN_NAME, screenName);
        fragment.setArguments(args);
        return fragment;
    }

    public FragWeb() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString(ARG_URL);
        screenName = getArguments().getString(ARG_SCREEN_NAME);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web, container, false);

        WebView webView = (WebView) v.findViewById(R.id.webViewWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        return v;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onWebInteraction(Uri uri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void sendScreenView() {
        Tracker appTracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);

        // Set the screen name on the tracker
        appTracker.setScreenName(screenName);

        // Send a screen view
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        sendScreenView();
    }
}
