package fr.norvodor.sdk.utils.debug;

import android.util.Log;

/**
 * Stand-in for the maker's utilities library: method trace logs.
 */
public class L {

    /**
     * Logs the name of the calling method under tag when debug is true
     */
    public static void m(String tag, boolean debug) {
        if (debug) {
            Log.d(tag, new Throwable().getStackTrace()[1].getMethodName());
        }
    }
}
