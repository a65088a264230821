/*
 * Bridge object the article WebView exposes to page scripts. Its annotated methods show toasts,
 * open links in a custom tab, start mail or video apps, open a gallery taken from the activity's
 * parsed page, or open another article in a new ActReaderWebPage. The intent helpers return false
 * when no app handles the intent, so callers can show a toast.
 */
package io.valralor.android.dev.readerWebPage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.models.reader.EntityIssueGalleries;
import io.valralor.android.dev.ui.ChromeCustomTab;

import rs.telenor.kontakt.R;

class JSInterfaceWebPage {

	private ActReaderWebPage activity;
	private static final String TAG = "JSInterfaceWebPage";

	JSInterfaceWebPage(ActReaderWebPage a) {
		activity = a;
	}

	/**
	 * WebView calls bridge methods on its own background thread, not the UI thread.
	 */
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void url(String url) {
		ChromeCustomTab.openTab(activity, url);
	}

	@JavascriptInterface
	public void email(String address) {
		if ( ! sendEMail(address, null, null, null) )
			Toast.makeText(activity, R.string.error_opening_email, Toast.LENGTH_SHORT).show();
	}

	/**
	 * For "youtube" the embed is treated as a video id; for any other service it is treated as a
	 * full URL.
	 */
	@JavascriptInterface
	public void video(String service, String embed){
		Boolean result;

		if (service.equals("youtube"))
			result = playYouTubeVideo(embed);
		else
			result = playVideo(embed);

		if ( ! result )
			Toast.makeText(activity, R.string.error_opening_email, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void gallery2(int galleryNumber, int position){
		// Finds the first gallery whose id matches and opens it with its images; when nothing
		// matches, nothing happens.
		for (EntityIssueGalleries item : activity.page.galleries) {
			if (galleryNumber != item.id) {
				continue;
			}

			Log.e(TAG, "FOUND gallery2 " + item.id);

			try {
				Intent i = new Intent(activity, ActGallery.class);
				i.putExtra("images", item.images);
				activity.startActivity(i);
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			}

			break;
		}
	}

	private boolean playVideo(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		// Clearing component and selector lets the system pick any browsable handler for the URL.
		i.setComponent(null);
		i.setSelector(null);

		boolean result = true;

		try
		{
			activity.startActivity(i);
		}
		catch(ActivityNotFoundException anfe)
		{
			result = false;
		}

		return result;
	}

	private boolean playYouTubeVideo(String id) {
		Boolean result = true;

		// The video app's scheme is tried first. If no app takes it, a short web link is opened
		// through playVideo, so the result reflects that fallback.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));

		try
		{
			activity.startActivity(i);
		}
		catch(ActivityNotFoundException anfe)
		{
			String url = "http://youtu.be/" + id;
			result = playVideo(url);
		}

		return result;
	}

	/**
	 * email() passes only the address; subject, body and cc go in as null extras. The
	 * message/rfc822 type limits the handlers to mail apps.
	 */
	private boolean sendEMail(String address, String subject, String body, String cc) {

		boolean result = true;

		Intent i = new Intent(Intent.ACTION_SEND);

		i.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_CC, cc);

		i.setType("message/rfc822");

		try
		{
			activity.startActivity(i);
		}
		catch(ActivityNotFoundException anfe)
		{
			result = false;
		}

		return result;
	}

	@JavascriptInterface
	public void openWebPage(String id) {
		// Each call stacks a new article activity on top of the current one.
		Intent i = new Intent(activity , ActReaderWebPage.class);
		i.putExtra(ActReaderWebPage.ARG_ID, id);
		activity.startActivity(i);
	}


}
