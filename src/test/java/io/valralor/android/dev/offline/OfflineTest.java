/*
 * Robolectric tests for saving issues for offline reading: downloading from the reader's menu and
 * what lands in the files directory, deleting from the reader and from the My issues list, listing
 * and reading a saved copy with the backend stopped, rebuilding the saved index, and the snackbar
 * shown at start without a network along with the back-button order. Helpers do by hand what
 * Android would do but Robolectric does not: the started download service is run directly, dialogs
 * are answered through their buttons, and the main looper is idled so animations and Volley
 * answers complete. Each saved issue lives in a folder named i_ plus its id, and the file
 * index/list records the saved ids.
 */
package io.valralor.android.dev.offline;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stub.BackendServer.DEFAULT_PORT;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.*;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;

import io.valralor.android.dev.*;
import io.valralor.android.dev.drawer.FragNavigationDrawer;
import io.valralor.android.dev.models.offline.EntityOfflineIndex;
import io.valralor.android.dev.models.reader.EntityIssue;
import io.valralor.android.dev.myIssues.FragMyIssues;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.storefront.FragStorefront;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import rs.telenor.kontakt.R;
import stub.BackendServer;

/** J12 download, J13 delete, J14 my issues, J21 offline snackbar and back. */
public class OfflineTest extends AppRun {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File dir(long id) {
        // Issue folders sit directly under the app's files directory, e.g. id 101 gives
        // filesDir/i_101.
        return new File(app().getFilesDir(), "i_" + id);
    }

    /** The issue's download notification as "title|text", or null. */
    private static String notification(long id) {
        // The notification is looked up under 10000 plus the issue id, e.g. 10101 for issue 101.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000 + (int) id);
        // No notification gives null, which download() waits for as the sign the notification was
        // removed.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static void network(NetworkInfo.State state) {
        // Replaces the active network with a Wi-Fi one in the given state; the download question
        // is asked only on mobile data, so this changes which path a download takes.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static ActReader open(Intent intent) {
        // setup runs create, start, resume and visible; the issue then loads asynchronously, so
        // the helper waits for reader.issue.
        ActReader reader = Robolectric.buildActivity(ActReader.class, intent).setup().get();
        waitFor(() -> reader.issue != null);
        return reader;
    }

    /** Taps the storefront's issue at position (0: 101, 1: 102); opens the reader the app starts. */
    private static ActReader openIssue(ActMain main, int position) {
        AbsListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // A null view is allowed; the click reaches the list's item click listener with the
        // adapter's id for that row.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Robolectric only records the activity main starts, so the captured intent is used to
        // build the reader.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static Menu menu(ActReader reader) {
        // A PopupMenu supplies a real Menu to inflate into without an action bar; calling
        // onPrepareOptionsMenu as well lets the reader set item visibility as it would before
        // showing the menu.
        Menu menu = new PopupMenu(reader, null).getMenu();
        reader.onCreateOptionsMenu(menu);
        reader.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(ActReader reader, int id) {
        reader.onOptionsItemSelected(menu(reader).findItem(id));
    }

    private static void answer(String question, int button) {
        // Fails unless the newest dialog asks exactly the given question, then waits until the
        // button click has dismissed it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** Runs the OfflineService the app started as Android would; false when none was started. */
    private static boolean runService(long id) {
        Intent intent, found = null;
        // Drains every recorded service start and keeps the last one aimed at OfflineService, so
        // other services are skipped and no earlier start is left over for the next call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(OfflineService.class.getName()))
                found = intent;
        if (found != null) {
            assertEquals(id, found.getLongExtra("id", 0));
            // The service is created and its onHandleIntent is called directly on this thread, not
            // on the worker thread the system would use.
            Robolectric.buildService(OfflineService.class, found).create().get().onHandleIntent(found);
        }
        return found != null;
    }

    /** Downloads on mobile data (Robolectric's default network), saying yes. */
    private static void download(ActReader reader) {
        select(reader, R.id.ic_download);
        answer("Download?", BUTTON_POSITIVE);
        assertTrue(runService(reader.catalogID));
        // The progress notification is checked right after the service call, then the helper waits
        // for it to be removed.
        assertEquals("Download|", notification(reader.catalogID));
        waitFor(() -> notification(reader.catalogID) == null);
    }

    /** The ids in the saved index file. */
    private static String index() {
        StringBuilder ids = new StringBuilder();
        // Parses index/list and joins the ids with no separator, so issues 101 and 102 would give
        // "101102" and an empty list gives "".
        new Gson().fromJson(OfflineWorker.readStringFromCache("index", "list"), EntityOfflineIndex.class).issues.forEach(i -> ids.append(i.id));
        return ids.toString();
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    private static EntityIssue saved(long id) {
        // The issue's JSON is stored in a file named data inside its folder.
        return new Gson().fromJson(OfflineWorker.readStringFromCache("i_" + id, "data"), EntityIssue.class);
    }

    private static ListView drawerItem(ActMain main, int position) {
        ((ListView) main.getFrgManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, position, 0);
        settle(main);
        return main.findViewById(R.id.myIssuesList);
    }

    private static Object screen(ActMain main) {
        return main.getFrgManager().findFragmentById(R.id.container);
    }

    /** Lets animations (drawer, snackbar) run to their end. */
    private static void settle(ActMain main) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each pass moves the clock on by 50 ms and draws the window, so the 20 passes cover
            // one second of animation time.
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void downloadFromTheReaderSavesTheIssueAndThenOffersDelete() {
        ActReader reader = openIssue(startApp(), 0);
        Menu menu = menu(reader);
        assertTrue(menu.findItem(R.id.ic_download).isVisible() && !menu.findItem(R.id.ic_delete).isVisible());
        download(reader);

        // Collects every address the download must fetch: the cover, each article image and each
        // page file.
        List<String> urls = new ArrayList<>(List.of(reader.issue.frontPageURL));
        reader.issue.articles.forEach(a -> urls.add(a.articleImage));
        reader.issue.pages.forEach(p -> urls.add(p.fileUrl));
        for (String url : urls)
            assertTrue(url, new File(dir(101), OfflineWorker.stringToHash(url)).isFile());
        assertEquals(101, saved(101).magazineIssueUDID);
        assertEquals("101", index());

        // Reopening the reader from the same intent shows delete in place of download, because the
        // issue is now saved.
        menu = menu(open(reader.getIntent()));
        assertTrue(!menu.findItem(R.id.ic_download).isVisible() && menu.findItem(R.id.ic_delete).isVisible());
    }

    @Test
    public void downloadAsksOnMobileOnlyDropsAFailedCopyAndIndexesAnIssueWithNothingToFetch() throws Exception {
        // Data of its own: 101's article image a1012 is not served, 102 has no cover or images.
        Path data = Files.createTempDirectory("data"), given = Path.of("stubs", "backend", "data");
        for (String name : new String[]{"articles.json", "site.json"})
            Files.copy(given.resolve(name), data.resolve(name));
        // The regex drops each frontPageURL or articleImage entry pointing at cover-102 or a102
        // plus one character, together with its leading comma, so the JSON stays valid.
        Files.writeString(data.resolve("issues.json"), Files.readString(given.resolve("issues.json")).replace("img/a1012", "img/gone/a1012")
                .replaceAll(", \"(frontPageURL|articleImage)\": \"\\{root}img/(cover-102|a102.)\\.png\"", ""));
        // The shared server is replaced for this test only; the finally block puts back one
        // serving the stock data so later tests are unaffected.
        server.stop();
        server = new BackendServer(DEFAULT_PORT, data);
        server.start();
        try {
            ActMain main = startApp();
            ActReader reader = openIssue(main, 0);
            select(reader, R.id.ic_download);
            answer("Download?", BUTTON_NEGATIVE);
            // Answering no must start no service at all.
            assertFalse(runService(101));

            // On Wi-Fi no question is asked and the service starts straight away.
            network(NetworkInfo.State.CONNECTED);
            select(reader, R.id.ic_download);
            assertTrue(runService(101));
            // The missing article image makes the download fail; the notification then carries the
            // issue name in its title and the failure in its text.
            waitFor(() -> "Download Vidik magazin 3/2024|Download failed".equals(notification(101)));
            // A failed download leaves neither a folder nor an index entry.
            assertFalse(dir(101).exists());
            assertEquals("", index());

            reader = openIssue(main, 1);
            select(reader, R.id.ic_download);
            assertTrue(runService(102));
            waitFor(() -> notification(102) == null);
            // With nothing to fetch the folder holds only the data file, yet the issue is still
            // added to the index.
            assertArrayEquals(new String[]{"data"}, dir(102).list());
            assertEquals("102", index());
        } finally {
            server.stop();
            // Runs even when an assertion above fails, since the static server is shared by this
            // class's later tests.
            server = new BackendServer(DEFAULT_PORT);
            server.start();
        }
    }

    @Test
    public void deleteAsksFirstInTheReaderAndInMyIssues() {
        ActMain main = startApp();
        ActReader reader = openIssue(main, 0);
        download(reader);
        // The first pass answers no and the data file must survive, which the check at the start
        // of the second pass proves; the second answers yes.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            assertTrue(new File(dir(101), "data").exists());
            select(reader, R.id.ic_delete);
            answer("Delete?", button);
        }
        assertFalse(dir(101).exists());
        assertEquals("", index());
        assertTrue(menu(reader).findItem(R.id.ic_download).isVisible() && !menu(reader).findItem(R.id.ic_delete).isVisible());

        download(reader);
        // Drawer position 8 is the My issues screen in these tests.
        ListView list = drawerItem(main, 8);
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            assertEquals(1, list.getAdapter().getCount());
            // A long press on a My issues row asks to delete it; 101 is passed as the row's item
            // id.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 101);
            answer("Delete?", button);
        }
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(dir(101).exists());
        assertEquals("", index());
    }

    @Test
    public void myIssuesListsTheCopyAndTheReaderReadsItOffline() throws Exception {
        ActMain main = startApp();
        download(openIssue(main, 0));
        // With the server stopped, anything the screens show must come from the saved files.
        server.stop();
        try {
            ListView list = drawerItem(main, 8);
            View row = list.getChildAt(0);
            assertEquals("Vidik magazin 3/2024 2024-03-01", text(row, R.id.myIssuesItemName) + " " + text(row, R.id.myIssuesItemLabel) + " " + text(row, R.id.myIssuesItemReleaseDate));
            // The stand-in is down and the storefront loaded the cover at another size: only the saved file can show it.
            waitFor(() -> ((ImageView) row.findViewById(R.id.myIssuesItemCover)).getDrawable() != null);

            list.performItemClick(row, 0, list.getAdapter().getItemId(0));
            ActReader reader = open(shadowOf(main).getNextStartedActivity());
            assertEquals(101, reader.catalogID);
            assertEquals("3/2024 (1/3)", reader.getSupportActionBar().getSubtitle().toString());
            String html = shadowOf((WebView) reader.findViewById(R.id.readerPageWebView)).getLastLoadDataWithBaseURL().data;
            File page = new File(dir(101), OfflineWorker.stringToHash(saved(101).pages.get(0).fileUrl));
            assertTrue(html, html.contains("<img src=\"file://" + page.getAbsolutePath() + "\" class=\"pageImg\" onload"));
        } finally {
            // Only restarted here, as the class's AfterClass hook stops it.
            server = new BackendServer(DEFAULT_PORT);
            server.start();
        }
    }

    @Test
    public void myIssuesRebuildsAMissingOrBrokenIndexFromTheIssueFolders() {
        ActMain main = startApp();
        // Three stray entries: i_7 has data and should be indexed, x_8 has the wrong folder
        // prefix, and i_9 is an empty folder without data.
        OfflineWorker.saveStringToCache("i_7", "data", "{\"magazineIssueUDID\":7}");
        OfflineWorker.saveStringToCache("x_8", "data", "{\"magazineIssueUDID\":8}");
        assertTrue(new File(app().getFilesDir(), "i_9").mkdir());
        // The index is broken three ways in turn: cut-off JSON, an empty file and no file at all;
        // each time the list must be rebuilt to just id 7.
        for (String broken : new String[]{"{\"issues\":[{\"id\":", "", null}) {
            if (broken == null)
                assertTrue(new File(app().getFilesDir(), "index/list").delete());
            else
                OfflineWorker.saveStringToCache("index", "list", broken);
            // Visiting the first drawer item first makes the next selection build My issues anew.
            drawerItem(main, 0);
            ListView list = drawerItem(main, 8);
            assertTrue(list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) == 7);
            // The rebuilt index is written back, so it now reads "7".
            assertEquals("7", index());
        }
    }

    @Test
    public void offlineSnackbarOpensMyIssuesAndBackClosesTheDrawerThenGoesHomeThenLeaves() {
        // The network is marked disconnected before start so the main screen offers the offline
        // snackbar.
        network(NetworkInfo.State.DISCONNECTED);
        ActMain main = startApp();
        settle(main);
        View bar = main.findViewById(android.R.id.content);
        assertEquals("No connection My issues", text(bar, R.id.snackbar_text) + " " + text(bar, R.id.snackbar_action));
        bar.findViewById(R.id.snackbar_action).performClick();
        // Not offered again on My issues
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        settle(main);
        assertNull(main.findViewById(R.id.snackbar_action));
        assertTrue(screen(main) instanceof FragMyIssues);

        FragNavigationDrawer drawer = (FragNavigationDrawer) main.getFrgManager().findFragmentById(R.id.navigation_drawer);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Back first closes an open drawer and stays on the same screen, next returns to the
        // storefront with the first drawer item selected, and only the third press finishes the
        // activity.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(screen(main) instanceof FragMyIssues);
        main.onBackPressed();
        settle(main);
        assertTrue(screen(main) instanceof FragStorefront);
        assertTrue(drawer.isFirstItemSelected() && !main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
