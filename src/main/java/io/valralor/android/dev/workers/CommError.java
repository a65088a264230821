/*
 * Maps the backend's numeric error codes and Volley's error classes to localized messages from the
 * app's string resources, read through App.getContext() so callers need no Context. Both methods
 * start from the generic error string and replace it only for a recognised case, so unknown codes
 * and unrecognised error types still yield a message rather than null.
 */
package io.valralor.android.dev.workers;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import io.valralor.android.dev.App;

import rs.telenor.kontakt.R;

/**
 * Turns backend error codes and Volley errors into text for the user.
 */
public class CommError {

    /**
     * Codes 1 to 5 each have their own message; any other value, including 0 or a negative number,
     * gives the generic error text. For example code 4 gives the not-signed-in message.
     */
    public static String errorCodeToString(int code) {
        int res;
        switch (code) {
            case 1:
                res = R.string.error_code_method;
                break;
            case 2:
                res = R.string.error_code_parameter;
                break;
            case 3:
                res = R.string.error_code_not_found;
                break;
            case 4:
                res = R.string.error_code_not_signed_in;
                break;
            case 5:
                res = R.string.error_code_login;
                break;
            default:
                res = R.string.error;
                break;
        }
        return App.getContext().getString(res);
    }

    public static String volleyErrorToString(VolleyError error) {
        int res = R.string.error;
        // NoConnectionError and TimeoutError extend NetworkError, so they are checked first.
        if (error instanceof NoConnectionError) {
            res = R.string.error_no_connection;
        } else if (error instanceof TimeoutError) {
            res = R.string.error_timeout;
        } else if (error instanceof AuthFailureError) {
            // An authentication failure reuses the same text as backend code 4.
            res = R.string.error_code_not_signed_in;
        } else if (error instanceof ServerError) {
            res = R.string.error_server;
        } else if (error instanceof ParseError) {
            res = R.string.error_parse;
        }
        return App.getContext().getString(res);
    }
}
