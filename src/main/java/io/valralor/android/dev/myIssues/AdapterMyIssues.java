/*
 * Binds issues from the offline index to rows of the My Issues list. The adapter keeps the list it
 * was given rather than a copy, so changes to that list show after notifyDataSetChanged.
 */
package io.valralor.android.dev.myIssues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.models.offline.EntityOfflineIndexIssue;
import io.valralor.android.dev.offline.OfflineIssueDownloader;
import io.valralor.android.dev.offline.OfflineWorker;

import java.io.File;
import java.util.ArrayList;

import rs.telenor.kontakt.R;

/**
 * My Issues list adapter: name, label, release date and cover of each downloaded issue. The cover
 * comes from the issue's saved copy when it exists, else from its URL.
 */
public class AdapterMyIssues extends BaseAdapter {
    private static final String TAG = "AdapterMyIssues";
    private final Context context;
    private final ArrayList<EntityOfflineIndexIssue> issues;

    public AdapterMyIssues(Context context, ArrayList<EntityOfflineIndexIssue> issues) {
        this.context = context;
        this.issues = issues;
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
        // The row id is the issue id, so item click handlers receive it directly.
        return issues.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; every field and the cover are bound again on each call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.my_issues_item, parent, false);
        }
        EntityOfflineIndexIssue issue = issues.get(position);
        ((TextView) view.findViewById(R.id.myIssuesItemName)).setText(issue.name);
        ((TextView) view.findViewById(R.id.myIssuesItemLabel)).setText(issue.label);
        ((TextView) view.findViewById(R.id.myIssuesItemReleaseDate)).setText(issue.releaseDate);
        ImageView cover = (ImageView) view.findViewById(R.id.myIssuesItemCover);

        File saved = null;
        if (issue.cover != null) {
            // For issue 42 the cover is looked for at files dir / (OFFLINE_DIR_PREFIX + 42) /
            // stringToHash(cover).
            File issueDir = new File(context.getFilesDir(), OfflineIssueDownloader.OFFLINE_DIR_PREFIX + issue.id);
            saved = new File(issueDir, OfflineWorker.stringToHash(issue.cover));
        }
        // Falls back to loading the URL when there is no cover URL or no saved file.
        if (saved != null && saved.exists()) {
            Glide.with(context).load(saved).into(cover);
        } else {
            Glide.with(context).load(issue.cover).into(cover);
        }
        return view;
    }
}
