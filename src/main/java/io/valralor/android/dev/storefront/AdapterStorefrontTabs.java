/*
 * Supplies one FragSectionTab page per section. The pages and their tab labels are built from the
 * same list. Each fragment gets the section's title, category id and type as arguments. The title
 * also labels the tab, either through getPageTitle or through a TextView from getTabView.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.valralor.android.dev.models.moments.Section;
import io.valralor.android.dev.tab.FragSectionTab;

import java.util.ArrayList;

import rs.telenor.kontakt.R;

/**
 * Pager adapter with one FragSectionTab per getMenuList section.
 */
public class AdapterStorefrontTabs extends FragmentStatePagerAdapter {
    private static final String TAG = "AdapterStorefrontTabs";
    /**
     * Starts empty, so getCount is 0 before setItems is called.
     */
    private ArrayList<Section> items = new ArrayList<>();

    public AdapterStorefrontTabs(FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces the sections; a null list leaves the pager empty.
     */
    public void setItems(ArrayList<Section> items) {
        this.items = (items != null) ? items : new ArrayList<Section>();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call with the section data in its arguments, so the
        // framework can recreate it after its state is saved.
        Section section = items.get(position);
        Bundle args = new Bundle();
        args.putString(FragSectionTab.ARG_TITLE, section.title);
        args.putString(FragSectionTab.ARG_ID, section.categoryId);
        args.putString(FragSectionTab.ARG_TYPE, section.type);

        FragSectionTab fragment = new FragSectionTab();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    /**
     * Inflated through the given (activity) context so the custom font is applied.
     */
    public View getTabView(int position, Context context) {
        // Inflated with a null parent, so the layout parameters from the root of storefront_tab
        // take effect only once the caller adds the view to a tab.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.storefront_tab, null);
        view.setText(getPageTitle(position));
        return view;
    }
}
