package fr.norvodor.sdk.agrident;

import java.util.Arrays;

public class Commands {

    static final byte STX = (byte) 0x02;
    static final byte ETX = (byte) 0x03;
    static final byte DST = (byte) 0xFF;
    static final byte SRC = (byte) 0xF0;
    static final byte ACK = (byte) 0x06;
    static final byte NACK = (byte) 0x15;
    static final byte FRAME_ERROR = (byte) 0x08;
    static final byte FIRMWARE = (byte) 0x09;
    static final byte SNR = (byte) 0x0A;
    static final byte RESET_ALL = (byte) 0x18;
    static final byte GET_CONFIG_ALL = (byte) 0x27;
    static final byte SET_CONFIG = (byte) 0x28;
    static final byte GET_CONFIG = (byte) 0x29;
    static final byte GET_AMPLITUDE = (byte) 0x83;
    static final byte GET_RSSI = (byte) 0x85;
    static final byte ID = (byte) 0x23;
    static final byte ESCAPE = (byte) 0x10;
    static final byte SET_RF_ACTIVATION = (byte) 0x96;
    static final byte GET_RF_ACTIVATION = (byte) 0x97;
    static final byte GET_AVERAGE_FDX_RSSI = (byte) 0xA0;
    static final byte GET_AVERAGE_HDX_RSSI = (byte) 0xA1;
    static final byte GET_AVERAGE_HDX_FREQ = (byte) 0xA3;
    static final byte DELAY_HIGH = (byte) 0x27;
    static final byte DELAY_LOW = (byte) 0x10;
    static final byte ZOOM = (byte) 0x07;
    static final byte GET_ALL_SETTINGS_CRC = (byte) 0x34;


    // Get firmware
    public static byte FIRMWARE_CMD[] = command(FIRMWARE);
    // Get Serial Number
    public static byte SNR_CMD[] = command(SNR);
    // Reset configuration
    public static byte RESET_CMD[] = command(RESET_ALL);
    //Get Amplitude
    public static byte GET_AMPLITUDE_CMD[] = command(GET_AMPLITUDE);
    // Get RSSI
    public static byte GET_RSSI_CMD[] = command(GET_RSSI);
    // Get average FDX RSSI
    public static byte GET_AVERAGE_FDX_RSSI_CMD[] = command(GET_AVERAGE_FDX_RSSI);
    // Get average HDX RSSI
    public static byte GET_AVERAGE_HDX_RSSI_CMD[] = command(GET_AVERAGE_HDX_RSSI);
    // GET average HDX frequency
    public static byte GET_AVERAGE_HDX_FRQ_CMD[] = command(GET_AVERAGE_HDX_FREQ);
    // Set RF activation, OFF
    public static byte SET_RF_OFF_CMD[] = command(SET_RF_ACTIVATION, (byte) 0);
    // Set RF activation, ON
    public static byte SET_RF_ON_CMD[] = command(SET_RF_ACTIVATION, (byte) 1);
    // Get RF activation state
    public static byte GET_RF_ACTIVATION_CMD[] = command(GET_RF_ACTIVATION);
    // Get all parameters
    public static byte GET_ALL_SETTINGS[] = {STX, DST, SRC, GET_CONFIG_ALL, ESCAPE, GET_ALL_SETTINGS_CRC, ETX};

    /**
     * Command frame {STX, DST, SRC, code, ESCAPE, data, crc, ETX}
     *
     * @param code : command code
     * @param data : command data, sent after ESCAPE
     * @return command array to write to serial port, crc being the CRC8 of every byte before it
     */
    private static byte[] command(byte code, byte... data) {
        byte cmd[] = new byte[7 + data.length];
        System.arraycopy(new byte[]{STX, DST, SRC, code, ESCAPE}, 0, cmd, 0, 5);
        System.arraycopy(data, 0, cmd, 5, data.length);
        cmd[cmd.length - 2] = getCrc8(Arrays.copyOf(cmd, cmd.length - 2));
        cmd[cmd.length - 1] = ETX;
        return cmd;
    }

    /**
     * Get configuration value at the address
     *
     * @param cfgAdd : configuration address, see Parameters class
     * @return command array to write to serial port
     */
    public static byte[] getConfig(byte cfgAdd) {
        byte preCommand[] = new byte[]{STX, DST, SRC, GET_CONFIG, cfgAdd, ESCAPE};
        return new byte[]{STX, DST, SRC, GET_CONFIG, cfgAdd, ESCAPE, getCrc8(preCommand), ETX};
    }

    /**
     * Set new configuration value
     *
     * @param cfgAdd: configuration address
     * @param cfgVal: configuration value
     * @return command array to write to serial port
     */
    public static byte[] setConfig(byte cfgAdd, byte cfgVal) {
        byte preCommand[] = new byte[]{STX, DST, SRC, SET_CONFIG, cfgAdd, ESCAPE, cfgVal};
        return new byte[]{STX, DST, SRC, SET_CONFIG, cfgAdd, ESCAPE, cfgVal, getCrc8(preCommand), ETX};
    }

    public static byte getCrc8(byte[] data) {
        byte crc = 0;

        for (byte b : data) {
            crc = CalcCrc8(crc, b);
        }
        return crc;
    }

    public static byte CalcCrc8(byte crc, byte b) {
        for (int i = 0; i < 8; i++) {
            if (((crc & 1) ^ (b & 1)) != 0) {
                crc ^= 0x70;
                crc >>= 1;
                crc |= 0x80;
            } else {
                crc >>= 1;
                crc &= 0x7f;
            }
            b >>= 1;
        }
        return crc;
    }
}
