package fr.norvodor.sdk.agrident;

import android.content.Context;

import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.serial.SerialFactory;
import fr.norvodor.sdk.utils.io.InstanceListener;

/**
 * Reader Factory
 * Class used to instantiate a reader
 */
public class ReaderFactory {
    /**
     * Creates a reader on a direct serial instance and hands it to the listener.
     *
     * @param ctx      context
     * @param listener notified with the created {@link Reader}
     * @return the result of the serial instance request
     */
    public static boolean getInstance(Context ctx, final InstanceListener<Reader> listener) {
        // Always requests a DIRECT serial instance; the result is SerialFactory's, and the Reader
        // arrives later through onCreated.
        return SerialFactory.getInstance(ctx, SerialCom.Type.DIRECT, new InstanceListener<SerialCom>() {
            @Override
            public void onCreated(SerialCom instance) {
                Reader readerInstance = new Reader();
                // The serial field is static, so each new Reader replaces the port of all earlier
                // ones.
                readerInstance.setSerial(instance);
                listener.onCreated(readerInstance);
            }

            // Disposal of the serial instance is not passed on to the listener.
            @Override
            public void onDisposed(SerialCom instance) {

            }
        });
    }
}
