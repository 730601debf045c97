package fr.norvodor.sdk.agrident;

/**
 * Reader Information
 *
 * Enum use to identify the type of data received from the reader
 */
public enum ReaderInformation {
    /**
     * Amplitude
     */
    AMPLITUDE,
    /**
     * RSSI
     */
    RSSI,
    /**
     * Switch RF State
     */
    SWITCH_RF_ON_OFF,
    /**
     * RF State
     */
    RF_STATE,
    /**
     * Average FDX RSSI
     */
    AVERAGE_FDX_RSSI,
    /**
     * Average HDX RSSI
     */
    AVERAGE_HDX_RSSI,
    /**
     * Average HDX frequency
     */
    AVERAGE_HDX_FREQ;
}
