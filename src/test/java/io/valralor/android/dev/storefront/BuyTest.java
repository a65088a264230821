/*
 * Drives the buy flow of the storefront through ActMain under Robolectric, against the local
 * BackendServer that the tests share. webStorefront loads the web storefront and takes out the
 * JavaScript bridge registered as "WAI", so a test can call buy just as a page link would.
 * buyInDetails reaches the same action through the list's details dialog. The first test checks
 * that a signed-out buy asks for sign-in and, once signed in, opens the in-app browser on the cart
 * URL. The second checks the details path and that, with the paypal resource false, buy opens the
 * shop URL instead.
 */
package io.valralor.android.dev.storefront;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.AbsListView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.user.FragUser;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.user.UserTest;
import io.valralor.android.dev.webBrowser.ActWebBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rs.telenor.kontakt.R;

public class BuyTest extends AppRun {

    /**
     * Waits for the storefront webview to exist before reading its shadow, since it may appear
     * only after loading; the cast fails if the interface under "WAI" is not a
     * JSInterfaceStorefront.
     */
    private static JSInterfaceStorefront webStorefront(ActMain main) {
        main.loadStorefrontWebview();
        waitFor(() -> main.findViewById(R.id.storefront_webview) != null);
        return (JSInterfaceStorefront) shadowOf((WebView) main.findViewById(R.id.storefront_webview)).getJavascriptInterface("WAI");
    }

    /** Taps Buy in the details dialog of issue 104, the list's fourth. */
    private static void buyInDetails(ActMain main) {
        AbsListView list = main.findViewById(android.R.id.list);
        // The adapter is set only after the storefront answer is handled, so clicking before it
        // exists would reach no listener.
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 3, 104);
        // The dialog is added under the tag "dialog", and its Buy button is looked up in the
        // dialog's own window, not in main's views.
        waitFor(() -> main.getFrgManager().findFragmentByTag("dialog") != null);
        ((DialogFragment) main.getFrgManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.issueDetailsBuy).performClick();
    }

    /**
     * The first buy, with no token stored, only shows the login toast and opens the user screen;
     * the second, after signing in, starts ActWebBrowser.
     */
    @Test
    public void buySignedOutSignsInThenShowsTheUnpaidCart() throws Exception {
        ActMain main = startApp();
        webStorefront(main).buy(104);
        assertEquals(main.getString(R.string.login_to_buy), ShadowToast.getTextOfLatestToast());
        waitFor(() -> main.getFrgManager().findFragmentById(R.id.container) instanceof FragUser);
        // citam2024 is the password BackendServer accepts for ana (UserTest shows citam failing);
        // the token is stored once the login answer is handled, hence the wait.
        UserTest.signIn(main, "citam2024");
        waitFor(() -> !UserAuth.getToken(main).isEmpty());

        // The bridge is fetched again from the current webview rather than reusing the one from
        // before sign-in.
        webStorefront(main).buy(104);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The expected URL carries the id, the app's language sr and the issued token;
        // BackendServer derives tokens from a hash of username and password, so this token is the
        // same on every run.
        String url = "http://localhost:8089/site/cart?id=104&lang=sr&token=" + UserAuth.getToken(main);
        // Robolectric only records the started intent without launching it, so the browser
        // activity is built from that intent and set up by hand.
        ActWebBrowser browser = Robolectric.buildActivity(ActWebBrowser.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webViewBrowser)).getLastLoadedUrl());
        // Fetching the same URL from the test reads BackendServer's cart page, which shows the
        // username followed by its unpaid label because issue 104 has a price and markBought was
        // never called for ana.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("ana: Nije plaćeno"));
        }
        // Back on the browser finishes it, returning the user to the storefront.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * Signs in through UserAuth directly, with a made-up token and name, before the app starts; no
     * cart page is fetched here, so the server never has to know t0ken, and the URL only has to
     * carry it.
     */
    @Test
    public void detailsBuyTakesTheSamePathAndPaypalOffOpensBuyUrl() throws Exception {
        UserAuth.signIn(RuntimeEnvironment.getApplication(), "t0ken", "Ana");
        ActMain main = startApp();
        buyInDetails(main);
        assertEquals("http://localhost:8089/site/cart?id=104&lang=sr&token=t0ken",
                shadowOf(main).getNextStartedActivity().getStringExtra(ActWebBrowser.ARG_URL));
        // The dialog answers RESULT_OK: the storefront loads again.
        waitFor(() -> server.requests().stream().filter(r -> r.startsWith("POST /api/getStorefront?")).count() == 2);

        // paypal false: App's context answers the resource so.
        Field context = App.class.getDeclaredField("context");
        // App keeps its context in a static field, so the test can replace it for one click and
        // put it back.
        context.setAccessible(true);
        Context app = App.getContext();
        Resources res = app.getResources();
        // The copy shares the real assets, display metrics and configuration, so every other
        // resource resolves as before; only R.bool.paypal is forced to false, and for any other id
        // the && returns the real value.
        Resources noPaypal = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override public boolean getBoolean(int id) { return id != R.bool.paypal && super.getBoolean(id); }
        };
        // set(null, ...) works because the field is static; the wrapper passes everything except
        // getResources to the real application context.
        context.set(null, new ContextWrapper(app) {
            @Override public Resources getResources() { return noPaypal; }
        });
        // The finally restores the real context even if the click throws, since a static field
        // would otherwise carry the wrapper into later tests in the same JVM.
        try {
            buyInDetails(main);
        } finally {
            context.set(null, app);
        }
        // With paypal off, buy opens url_buy with ACTION_VIEW rather than the in-app cart; joining
        // action and data into one string lets a single assertion show both on failure.
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + main.getString(R.string.url_buy), shop.getAction() + " " + shop.getDataString());
    }
}
