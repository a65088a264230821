/*
 * Robolectric tests that drive the issue reader against the test server from AppRun. open taps an
 * issue in the home storefront list, and start builds ActReader from the resulting intent and
 * waits until it has an issue or is finishing. The helpers read the reader's state through its
 * ViewPager, the WebView in the current page fragment, the bridge registered there as WAI, the
 * action bar subtitle and the server's request log. Tests call the bridge methods directly, as the
 * page's onClick markup would, and consume the intents the reader starts one at a time.
 */
package io.valralor.android.dev.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.models.reader.EntityIssuePageMarkersGalleryImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import rs.telenor.kontakt.R;

public class ReaderTest extends AppRun {
    /**
     * Prefix for the "action data" string that started() builds, so VIEW + "vnd.youtube:<id>" is
     * what a view intent for that uri flattens to.
     */
    private static final String VIEW = Intent.ACTION_VIEW + " ";

    /** Taps the issue in the home storefront and runs the reader that the tap starts. */
    public static ActivityController<ActReader> open(ActMain main, long id) {
        AbsListView list = main.findViewById(android.R.id.list);
        // The loop reads the adapter without a null check, so it runs only after waitFor has seen
        // one set.
        waitFor(() -> list.getAdapter() != null);
        // Clicks every row whose item id equals id; with no match nothing is clicked and the next
        // started intent may be null.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id)
                list.performItemClick(null, i, id);
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static ActivityController<ActReader> start(Intent intent) {
        // setup() takes the reader through its lifecycle up to visible before the wait starts.
        ActivityController<ActReader> reader = Robolectric.buildActivity(ActReader.class, intent).setup();
        // Also waiting on isFinishing lets an unknown id return here, because the reader closes
        // instead of loading, as the id 999 check below needs.
        waitFor(() -> reader.get().issue != null || reader.get().isFinishing());
        return reader;
    }

    public static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pager);
    }

    private static WebView page(ActReader reader) {
        ViewPager pager = pager(reader);
        // The fragment's view must already exist, since getView() is dereferenced without a check.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.readerPageWebView);
    }

    private static String html(ActReader reader) {
        // The last HTML passed to loadDataWithBaseURL; the page must have loaded content before
        // this is read.
        return shadowOf(page(reader)).getLastLoadDataWithBaseURL().data;
    }

    private static JSInterfaceReader wai(ActReader reader) {
        return (JSInterfaceReader) shadowOf(page(reader)).getJavascriptInterface("WAI");
    }

    private static String started(ActReader reader) {
        // Consumes one started intent per call, so null means nothing was started since the
        // previous read.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    private static CharSequence sub(android.support.v7.app.AppCompatActivity activity) {
        return activity.getSupportActionBar().getSubtitle();
    }

    private static String last(String method) {
        // found is overwritten on each match, so the latest request wins and null means none; the
        // surrounding slashes keep getIssue from matching a getTeaserIssue path.
        String found = null;
        for (String request : server.requests())
            if (request.contains("/api/" + method + "/"))
                found = request;
        return found;
    }

    @Test
    public void storefrontTapOpensIssueInReader() {
        ActReader reader = open(startApp(), 101).get();

        // A first open asks for the medium variation together with screen fields and lang=sr.
        assertTrue(last("getIssue").matches("GET /api/getIssue/101\\?ss=\\w+&sd=\\d+&sw=\\d+&sh=\\d+&variation=medium&lang=sr"));
        assertEquals(3, pager(reader).getAdapter().getCount());
        // The subtitle is the issue label followed by (current/total), counted from 1.
        assertEquals("3/2024 (1/3)", sub(reader));
        assertTrue(html(reader).matches(".*p101-1_80x106.png\" class=\"pageImg\" id=\"pageThumb\".*p101-1_320x426.png\".*"
                + "<div id='c1'></div><div id='c2'></div><div onClick=\"WAI.video.*"));
        // Pager positions start at 0, so item 2 shows as page 3 of 3.
        pager(reader).setCurrentItem(2);
        assertEquals("3/2024 (3/3)", sub(reader));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_content));
        ListView list = reader.findViewById(R.id.articles_list);
        assertEquals(2, list.getAdapter().getCount());
        // Page index 2 belongs to the second article, so row 1 is selected.
        assertEquals(1, list.getSelectedItemPosition());
        waitFor(() -> server.requests().contains("GET /img/a1011.png"));
        // Tapping article 1011 in row 0 jumps back to page 1 and hides the list.
        list.performItemClick(list.getChildAt(0), 0, 1011);
        assertEquals("3/2024 (1/3)", sub(reader));
        assertEquals(View.GONE, reader.findViewById(R.id.articles_holder).getVisibility());
    }

    /** Picks the menu item that ends the reader and hands its result to the storefront. */
    private static ActivityController<ActReader> restart(ActMain main, ActivityController<ActReader> reader, int item) {
        // The reader is paused before the storefront gets its result, the order Android uses when
        // a finished activity leaves the screen.
        reader.get().onOptionsItemSelected(new RoboMenuItem(item));
        reader.pause();
        // receiveResult finds main's request by the reader's own intent, so main's
        // onActivityResult sees the reader's result.
        shadowOf(main).receiveResult(reader.getIntent(), Activity.RESULT_OK, shadowOf(reader.get()).getResultIntent());
        return start(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void positionIsKeptAndBookRestartsInNewVariation() {
        ActMain main = startApp();
        ActivityController<ActReader> magazine = open(main, 102); // printed page numbers 2..4
        pager(magazine.get()).setCurrentItem(1);
        magazine.pause();
        // Reopening issue 102 after the pause lands on the page left open, index 1.
        assertEquals(1, pager(open(main, 102).get()).getCurrentItem());

        ActivityController<ActReader> book = open(main, 103);
        assertTrue(shadowOf(book.get()).getOptionsMenu().findItem(R.id.ic_size).isVisible());
        // Issue 103 paginates into 8 pages at the medium variation.
        assertEquals(8, pager(book.get()).getAdapter().getCount());
        book = restart(main, book, R.id.ic_colorSepia);
        assertTrue(html(book.get()).contains("<body class=\"sepia\"><div class='book'><h2>"));

        pager(book.get()).setCurrentItem(4); // words 167..216 of chapter 1032
        // The small variation refetches 103 and repaginates it into 6 pages; word 167, the first
        // one shown before, falls in 117..196, so page index 2 is chosen.
        book = restart(main, book, R.id.ic_sizeSmall);
        assertTrue(last("getIssue").matches("GET /api/getIssue/103\\?.*&variation=small&.*"));
        assertEquals(6, pager(book.get()).getAdapter().getCount());
        assertEquals(2, pager(book.get()).getCurrentItem()); // words 117..196
        assertTrue(html(book.get()).contains("font-size:14px"));
    }

    @Test
    public void previewHidesOfflineAndUnknownIssueCloses() {
        // Opens the reader directly with preview and subtitle extras instead of through the
        // storefront.
        ActivityController<ActReader> preview = start(new Intent(startApp(), ActReader.class)
                .putExtra("id", 104L).putExtra("preview", true).putExtra("subtitle", "1/2024"));
        assertTrue(last("getTeaserIssue").startsWith("GET /api/getTeaserIssue/104?"));
        // The subtitle comes from the extra, and the teaser has 2 pages.
        assertEquals("1/2024 (1/2)", sub(preview.get()));
        Menu menu = shadowOf(preview.get()).getOptionsMenu();
        assertFalse(menu.findItem(R.id.ic_download).isVisible() || menu.findItem(R.id.ic_delete).isVisible());

        // start() returns here only because the reader is finishing.
        ActReader unknown = start(new Intent(preview.get(), ActReader.class).putExtra("id", 999L)).get();
        assertTrue(unknown.isFinishing());
        assertFalse(unknown.onOptionsItemSelected(new RoboMenuItem(R.id.ic_comments))); // no issue loaded
        assertEquals(unknown.getString(R.string.error_code_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markersCallTheirBridgeMethods() {
        ActReader reader = open(startApp(), 101).get();
        assertTrue(html(reader).matches(".*\"WAI.video\\('youtube','x7Qe2wKm9Tc'\\);\".*"
                + "\"WAI.url\\('https://example.com/vidik'\\);\".*\"WAI.email\\('redakcija@example.com'\\);\".*"));
        wai(reader).video("youtube", "x7Qe2wKm9Tc");
        // A youtube video becomes a view of the vnd.youtube scheme with its id.
        assertEquals(VIEW + "vnd.youtube:x7Qe2wKm9Tc", started(reader));
        wai(reader).url("https://example.com/vidik");
        assertEquals(VIEW + "https://example.com/vidik", started(reader));
        wai(reader).email("redakcija@example.com");
        // ACTION_SEND carries the address as the first EXTRA_EMAIL entry, so it is read directly
        // rather than through started().
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " redakcija@example.com", mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        pager(reader).setCurrentItem(1);
        assertTrue(html(reader).matches(".*\"WAI.video\\('url','https://example.com/media/clip.mp4'\\);\".*"
                + "\"WAI.url\\('https://example.com/media/interview.mp3'\\);\".*\"WAI.gallery\\(1,2\\);\".*"));
        // A url-type video opens its own address.
        wai(reader).video("url", "https://example.com/media/clip.mp4");
        assertEquals(VIEW + "https://example.com/media/clip.mp4", started(reader));

        pager(reader).setCurrentItem(2);
        assertTrue(html(reader).contains("\"WAI.jumpToPage(1);\""));
        // jumpToPage takes a page number counted from 1, so 1 moves the pager to index 0.
        wai(reader).jumpToPage(1);
        assertEquals(0, pager(reader).getCurrentItem());
    }

    @Test
    public void videoFallsBackToWebAndGallery2FindsItsGallery() {
        ActReader reader = open(startApp(), 102).get();
        assertTrue(html(reader).contains("WAI.gallery2(202,0)"));
        // An unknown gallery id starts nothing.
        wai(reader).gallery2(999, 0);
        assertNull(started(reader));
        wai(reader).gallery2(202, 0);
        // The gallery images travel as a parcelable list extra; the second caption identifies
        // gallery 202.
        assertEquals("Trg", ((EntityIssuePageMarkersGalleryImage) shadowOf(reader).getNextStartedActivity()
                .getParcelableArrayListExtra("images").get(1)).caption);

        // only a browser is installed
        shadowOf(reader.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric starts only intents that resolve, so registering
        // just this web view makes the vnd.youtube intent fail.
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/x7Qe2wKm9Tc")), new ResolveInfo());
        wai(reader).video("youtube", "x7Qe2wKm9Tc");
        // The reader then falls back to the web address built from the same id.
        assertEquals(VIEW + "http://youtu.be/x7Qe2wKm9Tc", started(reader));
        wai(reader).video("url", "rtsp://example.com/clip");
        // An rtsp address resolves nowhere, so nothing starts and the error_opening_email string
        // is toasted.
        assertNull(started(reader));
        assertEquals(reader.getString(R.string.error_opening_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryMarkerShowsImagesWithCaptions() {
        ActReader reader = open(startApp(), 101).get();
        pager(reader).setCurrentItem(1);
        wai(reader).gallery("1", "2");
        // Android hands the intent over as a parcel
        Parcel parcel = Parcel.obtain();
        // The round trip runs the images' Parcelable code, and the extras class loader lets the
        // bundle find the image class when ActGallery reads it.
        shadowOf(reader).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(getClass().getClassLoader());
        ActGallery gallery = Robolectric.buildActivity(ActGallery.class, intent).setup().get();

        ViewPager pager = gallery.findViewById(R.id.galleryPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", sub(gallery));
        String captions = "";
        // Reads captions from the pages the pager has attached; the ';' after each makes contains
        // match a whole caption.
        for (int i = 0; i < pager.getChildCount(); i++)
            captions += ((TextView) pager.getChildAt(i).findViewById(R.id.galleryCaption)).getText() + ";";
        assertTrue(captions.contains("Luka u zoru;") && captions.contains("Ribarski čamci;"));
        waitFor(() -> server.requests().contains("GET /img/gallery-1-1.png"));
        // The gallery subtitle follows the page, 2 of 2.
        pager.setCurrentItem(1);
        assertEquals("2/2", sub(gallery));
    }
}
