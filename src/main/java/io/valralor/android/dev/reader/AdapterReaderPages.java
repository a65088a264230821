package io.valralor.android.dev.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter of the reader: one FragReaderPage per added page index.
 */
public class AdapterReaderPages extends FragmentStatePagerAdapter {
    private static final String TAG = "AdapterReaderPages";

    private final ArrayList<Integer> pages = new ArrayList<>();

    public AdapterReaderPages(FragmentManager fm) {
        super(fm);
    }

    /**
     * pageIndex is the 0-based index into the pages.
     */
    public void addPage(int pageIndex) {
        pages.add(pageIndex);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
        return FragReaderPage.newInstance(pages.get(i));
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
