/*
 * Provides static file helpers under the app's files directory. It creates subdirectories on
 * demand, deletes trees, writes and reads strings, and downloads a URL into a file named by the
 * URL's hash. Download results go back through DataDownloadedInterface, and a URL whose file
 * already exists is not fetched again.
 */
package io.valralor.android.dev.offline;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.valralor.android.dev.App;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.InputStreamVolleyRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OfflineWorker {

    private static final String TAG = "OfflineWorker";

    /**
     * Creates the directory and any missing parents on every call, so even a read of a missing
     * file leaves an empty directory behind.
     */
    private static File getDir(String dir) {
        File rootDir = new File(App.getContext().getFilesDir(), dir);
        if(!(rootDir.exists() && rootDir.isDirectory())){
            rootDir.mkdirs();
        }
        return rootDir;
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory. A path
     * that does not exist is not a directory, and deleting it just returns false.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Overwrites any existing file and encodes the text with the platform default charset. It
     * returns false when any exception is caught, including one from null data.
     */
    public static boolean saveStringToCache(String dir, String key, String data){
        boolean saved = false;

        try {
            File theFile = new File(getDir(dir), key);
            FileOutputStream fos = new FileOutputStream(theFile);
            try {
                fos.write(data.getBytes());
            } finally {
                fos.close();
            }
            saved = true;
        } catch (IOException e) {
            Log.e(TAG, "error saving IO: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e(TAG, "error saving: " + e.getMessage());
        }

        return saved;
    }

    /**
     * Joins lines with no separator, so "a\nb" reads back as "ab". Returns null when the file is
     * missing or reading fails. Closing the reader also closes the file stream underneath.
     */
    public static String readStringFromCache(String dir, String key)
    {
        String result = null;
        try {

            StringBuffer content = new StringBuffer("");
            //Read text from file
            File theFile = new File(getDir(dir), key);
            FileInputStream fIn = new FileInputStream(theFile);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            try {
                String line = buffreader.readLine();
                while (line != null) {
                    content.append(line);
                    line = buffreader.readLine();
                }
            } finally {
                isr.close();
            }

            result = content.toString();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "error file not found: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "error reading file: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns String.hashCode in base 36, with a leading '-' for negative hashes. URLs with equal
     * hash codes map to the same filename.
     */
    public static String stringToHash(String stringURL){
        return Integer.toString((stringURL).hashCode(), 36);
    }

    private static boolean fileExists(String dir, String filename){
        File theFile = new File(getDir(dir), filename);

        return theFile.exists();
    }

    /**
     * Returns true only when a request was queued. An existing file returns false and produces no
     * callback, which is why callers count only true results.
     */
    public static boolean saveDataFromURL(final String dir, String url, final DataDownloadedInterface callback){
        boolean started = false;

        final String hashFilename = stringToHash(url);

        if (!fileExists(dir, hashFilename)) {
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            if (response!=null) {
                                try {
                                    // getDir recreates the directory if it was removed while the
                                    // request was pending.
                                    File theFile = new File(getDir(dir), hashFilename);
                                    FileOutputStream fos = new FileOutputStream(theFile);
                                    try {
                                        fos.write(response);
                                    } finally {
                                        fos.close();
                                    }
                                    // Success is reported only after the stream is closed. A write
                                    // failure reports false instead.
                                    callback.dataDownloadedCall(true);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error with response: " + e.getMessage());
                                    callback.dataDownloadedCall(false);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "VolleyError: " + error.getMessage());
                    callback.dataDownloadedCall(false);
                }
            }, null);

            Downloader downloader = Downloader.getInstance(App.getContext());
            downloader.add(request);

            started = true;
        }
        return started;
    }

}
