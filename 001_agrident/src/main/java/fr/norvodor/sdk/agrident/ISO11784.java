/*
 * Brings a 16- or 13-byte tag datagram into one layout, then unpacks its bit fields: trailer, CRC,
 * tag flag, retag counter, user and reserved fields, a 10-bit country code and a 38-bit ID. A
 * 16-byte datagram goes through mirrorBitsByteInArray, shiftArrayHeader, rmvCtrlBitsInBytesArray
 * and mirrorBitsByteInArray again, in that order. A 13-byte datagram is copied and passed to
 * mirrorArray.
 */
package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.core.CpcResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * From ISO 11784 Bio-mass domain at 135/134.2Khz.
 */
public class ISO11784 {
    private byte tagFlag;
    private byte retagCounter;
    private byte userField;
    private byte rsvdField;

    private int country;
    private long id;
    private byte[] crc;
    private byte[] trailer;

    public CpcResult.RESULT parse(byte[] data) {
        byte[] res = null;

        if (null == data)
            return CpcResult.RESULT.INVALID_PARAM;

        // 16 bytes datagram: header is shifted and control bits are removed
        if (data.length == 16) {
            res = CpcBytes.mirrorBitsByteInArray(data);
            res = shiftArrayHeader(res);
            res = rmvCtrlBitsInBytesArray(res);
            res = CpcBytes.mirrorBitsByteInArray(res);
        } else if (data.length == 13) {
            res = Arrays.copyOf(data, 13);
            res = CpcBytes.mirrorArray(res);
        } else {
            res = data;
        }
        // Every other input length reaches this check and returns ERROR, leaving earlier results
        // in place.
        if ((res.length != 13) && (res.length != 16))
            return CpcResult.RESULT.ERROR;
        // Both fields are stored reversed: res[3]=0xAB and res[4]=0xCD give crc {0xCD, 0xAB}.
        crc = new byte[2];
        crc[0] = res[4];
        crc[1] = res[3];
        trailer = new byte[3];
        trailer[0] = res[2];
        trailer[1] = res[1];
        trailer[2] = res[0];


        tagFlag = (byte) ((res[5] >> 7) & 1);
        retagCounter = (byte) ((res[5] >> 4) & 7);
        userField = (byte) (((res[5] & 0xF) << 1) | ((res[6] >> 7) & 1));
        rsvdField = (byte) ((res[6] >> 1) & 63);
        // The eight bits of res[7] sit above the top two bits of res[8]. With res[7]=0x01 and
        // res[8]=0xC0 this gives (1<<2)|3 = 7, and the masks cancel the sign of 0xC0.
        country = (((res[7] << 2) & 0x3FC)) | ((res[8] >> 6) & 3);
        // The low six bits of res[8] become bits 32–37, above res[9..12]. The masks stop sign
        // extension, so res[9]=0x80 adds only 0x80000000.
        id =
                (((long) (res[8] & 63) << 32) & 0xFF00000000L) |
                        ((res[9] << 24) & 0xFF000000L) |
                        ((res[10] << 16) & 0xFF0000L) |
                        ((res[11] << 8) & 0xFF00L) |
                        (res[12] & 0xFF);
        return CpcResult.RESULT.OK;
    }

    /**
     * Reads two big-endian longs and keeps 8 bits of every 9, starting one bit up. res[i] is bits
     * 9i+1 to 9i+8 of the second long, res[7..12] come from the adjusted first long, and
     * res[13..15] stay zero.
     */
    private static byte[] rmvCtrlBitsInBytesArray(byte[] toTreat) {

        ByteBuffer buf = ByteBuffer.wrap(toTreat);
        long k1 = buf.getLong();
        long k2 = buf.getLong();

        byte[] res = new byte[16];

        long tmp = k2;
        for (int i = 0; i < 7; i++) {
            res[i] = (byte) (tmp >> ((i * 9) + 1));
        }
        tmp = k1;
        tmp <<= 1;
        tmp -= 0x40000000000000L;
        for (int i = 0; i < 6; i++) {
            res[i + 7] = (byte) (tmp >> ((i * 9) + 1));
        }
        return res;
    }

    /**
     * Shifts the 128-bit value right by 11, moving the first long's low 11 bits into the top of
     * the second, sets bit 53 of the first, and writes the result back into the given array.
     */
    private static byte[] shiftArrayHeader(byte[] toShift) {
        ByteBuffer buf = ByteBuffer.wrap(toShift);
        long k1 = buf.getLong();
        long k2 = buf.getLong();

        long k1Shift = k1 >> 11;
        long k2Shift = k2 >>> 11;

        long k1CarryBits = 0x20000000000000L;
        long k2CarryBits = k1 << 53;

        k1Shift |= k1CarryBits;
        k2Shift |= k2CarryBits;

        buf.position(0);
        buf.putLong(k1Shift);
        buf.putLong(k2Shift);

        return buf.array();
    }

    public long getTagId() throws IOException {
        return id;
    }

    public int getCountryCode() {
        return country;
    }

    public byte[] getCrc() {
        return crc;
    }

    public byte[] getTrailer() {
        return trailer;
    }

    public byte getTagFlag() {
        return tagFlag;
    }

    public byte getRetagCounter() {
        return retagCounter;
    }

    public byte getUserField() {
        return userField;
    }

    public byte getRsvdFieldField() {
        return rsvdField;
    }
}
