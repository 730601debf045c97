package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the terminal's framework (a device, not rebuilt): the scan engine's power.
 */
public class Barcode {
    /**
     * Action of the intent asking the terminal to power the scan engine, on in EXTRA_ON
     */
    public static final String ACTION_SCAN_POWER = "fr.norvodor.cpcframework.action.SCAN_POWER";
    public static final String EXTRA_ON = "on";

    /**
     * Broadcasts the intent asking the terminal to power the scan engine on or off
     */
    public static void sendIntentScanPower(Context ctx, boolean on) {
        ctx.sendBroadcast(new Intent(ACTION_SCAN_POWER).putExtra(EXTRA_ON, on));
    }
}
