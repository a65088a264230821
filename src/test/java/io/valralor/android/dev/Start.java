/*
 * Launches the app once under Robolectric with native graphics, waits for the storefront to load
 * when it is the home screen, then prints the action bar title, every drawer entry and each
 * visible text under the content container, and saves a PNG of the whole window. It asserts
 * nothing; it fails only if a wait times out or a step throws.
 */
package io.valralor.android.dev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import io.valralor.android.dev.storefront.FragStorefront;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import rs.telenor.kontakt.R;

/**
 * The app's start under Robolectric (see README): launches ActMain against the backend stand-in,
 * prints what the screen shows and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

    @Test
    public void start() throws Exception {
        ActMain activity = startApp();
        if (activity.getFrgManager().findFragmentById(R.id.container) instanceof FragStorefront) {
            AbsListView list = activity.findViewById(android.R.id.list);
            waitFor(() -> list.getAdapter() != null);
        }
        // An always-true condition still idles the main looper once, running messages posted after
        // the adapter appeared.
        waitFor(() -> true);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.getFrgManager().findFragmentById(R.id.navigation_drawer).getView();
        System.out.print("Drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            System.out.print(" [" + drawer.getAdapter().getItem(i) + "]");
        System.out.println();
        System.out.println("Home (" + activity.getFrgManager().findFragmentById(R.id.container).getClass().getSimpleName() + "):");
        printTexts(activity.findViewById(R.id.container));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view; native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the test's working directory; an existing file there is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // Buttons and EditTexts are TextViews too, so their text prints; views not shown, and
        // everything inside a hidden group, are skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
