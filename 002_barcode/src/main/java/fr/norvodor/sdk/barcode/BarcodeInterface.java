package fr.norvodor.sdk.barcode;

import fr.norvodor.sdk.utils.core.CpcResult.RESULT;

public interface BarcodeInterface {
    /**
     * Values for Message.what posted to the application handler.
     */
    public static final int MSG_SCAN_SUCCESS = 0x00;
    public static final int MSG_SCAN_ERROR = 0x01;
    /**
     * The DATA messages carry the State ordinal in arg1 and -1 in arg2, with no object.
     */
    public static final int MSG_DATA_READY = 0x03;
    public static final int MSG_DATA_ERROR = 0x04;
    /**
     * Posted both by the listener for a read that returns no bytes and by the watchdog when an
     * operation outlives its deadline.
     */
    public static final int MSG_DATA_TIMEOUT = 0x05;

    /**
     * Register USB intents
     */
    public abstract void registerReceivers();

    /**
     * Unregister USB intents
     */
    public abstract void unregisterReceivers();

    /**
     * Destroy components. Unregister USB intents and close communication
     */
    public abstract void destroy();

    /**
     * Open barcode component
     *
     * @param dev      the device name
     * @param baudrate the baudrate
     * @return result of the operation
     */
    public abstract RESULT open(String dev, int baudrate);

    /**
     * Close the barcode
     */
    public abstract void close();

    /**
     * Barcode is opened or not
     *
     * @return true if opened, false otherwise
     */
    public abstract boolean isOpened();

    /**
     * Set Scan Timeout Value
     */
    public abstract RESULT setScanTimeoutValue(int timeOut);

    /**
     * Get Scan Timeout Value
     */
    public abstract RESULT getScanTimeoutValue(int[] timeOut, boolean fromDevice);

    /**
     * Scan code
     *
     * @return result of the operation
     */
    public abstract RESULT scan(boolean start);

    /**
     * Get data length
     *
     * @return the data length
     */
    public abstract int getDataLength();

    /**
     * Get data
     *
     * @return result of the operation
     */
    public abstract RESULT getData(byte[] data);

    /**
     * Send enable handshake
     *
     * @param enable to enable the handshake or false to disable handshake
     */
    public abstract RESULT enableHandShake(boolean enable);

    /**
     * Get Symbology
     *
     * @return result of the operation
     */
    public abstract RESULT getSymbology(byte[] dataRead);

    /**
     * Get Parameter Value
     *
     * @param parameterNumber the parameter number
     * @param parameterValue  the parameter value
     * @param extended        to switch or not in extended mode
     * @return result of the operation
     */
    public abstract RESULT getParameterValue(byte parameterNumber,
                                             byte[] parameterValue, boolean extended);

    /**
     * Get Parameter Value
     *
     * @param parameterNumber the parameter number
     * @return the data read
     */
    public abstract byte[] getParameterValueBytes(byte parameterNumber);

    /**
     * Get Parameter Value
     *
     * @param parameterNumber the parameter number
     * @param dataRead        the data read
     * @return result of the operation
     */
    public abstract RESULT getParameterValue(byte parameterNumber,
                                             byte[] dataRead);

    /**
     * Get Parameter Value
     *
     * @return result of the operation
     */
    public abstract RESULT getParameterValue();

    /**
     * Set Parameter Value
     *
     * @param parameterNumber the parameter numbers
     * @param parameterValue  the parameter values
     * @param save            to save or not the settings
     * @return result of the operation
     */
    public abstract RESULT setParameterValue(byte[] parameterNumber,
                                             byte[] parameterValue, boolean save);

    /**
     * Get Firmware Version
     *
     * @return the String that contains the firmware version
     */
    public abstract String getFirmwareVersionString();

    /**
     * Set baud rate
     *
     * @return result of the operation
     */
    public abstract RESULT setBaudRate(BaudRate rate);

    /**
     * Set baud rate
     *
     * @return result of the operation
     */
    public abstract RESULT setBaudRate(int bdt);

    /**
     * Get Firmware Version
     *
     * @param firmwareVersion receives the firmware version
     * @return result of the operation
     */
    public abstract RESULT getFirmwareVersion(StringBuilder firmwareVersion);

    /**
     * Get Firmware Version
     *
     * @return result of the operation
     */
    public abstract RESULT getFirmwareVersion();

    /**
     * Ordinals travel in message arg1, so reordering or inserting constants changes the numbers
     * handlers receive. NONE marks idle, and a new operation state can only be set from NONE.
     */
    public enum State {
        SCAN, // Scanning operation
        FIRMWARE, // Get firmware value
        PARAMETER, // Get parameter value
        BAUDRATE, // Set baudrate
        SAVE_SETTINGS, // Save settings
        HANDSHAKE, // Enable/disable handshake
        /**
         * Has no comment of its own; it obeys the same NONE-first rule as the other states.
         */
        INIT,
        NONE
    }

    /**
     * The int overload of setBaudRate accepts exactly these ten rates, from 300 to 115200 bps; any
     * other value maps to null.
     */
    public enum BaudRate {
        BPS_300,
        BPS_600,
        BPS_1200,
        BPS_2400,
        BPS_4800,
        BPS_9600,
        BPS_19200,
        BPS_38400,
        BPS_57600,
        BPS_115200,
    }
}
