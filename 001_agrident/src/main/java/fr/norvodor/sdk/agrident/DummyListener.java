/*
 * Implements every OnDataReceivedListener callback by ignoring its arguments and only calling L.m
 * with this class's TAG and DEBUG. Code that must supply a listener can pass an instance of this
 * class when no reply needs handling.
 */
package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.debug.L;

public class DummyListener implements OnDataReceivedListener {
    private static final String TAG = "DummyListener";
    /**
     * Always false, and passed unchanged to each L.m call.
     */
    private static final boolean DEBUG = false;

    @Override
    public void onTagIdReceived(AgridentMessage message, CpcResult.RESULT res) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onFirmwareReceived(String firmware, CpcResult.RESULT res) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onSerialNumberReceived(String sn, CpcResult.RESULT res) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onCommandAckReceived(MessageType name, boolean ack) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onGetConfigReceived(byte value, CpcResult.RESULT res) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onGetConfigAllReceived(Parameters[] params, CpcResult.RESULT res) {
        L.m(TAG, DEBUG);
    }

    @Override
    public void onReaderInformationReceived(ReaderInformation name, int value) {
        L.m(TAG, DEBUG);
    }
}
