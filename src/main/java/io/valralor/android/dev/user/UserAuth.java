/*
 * Persists the signed-in user's token and name in a private SharedPreferences file through static
 * methods that each look the file up from the passed Context. Reads fall back to "" for a missing
 * key, so after signOut removes both keys getToken returns "" again.
 */
package io.valralor.android.dev.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's token and name in SharedPreferences. An empty token means signed out.
 */
public class UserAuth {
    private static final String PREFS_NAME = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NAME = "name";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved token, or "" when signed out.
     */
    public static String getToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, "");
    }

    public static String getName(Context context) {
        return getPrefs(context).getString(KEY_NAME, "");
    }

    public static void signIn(Context context, String token, String name) {
        // apply updates the in-memory preferences at once and writes to disk later, so a getToken
        // right after signIn already sees the new token.
        getPrefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name)
                .apply();
    }

    public static void signOut(Context context) {
        getPrefs(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_NAME)
                .apply();
    }
}
