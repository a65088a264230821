/*
 * Drives the comments screen from the reader: signed out it loads an issue's comments and shows a
 * sign-in prompt in place of the input; after signing in on the drawer's user screen it shows the
 * input, sends nothing for blank text, posts real text with the token and clears the field, and
 * the comments button follows the reader's page.
 */
package io.valralor.android.dev.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.models.comments.EntityComment;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.reader.ReaderTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import rs.telenor.kontakt.R;

public class CommentsTest extends AppRun {

    /**
     * Robolectric only records the intent the reader starts, so ActComments is built from that
     * captured intent and the list is awaited until its comments arrive.
     */
    private static ListView open(ActReader reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_comments));
        ListView list = Robolectric.buildActivity(ActComments.class, shadowOf(reader).getNextStartedActivity())
                .setup().get().findViewById(R.id.commentsList);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String lastAuthor(ListView list) {
        // Reads the last row, where the test expects a just-posted comment to appear.
        return ((EntityComment) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).author;
    }

    @Test
    public void readerOpensCommentsAndSignedInReaderAddsOne() {
        ActMain main = startApp();
        ActReader reader = ReaderTest.open(main, 101).get();
        ListView list = open(reader);
        // The stub server logs each request as method, path and query, so the last entry is this
        // comments load.
        assertEquals("GET /api/getComments/1011?lang=sr", server.requests().get(server.requests().size() - 1));
        assertEquals(2, list.getAdapter().getCount());
        View screen = list.getRootView();
        assertEquals(View.GONE, screen.findViewById(R.id.commentsInput).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.commentsSignIn).getVisibility());

        // Drawer position 11 opens the user screen with the sign-in form.
        main.onNavigationDrawerItemSelected(11);
        waitFor(() -> main.findViewById(R.id.userSignIn) != null);
        ((EditText) main.findViewById(R.id.userUsername)).setText("ana");
        ((EditText) main.findViewById(R.id.userPassword)).setText("citam2024");
        main.findViewById(R.id.userSignIn).performClick();
        waitFor(() -> main.findViewById(R.id.userSignedIn).getVisibility() == View.VISIBLE);
        ListView signedIn = open(reader);
        screen = signedIn.getRootView();
        EditText text = screen.findViewById(R.id.commentsText);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.commentsInput).getVisibility());
        // Counting requests first lets the test prove the blank send made none and then find the
        // POST at that index.
        int sent = server.requests().size();
        text.setText("  ");
        screen.findViewById(R.id.commentsSend).performClick();
        waitFor(() -> true);
        assertEquals(sent, server.requests().size());
        text.setText("Hvala!");
        screen.findViewById(R.id.commentsSend).performClick();
        waitFor(() -> "Ana Marković".equals(lastAuthor(signedIn)));
        // The body may end in an optional &, and a token header made of word characters must be
        // present.
        assertTrue(server.requests().get(sent).matches("POST /api/addComment/1011\\?lang=sr body=text=Hvala!&? token=\\w+"));
        assertEquals("", text.getText().toString());

        ReaderTest.pager(reader).setCurrentItem(2);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_comments));
        // Moving the pager changes the id the comments intent carries, here 1012.
        assertEquals(1012, shadowOf(reader).getNextStartedActivity().getLongExtra("id", 0));
    }
}
