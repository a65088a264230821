/*
 * Volley request for backend calls: it merges the caller's headers with the stored user token,
 * sends the caller's POST parameters and turns the JSON body into an EntityJsonRpcResponse handed
 * on as T, so the listener must expect that type.
 */
package io.valralor.android.dev.workers;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.user.UserAuth;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Backend request: sends the given headers, POST params and the signed-in user's token, and
 * parses the {result, error{code}} answer into EntityJsonRpcResponse.
 */
public class ProtectedRequest<T> extends Request<T> {

    private final Map<String, String> headers;
    private final Map<String, String> postParams;
    private final Response.Listener<T> listener;

    public ProtectedRequest(String url, int method, Map<String, String> headers, Map<String, String> postParams,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.postParams = postParams;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call keeps the caller's map unchanged; null headers just means none
        // besides the token.
        Map<String, String> all = new HashMap<>();
        if (headers != null)
            all.putAll(headers);

        // Read when Volley builds the headers, not at construction, so a request queued before
        // sign-in still carries the token stored by send time. An empty token means signed out,
        // and then no token header is added.
        String token = UserAuth.getToken(App.getContext());
        if (!token.equals(""))
            all.put("token", token);

        return all;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return postParams;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever charset the response declares.
            String json = new String(response.data, StandardCharsets.UTF_8);
            EntityJsonRpcResponse parsed = new Gson().fromJson(json, EntityJsonRpcResponse.class);
            // Gson gives null for an empty body, which is reported as a ParseError.
            if (parsed == null)
                return Response.error(new ParseError(response));
            // Gson reads "result": null as JsonNull; callers test result against null.
            if (parsed.result != null && parsed.result.isJsonNull())
                parsed.result = null;
            return Response.success((T) parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Malformed JSON or any other exception while parsing reaches the error listener as a
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
