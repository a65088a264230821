/*
 * Receives calls from page JavaScript through @JavascriptInterface methods and turns them into
 * Android actions. These are opening URLs, composing an email, playing a video, opening ActGallery
 * with a gallery's images, or asking the hosting ActReader to jump to a page. The gallery methods
 * read the activity's issue field to find the images. Failures to start an activity are caught and
 * reported by toast or log, except in jumpToPage.
 */
package io.valralor.android.dev.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.models.reader.EntityIssueGalleries;
import io.valralor.android.dev.models.reader.EntityIssuePage;
import io.valralor.android.dev.models.reader.EntityIssuePageMarker;
import io.valralor.android.dev.models.reader.EntityIssuePageMarkersGalleryImage;

import java.util.ArrayList;

import rs.telenor.kontakt.R;

class JSInterfaceReader {
    private static final String TAG = "JSInterfaceReader";
    private final Context context;
    private final ActReader activity;

    JSInterfaceReader(Context c) {
        this.context = c;
        // The cast means this must be built with an ActReader; any other context throws
        // ClassCastException here.
        this.activity = (ActReader) context;
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void url(String url) {
        // Any URI scheme is accepted; if no app can handle it, a toast is shown instead of an
        // exception.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void email(String address) {
        // Only the recipient is filled in; subject, body and CC are passed as null.
        boolean result = sendEMail(address, null, null, null);

        if (result==false) {
            Toast.makeText(context, R.string.error_opening_email, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void video(String service, String embed) {
        Boolean result;

        // Only the exact text "youtube" takes the YouTube path, and service must not be null. Any
        // other value treats embed as a playable URL.
        if (service.equals("youtube")) {
            result = playYouTubeVideo(embed);
        } else {
            result = playVideo(embed);
        }

        if (result==false) {
            Toast.makeText(context, R.string.error_opening_email, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void gallery(String pageNumberStr, String positionStr) {
        // The parsed numbers are used directly as list indexes into issue.pages and the page's
        // markers, matching the gallery(pageNumber, position) call built by GeneratorMarker.
        // Non-numeric text throws NumberFormatException before the try is reached.
        EntityIssuePage page = activity.issue.pages.get(Integer.parseInt(pageNumberStr));
        ArrayList<EntityIssuePageMarker> markers = page.markers;
        EntityIssuePageMarker marker = markers.get(Integer.parseInt(positionStr));
        ArrayList<EntityIssuePageMarkersGalleryImage> selectedGallery = marker.images;

        try {
            Intent i = new Intent(context, ActGallery.class);
            i.putExtra("images", selectedGallery);
            context.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    @JavascriptInterface
    public void gallery2(int galleryNumber, int position) {
        activity.issue.galleries.size();
        // A linear search by gallery id opens only the first match; an unknown id does nothing.
        for (EntityIssueGalleries item : activity.issue.galleries) {
            if (galleryNumber==item.id) {
                Log.e(TAG, "FOUND gallery2 " + item.id);

                try {
                    Intent i = new Intent(context, ActGallery.class);
                    i.putExtra("images", item.images);
                    context.startActivity(i);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }

                break;
            }
        }
    }

    @JavascriptInterface
    public void jumpToPage(int id) {
        activity.jumpToPage(id);
    }

    /**
     * Returns false only when no app can handle the URI.
     */
    private boolean playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        boolean result=true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            result=false;
        }
        return result;
    }

    /**
     * Tries the vnd.youtube: scheme first and then falls back to the http youtu.be link through
     * playVideo, so the result is false only if both fail.
     */
    private boolean playYouTubeVideo(String id) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Boolean result=true;
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            String url = "http://youtu.be/" + id;

            result = playVideo(url);
        }

        return result;
    }

    /**
     * The message/rfc822 type asks for apps that handle email messages; the method returns false
     * when none is installed.
     */
    private boolean sendEMail(String emailAddress, String subject, String body, String recipientCC) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_CC, recipientCC);
        emailIntent.setType("message/rfc822");
        boolean result=true;
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            result=false;
        }
        return result;
    }
}
