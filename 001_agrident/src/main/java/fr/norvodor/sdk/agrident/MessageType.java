/*
 * Names each kind of reader reply with a numeric code, and getEnumByValue maps a received code
 * back to its constant. Codes above 0x7F are written as signed byte values, for example 0x83 as
 * -125, so they equal a Java byte that holds that code.
 */
package fr.norvodor.sdk.agrident;

/**
 * Enumeration of message type.
 * With commands numbers
 */
public enum MessageType {
    // RFID ISO 11784 Tag message
    RFID_READ_SUCCESS(0),
    DATA_BLOCK_MESSAGE(1),
    RFID_UNKNOWN(2),
    RFID_COMMAND_RESULT(3),
    RFID_COMMAND_FAIL(4),
    GET_AMPLITUDE_RESULT(-125),
    GET_RSSI_RESULT(-123),
    SWITCH_RF_ON_OFF(-106),
    GET_RF_STATE_RESULT(-105),
    GET_AVERAGE_FDX_RSSI_RESULT(-96),
    GET_AVERAGE_HDX_RSSI_RESULT(-95),
    GET_AVERAGE_HDX_FREQ_RESULT(-93),
    // Get information
    GET_FIRMWARE_RESULT(0x09),
    GET_SN_RESULT(0x0A),
    // Get parameter data
    GET_SETTINGS_RESULT(0x29),
    SET_SETTINGS_RESULT(0x28),
    RESET_CONF_RESULT(0x18),
    GET_CONFIG_ALL_RESULT(0x27),

    // Get agrident tag ID
    GET_ID_RESULT(0x23),
    ;
    private int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * All codes differ, so at most one constant matches; an unknown code returns null.
     */
    public static MessageType getEnumByValue(int command) {
        for (MessageType e : MessageType.values()) {
            if (command == e.value)
                return e;
        }
        return null;
    }
}
