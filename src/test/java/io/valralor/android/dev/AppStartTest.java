/*
 * Launches the app against the stub backend and checks start-up: the "sr" locale, the custom font
 * flag, the screen parameter string, the first drawer item selected and the storefront as home
 * screen, then that the storefront lists only issues inside the version window.
 */
package io.valralor.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ListAdapter;

import io.valralor.android.dev.drawer.FragNavigationDrawer;
import io.valralor.android.dev.storefront.FragStorefront;

import org.junit.Test;

import rs.telenor.kontakt.R;

public class AppStartTest extends AppRun {

    @Test
    public void startSetsLocaleAndOpensHomeStorefront() {
        ActMain activity = startApp();

        assertEquals("sr", App.getLocale());
        assertTrue(App.hasCustomFont);
        // A matching value is ss=abc&sd=2&sw=480&sh=800: all four fields, in this order, with the
        // last three made of digits only.
        assertTrue(App.screenURLparams.matches("ss=\\w+&sd=\\d+&sw=\\d+&sh=\\d+"));
        FragNavigationDrawer drawer = (FragNavigationDrawer)
                activity.getFrgManager().findFragmentById(R.id.navigation_drawer);
        assertTrue(drawer.isFirstItemSelected());
        assertTrue(activity.getFrgManager().findFragmentById(R.id.container) instanceof FragStorefront);
    }

    @Test
    public void storefrontListsIssuesInsideTheVersionRange() {
        ActMain activity = startApp();
        AbsListView list = activity.findViewById(android.R.id.list);
        // The storefront's list is filled only after its backend answer arrives on the main
        // looper, so the adapter is awaited rather than read right after start.
        waitFor(() -> list.getAdapter() != null);

        ListAdapter adapter = list.getAdapter();
        // 105 (appVersion 0) and 106 (appVersion 4) fall outside 1..3; the bounds 1 and 3 stay.
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++)
            assertTrue(adapter.getItemId(i) >= 101 && adapter.getItemId(i) <= 104);
    }
}
