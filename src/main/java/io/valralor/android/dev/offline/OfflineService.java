/*
 * Runs on the IntentService worker thread. It reads the long "id" extra, turns it into a decimal
 * string and starts an OfflineIssueDownloader for that issue.
 */
package io.valralor.android.dev.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Offline Service.
 */
public class OfflineService extends IntentService {

	private final static String TAG = "OfflineService";

	private long id;

	public OfflineService(){
		super("OfflineService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Gets data from the incoming Intent
		id = workIntent.getExtras().getLong("id");

		OfflineIssueDownloader issueDownloader = new OfflineIssueDownloader(this, Long.toString(id));
		issueDownloader.download();

	}
}
