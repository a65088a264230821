/*
 * Binds a list of issue articles to reader_content_item rows, each showing the article's name and
 * image. Images are loaded with Glide. The adapter first looks for a file in the issue's offline
 * folder, named by OfflineWorker.stringToHash of the image URL, and falls back to the URL itself
 * when that file is absent or the URL is null.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.models.reader.EntityIssueContent;
import io.valralor.android.dev.offline.OfflineWorker;

import java.io.File;
import java.util.ArrayList;

import rs.telenor.kontakt.R;

/**
 * Contents list of the reader: article image and name. The item id is the article id.
 */
public class AdapterReaderContent extends BaseAdapter {
    private static final String TAG = "AdapterReaderContent";

    private final Context context;
    private final ArrayList<EntityIssueContent> articles;
    /**
     * Built once per adapter from the catalog id; for catalogID 42 it is filesDir/i_42, and every
     * row looks up its image file inside this folder.
     */
    private final File offlineDir;

    public AdapterReaderContent(Context context, ArrayList<EntityIssueContent> articles, long catalogID) {
        this.context = context;
        // The caller's list is kept as is, and getCount and getView read it on each call, so later
        // changes to it show once the list view refreshes.
        this.articles = articles;
        this.offlineDir = new File(context.getFilesDir(), "i_" + catalogID);
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return articles.get(position).articleID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list view is reused, and only a missing row is inflated; every
        // row still gets a fresh name and image below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.reader_content_item, parent, false);
        }

        EntityIssueContent article = articles.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.contentItemImage);
        TextView name = (TextView) convertView.findViewById(R.id.contentItemName);

        name.setText(article.articleName);

        // the saved offline copy of the image is used when it exists
        File imageFile = null;
        // A null image URL skips the file lookup, so the row falls through to loading the null URL
        // directly.
        if (article.articleImage != null) {
            imageFile = new File(offlineDir, OfflineWorker.stringToHash(article.articleImage));
        }
        if (imageFile != null && imageFile.exists()) {
            Glide.with(context).load(imageFile).into(image);
        } else {
            Glide.with(context).load(article.articleImage).into(image);
        }

        return convertView;
    }
}
