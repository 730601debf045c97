/*
 * Splits an 8-byte compact code into 16 nibbles, high nibble first, and keeps nibbles 1–3 as the
 * country code and nibbles 8–15 as the tag ID. Any other length returns ERROR.
 */
package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;

public class CompactCoding {

    private byte[] countryCode;
    private byte[] tagId;

    public CpcResult.RESULT parse(byte[] data) {
        if (data.length != 8)
            return CpcResult.RESULT.ERROR;
        byte[] unpackedData = new byte[16];
        for (int idx = 0; idx < 8; idx++) {
            // For example, 0xA7 becomes nibbles 0x0A then 0x07; the & 0xF after >> removes the
            // sign bits that a negative byte carries in.
            unpackedData[(idx * 2) + 1] = (byte) (data[idx] & 0xF);
            unpackedData[(idx * 2)] = (byte) ((data[idx] >> 4) & 0xF);
        }
        countryCode = new byte[3];
        System.arraycopy(unpackedData, 1, countryCode, 0, 3);
        tagId = new byte[8];
        System.arraycopy(unpackedData, 8, tagId, 0, 8);
        return CpcResult.RESULT.OK;
    }

    public byte[] getCountryCode() {
        return countryCode;
    }

    public byte[] getId() {
        return tagId;
    }

}
