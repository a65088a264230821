/*
 * Hosts one content container and swaps fragments into it in response to navigation drawer
 * selections, Otto bus events and the back button. onCreate reads the storefront type and any
 * notification extras, then wires up the drawer fragment. Drawer positions 10 to 18 each set
 * mTitle and replace the container's fragment, and restoreActionBar later shows mTitle when the
 * options menu is built. Every screen change goes through getFrgManager and a replace transaction
 * on R.id.container, so only one screen fragment is shown at a time. The activity listens on the
 * shared bus only between onResume and onPause.
 */
package io.valralor.android.dev;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import com.facebook.FacebookSdk;
import com.squareup.otto.Subscribe;

import io.valralor.android.dev.drawer.FragNavigationDrawer;
import io.valralor.android.dev.events.EventStorefront;
import io.valralor.android.dev.events.EventStorefrontWebview;
import io.valralor.android.dev.models.strorefront.EntityFilterItem;
import io.valralor.android.dev.myIssues.FragMyIssues;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.dev.storefront.FragStorefront;
import io.valralor.android.dev.storefront.FragStorefrontTabs;
import io.valralor.android.dev.storefront.FragStorefrontWebview;
import io.valralor.android.dev.tab.FragSectionTab;
import io.valralor.android.dev.ui.CustomActivity;
import io.valralor.android.dev.user.FragUser;
import io.valralor.android.dev.workers.Connectivity;

import rs.telenor.kontakt.R;

public class ActMain extends CustomActivity
        implements FragNavigationDrawer.NavigationDrawerCallbacks,
        FragStorefront.OnFragmentInteractionListener,
        FragStorefrontTabs.OnHomeFragmentInteractionListener,
        FragSectionTab.OnWebFragmentInteractionListener,
        FragMyIssues.OnMyIssuesFragmentInteractionListener,
        FragSettings.OnFragmentInteractionListener,
        FragUser.OnFragmentInteractionListener,
        FragWeb.OnFragmentInteractionListener
{
    private static final String TAG = "ActMain";

    /**
     * Declared in the layout and looked up in onCreate; onBackPressed, onCreateOptionsMenu and the
     * snackbar action all assume it is non-null.
     */
    private FragNavigationDrawer mNavigationDrawerFragment;
    /**
     * Text the action bar shows, applied by restoreActionBar; noConnectionDialog also compares it
     * to tell whether My Issues is the current screen.
     */
    private CharSequence mTitle;

    public String filterJSON;
    public EntityFilterItem[] filters;

    private FragmentManager frgManager;

    /**
     * Read from R.integer.storefront_type in onCreate: 1 picks the native storefront, 2 the
     * webview storefront, and any other value the tabbed storefront (see loadDefaultStorefront).
     */
    public int storefrontType;

    public boolean multiIssue = false;
    /**
     * -1 means there is no issue to open; set from a notification's extras in checkIfNotification.
     */
    public int openIssueID = -1;

    public static final String ACTIONBAR_SEPARATOR = " ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get storefront type
        storefrontType = getResources().getInteger(R.integer.storefront_type);

        // Runs before setContentView, so openIssueID holds its value before the layout and its
        // drawer fragment are inflated.
        checkIfNotification();

        setContentView(R.layout.activity_main);

        // Show logo on ActionBar if available
        if(getResources().getBoolean(R.bool.header_logo)) {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.ic_logo);
        }

        // The drawer fragment comes from the inflated layout, so this lookup must follow
        // setContentView; setUp below needs it non-null.
        mNavigationDrawerFragment = (FragNavigationDrawer)
                getFrgManager().findFragmentById(R.id.navigation_drawer);
        // Without header_app_name the title starts empty, so restoreActionBar shows only the
        // separator until a drawer item sets mTitle.
        if(getResources().getBoolean(R.bool.header_app_name)) {
            mTitle = App.getAppName();
        } else {
            mTitle = "";
        }

        // set up the drawer
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Only a notificationType of "issue" has an effect; the udid extra must then be a decimal
     * integer string, e.g. "42" gives openIssueID 42, because parseInt throws on anything else.
     */
    private void checkIfNotification() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("notificationType")) {
                String notificationType = extras.getString("notificationType");
                Log.e(TAG, "notification type: " + notificationType);
                if(notificationType.equals("issue")) {
                    // Open dedicated issue
                    openIssueID = Integer.parseInt(extras.getString("udid"));
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Each loader below follows the same pattern: a new fragment replaces whatever is in
     * R.id.container under a fixed tag, and an exception from building or committing the
     * transaction is only logged, so the screen is left unchanged.
     */
    public void loadStorefrontMoments() {
        try {
            Fragment fragment = new FragStorefrontTabs();

            FragmentTransaction trans = getFrgManager().beginTransaction();

            trans.replace(R.id.container, fragment, "storefrontMoments");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void loadStorefrontWebview() {
        try {
            Fragment fragment = new FragStorefrontWebview();

            FragmentTransaction trans = getFrgManager().beginTransaction();

            trans.replace(R.id.container, fragment, "storefrontWebview");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void loadStorefront() {
        try {
            Fragment fragment = new FragStorefront();

            FragmentTransaction trans = getFrgManager().beginTransaction();
            // With storefront type 2 the webview storefront is the default screen, so this native
            // storefront is pushed on the back stack with a fade; back then pops it off and
            // returns to the webview through super.onBackPressed.
            if(storefrontType == 2) {
                trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                trans.addToBackStack(null);
            }
            trans.replace(R.id.container, fragment, "storefront");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void loadMyIssues() {
        try {
            Fragment fragment = new FragMyIssues();

            FragmentTransaction trans = getFrgManager().beginTransaction();

            trans.replace(R.id.container, fragment, "myIssues");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStorefrontItemInteraction(String id) {

    }

    public void loadUser() {
        try {
            Fragment fragment = new FragUser();

            FragmentTransaction trans = getFrgManager().beginTransaction();

            trans.replace(R.id.container, fragment, "user");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void loadSettings() {
        try {
            Fragment fragment = new FragSettings();

            FragmentTransaction trans = getFrgManager().beginTransaction();

            trans.replace(R.id.container, fragment, "settings");
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void loadHelp() {
        String url = App.getContext().getString(R.string.url_root) + "site/help?lang=" + App.getLocale();
        openWebFragment(url, "Help");
    }

    private void loadAbout() {
        String url = getResources().getString(R.string.drawer_about_url);
        // An empty drawer_about_url resource selects the generated default URL; a non-empty one is
        // used as is, without the version parameter.
        if(url == null || url.equals("")) {
            // Use default
            url = getString(R.string.url_root) + "site/about?lang=" + App.getLocale();

            // Add app version name
            try {
                // Appends the installed versionName, e.g. "&ver=2.1"; if the package lookup fails,
                // the URL goes out without it.
                url += "&ver=" + getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        openWebFragment(url, "About");
    }

    private void openWebFragment(String url, String screenName) {
        try {
            Fragment fragment = FragWeb.newInstance(url, screenName);

            FragmentTransaction trans = getFrgManager().beginTransaction();

            // screenName doubles as the fragment tag, so the Help, About, Terms, Privacy and
            // Contact screens can each be found by that name.
            trans.replace(R.id.container, fragment, screenName);
            trans.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onWebInteraction(Uri uri) {

    }

    /**
     * Fetches the support FragmentManager once and caches it; every transaction in this class goes
     * through here.
     */
    public FragmentManager getFrgManager() {
        if(frgManager == null) {
            frgManager = getSupportFragmentManager();
        }

        return frgManager;
    }

    /**
     * Chooses the home screen from storefrontType alone, not from what is currently shown.
     */
    public void loadDefaultStorefront() {
        // Get storefront type
        if(storefrontType == 1) {
            loadStorefront();
        } else if(storefrontType == 2) {
            loadStorefrontWebview();
        } else {
            loadStorefrontMoments();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Reset backstack when a drawer item is selected
        if (getFrgManager().getBackStackEntryCount() > 0) {
            getFrgManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFrgManager().beginTransaction().commit();
        }

        switch (position) {
            case 10:
                // update the main content by replacing fragments
                mTitle = getString(R.string.drawer_home);

                loadDefaultStorefront();

                // Logo only: no title text
                if(getResources().getBoolean(R.bool.header_logo) && !getResources().getBoolean(R.bool.header_app_name)) {
                    mTitle = "";
                }

                break;
            case 11:
                // update the main content by replacing fragments
                mTitle = getString(R.string.drawer_user);

                loadUser();

                break;
            case 12:
                mTitle = getString(R.string.drawer_settings);

                loadSettings();

                break;
            case 13:
                mTitle = getString(R.string.drawer_help);

                // Builds the help URL from url_root plus "site/help" and the current locale, e.g.
                // "...site/help?lang=sr".
                String url = App.getContext().getString(R.string.url_root) + "site/help?lang=" + App.getLocale();
                openWebFragment(url, "Help");

                break;
            case 14:
                mTitle = getString(R.string.drawer_terms);

                // Only the Terms URL gets the lang parameter; the privacy and contact URLs are
                // used unchanged from resources.
                openWebFragment(getResources().getString(R.string.drawer_terms_url) + "?lang=" + App.getLocale(), "Terms");

                break;
            case 15:
                mTitle = getString(R.string.drawer_privacy);

                openWebFragment(getResources().getString(R.string.drawer_privacy_url), "Privacy");

                break;
            case 16:
                mTitle = getString(R.string.drawer_contact);

                openWebFragment(getResources().getString(R.string.drawer_contact_url), "Contact");

                break;
            case 17:
                mTitle = getString(R.string.drawer_about);

                loadAbout();

                break;


            case 18:
                mTitle = getString(R.string.drawer_issues);

                loadMyIssues();

                break;
            default:
                break;
        }
    }

    /**
     * Prefixes the title with ACTIONBAR_SEPARATOR, so "Settings" is shown as " Settings" whether
     * or not a logo is displayed.
     */
    private void setActionBarTitle(String title) {
        if(getResources().getBoolean(R.bool.header_logo)) {
            getSupportActionBar().setTitle(ACTIONBAR_SEPARATOR + title);
        } else {

            getSupportActionBar().setTitle(ACTIONBAR_SEPARATOR + title);
        }
    }

    @SuppressWarnings("deprecation")
    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Resets to standard navigation before showing mTitle.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            actionBar.setDisplayShowTitleEnabled(true);

            setActionBarTitle(mTitle.toString());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // restoreActionBar runs only while the drawer is closed, re-applying mTitle each time the
        // options menu is created; returning true shows the menu without this method adding any
        // items.
        if (!mNavigationDrawerFragment.isDrawerOpen(Gravity.LEFT)) {
            // Only set up the action bar for this screen if the drawer is not showing.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Ignore
    }

    @Override
    public void onMyIssuesFragmentInteraction(Uri uri) {
        // Ignore
    }

    @Override
    public void onWebFragmentInteraction(Uri uri) {
        // Ignore
    }

    @Override
    public void onSettingsInteraction(Uri uri) {
        // Ignore
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns from any other screen to the first drawer
        // item, and only on the first item falls through to the default handling, which pops a
        // back stack entry or finishes the activity.
        if (mNavigationDrawerFragment.isDrawerOpen(Gravity.LEFT)) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (!mNavigationDrawerFragment.isFirstItemSelected()) {
            if (getSupportActionBar() != null) {
                setActionBarTitle(getString(R.string.drawer_home));
            }

            mNavigationDrawerFragment.selectFirstItem();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause means the @Subscribe handlers below run
        // only while the activity is in the foreground.
        super.onResume();

        // Register Otto
        App.bus.register(this);

        // The no-connection snackbar appears only when offline support is enabled; otherwise being
        // offline shows nothing here.
        if(!Connectivity.isConnected(this) && App.offlineSupport) {
            // Show snackbar with myIssues button
            noConnectionDialog();
        }
    }

    private void noConnectionDialog() {
        // Skipped when My Issues is already the current screen, detected by mTitle matching its
        // drawer title, because the action would open that same screen.
        if(!mTitle.equals(getString(R.string.drawer_issues))) {
            View parentLayout = findViewById(R.id.container);
            // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its action is
            // tapped.
            Snackbar
                    .make(parentLayout, getString(R.string.error_no_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.drawer_issues), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open my downloaded issues as the drawer item does, so back returns home
                            mNavigationDrawerFragment.selectItem(18);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister Otto
        App.bus.unregister(this);
    }

    // OTTO
    @Subscribe
    public void handleEventStorefront(EventStorefront event) {
        // Both handlers replace the container directly, without changing mTitle or the drawer
        // selection.
        loadStorefront();
    }

    @Subscribe
    public void handleEventStorefrontWebview(EventStorefrontWebview event) {
        loadStorefrontWebview();
    }
}
