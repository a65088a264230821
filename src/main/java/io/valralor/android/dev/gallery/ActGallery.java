/*
 * Pages through the gallery images passed in the intent, one page per image with an optional
 * caption, and keeps the action bar subtitle on the current index. onCreate reads the list,
 * attaches GalleryAdapter to the ViewPager, and adds a listener that calls showPosition on each
 * page change. GalleryAdapter inflates a new view for each page, loads its image with Glide, and
 * removes the view when the pager drops the page.
 */
package io.valralor.android.dev.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.models.reader.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.dev.ui.CustomActivity;

import java.util.ArrayList;

import rs.telenor.kontakt.R;

/**
 * Shows the gallery images of the "images" extra one at a time, each with its caption; the
 * action bar subtitle shows "n/total".
 */
public class ActGallery extends CustomActivity {
    private static final String TAG = "ActGallery";

    private ArrayList<EntityIssuePageMarkersGalleryImage> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        images = getIntent().getParcelableArrayListExtra("images");
        // A missing extra becomes an empty list, so the adapter and showPosition can use images
        // without null checks, and the pager shows no pages.
        if (images == null) {
            images = new ArrayList<>();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.galleryPager);
        pager.setAdapter(new GalleryAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        // Sets the first subtitle here, because selecting the first page does not trigger
        // onPageSelected.
        showPosition(0);
    }

    private void showPosition(int position) {
        // No subtitle is set for an empty list. For page index 2 of 5 images, 3 and 5 are passed
        // to gallery_counter.
        if (getSupportActionBar() != null && !images.isEmpty()) {
            getSupportActionBar().setSubtitle(getString(R.string.gallery_counter, position + 1, images.size()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key, so a reference
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ActGallery.this).inflate(R.layout.gallery_item, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.galleryImage);
            TextView caption = (TextView) view.findViewById(R.id.galleryCaption);

            EntityIssuePageMarkersGalleryImage item = images.get(position);
            Glide.with(ActGallery.this).load(item.imageUrl).into(image);
            // Each page gets a freshly inflated view, so a caption hidden here cannot carry over
            // to another image.
            if (item.caption == null || item.caption.equals("")) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setText(item.caption);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
