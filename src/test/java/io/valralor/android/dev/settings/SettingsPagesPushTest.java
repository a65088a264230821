/*
 * Robolectric tests for settings, drawer pages, push messages and screen tracking in ActMain and
 * the activities it starts. Activities made by open() are kept in opened and torn down after each
 * test; deliver routes an intent to a new or the running ActMain by its manifest launch mode; pick
 * drives the drawer frame by frame. push and token fake Firebase broadcasts: handOver sends one,
 * finds the message service it starts and runs PushService until it stops itself, and tap fires a
 * notification's content intent and delivers the activity it starts.
 */
package io.valralor.android.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.FirebaseMessaging;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.push.GCM;
import io.valralor.android.dev.push.PushService;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;
import io.valralor.android.dev.storefront.JSInterfaceStorefront;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.telenor.kontakt.R;

public class SettingsPagesPushTest extends AppRun {
    /**
     * Shared by all helpers; its shadow records the activities and services the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeOpened() {
        // Only controllers made through open() are tracked, and each is paused, stopped and
        // destroyed in lifecycle order.
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Hands an intent for ActMain over as Android does: to the running one when singleTop, else to a new one. */
    private ActMain deliver(ActMain running, Intent intent) throws Exception {
        // The intent must name a component, since the launch mode is read from that component's
        // manifest entry.
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TOP)
            return open(ActMain.class, intent);
        // onNewIntent is protected, so it is called by reflection, as Android would for a
        // singleTop activity already running.
        ReflectionHelpers.callInstanceMethod(running, "onNewIntent", ClassParameter.from(Intent.class, intent));
        return running;
    }

    /** Opens the drawer, taps an item and lets the drawer slide shut, a frame at a time as drawing would. */
    private static void pick(ActMain a, int position) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        // Waits until the drawer is fully open before the tap; the list row is position minus 10,
        // so pick(a, 12) clicks row 2 and positions 11 to 18 reach rows 1 to 8.
        slide(drawer, true);
        ((ListView) a.findViewById(R.id.navigation_drawer)).performItemClick(null, position - 10, position - 10);
        slide(drawer, false);
    }

    private static void slide(DrawerLayout drawer, boolean open) {
        waitFor(() -> {
            // Each poll advances the looper by 16 ms, about one 60 Hz frame, and calls
            // computeScroll, which drawing would otherwise call to move the drawer's settling
            // animation on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT) == open;
        });
    }

    private static String title(ActMain a) {
        // A missing title would throw here.
        return a.getSupportActionBar().getTitle().toString();
    }

    private List<String> screenViews() {
        // Reads the screen names recorded for the tracker built from the app's tracker id.
        return GoogleAnalytics.getInstance(app).newTracker(app.getString(R.string.google_analytics_app_tracker)).getScreenViews();
    }

    /** A message as Google Play services hands it over (a broadcast); returns the notification it leaves. */
    private Notification push(String... data) {
        // Runs pending work from the previous step before the message arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "000000000000").putExtra("google.message_id", "m" + System.nanoTime());
        // data holds key and value pairs, key at even indexes; an odd count overruns the array.
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes index 0 the notification this message posted; with none posted,
        // get(0) throws.
        manager.cancelAll();
        handOver(message);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** A new token as Firebase hands it over, through the same receiver. */
    private void token(String token) {
        // The token travels as a NEW_TOKEN intent inside the wrapped_intent extra, addressed to
        // FirebaseInstanceIdReceiver.
        handOver(new Intent("com.google.firebase.MESSAGING_EVENT").setClassName(app, FirebaseInstanceIdReceiver.class.getName())
                .putExtra("wrapped_intent", new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)));
    }

    /** Sends the broadcast and runs the message service it starts until the service stops itself. */
    private void handOver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling runs the receiver, which starts the message service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips other started services until the MESSAGING_EVENT one; if none is queued, started
        // becomes null and getAction throws.
        do
            started = shadowOf(app).getNextStartedService();
        while (!"com.google.firebase.MESSAGING_EVENT".equals(started.getAction()));
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        // Waiting for stopSelf means the message or token is handled before the service is
        // destroyed.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private ActMain tap(ActMain running, Notification notification) throws Exception {
        // send() makes the shadow application record the activity the notification opens, which
        // deliver hands on.
        notification.contentIntent.send();
        return deliver(running, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void languageChoiceIsSavedAndRestartsTheAppInIt() throws Exception {
        ActMain a = startApp();
        assertEquals("Demo kiosk", App.getAppName());
        pick(a, 12);
        // Row 2 is Settings, shown with a leading space in the title.
        assertEquals(" Settings", title(a));
        RadioGroup languages = a.findViewById(R.id.settingsLanguageChoices);
        assertEquals(2, languages.getChildCount());
        RadioButton sr = (RadioButton) languages.getChildAt(0), en = (RadioButton) languages.getChildAt(1);
        assertEquals("Srpski", sr.getText());
        assertEquals("English", en.getText());
        // Serbian is the initial choice.
        assertTrue(sr.isChecked() && !en.isChecked());

        en.performClick();
        // Choosing English starts ActMain again, routed to the running or a new instance.
        ActMain b = deliver(a, shadowOf(a).getNextStartedActivity());
        // The choice is stored under lang and becomes the app locale.
        assertEquals("en", app.getSharedPreferences("", 0).getString("lang", ""));
        assertEquals("en", App.getLocale());
        assertEquals(" Демо киоск", title(b));
        // The restarted storefront request carries lang=en.
        waitFor(() -> server.requests().contains("POST /api/getStorefront?ss=NORMAL&sd=160&sw=320&sh=470&lang=en"));
        pick(b, 12);
        assertTrue(((RadioButton) ((RadioGroup) b.findViewById(R.id.settingsLanguageChoices)).getChildAt(1)).isChecked());
    }

    @Test
    public void pushCheckboxShowsAndKeepsTheChoice() {
        ActMain a = startApp();
        pick(a, 12);
        CheckBox push = a.findViewById(R.id.settingsPushNotifications);
        assertTrue(push.isChecked());
        push.performClick();
        // Unchecking makes checkEnabled report 0 and turns Firebase auto-init off, which is waited
        // for rather than asserted at once.
        assertEquals(0, new GCM(app).checkEnabled());
        waitFor(() -> !FirebaseMessaging.getInstance().isAutoInitEnabled());

        // A fresh ActMain from the launch intent shows the saved, unchecked state.
        ActMain b = open(ActMain.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pick(b, 12);
        push = b.findViewById(R.id.settingsPushNotifications);
        assertFalse(push.isChecked());
        push.performClick();
        // Checking again reports 1 and turns auto-init back on.
        assertEquals(1, new GCM(app).checkEnabled());
        waitFor(() -> FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void drawerPagesLoadTheirSitePagesUnderTheirTitles() throws Exception {
        ActMain a = startApp();
        String[] titles = {"Help", "Terms of use", "Privacy", "Contact", "About"};
        // Paths per page: privacy and contact carry no query, the others pass lang=sr, and about
        // also passes ver.
        String[] urls = {"help?lang=sr", "terms?lang=sr", "privacy", "contact", "about?lang=sr&ver=1.5.2"};
        for (int i = 0; i < urls.length; i++) {
            // Positions 13 to 17 are drawer rows 3 to 7.
            pick(a, 13 + i);
            assertEquals(" " + titles[i], title(a));
            String url = shadowOf((WebView) a.findViewById(R.id.webViewWeb)).getLastLoadedUrl();
            // Each page loads url_root + "site/" + its path, and the test server answers it with
            // 200.
            assertEquals(app.getString(R.string.url_root) + "site/" + urls[i], url);
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }

    @Test
    public void issueMessageNotifiesAndItsTapOpensTheIssue() throws Exception {
        ActMain a = startApp();
        // The data fields give the type, the issue id as a string, the title and the text.
        Notification n = push("notificationType", "issue", "udid", "102", "title", "Novi broj", "message", "Vidik onlajn 2/2024");
        assertEquals("Novi broj", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vidik onlajn 2/2024", n.extras.getString(Notification.EXTRA_TEXT));

        ActMain b = tap(a, n);
        // ActMain starts the reader only after handling the intent, so the test waits for it.
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        Intent reader = shadowOf(b).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), reader.getComponent().getClassName());
        // The udid string "102" reaches the reader as the long 102.
        assertEquals(102L, reader.getLongExtra("id", 0));
    }

    @Test
    public void otherMessagesJustOpenTheApp() throws Exception {
        ActMain a = startApp();
        Notification news = push("notificationType", "news", "udid", "102", "title", "Vesti");
        // This udid has a letter O in place of a zero, and with no title the notification falls
        // back to the app name.
        Notification typo = push("notificationType", "issue", "udid", "1O2");
        assertEquals("Demo kiosk", typo.extras.getString(Notification.EXTRA_TITLE));
        for (Notification n : Arrays.asList(news, typo)) {
            ActMain b = tap(a, n);
            AbsListView issues = b.findViewById(android.R.id.list);
            waitFor(() -> issues.getAdapter() != null);
            // Each tap only opens the storefront; once its list loads, no other activity has been
            // started.
            assertNull(shadowOf(b).getNextStartedActivity());
        }
    }

    @Test
    public void tokensAreRegisteredWhilePushIsOn() {
        GCM gcm = new GCM(app);
        token("t1");
        waitFor(() -> server.pushTokens().contains("t1"));
        // After unregisterGCM, token t2 is handed over but must not reach the server.
        gcm.unregisterGCM();
        token("t2");
        gcm.registerGCM();
        token("t3");
        waitFor(() -> server.pushTokens().contains("t3"));
        // Checking t2 only after t3 has arrived gives t2 at least the time the later token needed.
        assertFalse(server.pushTokens().contains("t2"));
    }

    @Test
    public void everyScreenSendsItsName() {
        ActMain a = startApp();
        // Starting one before the end keeps the last view already recorded, the storefront.
        int start = screenViews().size() - 1;
        AbsListView issues = a.findViewById(android.R.id.list);
        waitFor(() -> issues.getAdapter() != null);
        int first = 0;
        // Finds the row whose id is 101; with none the loop would run past the adapter's end.
        while (issues.getAdapter().getItemId(first) != 101)
            first++;
        issues.performItemClick(null, first, 101);
        ActReader reader = open(ActReader.class, shadowOf(a).getNextStartedActivity());
        // Waits until page index 2 maps to article 2, so moving there records the second article's
        // screen.
        waitFor(() -> reader.issue != null && reader.issue.pages.get(2).articlePage == 2);
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);

        // The moments view records its own screen, and its bridge opens article 301, which records
        // "Article/" plus its title.
        a.loadStorefrontMoments();
        waitFor(() -> a.findViewById(R.id.webView) != null);
        ((JSInterfaceStorefront) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("WAI")).openWebPage("301");
        open(ActReaderWebPage.class, shadowOf(a).getNextStartedActivity());
        waitFor(() -> screenViews().contains("Article/Festival svetla"));
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 is selected above; positions 11 to 18 then add one screen each, eight in all.
        for (int position = 11; position <= 18; position++)
            pick(a, position);

        // Expected order: storefront, the reader's two article screens, the moments view, the
        // article, the tab, then the eight drawer screens.
        assertEquals(Arrays.asList("Storefront", "101_Uvodnik/1", "101_Reportaža/2", "Izdvojeno", "Article/Festival svetla",
                "Vesti", "User", "Settings", "Help", "Terms", "Privacy", "Contact", "About", "MyIssues"),
                screenViews().subList(start, screenViews().size()));
    }
}
