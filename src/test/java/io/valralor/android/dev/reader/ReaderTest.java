package io.valralor.android.dev.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.AppRun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rs.telenor.kontakt.R;

public class ReaderTest extends AppRun {

    /** Taps the issue in the home storefront and runs the reader that the tap starts. */
    public static ActivityController<ActReader> open(ActMain main, long id) {
        AbsListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id)
                list.performItemClick(null, i, id);
        return start(shadowOf(main).getNextStartedActivity());
    }

    static ActivityController<ActReader> start(Intent intent) {
        ActivityController<ActReader> reader = Robolectric.buildActivity(ActReader.class, intent).setup();
        waitFor(() -> reader.get().issue != null || reader.get().isFinishing());
        return reader;
    }

    static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pager);
    }

    /** The HTML the WebView of the current page was given. */
    public static String html(ActReader reader) {
        for (Fragment page : reader.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt("pageIndex") == pager(reader).getCurrentItem())
                return shadowOf((WebView) page.getView().findViewById(R.id.readerPageWebView)).getLastLoadDataWithBaseURL().data;
        throw new AssertionError("no current page");
    }

    private static String lastRequest(String method) {
        List<String> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).contains("/api/" + method + "/"))
                return requests.get(i);
        throw new AssertionError("no " + method);
    }

    @Test
    public void storefrontTapOpensIssueInReader() {
        ActReader reader = open(startApp(), 101).get();

        assertTrue(lastRequest("getIssue").matches("GET /api/getIssue/101\\?ss=\\w+&sd=\\d+&sw=\\d+&sh=\\d+&variation=medium&lang=sr"));
        assertEquals(3, pager(reader).getAdapter().getCount());
        assertEquals("3/2024 (1/3)", reader.getSupportActionBar().getSubtitle());
        String html = html(reader);
        assertTrue(html.contains("img/p101-1_80x106.png\" class=\"pageImg\" id=\"pageThumb\""));
        assertTrue(html.contains("img/p101-1_320x426.png\" class=\"pageImg\" onload"));
        assertTrue(html.contains("onClick=\"WAI.url('https://example.com/vidik');\""));
        WebView webView = pager(reader).getChildAt(0).findViewById(R.id.readerPageWebView);
        assertTrue(shadowOf(webView).getJavascriptInterface("WAI") instanceof JSInterfaceReader);

        pager(reader).setCurrentItem(2);
        assertEquals("3/2024 (3/3)", reader.getSupportActionBar().getSubtitle());
    }

    @Test
    public void contentsListsArticlesJumpsAndMarksCurrent() {
        ActReader reader = open(startApp(), 101).get();
        pager(reader).setCurrentItem(2);

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_content));
        ListView list = reader.findViewById(R.id.articles_list);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.articles_holder).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, list.getSelectedItemPosition());
        waitFor(() -> server.requests().contains("GET /img/a1011.png"));

        list.performItemClick(list.getChildAt(0), 0, 1011);
        assertEquals(0, pager(reader).getCurrentItem());
        assertEquals(View.GONE, reader.findViewById(R.id.articles_holder).getVisibility());
    }

    @Test
    public void positionIsKeptAndBookRestartsInNewVariation() {
        ActMain main = startApp();
        ActivityController<ActReader> magazine = open(main, 101);
        pager(magazine.get()).setCurrentItem(1);
        magazine.pause();
        assertEquals(1, pager(open(main, 101).get()).getCurrentItem());

        ActivityController<ActReader> book = open(main, 103);
        Menu menu = shadowOf(book.get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.ic_size).isVisible());
        assertEquals(8, pager(book.get()).getAdapter().getCount());
        book.get().onOptionsItemSelected(new RoboMenuItem(R.id.ic_colorSepia));
        assertTrue(book.get().isFinishing());
        book.pause();
        shadowOf(main).receiveResult(book.getIntent(), Activity.RESULT_OK, shadowOf(book.get()).getResultIntent());
        book = start(shadowOf(main).getNextStartedActivity());
        assertTrue(html(book.get()).contains("<body class=\"sepia\"><div class='book'><h2>"));

        pager(book.get()).setCurrentItem(4); // words 167..216 of chapter 1032
        book.get().onOptionsItemSelected(new RoboMenuItem(R.id.ic_sizeSmall));
        book.pause();
        shadowOf(main).receiveResult(book.getIntent(), Activity.RESULT_OK, shadowOf(book.get()).getResultIntent());
        book = start(shadowOf(main).getNextStartedActivity());
        assertTrue(lastRequest("getIssue").contains("getIssue/103?") && lastRequest("getIssue").contains("&variation=small&"));
        assertEquals(6, pager(book.get()).getAdapter().getCount());
        assertEquals(2, pager(book.get()).getCurrentItem()); // words 117..196
        assertTrue(html(book.get()).contains("font-size:14px"));
    }

    @Test
    public void previewHidesOfflineAndUnknownIssueCloses() {
        ActMain main = startApp();
        AbsListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 3, 104);
        waitFor(() -> main.getFrgManager().findFragmentByTag("dialog") != null);
        ((android.support.v4.app.DialogFragment) main.getFrgManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.issueDetailsPreview).performClick();
        ActReader preview = start(shadowOf(main).getNextStartedActivity()).get();
        assertTrue(lastRequest("getTeaserIssue").startsWith("GET /api/getTeaserIssue/104?"));
        assertEquals("1/2024 (1/2)", preview.getSupportActionBar().getSubtitle());
        Menu menu = shadowOf(preview).getOptionsMenu();
        assertFalse(menu.findItem(R.id.ic_download).isVisible());
        assertFalse(menu.findItem(R.id.ic_delete).isVisible());

        main.loadStorefrontWebview();
        waitFor(() -> main.findViewById(R.id.storefront_webview) != null);
        WebView web = main.findViewById(R.id.storefront_webview);
        ((io.valralor.android.dev.storefront.JSInterfaceStorefront) shadowOf(web).getJavascriptInterface("WAI"))
                .openIssue(999, false, "", "");
        ActReader unknown = start(shadowOf(main).getNextStartedActivity()).get();
        assertTrue(unknown.isFinishing());
        assertEquals(main.getString(R.string.error_code_not_found), ShadowToast.getTextOfLatestToast());
    }
}
