/*
 * Lazily creates, on the first getInstance call, the one Volley RequestQueue the app shares and
 * adds requests to it. The queue is built on the application context, and later calls ignore their
 * Context argument.
 */
package io.valralor.android.dev.workers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class Downloader {

    private static Downloader instance;
    private final RequestQueue queue;

    private Downloader(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}
