package io.valralor.android.dev.models.jsonRPC;

import com.google.gson.JsonElement;

/**
 * Entity Model for backend response object: {result, error{code}}.
 */

public class EntityJsonRpcResponse {
    /**
     * Null when the backend answered with an error.
     */
    public JsonElement result;
    public Error error;

    public static class Error {
        public int code;
    }
}
