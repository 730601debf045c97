/*
 * Runs one barcode engine from the command line. main passes its arguments through the
 * example.args system property and hands this class to JUnitCore, so that run() executes under
 * Robolectric with an Android application. run() builds the mdl1000 or mdi3100 reader and opens
 * the second argument's port at 9600 bauds. It then prints the firmware version, scans once,
 * prints the data and destroys the reader.
 */
package fr.norvodor.sdk.example;

import android.os.Handler;
import android.os.Looper;

import fr.norvodor.sdk.barcode.BarcodeAbstract;
import fr.norvodor.sdk.utils.core.CpcResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Barcode reader example: BarcodeExample mdi3100|mdl1000 &lt;serial port&gt;. It prints the
 * engine's firmware version, makes one synchronous scan and prints its data. Robolectric is the
 * Android host: main hands this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeExample {

    public static void main(String[] args) {
        System.setProperty("example.args", String.join(" ", args));
        System.exit(JUnitCore.runClasses(BarcodeExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        String[] args = System.getProperty("example.args").split(" ");
        Handler handler = new Handler(Looper.getMainLooper());
        // Any first argument other than exactly "mdl1000" selects the mdi3100 reader.
        BarcodeAbstract reader = "mdl1000".equals(args[0])
                ? new fr.norvodor.sdk.barcode.opticon.mdl1000.Reader(RuntimeEnvironment.getApplication(), handler)
                : new fr.norvodor.sdk.barcode.opticon.mdi3100.Reader(RuntimeEnvironment.getApplication(), handler);
        CpcResult.RESULT res = reader.open(args[1], 9600);
        System.out.println("open " + args[0] + " on " + args[1] + ": " + res);
        if (res == CpcResult.RESULT.OK) {
            StringBuilder firmware = new StringBuilder();
            res = reader.getFirmwareVersion(firmware);
            System.out.println("firmware: " + firmware + " (" + res + ")");
            System.out.println("scanning");
            res = reader.scan(true);
            // The buffer is sized from getDataLength before getData runs; when the scan fails it
            // is printed as allocated, all zero bytes.
            byte[] data = new byte[reader.getDataLength()];
            if (res == CpcResult.RESULT.OK) {
                res = reader.getData(data);
            }
            System.out.println("scan: " + new String(data) + " (" + res + ")");
        }
        // This is reached whether or not open succeeded.
        reader.destroy();
        System.out.println("destroyed");
    }
}
