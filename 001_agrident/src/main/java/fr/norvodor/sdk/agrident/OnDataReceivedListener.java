package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;

import java.util.EventListener;

/**
 * Interface definition for a callback to be invoked when a tag has been read.
 */
public interface OnDataReceivedListener extends EventListener {

    /**
     * Called when a tag id (compact coding or DataBlock) is read
     *
     * @param tagId : tagId message
     * @param res   : result of reading
     */
    void onTagIdReceived(AgridentMessage tagId, CpcResult.RESULT res);

    /**
     * Called when a firmware message is received
     *
     * @param firmware : firmware
     * @param res      : result of reading
     */
    void onFirmwareReceived(String firmware, CpcResult.RESULT res);

    /**
     * Called when a serial number message is received
     *
     * @param sn  reader serial number
     * @param res : result of reading
     */
    void onSerialNumberReceived(String sn, CpcResult.RESULT res);

    /**
     * Called when a command has been send
     *
     * @param name : command send
     * @param ack  : <code>true</code> : ack received, <code>false</code> otherwise
     */
    void onCommandAckReceived(MessageType name, boolean ack);

    /**
     * Called when get config result is received
     *
     * @param value : getConfig value
     * @param res   : result of reading
     */
    void onGetConfigReceived(byte value, CpcResult.RESULT res);

    /**
     * Called when get configAll result is received
     *
     * @param params : table of all parameter configurations
     * @param res    : result of reading
     */
    void onGetConfigAllReceived(Parameters[] params, CpcResult.RESULT res);

    /**
     * Called when a reader information has been sent by the reader
     *
     * @param name  : name of the information
     * @param value : value of the information
     */
    void onReaderInformationReceived(ReaderInformation name, int value);
}
