/*
 * Shows the nine top-level entries in a drawer list and reports each choice to the hosting
 * activity as a position offset by FIRST_POSITION. onAttach binds the activity as
 * NavigationDrawerCallbacks. onCreate restores the last position and fires it once, so the
 * activity shows that screen on start and after recreation. The activity must then call setUp with
 * its DrawerLayout to install the action bar toggle. selectItem is used by list taps and by the
 * activity: it records mCurrentSelectedPosition, checks the row, closes the drawer and notifies
 * the activity; onSaveInstanceState saves that position.
 */
package io.valralor.android.dev.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import rs.telenor.kontakt.R;

/**
 * Navigation drawer with the app's top-level screens. Item i calls back position
 * FIRST_POSITION + i; the selected position survives recreation.
 */
public class FragNavigationDrawer extends Fragment {
    private static final String TAG = "FragNavigationDrawer";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Offset between list rows and callback positions: row 0 (home) is reported as 10 and row 8
     * (issues) as 18; the list code subtracts it again for setItemChecked.
     */
    private static final int FIRST_POSITION = 10;
    private static final int[] ITEM_TITLES = {
            R.string.drawer_home,
            R.string.drawer_user,
            R.string.drawer_settings,
            R.string.drawer_help,
            R.string.drawer_terms,
            R.string.drawer_privacy,
            R.string.drawer_contact,
            R.string.drawer_about,
            R.string.drawer_issues
    };

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Starts on the home row, position 10, until it is restored or changed.
     */
    private int mCurrentSelectedPosition = FIRST_POSITION;

    public FragNavigationDrawer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment's onOptionsItemSelected receive action bar presses, so the toggle
        // sees taps on the home icon.
        setHasOptionsMenu(true);

        // The position is re-selected just below. At that point onAttach has set the callbacks,
        // but the list and the drawer layout are still null, so that call only records the
        // position and notifies the activity.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, FIRST_POSITION);
        }

        // Select either the default item or the last selected one.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row index to callback position, for example a tap on row 3 (help) selects 13.
                selectItem(FIRST_POSITION + position);
            }
        });

        // Titles are resolved from resources each time the view is created, so they follow the
        // current locale.
        String[] titles = new String[ITEM_TITLES.length];
        for (int i = 0; i < ITEM_TITLES.length; i++) {
            titles[i] = getString(ITEM_TITLES[i]);
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                titles));
        // Checks the restored row once the list exists, because the selectItem call in onCreate
        // ran before there was a list.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition - FIRST_POSITION, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen(int gravity) {
        // Returns false until setUp has supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(gravity);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            // Closes the fragment's container view, which setUp found by the fragment id.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public boolean isFirstItemSelected() {
        // True only while the home row, position 10, is the current selection.
        return mCurrentSelectedPosition == FIRST_POSITION;
    }

    public void selectFirstItem() {
        selectItem(FIRST_POSITION);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's layout to be set already; the fragment's container is the drawer
        // view that closeDrawer and selectItem close.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // getActionBar casts the host to AppCompatActivity, so the host must be one and must have
        // an action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has been removed, when getActivity
                // would return null, so they are ignored then.
                if (!isAdded()) {
                    return;
                }
                // calls onCreateOptionsMenu, which restores the screen's action bar
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the layout's pending work, so the icon matches the drawer's restored
                // open or closed state.
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so that opening, closing and sliding the drawer drive the icon and
        // the overridden callbacks above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public void selectItem(int position) {
        // Recorded before the null checks, so the value is saved even when this runs before the
        // views exist.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position - FIRST_POSITION, true);
        }
        if (mDrawerLayout != null) {
            // Closes the drawer after a choice; nothing happens before setUp.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // The callbacks are null after onDetach, so a selection made then is recorded but not
            // reported.
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, not at the
            // first selection.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration to the drawer toggle.
        if (mDrawerToggle != null) {
            // Keeps the toggle's icon and state right after changes such as rotation.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home icon tap to open or close the drawer; any other item goes
        // to super.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
