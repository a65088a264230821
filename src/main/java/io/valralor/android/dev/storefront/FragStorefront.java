/*
 * Shows the storefront as a list of issues fetched from the backend's getStorefront method, with
 * the active filter from ActMain sent as a POST parameter. A successful result is cached under a
 * filter-specific key and parsed; a failed or empty result falls back to that cache when offline
 * support is on. Parsing drops issues outside the supported app-version range, binds the rest to
 * the list, loads the header image and, for multi-issue storefronts, fetches the filter list that
 * makes the filter menu item visible. Tapping an issue opens the reader if it can be downloaded
 * and a details dialog otherwise. Results from the dialogs and the reader come back through
 * onActivityResult and either reload the storefront or reopen an issue.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.strorefront.EntityFilterItem;
import io.valralor.android.dev.models.strorefront.EntityStorefront;
import io.valralor.android.dev.models.strorefront.EntityStorefrontIssue;
import io.valralor.android.dev.offline.OfflineWorker;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.utils.Strings;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.util.HashMap;
import java.util.Iterator;

import rs.telenor.kontakt.R;

public class FragStorefront extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "FragStorefront";
    private static final String STOREFRONT_METHOD = "getStorefront";
    /**
     * Request codes are passed to setTargetFragment or startActivityForResult and matched again in
     * onActivityResult to tell which dialog or the reader is returning.
     */
    private static final int ISSUE_DETAILS_DIALOG_REQUEST_ID = 2174;
    private static final int FILTERS_DIALOG_REQUEST_ID = 2175;
    public static final int READER_REQUEST_ID = 2176;
    private static final String CACHE_FOLDER = "SF";
    /**
     * Set on every successful parse, from the network or the cache; the click handlers index its
     * issues list and assume it is already loaded.
     */
    private EntityStorefront storefront;
    private AbsListView listView;
    private ListAdapter adapter;
    private ProgressBar progressBar;
    private ImageView imageStorefrontHeader;
    private MenuItem menuItemFilter;
    private Downloader downloader;
    private OnFragmentInteractionListener listener;
    private SwipeRefreshLayout swipeView;
    /**
     * Source of the header image last handed to Glide, so a refresh with the same header does not
     * reload the image.
     */
    private String previousStorefrontHeaderSrc = null;

    public static FragStorefront newInstance() {
        return new FragStorefront();
    }

    public FragStorefront() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The load starts here in onCreate, before onCreateView has built the views that the
        // response callbacks hide, stop refreshing and fill.
        downloader = Downloader.getInstance(getActivity().getApplicationContext());
        loadStorefrontData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storefront, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Long press opens the details dialog even for downloadable issues, and is wired only when
        // this resource flag is set.
        if(getResources().getBoolean(R.bool.storefront_longpress))
            listView.setOnItemLongClickListener(this);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipeView.setColorScheme(R.color.primary, R.color.primary);
        swipeView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh reruns the same request; the spinner is turned off in
                        // both the success and the error callbacks.
                        swipeView.setRefreshing(true);
                        loadStorefrontData();

                    }
                }
        );

        imageStorefrontHeader = (ImageView) view.findViewById(R.id.storefrontHeader);
        imageStorefrontHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception, such as storefront still being null because nothing has
                    // loaded, is caught and logged, so a tap before data arrives does nothing.
                    if(storefront.storefrontHeader != null) {
                        // An "open_issue" header opens the matching issue inside the app, and any
                        // other header type with an href opens that link in an external viewer.
                        if( storefront.storefrontHeader.headerType.equals("open_issue") ) {
                            openIsssueByUDID(storefront.storefrontHeader.magazineIssueUDID);
                        } else if (storefront.storefrontHeader.href != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storefront.storefrontHeader.href));
                            getActivity().startActivity(browserIntent);
                        }
                    }
                } catch (Exception Ex) {
                    Log.e(TAG, "Error on storefrontheader click: " + Ex.getMessage());
                }
            }
        });
        return view;
    }


    private void hideProgressBar() {
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * Builds the URL from the backend base, the method name, App.screenURLparams and the locale,
     * then queues a POST through the shared Downloader.
     */
    public void loadStorefrontData() {

        final ActMain activity = (ActMain) getActivity();
        String mURLRemoteText = getResources().getString(R.string.url_backend) + STOREFRONT_METHOD;

        mURLRemoteText = mURLRemoteText + "?" + App.screenURLparams + "&lang=" + App.getLocale();
        HashMap<String, String> postParams = new HashMap<>();
        // With no filter selected the POST body is empty and the backend returns the unfiltered
        // storefront.
        if(activity.filterJSON != null)
            postParams.put("filter", activity.filterJSON);

        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(mURLRemoteText, Request.Method.POST, null, postParams,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        hideProgressBar();
                        swipeView.setRefreshing(false);

                        if(response.result != null) {
                            // The raw result JSON is cached before parsing, so the cached copy is
                            // whatever the server sent, including issues that parsing later
                            // removes.
                            saveToCache(response.result.toString());
                            parseStorefrontData(response.result);
                        } else {
                            // A response with no result is handled like a network error and falls
                            // back to the last cached storefront for the current filter.
                            readFromCache();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressBar();
                Log.e(TAG, "response error: " + error.toString());
                swipeView.setRefreshing(false);
                readFromCache();
            }
        });
        downloader.add(req);
    }

    // Cache key depends on the active filter, so each filter gets its own cache entry.
    private String getKey() {
        String key = CACHE_FOLDER;
        try {
            ActMain activity = (ActMain) getActivity();
            // The filter JSON's hashCode is written in base 36, so a filter string "a" (hashCode
            // 97 = 2×36 + 25) gives key "SF_2p", and a negative hash keeps its minus sign.
            if (activity.filterJSON != null)
                key = key + "_" + Integer.toString(activity.filterJSON.hashCode(), 36);
        } catch (Exception e) {
            Log.e(TAG, "error getting storefront filter: " + e.toString());
        }
        return key;
    }

    /**
     * Returns true only when offline support is on and a cached entry exists for the current key;
     * the cached string goes through the same parseStorefrontData path as live data.
     */
    private boolean readFromCache() {
        boolean loaded = false;
        if (App.offlineSupport) {
            String cache = OfflineWorker.readStringFromCache(CACHE_FOLDER, getKey());
            if (cache != null) {
                Log.e(TAG, "from cache");
                Gson gson = new Gson();
                JsonElement element = gson.fromJson(cache, JsonElement.class);
                parseStorefrontData(element);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Returns false and stores nothing when offline support is off; otherwise it reports true
     * without checking the outcome of the write.
     */
    private boolean saveToCache(String data) {
        boolean saved = false;
        if (App.offlineSupport) {
            saved = true;
            OfflineWorker.saveStringToCache(CACHE_FOLDER, getKey(), data);
        }
        return saved;
    }

    // Drops issues whose app version is outside the range this build supports.
    private void preprocessIssues() {
        int min = getResources().getInteger(R.integer.app_version_min);
        int max = getResources().getInteger(R.integer.app_version_max);

        // The iterator's remove is used because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException. With a range of 3 to 5, issues at versions
        // 2 and 6 are dropped and 3 and 5 are kept.
        Iterator<EntityStorefrontIssue> iterator = storefront.issues.iterator();
        while (iterator.hasNext()) {
            EntityStorefrontIssue issue = iterator.next();

            if ((issue.appVersion < min) || (issue.appVersion > max)) {
                iterator.remove();
            }
        }

    }

    private void setStorefrontHeader() {
        try {
            // Glide is asked to load only when the header has a source and it differs from the one
            // loaded last, according to Strings.compare.
            if(storefront.storefrontHeader.src != null && !Strings.compare(previousStorefrontHeaderSrc, storefront.storefrontHeader.src)) {
                previousStorefrontHeaderSrc = storefront.storefrontHeader.src;
                Glide.with(getActivity()).load(storefront.storefrontHeader.src)
                    .into(imageStorefrontHeader);
            }
        } catch(Exception e) {
            Log.e(TAG,"error storefront header " + e.toString());
        }
    }

    private void parseStorefrontData(JsonElement je) {
        try {
            Gson gson = new Gson();
            // Gson maps the result element onto EntityStorefront; a JSON null yields a null
            // storefront, which is only logged and leaves the current list in place.
            storefront = gson.fromJson(je, EntityStorefront.class);
            if (storefront != null) {
                // Filtering has to come before the adapter is built, because onItemClick and
                // onItemLongClick index storefront.issues by list position and need the adapter to
                // hold that same list.
                preprocessIssues();
                adapter = new AdapterStorefrontIssues(getActivity(), storefront.issues);
                listView.setAdapter(adapter);

                setStorefrontHeader();

                // Sets the activity-wide multiIssue flag, which onCreateOptionsMenu reads to
                // decide whether to show the filter item, then requests the filter definitions.
                if (storefront.multiIssue > 0) {
                    ((ActMain) getActivity()).multiIssue = true;
                    getFilters();
                }
                // Runs after every parse, so an issue requested from a notification can be opened
                // once the list that holds it is loaded.
                checkIfOpenedFromNotification();
            } else {
                Log.e(TAG, "storefront data IS NULL !");
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.toString());
        }
    }

    public void checkIfOpenedFromNotification() {
        ActMain activity = (ActMain) getActivity();
        // openIssueID of -1 means nothing is pending; resetting it afterwards makes sure a later
        // refresh does not open the issue again.
        if (activity.openIssueID != -1) {
            openIsssueByUDID(activity.openIssueID);
            activity.openIssueID = -1;
        }
    }

    public void getFilters() {
        String uri = getResources().getString(R.string.url_backend) + "getFilter";
        uri = uri + "?lang=" + App.getLocale();

        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(uri, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A JSON-RPC error only shows a toast with the text for its error code,
                        // while transport failures are only logged.
                        if(response.result == null) {
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            parseFilters(response.result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"error message: "+ CommError.volleyErrorToString(error));
            }
        });
        downloader.add(req);
    }

    private void parseFilters(JsonElement resultElement) {
        try {
            Gson gson = new Gson();
            ((ActMain)getActivity()).filters = gson.fromJson(resultElement, EntityFilterItem[].class);
            // menuItemFilter is set only in onCreateOptionsMenu; if the menu has not been created
            // yet, the exception this causes is caught and logged below.
            menuItemFilter.setVisible(true);
        }catch (Exception e){
            Log.e(TAG, "parse filters error: " + e.toString() + " " + e.getLocalizedMessage() + " " + e.getStackTrace().toString());
        }
    }
    @Override
    public void onItemClick (AdapterView < ? > parent, View view,int position, long id){
        final EntityStorefrontIssue issue = storefront.issues.get(position);
        openIssue(issue);
    }

    public void openIsssueByUDID(int magazineIssueUDID) {
        // Scans the whole list and calls openIssue for every issue whose UDID matches; if none
        // matches, nothing happens.
        int i, j = storefront.issues.size();

        for (i = 0; i < j; i++) {
            if (magazineIssueUDID == storefront.issues.get(i).magazineIssueUDID) {
                final EntityStorefrontIssue issue = storefront.issues.get(i);
                openIssue(issue);
            }
        }
    }

    private void openIssue(EntityStorefrontIssue issue) {
        // Downloadable issues go straight to the reader; the rest show the details dialog, which
        // presumably lets the user act on the issue before a reload.
        if (issue.canDownload) {
            String title, subtitle;
            int itemStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);

            // For books the issue number is the title and the magazine title the subtitle.
            // Otherwise storefront_item_style 1 uses magazine title and number, and any other
            // style uses retailer and number.
            if (issue.isBook == 1) {
                title = issue.magazineIssueNumber;
                subtitle = issue.magazineTitle;
            } else {
                if(itemStyle == 1) {
                    title = issue.magazineTitle;
                    subtitle = issue.magazineIssueNumber;
                } else {
                    title = issue.retailer;
                    subtitle = issue.magazineIssueNumber;
                }
            }

            Intent intent = new Intent(getActivity(), ActReader.class);
            // The UDID is widened to long here and narrowed back to int in onActivityResult when
            // the reader asks for a restart.
            intent.putExtra("id", (long) issue.magazineIssueUDID);
            intent.putExtra("title", title);
            intent.putExtra("subtitle", subtitle);
            startActivityForResult(intent, READER_REQUEST_ID);
       } else {
            displayDetails(issue);
        }

    }

    private void displayDetails(EntityStorefrontIssue issue) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one details dialog is open at a time.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = FragIssueDetails.newInstance();
        // Making this fragment the target lets the dialog report RESULT_OK to onActivityResult
        // with ISSUE_DETAILS_DIALOG_REQUEST_ID, which reloads the storefront.
        newFragment.setTargetFragment(this, ISSUE_DETAILS_DIALOG_REQUEST_ID);
        Bundle args = new Bundle();
        args.putString("title", issue.magazineIssueNumber + " " + issue.magazineTitle);
        args.putLong("id", issue.magazineIssueUDID);
        // This second put uses the same "title" key, so the dialog receives the magazine title
        // alone and not the combined number and title set just above.
        args.putString("title", issue.magazineTitle);
        args.putString("issue", issue.magazineIssueNumber);
        args.putString("releaseDate", issue.releaseDate);
        args.putString("thumb", issue.frontPageURL);
        args.putString("price", issue.price);
        args.putString("currency", issue.currency);
        args.putBoolean("hasTeaser", issue.hasTeaser);
        args.putBoolean("canDownload", issue.canDownload);
        newFragment.setArguments(args);

        newFragment.show(ft, "dialog");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
        final EntityStorefrontIssue issue = storefront.issues.get(position);
        displayDetails(issue);
        // Returning true consumes the long press, so the normal click handler does not also open
        // the issue.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        if (requestCode == ISSUE_DETAILS_DIALOG_REQUEST_ID && resultCode == Activity.RESULT_OK) {

            loadStorefrontData();
        }

        if (requestCode == FILTERS_DIALOG_REQUEST_ID && resultCode == Activity.RESULT_OK) {

            loadStorefrontData();
        }

        if (requestCode == READER_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            // The reader can ask to reopen an issue by returning restart=true with its id; a
            // missing id defaults to -1 and is ignored.
            boolean restart = i.getBooleanExtra("restart", false);
            long id = i.getLongExtra("id", -1);
            if(restart && (id!=-1)) {
                openIsssueByUDID((int) id);
            }


        }

    }

    public void setEmptyText(CharSequence emptyText) {
        View emptyView = listView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public interface OnFragmentInteractionListener {
        void onStorefrontItemInteraction(String str);
    }

    public void onSelectedFilters() {
        Log.e(TAG, "SelectedFilters");
    }

    private void sendScreenView() {
        Tracker appTracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName("Storefront");
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onStart() {
        super.onStart();
        sendScreenView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.storefront, menu);
        menuItemFilter = menu.findItem(R.id.action_filter);
        final ActMain activity = (ActMain) getActivity();

        // The filter item starts hidden unless a multi-issue storefront has already been parsed;
        // parseFilters shows it once the filter list arrives.
        if (!activity.multiIssue) {
            menuItemFilter.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            openFilters();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFilters() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = FragFiltersDialog.newInstance();
        // FILTERS_DIALOG_REQUEST_ID routes the dialog's OK result to onActivityResult, which
        // reloads the storefront with the filter now stored on ActMain.
        newFragment.setTargetFragment(this, FILTERS_DIALOG_REQUEST_ID);
        Bundle args = new Bundle();

        newFragment.setArguments(args);
        newFragment.show(ft, "filters");
    }
}
