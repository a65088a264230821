/*
 * Robolectric tests for the article page ActReaderWebPage. open builds it from an intent, waits
 * until its progress view is gone and idles the main looper for a simulated second; html, web and
 * shareShown then read the WebView's shadow and the options menu. Tests reach the page through the
 * web storefront bridge or directly by ARG_ID, then call the page's WAI bridge, a
 * JSInterfaceWebPage, and check the intents it starts or the toast it shows. Each
 * getNextStartedActivity call consumes one intent, so checks follow the order of the bridge calls.
 */
package io.valralor.android.dev.readerWebPage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.models.reader.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.dev.storefront.JSInterfaceStorefront;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import rs.telenor.kontakt.R;

public class ArticlePageTest extends AppRun {

    /** The article page for the intent, once its getArticle answer and menu are in. */
    private static ActReaderWebPage open(Intent intent) {
        ActReaderWebPage page = Robolectric.buildActivity(ActReaderWebPage.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.progressReaderWebPage).getVisibility() == View.GONE);
        // Waiting on the progress view alone can leave delayed posts queued; idling a simulated
        // second runs them before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return page;
    }

    private static ActReaderWebPage open(String id) {
        // ARG_ID takes the article id as a string, as openWebPage passes it.
        return open(new Intent().putExtra(ActReaderWebPage.ARG_ID, id));
    }

    private static ShadowWebView web(ActReaderWebPage page) {
        return shadowOf((WebView) page.findViewById(R.id.webViewReaderWebPage));
    }

    private static String html(ActReaderWebPage page) {
        // Null before any loadDataWithBaseURL call, as the unknown-id check asserts, so html()
        // needs a loaded page.
        return web(page).getLastLoadDataWithBaseURL().data;
    }

    private static boolean shareShown(ActReaderWebPage page) {
        return shadowOf(page).getOptionsMenu().findItem(R.id.action_share).isVisible();
    }

    @Test
    public void webStorefrontOpensArticleThatSharesAndRefreshes() throws Exception {
        ActMain main = startApp();
        main.loadStorefrontWebview();
        // The storefront web view is added later, so its bridge is fetched only once it exists.
        waitFor(() -> main.findViewById(R.id.storefront_webview) != null);
        WebView storefront = main.findViewById(R.id.storefront_webview);
        ((JSInterfaceStorefront) shadowOf(storefront).getJavascriptInterface("WAI")).openWebPage("301");
        // openWebPage("301") makes the storefront start the article activity, which open() builds.
        ActReaderWebPage page = open(shadowOf(main).getNextStartedActivity());

        assertTrue(html(page).startsWith("<h1>Festival svetla</h1>"));
        assertTrue(web(page).getJavascriptInterface("WAI") instanceof JSInterfaceWebPage);
        assertTrue(shareShown(page));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a space and a newline, then the article's web address.
        assertEquals("Festival svetla \nhttps://example.com/articles/301", share.getStringExtra(Intent.EXTRA_TEXT));

        // Pull to refresh loads the page again.
        ((WebView) page.findViewById(R.id.webViewReaderWebPage)).loadDataWithBaseURL(null, "", null, null, null);
        // The page was blanked first, so the wait below passes only after a new load; the listener
        // is a private SwipeRefreshLayout field, read by reflection to fire onRefresh as a pull
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipeReaderWebPage))).onRefresh();
        waitFor(() -> html(page).startsWith("<h1>Festival svetla</h1>"));
    }

    @Test
    public void bridgeOpensTabMailVideoGalleryAndArticle() {
        ActReaderWebPage page = open("301");
        JSInterfaceWebPage wai = (JSInterfaceWebPage) web(page).getJavascriptInterface("WAI");
        ShadowActivity started = shadowOf(page);

        wai.url("https://example.com/festival");
        // url opens a Custom Tab, recognised by the session extra CustomTabsIntent adds.
        assertTrue(started.getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        wai.email("festival@example.com");
        assertEquals("festival@example.com", started.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        wai.video("youtube", "x7Q");
        assertEquals("vnd.youtube:x7Q", started.getNextStartedActivity().getDataString());
        wai.video("mp4", "http://localhost:8089/v.mp4");
        // A type other than youtube opens its address as given.
        assertEquals("http://localhost:8089/v.mp4", started.getNextStartedActivity().getDataString());
        wai.gallery2(401, 0);
        ArrayList<EntityIssuePageMarkersGalleryImage> images = started.getNextStartedActivity().getParcelableArrayListExtra("images");
        assertEquals("Svetlosni tunel", images.get(1).caption);
        wai.openWebPage("302");
        // openWebPage starts another article page with the id in ARG_ID.
        assertEquals("302", started.getNextStartedActivity().getStringExtra(ActReaderWebPage.ARG_ID));
    }

    @Test
    public void noShareWithoutWebUrlNothingForUnknownIdsAndNoApps() {
        ActReaderWebPage page = open("302");
        assertTrue(html(page).startsWith("<h1>Program</h1>"));
        // Article 302 has no web address, so its share item stays hidden.
        assertFalse(shareShown(page));
        // An unknown id never loads any HTML.
        assertNull(web(open("999")).getLastLoadDataWithBaseURL());
        JSInterfaceWebPage wai = (JSInterfaceWebPage) web(page).getJavascriptInterface("WAI");
        wai.gallery2(999, 0);
        assertNull(shadowOf(page).getNextStartedActivity());

        // No YouTube app: the video falls back to youtu.be; no mail app: a toast.
        shadowOf(page.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/x7Q"));
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                browser.addCategory(Intent.CATEGORY_BROWSABLE), new ResolveInfo());
        wai.video("youtube", "x7Q");
        assertEquals("http://youtu.be/x7Q", shadowOf(page).getNextStartedActivity().getDataString());
        wai.email("festival@example.com");
        assertEquals(page.getString(R.string.error_opening_email), ShadowToast.getTextOfLatestToast());
    }
}
