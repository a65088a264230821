/*
 * Checks ActMain's storefront screens under Robolectric against the shared BackendServer: the
 * native issue list, filters, the details dialog, the web storefront, the section tabs and the WAI
 * JavaScript bridge. Small helpers wait for asynchronous loading. list waits for an adapter with
 * an exact row count, and web waits for HTML loaded with a base URL. Other helpers read state the
 * UI keeps private by reflection. Several tests stop the server to check offline behaviour and
 * restart it in finally, so later tests find one running.
 */
package io.valralor.android.dev.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.models.strorefront.EntityStorefront;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import rs.telenor.kontakt.R;
import stub.BackendServer;

/** J2 issue list, J3 filters, J4 details, J5 web storefront, J6 section tabs, J7 bridge. */
public class StorefrontTest extends AppRun {
    /**
     * Filter JSON for the books category; BackendServer reads it from the form field filter and
     * keeps only issues whose data equals every key given.
     */
    private static final String BOOKS = "{\"category\":\"books\"}";

    private static AbsListView list(ActMain a, int count) {
        // Waiting for the exact count, not just for an adapter, is what tells an old list from the
        // reloaded one after a filter or refresh.
        waitFor(() -> {
            AbsListView l = a.findViewById(android.R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == count;
        });
        return a.findViewById(android.R.id.list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Only requests logged at or after index from are searched, so a test can ignore what earlier
     * tests sent to the same server; the joined toString can also match a part that spans two
     * entries.
     */
    private static boolean requested(int from, String part) {
        return server.requests().subList(from, server.requests().size()).toString().contains(part);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found and throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static DialogFragment dialog(ActMain a, String tag) {
        // A DialogFragment is added through a fragment transaction that completes later, so the
        // tag is polled until it resolves.
        waitFor(() -> a.getFrgManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getFrgManager().findFragmentByTag(tag);
    }

    /** Pulls the list down. */
    private static void pull(ActMain a) throws Exception {
        ((SwipeRefreshLayout.OnRefreshListener) field(a.findViewById(R.id.swipe), "mListener")).onRefresh();
    }

    private static ShadowWebView web(ActMain a) {
        int id = R.id.storefront_webview;
        // The storefront content is set with loadDataWithBaseURL, so the wait is for that data,
        // not merely for the view to exist.
        waitFor(() -> a.findViewById(id) != null && shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) a.findViewById(id));
    }

    private static void restartServer() throws Exception {
        // A new BackendServer on the default port replaces the stopped one; it reads the data
        // files again and starts with an empty request log and no purchases.
        server = new BackendServer(BackendServer.DEFAULT_PORT);
        server.start();
    }

    @Test
    public void tapOpensTheReaderOnTheIssue() {
        // from is taken before startApp, so only this test's storefront request is checked for the
        // ss= and lang=sr query parts.
        int from = server.requests().size();
        ActMain a = startApp();
        AbsListView list = list(a, 4);
        assertTrue(requested(from, "POST /api/getStorefront?ss=") && requested(from, "&lang=sr"));
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Vidik magazin 3/2024", text(row, R.id.storefrontItemTitle) + " " + text(row, R.id.storefrontItemSubtitle));
        ImageView cover = row.findViewById(R.id.storefrontItemCover), header = a.findViewById(R.id.storefrontHeader);
        // Cover and header images load asynchronously from BackendServer's img/ placeholder PNGs,
        // so the test waits for both drawables.
        waitFor(() -> cover.getDrawable() != null && header.getDrawable() != null);

        // Tapping the free issue 101 opens the reader at once, unlike the paid 104, whose tap
        // opens details.
        list.performItemClick(null, 0, 101);
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(101, reader.getLongExtra("id", 0));   // the long the reader reads
        // Setting up the reader is what sends getIssue/101; BackendServer answers it without a
        // token because an issue with no price can always be downloaded.
        Robolectric.buildActivity(ActReader.class, reader).setup();
        waitFor(() -> requested(from, "GET /api/getIssue/101?"));
    }

    @Test
    public void headerOpensItsIssueOrItsLink() throws Exception {
        ActMain a = startApp();
        list(a, 4);
        View header = a.findViewById(R.id.storefrontHeader);
        header.performClick();   // open_issue: the newest issue, 101
        assertEquals(101, shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
        // The header data is the model held in the private storefront field of the "storefront"
        // fragment; switching it to a link without reloading shows that each click reads the
        // header type anew.
        EntityStorefront.Header data = ((EntityStorefront) field(a.getFrgManager().findFragmentByTag("storefront"), "storefront")).storefrontHeader;
        data.headerType = "link";
        data.href = "http://localhost:8089/site/about";
        header.performClick();
        assertEquals(data.href, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void filterChoiceReloadsTheListFiltered() throws Exception {
        // With the server down, the first load fails, so no filter list arrives and the filter
        // menu item stays hidden.
        server.stop();   // no storefront yet: no filter item
        ActMain a = startApp();
        // The progress bar going away marks the failed load as finished before the menu is
        // checked.
        waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        MenuItem item = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_filter);
        assertFalse(item.isVisible());
        restartServer();
        pull(a);
        // Waiting on filters rather than on the list ensures the menu item is checked after the
        // filter answer has been handled.
        waitFor(() -> a.filters != null);
        assertTrue(item.isVisible());

        shadowOf(a).clickMenuItem(R.id.action_filter);
        AlertDialog filters = (AlertDialog) dialog(a, "filters").getDialog();
        assertEquals("Knjige", filters.getListView().getAdapter().getItem(1));
        // Position 1 is Knjige, and the list reloaded after the choice holds only issue 103, the
        // one issue matching books.
        filters.getListView().performItemClick(null, 1, 1);
        assertEquals(103, list(a, 1).getAdapter().getItemId(0));
        // The body appears decoded because BackendServer logs form bodies through URLDecoder;
        // index 0 searches everything this server has logged.
        assertTrue(requested(0, "body=filter=" + BOOKS));
    }

    @Test
    public void refreshReloadsAndOfflineShowsTheFiltersOwnCache() throws Exception {
        ActMain a = startApp();
        list(a, 4);
        // filterJSON is set directly instead of through the dialog, so the next pull sends the
        // books filter.
        a.filterJSON = BOOKS;
        pull(a);
        list(a, 1);

        server.stop();
        try {
            a.filterJSON = null;
            pull(a);
            list(a, 4);
            a.filterJSON = BOOKS;
            pull(a);
            list(a, 1);
        } finally {
            restartServer();
        }
    }

    @Test
    public void detailsShowTheIssueOpenReaderOrTeaserAndReloadOnOk() {
        ActMain a = startApp();
        AbsListView list = list(a, 4);
        list.performItemClick(null, 3, 104);   // paid: details, not the reader
        View v = dialog(a, "dialog").getView();
        // A tap on a paid issue starts no activity, which is how the test tells the details dialog
        // from the reader.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Issue number, release date and price are joined so one assertion covers all three fields
        // of 104.
        assertEquals("1/2024 2024-01-10 2.99 EUR", text(v, R.id.issueDetailsIssue) + " "
                + text(v, R.id.issueDetailsReleaseDate) + " " + text(v, R.id.issueDetailsPrice));
        // Read is hidden for a paid issue not yet bought; Preview instead opens the reader in
        // teaser mode, which fetches getTeaserIssue.
        assertEquals(View.GONE, v.findViewById(R.id.issueDetailsRead).getVisibility());
        v.findViewById(R.id.issueDetailsPreview).performClick();
        Robolectric.buildActivity(ActReader.class, shadowOf(a).getNextStartedActivity()).setup();
        waitFor(() -> requested(0, "GET /api/getTeaserIssue/104?"));

        // Waiting for the old dialog to go keeps the next lookup under the same tag from returning
        // it.
        waitFor(() -> a.getFrgManager().findFragmentByTag("dialog") == null);
        // A long click opens details even for the free 101, whose tap goes straight to the reader;
        // returning true consumes the click.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 101));
        v = dialog(a, "dialog").getView();
        assertEquals("", text(v, R.id.issueDetailsPrice));   // free: no price
        assertEquals(View.GONE, v.findViewById(R.id.issueDetailsPreview).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.issueDetailsBuy).getVisibility());
        v.findViewById(R.id.issueDetailsRead).performClick();
        Intent read = shadowOf(a).getNextStartedActivity();
        // preview is read with a default of true, so false proves Read asked for the full issue,
        // not the teaser.
        assertEquals("101 false", read.getLongExtra("id", 0) + " " + read.getBooleanExtra("preview", true));

        // RESULT_OK from the dialog to its target reloads the storefront
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 104);
        DialogFragment d = dialog(a, "dialog");
        int before = server.requests().size();
        // The result is delivered by hand to the target fragment with its own request code; before
        // marks where the reload's getStorefront request must appear.
        d.getTargetFragment().onActivityResult(d.getTargetRequestCode(), Activity.RESULT_OK, null);
        waitFor(() -> requested(before, "getStorefront"));
    }

    @Test
    public void webStorefrontLoadsWithTheBridgeAndItsCacheOffline() throws Exception {
        ActMain a = startApp();
        a.loadStorefrontWebview();
        ShadowWebView web = web(a);
        // BackendServer builds each issue link as a WAI.openIssue call; 101 is free, so its link
        // passes false for preview.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("WAI.openIssue(101,false"));
        WebView old = a.findViewById(R.id.storefront_webview);
        // Returning true means the webview does not navigate itself; the link goes to another
        // activity instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(old, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(a).getNextStartedActivity().getDataString());
        server.stop();
        try {
            a.loadStorefrontWebview();
            // Offline, the reload creates a new webview, so the wait checks that it differs from
            // old; the same HTML then shows the last answer was cached.
            waitFor(() -> a.findViewById(R.id.storefront_webview) != old);
            assertEquals(web.getLastLoadDataWithBaseURL().data, web(a).getLastLoadDataWithBaseURL().data);
        } finally {
            restartServer();
        }
    }

    @Test
    public void bridgeOpensReaderPageBrowserAndFiltersTheList() {
        ActMain a = startApp();
        a.loadStorefrontWebview();
        JSInterfaceStorefront wai = (JSInterfaceStorefront) web(a).getJavascriptInterface("WAI");
        // openIssue's four arguments become the reader intent's id, preview, title and subtitle
        // extras.
        wai.openIssue(104, true, "Vidik specijal", "1/2024");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), i.getComponent().getClassName());
        assertEquals("104 true Vidik specijal 1/2024", i.getLongExtra("id", 0) + " " + i.getBooleanExtra("preview", false)
                + " " + i.getStringExtra("title") + " " + i.getStringExtra("subtitle"));
        // openWebPage passes its id as a string to ActReaderWebPage, while url opens the address
        // with ACTION_VIEW.
        wai.openWebPage("301");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActReaderWebPage.class.getName() + " 301", i.getComponent().getClassName() + " " + i.getStringExtra("id"));
        wai.url("https://example.com/");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/", i.getAction() + " " + i.getDataString());

        // Each clear, with "" and then with null, follows a filtered list of one, so a clear that
        // did nothing would fail the count of four.
        wai.filter(BOOKS);
        assertEquals(103, list(a, 1).getAdapter().getItemId(0));
        wai.filter("");
        assertNull(a.filterJSON);
        list(a, 4);
        wai.filter(BOOKS);
        list(a, 1);
        wai.filter(null);
        assertNull(a.filterJSON);
        list(a, 4);
    }

    @Test
    public void tabsShowHtmlWithTheBridgeAndWebPagesWithTheirCss() {
        ActMain a = startApp();
        // Two menu sections give two tabs and two pages: one html section and one webview section,
        // as BackendServer's homePage answers them.
        a.loadStorefrontMoments();
        TabLayout tabs = tabs(a);
        assertEquals("Izdvojeno Vesti", ((TextView) tabs.getTabAt(0).getCustomView()).getText() + " "
                + ((TextView) tabs.getTabAt(1).getCustomView()).getText());
        ViewPager pager = a.findViewById(R.id.page_container);
        waitFor(() -> pager.getChildCount() == 2);

        ShadowWebView html = page(pager, 0), web = page(pager, 1);
        // An html section loads its html with the WAI bridge attached, so its links can call the
        // app.
        assertTrue(html.getLastLoadDataWithBaseURL().data.startsWith("<h2>Izdvojeno</h2>"));
        assertTrue(html.getJavascriptInterface("WAI") instanceof JSInterfaceStorefront);
        // A webview section loads with its site URL as base and the section's css in a style tag,
        // and gets no bridge.
        assertEquals("http://localhost:8089/site/section/12", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<style type=\"text/css\">body{background:#fafafa"));
        assertNull(web.getJavascriptInterface("WAI"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(null, "https://example.com/vesti"));
        // The SESSION extra marks a Custom Tabs intent, so link taps inside a webview section open
        // a custom tab.
        Intent tab = shadowOf(a).getNextStartedActivity();   // a custom tab
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION") && tab.getDataString().endsWith("/vesti"));
    }

    private static TabLayout tabs(ActMain a) {
        // The tab layout may exist before the menu answer has filled it, so the wait is for two
        // tabs.
        waitFor(() -> a.findViewById(R.id.tabs) != null && ((TabLayout) a.findViewById(R.id.tabs)).getTabCount() == 2);
        return a.findViewById(R.id.tabs);
    }

    private static ShadowWebView page(ViewPager pager, int index) {
        ShadowWebView web = shadowOf((WebView) pager.getChildAt(index).findViewById(R.id.webView));
        // Each page loads its content on its own, so each page's webview is waited on separately.
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        return web;
    }

    @Test
    public void menuErrorsShowTheirTextAndRetryLoadsAgain() throws Exception {
        ActMain a = startApp();
        // BackendServer rejects any language other than sr or en with code 2 on every call, which
        // the app shows as the error_code_parameter toast.
        App.setLocale("de");   // not a backend language: error 2
        a.loadStorefrontMoments();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.error_code_parameter), ShadowToast.getTextOfLatestToast());
        // The locale goes back to sr before the offline check, so the retry succeeds and later
        // tests start in sr.
        App.setLocale("sr");

        server.stop();
        a.loadStorefrontMoments();
        // With the server stopped, the load fails to connect and shows a snackbar; its action
        // retries, and that succeeds only after restartServer, which tabs(a) then waits for.
        waitFor(() -> a.findViewById(R.id.snackbar_action) != null);
        assertEquals(a.getString(R.string.error_no_connection), text(a.getWindow().getDecorView(), R.id.snackbar_text));
        restartServer();
        a.findViewById(R.id.snackbar_action).performClick();
        tabs(a);
    }
}
