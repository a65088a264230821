/*
 * Keeps a JSON summary of downloaded issues in the file "list" under the "index" directory. load
 * reads that file, and if it is missing or unparsable it falls back to update. update rescans the
 * top of the files directory for issue directories, parses each one's "data" file, records the id,
 * name, label, release date and cover URL, and saves the result. Callers create a fresh instance
 * each time, so the file is the only state shared between them.
 */
package io.valralor.android.dev.offline;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.offline.EntityOfflineIndex;
import io.valralor.android.dev.models.offline.EntityOfflineIndexIssue;
import io.valralor.android.dev.models.reader.EntityIssue;

import java.io.File;
import java.util.ArrayList;

public class OfflineIndex {

    private static final String TAG = "OfflineIndex";

    private static final String INDEX_DIR = "index";
    private static final String INDEX_FILENAME = "list";

    /**
     * Null until load or update runs. update replaces it with a new object whose issue list starts
     * empty.
     */
    public EntityOfflineIndex index;

    /**
     * The empty list must exist before generate runs, since parseIssueData appends to it. The list
     * is saved only after the full scan.
     */
    public void update(){
        index = new EntityOfflineIndex();
        index.issues = new ArrayList<>();
        generate();
        save();
    }

    public void load(){
        if (!loadFromFile()){
            Log.e(TAG, "generate offline index");
            update();
        }
    }

    /**
     * Returns true only when the file was read and parsed into a non-null object. A missing file
     * gives null from readStringFromCache, and a parse failure is logged. Both lead load to
     * rebuild the index.
     */
    private boolean loadFromFile(){
        boolean result = false;
        try {
            String jsonIndex = OfflineWorker.readStringFromCache(INDEX_DIR, INDEX_FILENAME);
            if (jsonIndex == null) {
                return result;
            } else {
                Gson gsonData = new Gson();
                index = gsonData.fromJson(jsonIndex, EntityOfflineIndex.class);
                // Gson gives null for an empty file instead of throwing.
                result = index != null;
            }
        } catch (Exception e){
            Log.e(TAG, "error loading index");
        }
        return result;
    }

    private void save(){
        Gson gsonData = new Gson();
        if (!OfflineWorker.saveStringToCache(INDEX_DIR, INDEX_FILENAME, gsonData.toJson(index))){
            Log.e(TAG, "error saving offline index");
        }
    }

    /**
     * Looks only at directories directly inside the files directory. Entries come in listFiles
     * order, so the issue order in the index follows that order.
     */
    private void generate(){
        File rootDir = new File(App.getContext().getFilesDir(), "");
        if(rootDir.exists() && rootDir.isDirectory()){
            Log.e(TAG, "dir exists");
            File[] dirs = rootDir.listFiles();
            for (File dir: dirs) {
                if (dir.isDirectory()){
                    String dirName = dir.getName();

                    readIssueFromJSON(dirName);
                }
            }
        }
    }

    private void readIssueFromJSON(String dir){
        // For example, "i_42" passes this check, while the "index" directory itself does not.
        if (dir.startsWith(OfflineIssueDownloader.OFFLINE_DIR_PREFIX)) {
            String jsonIssue = OfflineWorker.readStringFromCache(dir, "data");

            Gson gsonData = new Gson();
            JsonElement jsonIssueData = gsonData.fromJson(jsonIssue, JsonElement.class);

            parseIssueData(jsonIssueData);
        }
    }

    /**
     * Copies the summary fields into a new index entry. An issue whose data parses to null is
     * skipped. Any exception is logged and only that issue is left out, so the rest of the scan
     * continues.
     */
    private void parseIssueData(JsonElement resultElement){
        try {
            EntityOfflineIndexIssue indexIssue = new EntityOfflineIndexIssue();
            Gson gsonData = new Gson();
            EntityIssue data = gsonData.fromJson(resultElement, EntityIssue.class);

            if (data!=null) {
                indexIssue.id = data.magazineIssueUDID;
                indexIssue.name = data.prospectName;
                indexIssue.label = data.prospectLabel;
                indexIssue.releaseDate =  data.releaseDate;
                indexIssue.cover = data.frontPageURL;

                index.issues.add(indexIssue);
            }
        } catch (Exception e){
            Log.e(TAG, "error parsing data: " + e.toString());
        }
    }

}
