/*
 * Drives sign-in and sign-out on the user screen. Sign in posts the username and password to the
 * backend login method through a ProtectedRequest queued on Downloader. A reply whose result holds
 * a token and a name is stored with UserAuth.signIn, and showState then switches the visible view.
 * Sign out clears the stored data through UserAuth.signOut and then calls showState, which shows
 * the form again. Server error codes and Volley failures are shown in the error text, and a screen
 * view named User is sent to analytics each time the fragment starts.
 */
package io.valralor.android.dev.user;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.util.HashMap;

import rs.telenor.kontakt.R;

/**
 * User screen: a sign-in form while signed out, the user's name and a sign-out button while
 * signed in. The token and name from a successful login are kept by UserAuth.
 */
public class FragUser extends Fragment {
    private static final String TAG = "FragUser";
    /**
     * Appended directly to the url_backend string, so that resource must end with whatever
     * separator the login path needs.
     */
    private static final String LOGIN_METHOD = "login";

    private OnFragmentInteractionListener mListener;
    private View signedOutView;
    private View signedInView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private TextView errorText;
    private TextView nameText;

    public FragUser() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user, container, false);

        // The views are kept in fields because showState and the request callbacks update them
        // after onCreateView has returned.
        signedOutView = v.findViewById(R.id.userSignedOut);
        signedInView = v.findViewById(R.id.userSignedIn);
        usernameEdit = (EditText) v.findViewById(R.id.userUsername);
        passwordEdit = (EditText) v.findViewById(R.id.userPassword);
        errorText = (TextView) v.findViewById(R.id.userError);
        nameText = (TextView) v.findViewById(R.id.userName);

        Button signIn = (Button) v.findViewById(R.id.userSignIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time, so the values sent are whatever is typed when
                // the button is pressed.
                signIn(usernameEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });

        Button signOut = (Button) v.findViewById(R.id.userSignOut);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is used, so signing out does not depend on this
                // fragment's activity.
                UserAuth.signOut(App.getContext());
                showState();
            }
        });

        // Called here so the screen matches the stored token when it first appears.
        showState();
        return v;
    }

    /**
     * Shows the sign-in form when no token is saved, otherwise who is signed in.
     */
    private void showState() {
        // The returned token is dereferenced directly, so getToken must not return null; only an
        // empty token counts as signed out.
        if (UserAuth.getToken(App.getContext()).equals("")) {
            signedInView.setVisibility(View.GONE);
            signedOutView.setVisibility(View.VISIBLE);
        } else {
            // The stored name is formatted into the user_signed_in_as string.
            nameText.setText(getString(R.string.user_signed_in_as, UserAuth.getName(App.getContext())));
            signedOutView.setVisibility(View.GONE);
            signedInView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void signIn(String username, String password) {
        // Any earlier error is hidden before the new attempt starts.
        errorText.setVisibility(View.GONE);

        String url = getResources().getString(R.string.url_backend) + LOGIN_METHOD;
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("username", username);
        postParams.put("password", password);

        ProtectedRequest req = new ProtectedRequest<EntityJsonRpcResponse>(url, Request.Method.POST, null, postParams,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A reply without a result is taken as a JSON-RPC error, and its code is
                        // turned into the shown message; this path reads response.error without a
                        // null check.
                        if (response.result == null) {
                            showError(CommError.errorCodeToString(response.error.code));
                            return;
                        }
                        // A non-object result or a missing token or name throws here, and the
                        // error is only logged, so the form stays unchanged and no message is
                        // shown.
                        try {
                            JsonObject user = response.result.getAsJsonObject();
                            UserAuth.signIn(App.getContext(), user.get("token").getAsString(),
                                    user.get("name").getAsString());
                            // The password is cleared on success so it is not left in the form
                            // after a later sign-out.
                            passwordEdit.setText("");
                            showState();
                        } catch (Exception e) {
                            Log.e(TAG, "parse error: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error: " + error.toString());
                // Network and HTTP failures reach this listener, and the Volley error is turned
                // into the shown message.
                showError(CommError.volleyErrorToString(error));
            }
        });
        // The request is queued on the app-wide Downloader instance, and its listeners above run
        // when the reply arrives.
        Downloader.getInstance(App.getContext()).add(req);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is done at attach time, so a host without the interface fails right away
            // with a message naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void sendScreenView() {
        // The tracker is taken from the App instance through the activity, so this needs the
        // fragment to be attached.
        Tracker appTracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName("User");
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent in onStart, so each return to the screen counts as a new view.
        sendScreenView();
    }
}
