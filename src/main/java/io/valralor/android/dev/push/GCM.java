/*
 * Keeps the push on/off choice in the "push" shared preferences and carries it out in Firebase.
 * registerGCM and unregisterGCM each save the choice first, make sure a FirebaseApp exists, and
 * then queue the Firebase work on the single-thread FIREBASE executor. On register, the instance
 * token that Firebase returns goes to registerToken, which posts it to the backend through the
 * Downloader queue. checkEnabled reads the saved choice back.
 */
package io.valralor.android.dev.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.telenor.kontakt.R;

/**
 * Turns push messages on and off through Firebase messaging and registers the push token with
 * the backend. The on/off choice is saved; push is on until turned off. Firebase failures (no
 * Google Play services, no Firebase configuration) are logged and leave the saved choice as is.
 */
public class GCM {
    private static final String TAG = "GCM";
    private static final String REGISTER_PUSH_METHOD = "registerPush";
    private static final String PREFS_NAME = "push";
    private static final String KEY_ENABLED = "enabled";

    // deleteInstanceId blocks, and it deadlocks with a setAutoInitEnabled running at the same
    // time: Firebase calls run one after another, off the main thread.
    private static final ExecutorService FIREBASE = Executors.newSingleThreadExecutor();

    private final Context context;

    public GCM(Context context) {
        // Stores the application context, so a GCM created from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext();
    }

    public void registerGCM() {
        // Saved before any Firebase call, so an initialization failure below still leaves the
        // choice recorded.
        setEnabled(true);

        try {
            initFirebase();
        } catch (Exception e) {
            Log.e(TAG, "push register error: " + e.toString());
            return;
        }

        FIREBASE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult result) {
                                    // Task listeners added without an executor run on the main
                                    // thread, which is where the backend request gets queued.
                                    registerToken(result.getToken());
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, "push token error: " + e.toString());
                                }
                            });
                } catch (RuntimeException e) {
                    Log.e(TAG, "push register error: " + e.toString());
                }
            }
        });
    }

    public void unregisterGCM() {
        setEnabled(false);

        try {
            initFirebase();
        } catch (Exception e) {
            Log.e(TAG, "push unregister error: " + e.toString());
            return;
        }

        FIREBASE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    // Blocking call, which is why it runs on the executor. Its IOException and
                    // runtime errors are only logged; the saved choice already says off.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "push delete error: " + e.toString());
                }
            }
        });
    }

    /**
     * Returns 1 when push is on, 0 when it is off.
     */
    public int checkEnabled() {
        // Defaults to true, so a device where the user never chose returns 1.
        return getPrefs().getBoolean(KEY_ENABLED, true) ? 1 : 0;
    }

    /**
     * Sends the push token to the backend (registerPush).
     */
    public void registerToken(String pushToken) {
        String url = context.getResources().getString(R.string.url_backend) + REGISTER_PUSH_METHOD;
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("pushToken", pushToken);

        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(url, Request.Method.POST, null, postParams,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A null result means the backend returned an error; it is only logged and
                        // there is no retry.
                        if (response.result == null) {
                            Log.e(TAG, "register push error: " + CommError.errorCodeToString(response.error.code));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "register push error: " + CommError.volleyErrorToString(error));
            }
        });
        Downloader.getInstance(context).add(req);
    }

    private void initFirebase() {
        // Initializes only when no FirebaseApp exists yet, so repeated register or unregister
        // calls reuse the existing app.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void setEnabled(boolean enabled) {
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a checkEnabled call right after sees the new value.
        getPrefs().edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
