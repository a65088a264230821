/*
 * Volley request whose result is the response body as an unparsed byte array, handed to the
 * listener on delivery; the map passed in supplies the form parameters Volley encodes into POST or
 * PUT bodies.
 */
package io.valralor.android.dev.workers;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that delivers the raw response bytes, for files saved offline.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        // Files are written as they arrive; a cached copy would not be saved twice.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Whatever body reaches this point is passed on as is, with no check of its content; with
        // caching switched off the parsed cache entry is not stored.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Runs on the thread Volley delivers on, the main thread for a default queue, so the
        // listener can touch views.
        listener.onResponse(response);
    }
}
