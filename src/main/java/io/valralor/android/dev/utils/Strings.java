package io.valralor.android.dev.utils;

/**
 * String helpers.
 */
public class Strings {

    /**
     * Null-safe equality: two nulls match, a null and a string do not.
     */
    public static boolean compare(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
