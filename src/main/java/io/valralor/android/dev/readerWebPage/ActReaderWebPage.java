/*
 * Shows one backend article in a JavaScript-enabled WebView. onCreate reads the article id from
 * the launch extras and sets up the action bar, then initWebView wires the views, the "WAI" script
 * bridge and pull-to-refresh before issuing the first download; each refresh repeats the same
 * request. A successful response is parsed into the public page field. The page's HTML fills the
 * WebView, and its webUrl decides whether the share item is shown. JSInterfaceWebPage also reads
 * page, so script calls that need article data depend on a completed parse.
 */
package io.valralor.android.dev.readerWebPage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.readerWebPage.EntityReaderWebPage;
import io.valralor.android.dev.ui.CustomActivity;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import rs.telenor.kontakt.R;

public class ActReaderWebPage extends CustomActivity {

	private static final String TAG = "ActReaderWebPage";
	public static final String ARG_ID = "id";
	/**
	 * Read only from the launch extras and used as the last path segment of the article URL;
	 * refreshes reuse it.
	 */
	private String id;
	private WebView webView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Public so the script bridge can read its galleries; it stays null until the first successful
	 * parse and is replaced on each refresh.
	 */
	public EntityReaderWebPage page;
	private MenuItem menuShareItem;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reader_web_page);

		// The up arrow is handled in onOptionsItemSelected as a plain back press.
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if(getIntent().getExtras() != null){
			id = getIntent().getExtras().getString(ARG_ID);
		}

		/* HEADER */
		ActionBar actionBar = getSupportActionBar();

		// Build resources decide whether the logo and the app name appear in the header.
		if(getResources().getBoolean(R.bool.header_logo)) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_logo);
		}

		if(!getResources().getBoolean(R.bool.header_app_name))
			actionBar.setDisplayShowTitleEnabled(false);

		initWebView();
	}

	private void initWebView(){
		webView 		= (WebView)findViewById(R.id.webViewReaderWebPage);
		progressBar 	= (ProgressBar)findViewById(R.id.progressReaderWebPage);

		// Scripts in the article need JavaScript to call the bridge methods.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		// Page scripts reach JSInterfaceWebPage's annotated methods through the global name "WAI".
		webView.addJavascriptInterface(new JSInterfaceWebPage(this), "WAI");

		// SET UP SWIPE
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeReaderWebPage);
		// Pull-to-refresh reruns the whole download; the spinner is stopped in both response
		// callbacks.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				downloadHTML();
			}
		});
		// END SET UP SWIPE

		downloadHTML();
	}

	private void downloadHTML(){
		// For id 42 this builds "<url_backend>getArticle/42?<screenURLparams>&lang=<locale>".
		String url = getResources().getString(R.string.url_backend) + "getArticle";
		url = url + "/" + id;
		url = url + "?" + App.screenURLparams + "&lang=" + App.getLocale();

		ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(
						url,
						Request.Method.POST,
						null,
						null,
						new Response.Listener<EntityJsonRpcResponse>() {
							@Override
							public void onResponse(EntityJsonRpcResponse response) {
								// Both callbacks hide the first-load progress bar and stop the
								// refresh spinner, so a failed request still leaves the UI usable.
								progressBar.setVisibility(View.GONE);
								swipeContainer.setRefreshing(false);
								// A response without a result is ignored, which keeps any earlier
								// content on screen.
								if (response.result != null)
									parseReaderData(response.result);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								progressBar.setVisibility(View.GONE);
								swipeContainer.setRefreshing(false);
								Log.e(TAG, "response error: " + error.toString());
							}
						}
		);

		// The request is queued on the shared Downloader and completes asynchronously.
		Downloader downloader = Downloader.getInstance(this);
		downloader.add(req);
	}

	/**
	 * Gson maps the JSON result onto EntityReaderWebPage. Any exception is logged and swallowed,
	 * so bad data leaves the previous page displayed.
	 */
	private void parseReaderData(JsonElement je) {
		try {
			Gson gson = new Gson();
			page = gson.fromJson(je, EntityReaderWebPage.class);
			if (page != null) {

				// Rebuilding the menu reruns onCreateOptionsMenu, which can now show the share
				// item.
				if (page.webUrl != null && ! page.webUrl.equals(""))
					invalidateOptionsMenu();

				// The HTML is passed as a string under a fixed base URL against which relative
				// links resolve, with no history URL.
				webView.loadDataWithBaseURL("http://a", page.html, "text/html", "UTF-8", null);

				// Sends an analytics hit after every successful load, refreshes included.
				sendScreenView(page.title);
			}
			else
				Log.e(TAG, "page data NULL !");
		} catch (Exception e) {
			Log.e(TAG, "parse error: " + e.toString());
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.reader_webpage, menu);

		if(!App.getContext().getResources().getBoolean(R.bool.actionbar_right_image))
			menu.findItem(R.id.action_right_image).setVisible(false);

		menuShareItem = menu.findItem(R.id.action_share);
		// This runs when the menu is first built and again after invalidateOptionsMenu. Share is
		// shown only once a page with a non-empty webUrl exists.
		menuShareItem.setVisible(page != null && page.webUrl != null && ! page.webUrl.equals(""));

		return super.onCreateOptionsMenu(menu);
	}

	private void shareWebPage() {
		// For title "News" this gives "News \n" followed by the web URL. Page is set here because
		// the share item is hidden until it is.
		String shareText = page.title + " \n" + page.webUrl;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home acts as back; unknown items fall through to the superclass, and handled ones return
		// true.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		else if (item.getItemId() == R.id.action_share) {
			shareWebPage();
		}
		else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void sendScreenView(String title) {
		// Null or empty titles become the screen name "Article/no title".
		if(title == null || title.equals(""))
			title = "no title";

		Tracker appTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		appTracker.setScreenName("Article/" + title);
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
