/*
 * Hosts the storefront sections as tabs: it fetches the section list from the backend's
 * getMenuList method and gives it to an AdapterStorefrontTabs that backs a swipe-locked ViewPager
 * linked to a TabLayout. The adapter is created and the request is started in onCreate, so the
 * pager and tabs built in onCreateView start empty and fill when parseSections calls setItems.
 * Each page shown, whether first loaded, selected or resumed, is reported as an analytics screen
 * view named after its tab title. Network or parse failures show an indefinite snackbar whose
 * RETRY action calls getSections again. The host activity must implement
 * OnHomeFragmentInteractionListener or onAttach throws.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.moments.Sections;
import io.valralor.android.dev.ui.LockableViewPager;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import rs.telenor.kontakt.R;

public class FragStorefrontTabs extends Fragment {
    private static final String TAG = "FragStorefrontTabs";

    private OnHomeFragmentInteractionListener mListener;
    private AdapterStorefrontTabs adapter;
    private LockableViewPager mViewPager;
    private TabLayout tabLayout;
    private Downloader downloader;
    private View rootView;

    public static FragStorefrontTabs newInstance() {
        FragStorefrontTabs fragment = new FragStorefrontTabs();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragStorefrontTabs() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The Downloader is taken from the application context, so it is not tied to this activity
        // instance.
        downloader = Downloader.getInstance(getActivity().getApplicationContext());

        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one.
        adapter = new AdapterStorefrontTabs(getChildFragmentManager());

        getSections();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.storefront_tabs, menu);
        if(!App.getContext().getResources().getBoolean(R.bool.actionbar_right_image))
            menu.findItem(R.id.action_right_image).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void getSections() {
        String uri = getResources().getString(R.string.url_backend) + "getMenuList";
        uri = uri + "?lang=" + App.getLocale();
        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(uri, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A JSON-RPC error result only shows a toast for its code and offers no
                        // retry, while transport errors below go to retryDialog with the Volley
                        // error text.
                        if (response.result == null) {
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            parseSections(response.result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error DL menuList: " + CommError.volleyErrorToString(error));
                retryDialog(CommError.volleyErrorToString(error));
            }
        });
        downloader.add(req);
    }

    private void parseSections(JsonElement resultElement) {
        try {
            Gson gson = new Gson();
            Sections sections = gson.fromJson(resultElement, Sections.class);
            if (sections != null) {
                // Loading the sections into the adapter is what fills the pager and tabs;
                // everything after this depends on the tabs existing.
                adapter.setItems(sections.items);

                // Custom tab views are applied only when the app uses a custom font, and only
                // after setItems, so each section already has a tab to replace.
                if (App.hasCustomFont) setCustomTabView();

                // The first page is reported here because onPageSelected does not fire for the
                // page shown at start.
                sendScreenView(0);
            } else
                retryDialog(null);

        } catch (Exception e) {
            Log.e(TAG, "parse sections error: " + e.toString() + " " + e.getLocalizedMessage() + " " + e.getStackTrace().toString());
            retryDialog(null);
        }
    }

    private void setCustomTabView() {
        try {
            // Every tab's default view is swapped for the adapter's view at the same index; any
            // exception stops the loop and is only logged, leaving the remaining tabs unchanged.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setCustomView(adapter.getTabView(i, getActivity()));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        mViewPager = (LockableViewPager) rootView.findViewById(R.id.page_container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Swiping is locked, so pages change only through the tab strip, which still triggers
        // onPageSelected.
        mViewPager.setSwipeLocked(true);
        initPager();
        return rootView;
    }

    private void initPager() {
        // Keeps one page on each side of the current one alive when it leaves the screen.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(mViewPager);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                sendScreenView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHomeFragmentInteractionListener) {
            mListener = (OnHomeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnHomeFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void sendScreenView(int index) {
        String name = adapter.getPageTitle(index).toString();
        Tracker appTracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName(name);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips reporting until the pager holds page views, because on first resume the sections
        // may not have loaded and there is no page title to report.
        if (mViewPager.getChildCount() > 0)
            sendScreenView(mViewPager.getCurrentItem());
    }

    private void retryDialog(String errorString) {
        try {
            // A null message, as passed from parseSections, falls back to the generic error string
            // resource.
            if (errorString == null)
                errorString = getString(R.string.error);

            // LENGTH_INDEFINITE keeps the snackbar visible until the user taps RETRY or it is
            // dismissed, and each retry shows a new snackbar if it fails again.
            Snackbar snackbar = Snackbar
                    .make(rootView, errorString, Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getSections();
                        }
                    });

            snackbar.show();
        } catch (Exception Ex) {
            Log.e(TAG, "error: " + Ex.getMessage());
        }
    }

}
