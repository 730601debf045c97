package fr.norvodor.sdk.utils.helpers;

import android.os.Build;

/**
 * Stand-in for the maker's utilities library: which terminal the code runs on.
 */
public class CpcOs {

    /**
     * @return true on an Intrabet terminal, from the model that android.os.Build reports
     */
    public static boolean isIntrabet() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().contains("INTRABET");
    }
}
