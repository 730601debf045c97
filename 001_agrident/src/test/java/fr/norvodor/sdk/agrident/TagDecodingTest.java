/*
 * Checks the tag parsers on inputs built in the test: ISO11784 on a 13-byte datagram and on the
 * same bits packed as a 128-bit telegram, then ISO24631, CompactCoding and Ascii. It also checks
 * that null or short input is refused. Each parser takes the bytes, returns a CpcResult and
 * exposes the decoded fields through getters.
 */
package fr.norvodor.sdk.agrident;

import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.norvodor.sdk.utils.core.CpcResult;

import org.junit.Test;

/**
 * Decoding of tag data, on datagrams built here.
 */
public class TagDecodingTest {
    /**
     * ISO 11784 fields, most significant byte first: animal flag 1, country 250, id 123456789012
     */
    private static final byte[] ID_FIELD = {(byte) 0x80, 0x00, 0x3E, (byte) 0x9C, (byte) 0xBE, (byte) 0x99, 0x1A, 0x14};

    @Test
    public void iso11784() throws Exception {
        // user field 0, then 4: its bit lands in the top bit of the telegram's second half
        for (int flags : new int[]{0x80, 0x82}) {
            iso11784(flags);
        }
    }

    private static void iso11784(int flags) throws Exception {
        // 13 bytes as sent: id field least significant byte first, crc 12 34, trailer AA BB CC
        byte[] datagram = new byte[13];
        for (int i = 0; i < 8; i++) {
            // Reverses ID_FIELD so that the least significant byte comes first, as on the air.
            datagram[i] = ID_FIELD[7 - i];
        }
        // Replaces the top id byte, which is 0x80 in ID_FIELD. For 0x82 the expected user field is
        // (0x82 & 0xF) << 1 = 4; for 0x80 it is 0.
        datagram[7] = (byte) flags;
        System.arraycopy(new byte[]{0x34, 0x12, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA}, 0, datagram, 8, 5);
        checkIso11784(datagram, flags);

        // the same as a 128-bit telegram: each byte's 8 bits least significant first and a
        // control bit 1, then the 11-bit header 00000000001, the bits packed least significant first
        boolean[] bits = new boolean[128];
        int n = 0;
        // 13 bytes × 9 bits fill bits 0 to 116. Bits 117 to 126 stay false and bit 127 is set,
        // which gives the 11-bit header of ten zeros and a one.
        for (byte b : datagram) {
            for (int i = 0; i < 8; i++) {
                bits[n++] = ((b >> i) & 1) == 1;
            }
            bits[n++] = true;
        }
        bits[127] = true;
        byte[] telegram = new byte[16];
        for (int i = 0; i < 128; i++) {
            // Bit i goes into byte i / 8 at position i % 8; bit 127, for example, is the top bit
            // of byte 15.
            telegram[i / 8] |= (bits[i] ? 1 : 0) << (i % 8);
        }
        checkIso11784(telegram, flags);
    }

    private static void checkIso11784(byte[] data, int flags) throws Exception {
        ISO11784 iso = new ISO11784();
        assertEquals(CpcResult.RESULT.OK, iso.parse(data));
        assertEquals(250, iso.getCountryCode());
        assertEquals(123456789012L, iso.getTagId());
        assertEquals(1, iso.getTagFlag());
        assertEquals(0, iso.getRetagCounter());
        assertEquals((flags & 0xF) << 1, iso.getUserField());
        assertArrayEquals(new byte[]{0x34, 0x12}, iso.getCrc());
        assertArrayEquals(new byte[]{(byte) 0xCC, (byte) 0xBB, (byte) 0xAA}, iso.getTrailer());
    }

    @Test
    public void iso24631() {
        ISO24631 iso = new ISO24631();
        assertEquals(CpcResult.RESULT.OK, iso.parse("A10UURR0250000123456789XY".getBytes()));
        assertEquals('1', iso.getAnimalFlag());
        assertEquals('0', iso.getAddPage());
        assertEquals("UU", new String(iso.getUserInfo()));
        assertEquals("250", new String(iso.getCountryCode()));
        assertEquals("000123456789", new String(iso.getTagId()));
    }

    @Test
    public void compactCodingAndAscii() {
        CompactCoding compact = new CompactCoding();
        // Each nibble becomes one byte: 0x02 0x50 gives the country 02 05 00, and 12 34 56 78
        // gives the id 01 to 08.
        assertEquals(CpcResult.RESULT.OK, compact.parse(new byte[]{0x02, 0x50, 0, 0, 0x12, 0x34, 0x56, 0x78}));
        assertEquals("02 05 00", hex(compact.getCountryCode()));
        assertEquals("01 02 03 04 05 06 07 08", hex(compact.getId()));

        // parse is static and the getters are read from a new Ascii, so the parsed values sit in
        // state shared by every instance.
        assertEquals(CpcResult.RESULT.OK, Ascii.parse("0250000012345678".getBytes()));
        Ascii ascii = new Ascii();
        assertEquals("250", new String(ascii.getCountryCode()));
        assertEquals("12345678", new String(ascii.getId()));
    }

    @Test
    public void parsersRejectOtherLengths() {
        // Null gives INVALID_PARAM and a wrong length gives ERROR: 12 bytes is one short of the
        // datagram, and 24 is one short of the 25-character text.
        assertEquals(CpcResult.RESULT.INVALID_PARAM, new ISO11784().parse(null));
        assertEquals(CpcResult.RESULT.ERROR, new ISO11784().parse(new byte[12]));
        assertEquals(CpcResult.RESULT.INVALID_PARAM, new ISO24631().parse(null));
        assertEquals(CpcResult.RESULT.ERROR, new ISO24631().parse(new byte[24]));
        assertEquals(CpcResult.RESULT.ERROR, new CompactCoding().parse(new byte[7]));
        assertEquals(CpcResult.RESULT.ERROR, Ascii.parse(new byte[15]));
        // DataBlock answers a one-byte input with INVALID_PARAM rather than ERROR.
        assertEquals(CpcResult.RESULT.INVALID_PARAM, new DataBlock().parse(new byte[1]));
    }
}
