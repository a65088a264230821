/*
 * Shows one catalog issue as a swipeable pager of pages with a side contents list, fetching the
 * issue JSON from the backend and falling back to a stored offline copy when the request fails.
 * onCreate reads the id, preview flag, title, subtitle and saved page from saved state or the
 * launching intent, sets up the pager and contents list, then calls loadIssueData. Both the
 * network and offline paths end in parseIssueData, which fills the shared issue field that nearly
 * every other method reads. The reading position is written to preferences on pause and restored
 * after parsing. Changing text size or colour stores the choice and finishes with a restart
 * result.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.comments.ActComments;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.reader.EntityIssue;
import io.valralor.android.dev.models.reader.EntityIssuePage;
import io.valralor.android.dev.offline.OfflineIndex;
import io.valralor.android.dev.offline.OfflineService;
import io.valralor.android.dev.offline.OfflineWorker;
import io.valralor.android.dev.ui.CustomActivity;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Connectivity;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.io.File;

import rs.telenor.kontakt.R;

public class ActReader extends CustomActivity implements FragReaderPage.OnFragmentInteractionListener {

    private static final String TAG = "ActReader";
    /**
     * Name of the preferences file holding "variation", "color" and the per-issue reading
     * positions "pos_<id>" and "pos_<id>_a".
     */
    public static final String PREFERENCES_READER = "reader";
    /**
     * File name of the cached issue JSON inside the "i_<id>" folder; checkOffline and loadOffline
     * both build their paths from it.
     */
    public static final String OFFLINE_FILENAME_JSON_ISSUE = "data";

    /**
     * Backend method names appended to the base URL in getIssueDownloadUrl, chosen by the preview
     * flag.
     */
    private static final String GET_ISSUE_METHOD = "getIssue";
    private static final String GET_PREVIEW_METHOD = "getTeaserIssue";

    /**
     * Upper bound the pager's offscreen limit grows towards for ordinary issues; it starts at 1
     * and onPageSelected raises it by one per page change.
     */
    private static final int CACHE_PAGE_LIMIT = 5;
    /**
     * Lower bound used instead when the issue is reflowed.
     */
    private static final int REFLOW_CACHE_PAGE_LIMIT = 2;

    private AdapterReaderPages pageAdapter = null;
    private ListAdapter contentAdapter;
    private ViewPager pager = null;
    private LinearLayout contentHolder;
    private AbsListView contentListView;
    private ActionBar actionBar;
    private Downloader downloader;
    /**
     * Zero-based pager index from saved state, or -1 when none was saved, which parseIssueData
     * treats as no jump.
     */
    private int savedPage;
    private boolean preview;

    public long catalogID;
    public int pagesCnt;
    /**
     * Copied from the parsed issue; a non-zero value selects the reflow cache bound in
     * onPageSelected.
     */
    public int isReflow;
    /**
     * Current reading colour; for books it is read from preferences in parseIssueData and
     * setMenuVisibility.
     */
    public String color = "white";
    /**
     * 1 marks a book, which switches position saving and restoring to word ordinals and shows the
     * size and colour menu.
     */
    public int isBook;

    private String title;
    private String subtitle;
    /**
     * Article id last selected by highlightArticle.
     */
    private int previousSelectedArticle;
    /**
     * Stays null until parseIssueData succeeds; onOptionsItemSelected and onPrepareOptionsMenu
     * check for null before using it.
     */
    public EntityIssue issue;

    private SharedPreferences sharedPref;

    /**
     * Captured in onPrepareOptionsMenu and null before that, which is why setMenuVisibility runs
     * from both the menu and parseIssueData and catches exceptions.
     */
    private MenuItem menuItemContents;
    private MenuItem menuItemSize;
    private MenuItem menuDownload;
    private MenuItem menuDelete;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", catalogID);
        outState.putBoolean("preview", preview);
        outState.putString("title", title);
        outState.putString("subtitle", subtitle);
        // Zero-based index; onCreate restores it into savedPage, which parseIssueData jumps to.
        outState.putInt("savedPage", pager.getCurrentItem());
    }

    /**
     * The order of steps matters: pages are added to the adapter before it is set on the pager,
     * and pagesCnt is set before setSubtitle(1) reads it. Any exception, including an empty page
     * list reaching setSubtitle or sendScreenView, closes the activity through
     * closeWithErrorLoading.
     */
    private void parseIssueData(JsonElement resultElement) {
        try {
            Gson gson = new Gson();
            issue = gson.fromJson(resultElement, EntityIssue.class);
            if (issue != null) {
                isReflow = issue.isReflow;
                isBook = issue.isBook;
                // a book's pages are built in the saved colour as soon as the pager gets them
                if (isBook == 1)
                    color = sharedPref.getString("color", "white");
                if (title.equals("") && title.equals("")){
                    // no title was passed in - take it from the issue
                    title = issue.prospectName;
                    subtitle = issue.prospectLabel;
                    actionBar.setTitle(title);
                    actionBar.setSubtitle(subtitle);
                }
                // Registers one adapter page per index; the adapter gets only the index, and the
                // page content comes from the issue.
                for (int i = 0; i < issue.pages.size(); i++) {
                    pageAdapter.addPage(i);
                }
                // A positive numberOfPages wins over the list size, e.g. numberOfPages 0 with 40
                // pages gives 40, while numberOfPages 120 with 40 pages gives 120, so the subtitle
                // total can exceed the pages actually present.
                if (issue.numberOfPages > 0)
                    pagesCnt = issue.numberOfPages;
                else
                    pagesCnt = issue.pages.size();

                // Shows the printed number of the first page, e.g. subtitle "Spring (3/120)" when
                // page one is printed as 3.
                setSubtitle(1);
                pager.setAdapter(pageAdapter);

                contentAdapter = new AdapterReaderContent(this, issue.articles, catalogID);
                contentListView.setAdapter(contentAdapter);
                sendScreenView(0);

                // all data received - update menu icons
                setMenuVisibility();
                // savedPage from rotation is applied first, then a stored preference position,
                // when present, overrides it.
                if(savedPage != -1)
                    pager.setCurrentItem(savedPage);

                // For catalogID 42 this reads "pos_42", and books also read the article id from
                // "pos_42_a".
                String positionKey = "pos_" + catalogID;
                long position = sharedPref.getLong(positionKey, -1);
                if(position != -1){
                    if(isBook == 1){
                        long article = sharedPref.getLong(positionKey+"_a", -1);
                        scrollToWord(position, article);
                    } else {
                        try{
                            // Non-book positions are stored 1-based by savePosition, so a saved 5
                            // becomes pager item 4.
                            pager.setCurrentItem((int)position-1);
                        } catch(Exception e){
                            Log.e(TAG, "error scrolling to page");
                        }
                    }

                }

                // The progress bar is hidden only after a successful parse; on failure the
                // activity closes instead.
                ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
                progressBar.hide();

                // Runs last so the page annotations are computed from the fully loaded lists.
                createToc();
            } else {
                closeWithErrorLoading();
            }
        } catch (Exception e) {
            Log.e(TAG, "error parsing data: " + e.toString());
            closeWithErrorLoading();
        }
    }

    /**
     * Scans pages in order and jumps to the first one whose article id matches and whose word
     * range contains the position, with the end excluded. Example: a page covering words 100 to
     * 250 matches 100 and 249, while 250 falls to the next page. When nothing matches the pager
     * stays where it is.
     */
    private void scrollToWord(long position, long article) {
        int pageCnt = issue.pages.size();
        for(int i=0; i<pageCnt; i++){
            if(article != issue.pages.get(i).articleID)
                continue;

            if(position >= issue.pages.get(i).ordWordStart && position < issue.pages.get(i).ordWordEnd){
                try{
                    pager.setCurrentItem(i);
                } catch(Exception e){
                    Log.e(TAG, "error scrolling to page");
                }
                break;
            }
        }

    }

    /**
     * reset menu options to correct visibility and set current values
     */
    private void setMenuVisibility() {
        try {
            if (issue.articles.size() < 1)
                menuItemContents.setVisible(false);

            if (issue.isBook == 1) {
                menuItemSize.setVisible(true);
                // The defaults "medium" and "white" must stay the same as in loadIssueData,
                // parseIssueData and the color field.
                String variation = sharedPref.getString("variation", "medium");

                // Any stored value other than "small" or "large" marks the medium item.
                int i = R.id.ic_sizeMedium;
                if (variation.equals("small"))
                    i = R.id.ic_sizeSmall;
                else if (variation.equals("large"))
                    i = R.id.ic_sizeLarge;

                // Resolves the theme's ic_done drawable to use as the checkmark; recycle returns
                // the TypedArray once the drawable is read.
                int[] attrs = new int[]{R.attr.ic_done};
                TypedArray ta = obtainStyledAttributes(attrs);
                Drawable drawableFromTheme = ta.getDrawable(0);
                ta.recycle();

                menuItemSize.getSubMenu().findItem(i).setIcon(drawableFromTheme);

                // Also refreshes the color field so it matches what the menu shows.
                color = sharedPref.getString("color", "white");
                i = R.id.ic_colorLight;
                if (color.equals("black"))
                    i = R.id.ic_colorDark;
                else if (color.equals("sepia"))
                    i = R.id.ic_colorSepia;

                menuItemSize.getSubMenu().findItem(i).setIcon(drawableFromTheme);
            }

            // Test and preview issues cannot be stored offline; because onPrepareOptionsMenu calls
            // this after checkOffline, this overrides the visibility checkOffline set.
            if(issue.isTest == 1 || preview){
                android.util.Log.e(TAG, "disable offline - test or preview");
                menuDownload.setVisible(false);
                menuDelete.setVisible(false);
            }


        } catch (Exception e) {
            android.util.Log.e(TAG, "error setting menu visibility");
        }
    }

    /**
     * Only for issues navigated by page, the contents panel is set to 180dp converted to pixels,
     * e.g. 360 px at density 2.0.
     */
    private void setWidthOfTOC() {
        try{
            if(issue.navByPage == 1){
                ViewGroup.LayoutParams params = contentHolder.getLayoutParams();
                params.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                contentHolder.setLayoutParams(params);
            }
        } catch(Exception e){
            android.util.Log.e(TAG, "error set TOC width: "+e.getMessage());
        }
    }

    /**
     * Width is set synchronously, then the page annotations are computed on a background thread.
     */
    private void createToc() {
        setWidthOfTOC();

        // description of pages in TOC -> Page x/x, Page x/x ...
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                int articleCnt = issue.articles.size();
                int previousArticle = -1;
                int articlePage = 1;
                int startFrom = 0;
                for(int i=0; i<issue.pages.size(); i++){
                    for(int j=startFrom; j<articleCnt; j++){
                        if(issue.pages.get(i).articleID != issue.articles.get(j).articleID)
                            continue;

                        issue.pages.get(i).articlePosition = j;

                        if(previousArticle == j)
                            articlePage++;
                        else {
                            previousArticle = j;
                            articlePage = 1;
                            startFrom = j;
                        }
                        issue.pages.get(i).articlePage = articlePage;
                        break;
                    }
                }

                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Takes a 1-based page number and switches without animation on the UI thread.
     */
    public void jumpToPage(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(id - 1, false);
            }
        });
    }

    private void closeWithErrorLoading() {
        Toast.makeText(getApplicationContext(), R.string.error_loading_issue, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Builds base URL + method + "/" + id + "?" + screen parameters, then the optional variation
     * and the locale. Example: id "42", not preview, variation "small" gives base +
     * "getIssue/42?<screen params>&variation=small&lang=<locale>".
     */
    public static String getIssueDownloadUrl(String catalogID, boolean preview, String variation){
        String url = App.getContext().getResources().getString(R.string.url_backend);

        if (preview) {
            url += GET_PREVIEW_METHOD;
        } else {
            url += GET_ISSUE_METHOD;
        }
        url += "/" + catalogID;
        url += "?" + App.screenURLparams;
        if (variation != null)
            url += "&variation=" + variation;


        url += "&lang=" + App.getLocale();

        return url;
    }

    private void loadIssueData() {
        // Defaults to "medium", so the variation parameter is always sent from here.
        String variation = sharedPref.getString("variation", "medium");

        String url = getIssueDownloadUrl(Long.toString(catalogID), preview, variation);

        ProtectedRequest sReq = new ProtectedRequest<EntityJsonRpcResponse>(url,
                Request.Method.GET, null, null, new Response.Listener<EntityJsonRpcResponse>() {
            @Override
            public void onResponse(EntityJsonRpcResponse response) {
                // A reply without a result carries an error code; it is shown and the activity
                // closes without trying the offline copy.
                if (response.result == null) {
                    Toast.makeText(getApplicationContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    parseIssueData(response.result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                // Only transport errors try the offline copy; when offline support is off or
                // nothing is cached, the activity closes.
                if(!loadOffline()){
                    finish();
                }
            }
        });

        downloader.add(sReq);
    }

    /**
     * Folder name under the app's files directory, e.g. "i_42".
     */
    private String offlineDir(){
        return "i_" + catalogID;
    }

    private boolean loadOffline(){
        boolean res = false;
        if(!App.offlineSupport)
            return false;

        String cache = OfflineWorker.readStringFromCache(offlineDir(), OFFLINE_FILENAME_JSON_ISSUE);
        if(cache == null){
            Log.e(TAG, "not in cache");
        } else {
            Log.e(TAG, "from cache");
            Gson gson = new Gson();
            // The cached text is parsed back into a JsonElement so the same parseIssueData path is
            // used; true is returned even if parsing then closes the activity.
            JsonElement element = gson.fromJson(cache, JsonElement.class);
            parseIssueData(element);
            res = true;
        }

        return res;
    }

    /**
     * Expects a 1-based page and shows that page's printed pageNumber, not its index.
     */
    private void setSubtitle(int page) {
        int pageNo = issue.pages.get(page - 1).pageNumber;

        actionBar.setSubtitle(subtitle + " (" + pageNo + "/" + pagesCnt + ")");
    }

    private void initArticles() {
        contentHolder = (LinearLayout) findViewById(R.id.articles_holder);
        contentListView = (AbsListView) findViewById(R.id.articles_list);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.setSelected(true);
                int firstPageOfArticle = -1;
                int pageCnt = issue.pages.size();

                for (int p = 0; p < pageCnt; p++) {
                    EntityIssuePage page = issue.pages.get(p);
                    // The clicked row's id is compared with page article ids, so the loop finds
                    // the first page of that article.
                    if (page.articleID == id) {
                        firstPageOfArticle = p;
                        break;
                    }
                }

                // jumpToPage expects a 1-based number, hence the +1; the contents panel is hidden
                // whether or not a page was found.
                if (firstPageOfArticle != -1)
                    jumpToPage(firstPageOfArticle + 1);

                hideContent();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        actionBar = getSupportActionBar();
        sharedPref = getSharedPreferences(PREFERENCES_READER, Context.MODE_PRIVATE);

        initArticles();

        // Stays -1 when neither saved state nor extras exist.
        catalogID = -1;

        Bundle b = null;

        // Saved state is preferred over intent extras so a recreated activity gets back the page
        // it was on.
        if(savedInstanceState != null){
            b = savedInstanceState;
        } else if(getIntent().getExtras() != null){
            b = getIntent().getExtras();
        }

        if (b != null){
            catalogID = b.getLong("id");
            preview = b.getBoolean("preview");
            title = b.getString("title");
            subtitle = b.getString("subtitle");
            // Defaults to -1 when absent, as for a fresh launch from an intent.
            savedPage = b.getInt("savedPage", -1);

            if (title == null)
                title = "";
            if (subtitle == null)
                subtitle = "";

            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }

        downloader = Downloader.getInstance(this);

        pageAdapter = new AdapterReaderPages(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        // Disables the pager's own state saving; the position comes back through savedPage and the
        // stored preference instead.
        pager.setSaveEnabled(false);
        pager.setSaveFromParentEnabled(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based while setSubtitle expects 1-based.
                setSubtitle(position + 1);

                // grow the number of cached pages step by step up to the limit
                int cachePages = pager.getOffscreenPageLimit();
                // Example: a reflow issue goes from 1 to 2 on the first page change and stays
                // there; other issues reach 5 after four changes.
                if (isReflow != 0) {
                    if (cachePages < REFLOW_CACHE_PAGE_LIMIT)
                        pager.setOffscreenPageLimit(cachePages + 1);
                } else {
                    if (cachePages < CACHE_PAGE_LIMIT)
                        pager.setOffscreenPageLimit(cachePages + 1);
                }

                highlightArticle();
                sendScreenView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setOffscreenPageLimit(1);

        // Loading starts last because parseIssueData needs the pager, adapter and contents list
        // set up above.
        loadIssueData();
    }

    // select the article of the current page in the open contents list
    private void highlightArticle() {
        // Only does work while the contents panel is shown; the current pager index indexes
        // issue.pages directly.
        if (contentHolder.getVisibility() == View.VISIBLE) {
            int pageID = pager.getCurrentItem();
            int articleID = issue.pages.get(pageID).articleID;
            int cntArticles = issue.articles.size();
            for (int i = 0; i < cntArticles; i++) {
                int articleFromList = issue.articles.get(i).articleID;
                if (articleFromList == articleID) {
                    contentListView.requestFocusFromTouch();
                    contentListView.setSelection(i);
                    previousSelectedArticle = articleID;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Comments are hidden when the resource flag disallows them.
            if (!getResources().getBoolean(R.bool.comments_allowed))
                menu.findItem(R.id.ic_comments).setVisible(false);

            menuItemContents = menu.findItem(R.id.ic_content);
            menuItemSize = menu.findItem(R.id.ic_size);

            menuDownload = menu.findItem(R.id.ic_download);
            menuDelete = menu.findItem(R.id.ic_delete);

            // Sets download and delete from the presence of the cached file; setMenuVisibility may
            // then hide both.
            checkOffline();
            // the issue may have arrived before the menu existed
            if (issue != null)
                setMenuVisibility();
        } catch (Exception e) {
            android.util.Log.e(TAG, "error preparing menu");
        }

        return true;
    }

    private void checkOffline() {
        if (!App.offlineSupport){
            menuDownload.setVisible(false);
            menuDelete.setVisible(false);
        } else {
            // The cached data file alone decides the state, showing exactly one of download or
            // delete.
            File rootDir = new File(App.getContext().getFilesDir(), offlineDir());
            File theFile = new File(rootDir, OFFLINE_FILENAME_JSON_ISSUE);
            if (theFile.exists()) {
                menuDownload.setVisible(false);
                menuDelete.setVisible(true);
            } else {
                menuDownload.setVisible(true);
                menuDelete.setVisible(false);
            }
        }
    }

    private void deleteOfflineCache() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete) + "?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File rootDir = new File(App.getContext().getFilesDir(), offlineDir());
                        // Removes the whole issue folder, then calls update on a new OfflineIndex
                        // before flipping the menu back to download.
                        OfflineWorker.deleteRecursive(rootDir);
                        OfflineIndex offlineIndex = new OfflineIndex();
                        offlineIndex.update();
                        menuDownload.setVisible(true);
                        menuDelete.setVisible(false);
                    }

                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "URL + SOMETHING");
        return intent;
    }

    private void showContent() {
        contentHolder.setVisibility(View.VISIBLE);
        highlightArticle();
    }

    private void hideContent() {
        contentHolder.setVisibility(View.GONE);
    }

    private void changeVariation(String variation) {
        // The activity finishes right away with a restart result; the new variation is sent only
        // by the next loadIssueData.
        sharedPref.edit().putString("variation", variation).apply();
        finishWithResult(true);
    }

    private void changeColor(String color) {
        // Colour changes also finish with a restart result, so the new colour is read from
        // preferences on the next load.
        sharedPref.edit().putString("color", color).apply();
        finishWithResult(true);
    }

    private void savePosition(){
        // Preview issues never store a position.
        if(preview) return;

        try{
            // Guards against pause before the issue arrived or with no pages.
            if(pager != null && issue != null && issue.pages.size() != 0){
                int page = pager.getCurrentItem();
                long pos;
                // Books store the word ordinal at the start of the current page. Other issues
                // store the 1-based page position, not the printed pageNumber. The article id
                // under "_a" lets scrollToWord pick the right page.
                if(issue.isBook == 1){
                    // Example: a book page whose words start at 1200 saves 1200; a magazine on
                    // pager item 4 saves 5.
                    pos = issue.pages.get(page).ordWordStart;
                } else {
                    pos = page + 1;
                }

                String positionKey = "pos_" + catalogID;
                sharedPref.edit().putLong(positionKey, pos)
                        .putLong(positionKey+"_a", issue.pages.get(page).articleID)
                        .apply();
            }

        } catch(Exception e){
            android.util.Log.e(TAG, "error saving position");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    private void finishWithResult(boolean restart) {
        // The caller receives "restart" and the catalog id in the result extras.
        Bundle conData = new Bundle();
        conData.putBoolean("restart", restart);
        conData.putLong("id", catalogID);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until data arrives every item, home included, is left to the superclass.
        if (issue == null)
            return super.onOptionsItemSelected(item);

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.ic_content) {
            try {
                if (contentHolder.getVisibility() == View.GONE) {
                    showContent();
                } else {
                    hideContent();
                }
            } catch (Exception e) {
                Log.e(TAG, "error click content: " + e.toString());
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.ic_comments) {
            // Comments open for the article shown on the current page.
            long articleId = issue.pages.get(pager.getCurrentItem()).articleID;

            // open comments for article at current page
            Intent intent = new Intent(this, ActComments.class);
            intent.putExtra("id", articleId);
            startActivity(intent);
        } else if (id == R.id.ic_sizeSmall) {
            changeVariation("small");
        } else if (id == R.id.ic_sizeMedium) {
            changeVariation("medium");
        } else if (id == R.id.ic_sizeLarge) {
            changeVariation("large");
        } else if (id == R.id.ic_colorLight) {
            changeColor("white");
        } else if (id == R.id.ic_colorDark) {
            changeColor("black");
        } else if (id == R.id.ic_colorSepia) {
            changeColor("sepia");
        } else if (id == R.id.ic_download) {
            onDownloadClick();
        } else if (id == R.id.ic_delete) {
            deleteOfflineCache();
        }

        return super.onOptionsItemSelected(item);
    }

    private void onDownloadClick() {
        // On mobile data the download waits for confirmation; on other connections it starts at
        // once.
        if (Connectivity.isConnectedMobile(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.download) + "?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startDownloadService();
                        }

                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            startDownloadService();
        }
    }

    private void startDownloadService() {
        Toast.makeText(getApplicationContext(), getString(R.string.downloading) + "...", Toast.LENGTH_SHORT).show();
        // The service receives the catalog id under "id" and does the download on its own.
        Intent mServiceIntent = new Intent(this, OfflineService.class);
        mServiceIntent.putExtra("id", catalogID);
        startService(mServiceIntent);
    }

    @Override
    public void onWebviewInteraction() {
    }

    // google analytics
    private void sendScreenView(int page) {
        // Builds "<catalogID>_<articleName>/<page in article>", e.g. "42_Intro/2" for the second
        // page of article Intro in issue 42. articlePage stays 0 until createToc has reached the
        // page, so 0 is reported as 1.
        int articlePosition = issue.pages.get(page).articlePosition;
        int currentPage = issue.pages.get(page).articlePage;
        if(currentPage == 0)
            currentPage=1; // first page of article

        String screenName = catalogID + "_" + issue.articles.get(articlePosition).articleName + "/" + currentPage;

        Tracker appTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
