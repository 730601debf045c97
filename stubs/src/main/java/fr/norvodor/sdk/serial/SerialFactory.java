package fr.norvodor.sdk.serial;

import android.content.Context;

import fr.norvodor.sdk.utils.io.InstanceListener;

/**
 * Stand-in for the maker's serial library: creates the serial port objects.
 */
public class SerialFactory {

    /**
     * Creates a port of this type and hands it to listener.onCreated
     *
     * @return true
     */
    public static boolean getInstance(Context ctx, SerialCom.Type type, InstanceListener<SerialCom> listener) {
        listener.onCreated(new SerialCom(type));
        return true;
    }
}
