package fr.norvodor.sdk.utils.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the maker's utilities library: USB devices and their permission.
 */
public class CpcUsb {
    /**
     * Action of the broadcast that answers a USB permission request
     */
    public static final String ACTION_USB_PERMISSION = "fr.norvodor.permission.usb";

    /**
     * Registers the receiver for the USB permission answers
     */
    public static void RegisterUsbReceiver(Context ctx, BroadcastReceiver receiver) {
        ctx.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED);
    }

    /**
     * @return true when a USB device with this product id is attached
     */
    public static boolean isPidConnected(Context ctx, int pid) {
        return findDevice(ctx, pid) != null;
    }

    /**
     * Asks the user for the permission to use the attached device with this product id; the
     * answer comes as a broadcast through the pending intent.
     */
    public static void getDeviceUsbAuthorization(Context ctx, int pid, PendingIntent pi) {
        UsbDevice device = findDevice(ctx, pid);
        if (device != null) {
            ((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).requestPermission(device, pi);
        }
    }

    private static UsbDevice findDevice(Context ctx, int pid) {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getProductId() == pid) {
                    return device;
                }
            }
        }
        return null;
    }
}
