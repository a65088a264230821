/*
 * Checks signing in and out on the user screen, reached from the navigation drawer, against
 * BackendServer's login; signIn is also used by BuyTest.
 */
package io.valralor.android.dev.user;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.AppRun;

import org.junit.Test;

import rs.telenor.kontakt.R;

public class UserTest extends AppRun {

    /**
     * item serves as both position and id of the drawer click; waiting for the container fragment
     * to resume lets the test use the new screen's views.
     */
    private static void drawer(ActMain main, int item) {
        ((ListView) main.getFrgManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, item, item);
        waitFor(() -> main.getFrgManager().findFragmentById(R.id.container).isResumed());
    }

    /** Signs in as ana on the user screen shown in main. */
    public static void signIn(ActMain main, String password) {
        ((EditText) main.findViewById(R.id.userUsername)).setText("ana");
        ((EditText) main.findViewById(R.id.userPassword)).setText(password);
        main.findViewById(R.id.userSignIn).performClick();
    }

    @Test
    public void wrongThenRightPasswordKeepsAndSendsTokenThenSignOut() {
        ActMain main = startApp();
        drawer(main, 1);
        // citam is the wrong password for ana, so BackendServer answers error 5 and no token is
        // stored.
        signIn(main, "citam");
        TextView error = main.findViewById(R.id.userError);
        waitFor(error::isShown);
        assertEquals(main.getString(R.string.error_code_login), error.getText().toString());
        assertEquals("", UserAuth.getToken(main));

        signIn(main, "citam2024");
        waitFor(() -> !UserAuth.getToken(main).isEmpty());
        String token = UserAuth.getToken(main);
        assertEquals("Signed in as Ana Marković", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        assertFalse(error.isShown());
        drawer(main, 0);
        // Returning to the storefront must send the saved token as a header, which BackendServer
        // logs last as " token=".
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /api/getStorefront?") && r.endsWith(" token=" + token)));
        drawer(main, 1);
        // Sign out clears the token at once and shows the sign-in button again.
        main.findViewById(R.id.userSignOut).performClick();
        assertEquals("", UserAuth.getToken(main));
        assertTrue(main.findViewById(R.id.userSignIn).isShown());
    }
}
