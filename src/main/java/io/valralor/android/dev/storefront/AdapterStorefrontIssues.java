/*
 * Binds storefront issues to storefront_item rows, each with a title, a subtitle and a cover
 * loaded by Glide from frontPageURL. The row style is read once from the storefront_item_style
 * integer resource when the adapter is built. A different value therefore takes effect only in a
 * new adapter.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.models.strorefront.EntityStorefrontIssue;

import java.util.ArrayList;

import rs.telenor.kontakt.R;

/**
 * Storefront list adapter: each row shows the issue's cover, a title and a subtitle. Books show
 * the issue number over the magazine title; other issues show the magazine title
 * (storefront_item_style 1) or the retailer over the issue number.
 */
public class AdapterStorefrontIssues extends BaseAdapter {
    private static final String TAG = "AdapterStorefrontIssues";
    private final Context context;
    private final ArrayList<EntityStorefrontIssue> issues;
    private final int itemStyle;

    public AdapterStorefrontIssues(Context context, ArrayList<EntityStorefrontIssue> issues) {
        this.context = context;
        this.issues = issues;
        // Read here instead of in getView, so every row of this adapter uses the same style.
        itemStyle = context.getResources().getInteger(R.integer.storefront_item_style);
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The issue UDID serves as the row id, so item click listeners receive it as their id
        // argument.
        return issues.get(position).magazineIssueUDID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A reused row still holds the previous issue's texts and cover, which is why every branch
        // below sets both texts and the cover is always reloaded.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.storefront_item, parent, false);
        }
        EntityStorefrontIssue issue = issues.get(position);
        TextView title = (TextView) view.findViewById(R.id.storefrontItemTitle);
        TextView subtitle = (TextView) view.findViewById(R.id.storefrontItemSubtitle);
        ImageView cover = (ImageView) view.findViewById(R.id.storefrontItemCover);

        // Only a value of exactly 1 counts as a book; any other value falls through to the style
        // check, and a style other than 1 selects the retailer branch.
        if (issue.isBook == 1) {
            title.setText(issue.magazineIssueNumber);
            subtitle.setText(issue.magazineTitle);
        } else if (itemStyle == 1) {
            title.setText(issue.magazineTitle);
            subtitle.setText(issue.magazineIssueNumber);
        } else {
            title.setText(issue.retailer);
            subtitle.setText(issue.magazineIssueNumber);
        }

        Glide.with(context).load(issue.frontPageURL).into(cover);
        return view;
    }
}
