/*
 * Downloads one issue for offline reading. It fetches the issue JSON, stores it as "data" in the
 * issue directory, and then queues the front page, every article image and every page file under
 * hashed names. progressTotal counts only the requests actually started. Each finished asset calls
 * dataDownloadedCall. When the count reaches the total, the notification is dropped if every asset
 * succeeded; otherwise the directory is deleted and an error is shown. The index is rebuilt in
 * both cases. The counters are never reset, so each instance serves a single download.
 */
package io.valralor.android.dev.offline;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.models.reader.EntityIssue;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.io.File;

import rs.telenor.kontakt.R;

/**
 * Download issue for offline usage.
 * <p/>
 * download structure:
 * - OFFLINE_DIR_PREFIX[id] ( directory for all files )
 * - OFFLINE_FILENAME_JSON_ISSUE ( issue doc for parsing - entity EntityIssue )
 * - [hash] (front page img)
 * - [hash] (article images)
 * - [hash] (page picture)
 */
public class OfflineIssueDownloader implements DataDownloadedInterface {

    private final static String TAG = "OfflineIssueDownloader";
    /**
     * Created and posted in the constructor. Its ID is derived from issueID, so issueID must be a
     * numeric string.
     */
    private OfflineNotification notification;
    private Context context;
    private Downloader downloader;
    private String issueID;
    /**
     * Counts asset callbacks received, whether they succeeded or failed.
     */
    private long progressCurrent = 0;
    /**
     * Counts the asset requests actually queued; callbacks are compared against this number.
     */
    private long progressTotal;
    /**
     * Counts callbacks that reported success. It equals progressCurrent only if nothing failed.
     */
    private long progressSuccess = 0;
    /**
     * Set from the issue's name and label once its JSON is parsed, and used in later notification
     * titles.
     */
    private String title;

    /**
     * OfflineIssueDownloader constructor.
     *
     * @param context Context
     * @param issueID String issueID
     */
    public OfflineIssueDownloader(Context context, String issueID) {
        this.context = context;

        downloader = Downloader.getInstance(context);

        this.issueID = issueID;

        // A non-numeric issueID makes OfflineNotification throw NumberFormatException here.
        notification = new OfflineNotification(context, context.getString(R.string.download), "", issueID);
    }

    /**
     * Shared with OfflineIndex and FragMyIssues, which use it to find issue directories; for
     * example, issue "42" lives in "i_42".
     */
    public static final String OFFLINE_DIR_PREFIX = "i_";
    private static final String OFFLINE_FILENAME_JSON_ISSUE = "data";
    private String offlineDir() {
        return OFFLINE_DIR_PREFIX + issueID;
    }

    public void download() {
        downloadIssueJSON();
    }

    /**
     * Download issue main JSON object ( contains urls for all assets )
     */
    private void downloadIssueJSON() {
        // Request a object response from the provided URL.
        String url = ActReader.getIssueDownloadUrl(issueID, false, null);

        // A response with no result means the server reported an error. Its code is shown in a
        // toast and nothing is saved.
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        if (response.result == null) {
                            Toast.makeText(context, CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {

                            //save json object to file
                            OfflineWorker.saveStringToCache(offlineDir(), OFFLINE_FILENAME_JSON_ISSUE, response.result.toString());

                            //parse issue data JSON object
                            parseIssueData(response.result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the toast is the only outcome; no files are written.
                Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
            }
        });
        // Add a request to the RequestQueue.
        downloader.add(sReq);
    }

    /**
     * Assets are queued in this order: cover, article images, page files. Each asset that is
     * already on disk is skipped and not counted in the total.
     */
    private void parseIssueData(JsonElement resultElement) {
        try {
            Gson gsonData = new Gson();
            EntityIssue data = gsonData.fromJson(resultElement, EntityIssue.class);

            if (data != null) {

                title = data.prospectName + " " + data.prospectLabel;
                notification.updateNotification(context.getString(R.string.downloading) + " " + title, "", false);

                // Null pages or articles throw here, before any asset is requested. The catch
                // below deletes the partial copy and shows the error notification.
                int pageCnt = data.pages.size();
                int articleCnt = data.articles.size();

                // A null or empty cover URL is skipped.
                if (data.frontPageURL != null && !data.frontPageURL.equals("")) {
                    String fileUrl = data.frontPageURL;
                    // True means a request was queued and exactly one callback will follow. False
                    // means the file already exists.
                    if (OfflineWorker.saveDataFromURL(offlineDir(), fileUrl, this)) {
                        progressTotal++;
                    }
                }

                // Articles without an image URL are skipped.
                for (int i = 0; i < articleCnt; i++) {
                    if (data.articles.get(i).articleImage != null) {
                        String fileUrl = data.articles.get(i).articleImage;
                        if (OfflineWorker.saveDataFromURL(offlineDir(), fileUrl, this)) {
                            progressTotal++;
                        }
                    }
                }

                // Pages without a file URL are skipped.
                for (int i = 0; i < pageCnt; i++) {
                    if (data.pages.get(i).fileUrl != null) {
                        String fileUrl = data.pages.get(i).fileUrl;
                        if (OfflineWorker.saveDataFromURL(offlineDir(), fileUrl, this)) {
                            progressTotal++;
                        }
                    }

                }

                // With nothing pending no callback will arrive, so the notification is dropped
                // and the index updated here.
                if(progressTotal == 0){
                    Log.e(TAG, "nothing to download");
                    notification.cancel();

                    OfflineIndex offlineIndex = new OfflineIndex();
                    offlineIndex.update();
                }

            }
        } catch (Exception e) {
            // Any failure while parsing or queuing removes the issue directory, including the
            // saved "data" file, and turns the notification into an error.
            Log.e(TAG, "error parsing data: " + e.toString());
            OfflineWorker.deleteRecursive(new File(App.getContext().getFilesDir(), offlineDir()));
            notification.updateNotification(context.getString(R.string.download) + " " + title, context.getString(R.string.error_downloading), true);
        }

    }

    @Override
    public void dataDownloadedCall(boolean success) {
        progressCurrent++;
        if (success) {
            progressSuccess++;
        }

        if (progressCurrent == progressTotal) {

            if(progressCurrent == progressSuccess){
                notification.cancel();
            } else {
                Log.e(TAG, "error downloading issue");

                //if issue was not fully downloaded, delete
                File rootDir = new File(App.getContext().getFilesDir(), offlineDir());
                OfflineWorker.deleteRecursive(rootDir);

                notification.updateNotification(context.getString(R.string.download) + " " + title, context.getString(R.string.error_downloading), true);

            }

            // The index is rebuilt even after a failure, so a deleted issue is left out.
            OfflineIndex offlineIndex = new OfflineIndex();
            offlineIndex.update();

        } else {
            updateProgress();
        }
    }

    /**
     * Starts at 0 so the first progress call always posts.
     */
    private long notificationUpdateTime = 0;

    /**
     * Posts at most once every 500 ms. The percentage uses integer division; for example, 3 of 8
     * gives 300 / 8 = 37%. The final callback goes to the completion branch instead, so this
     * method never shows 100%.
     */
    public void updateProgress() {
        long time = System.currentTimeMillis();
        if (time - notificationUpdateTime > 500) {
            notificationUpdateTime = time;

            notification.updateNotification(context.getString(R.string.downloading) + " " + title, Math.round(100 * progressCurrent / progressTotal) + "%", false);
        }
    }


}
