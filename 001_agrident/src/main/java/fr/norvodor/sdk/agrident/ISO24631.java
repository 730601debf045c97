/*
 * Removes escape bytes from a raw answer and cuts it into fixed-position fields. Bytes 1, 2 and 7
 * are the animal flag, retag counter and additional page; bytes 3–4 are user info, 5–6 the
 * reserved field, 8–10 the country code and 11–22 the tag ID. Byte 0 is skipped. A null or short
 * answer leaves earlier results in place.
 */
package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;

public class ISO24631 {

    private byte animalFlag;
    private byte retCounter;
    private byte[] userInfo;
    private byte[] rsdField;
    private byte addPage;
    private byte[] countryCode;
    private byte[] tagId;

    public CpcResult.RESULT parse(byte[] data) {
        if (null == data)
            return CpcResult.RESULT.INVALID_PARAM;
        byte[] filterAnswer = new byte[data.length];
        trimEscapeChar(data, filterAnswer);
        // filterAnswer has the same length as data whatever was removed, so this tests the raw
        // length, and removed bytes leave zeros at the end.
        if (filterAnswer.length < 25)
            return CpcResult.RESULT.ERROR;
        animalFlag = filterAnswer[1];
        retCounter = filterAnswer[2];
        userInfo = new byte[2];
        userInfo[0] = filterAnswer[3];
        userInfo[1] = filterAnswer[4];
        rsdField = new byte[2];
        rsdField[0] = filterAnswer[5];
        rsdField[1] = filterAnswer[6];
        addPage = filterAnswer[7];
        countryCode = new byte[3];
        System.arraycopy(filterAnswer, 8, countryCode, 0, 3);
        tagId = new byte[12];
        System.arraycopy(filterAnswer, 11, tagId, 0, 12);
        return CpcResult.RESULT.OK;
    }

    public byte getAddPage() {
        return addPage;
    }

    public byte getAnimalFlag() {
        return animalFlag;
    }

    public byte getRetCounter() {
        return retCounter;
    }

    public byte[] getUserInfo() {
        return userInfo;
    }

    public byte[] getRsdField() {
        return rsdField;
    }

    public byte[] getCountryCode() {
        return countryCode;
    }

    public byte[] getTagId() {
        return tagId;
    }


    /**
     * Same rule as in DataBlock: an ESCAPE before STX, ETX or ESCAPE is dropped, and the last
     * source byte is never copied.
     */
    private static void trimEscapeChar(byte[] source, byte[] dest) {
        int index = 0;

        for (int i = 0; i < (source.length - 1); i++) {
            if (
                source[i] != Commands.ESCAPE ||
                    (source[i] == Commands.ESCAPE && ((source[i + 1] != Commands.STX) && (source[i + 1] != Commands.ETX) && (source[i + 1] != Commands.ESCAPE)))
                ) {
                dest[index] = source[i];
                index++;
            }
        }
    }
}
