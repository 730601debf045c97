/*
 * Checks a raw tag answer's CRC8, removes escape bytes, then reads two length-prefixed fields: the
 * tag data, then the tag type. The getters return null until a parse succeeds, and a failed parse
 * keeps earlier results.
 */
package fr.norvodor.sdk.agrident;

import fr.norvodor.sdk.utils.core.CpcResult;

public class DataBlock {
    private byte[] data;
    private byte[] tagType;

    public CpcResult.RESULT parse(byte[] tagFullAnswer) {
        if ((null == tagFullAnswer) || (tagFullAnswer.length < 2))
            return CpcResult.RESULT.INVALID_PARAM;

        byte crcCheck[] = new byte[tagFullAnswer.length - 2];
        System.arraycopy(tagFullAnswer, 0, crcCheck, 0, crcCheck.length);
        // The CRC covers every byte before the last two, still escaped, and must equal the
        // second-to-last byte.
        if (Commands.getCrc8(crcCheck) != tagFullAnswer[tagFullAnswer.length - 2])
            return CpcResult.RESULT.ERROR;
        byte[] tagFilteredAnswer = new byte[tagFullAnswer.length];
        trimEscapeChar(tagFullAnswer, tagFilteredAnswer);

        // Each length byte is one more than its field: if byte 4 is 9, the data is bytes 5–12,
        // byte 13 holds the type length and the type starts at byte 14.
        int lengthID = tagFilteredAnswer[4] - 1;
        int lengthType = tagFilteredAnswer[5 + lengthID] - 1;

        data = new byte[lengthID];
        tagType = new byte[lengthType];
        System.arraycopy(tagFilteredAnswer, 5, data, 0, lengthID);
        System.arraycopy(tagFilteredAnswer, 6 + lengthID, tagType, 0, lengthType);
        return CpcResult.RESULT.OK;
    }

    public byte[] getTagData() {
        return data;
    }

    public byte[] getTagType() {
        return tagType;
    }

    /**
     * Drops an ESCAPE that comes before STX, ETX or ESCAPE and keeps the byte after it. The last
     * source byte is never copied, so 10 02 41 03 gives 02 41 00 00.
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
