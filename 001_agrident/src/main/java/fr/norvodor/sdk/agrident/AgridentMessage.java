/*
 * Holds the fields decoded from one reader reply, such as the message passed to onTagIdReceived.
 * Classes in this package fill it through package-private setters, and other code can only read it
 * through the public getters. Which fields carry meaning depends on the message type. Fields that
 * were never set keep their initial values: empty strings, false, zero or null.
 */
package fr.norvodor.sdk.agrident;

public class AgridentMessage {
    private byte[] data = null;
    private MessageType messageType;
    private String firmware = "";
    private boolean ack = false;
    private String serialNumber = "";
    private byte getConfigResult;
    private Parameters[] getConfigAllResult;
    private int parameterValue = 0;
    private DataBlock tag;

    /**
     * Package-private, so only classes in this package can create a message.
     */
    AgridentMessage() {
        // hidden empty constructor
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    void setAck(boolean ack) {
        this.ack = ack;
    }

    void setTag(DataBlock tag) {
        this.tag = tag;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setGetConfigResult(byte getConfigResult) {
        this.getConfigResult = getConfigResult;
    }

    void setGetConfigAllResult(Parameters[] getConfigAllResult) {
        this.getConfigAllResult = getConfigAllResult;
    }

    void setParameterValue(int parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this message;
     * getGetConfigAllResult behaves the same way.
     */
    public byte[] getData() {
        return data;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getFirmware() {
        return firmware;
    }

    public boolean isAck() {
        return ack;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte getGetConfigResult() {
        return getConfigResult;
    }

    public Parameters[] getGetConfigAllResult() {
        return getConfigAllResult;
    }

    public int getParameterValue() {
        return parameterValue;
    }

    public DataBlock getTag() {
        return tag;
    }
}
