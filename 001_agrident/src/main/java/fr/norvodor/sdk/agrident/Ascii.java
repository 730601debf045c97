package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;

/**
 * Ascii coding string extractor
 */
public class Ascii {

    private static byte[] mCountryCode;
    private static byte[] mTagId;

    /**
     * Extract Country code and Tag ID from ASCII hex coding (16 bytes)
     *
     * @param data: byte array
     * @return <code>RESULT.OK</code> if success, <code>RESULT.ERROR</code> otherwise
     */
    public static CpcResult.RESULT parse(byte[] data) {
        if (data.length != 16)
            return CpcResult.RESULT.ERROR;
        mCountryCode = new byte[3];
        System.arraycopy(data, 1, mCountryCode, 0, 3);
        mTagId = new byte[8];
        System.arraycopy(data, 8, mTagId, 0, 8);
        return CpcResult.RESULT.OK;
    }

    /**
     * return extracted country code
     *
     * @return: three bytes long extracted country code
     */
    public byte[] getCountryCode() {
        return mCountryCode;
    }

    /**
     * return extracted Tag ID
     *
     * @return: eight bytes long extracted Tag ID
     */
    public byte[] getId() {
        return mTagId;
    }
}
