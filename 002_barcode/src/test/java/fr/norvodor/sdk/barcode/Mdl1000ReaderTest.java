/*
 * Exercises the MDL1000 reader with a scripted engine speaking binary frames. Each frame sent
 * either way is acknowledged by the other side, so the scripts pair each reader request with ack()
 * and each engine answer with a 6-byte read of the reader's ACK. open() checks the two parameter
 * frames that open writes, and every other test starts from there. The tests cover firmware reads,
 * parameter reads and writes, scans with their symbology, the rules for busy and timed-out
 * operations, and the Commands and Defines helpers on their own.
 */
package fr.norvodor.sdk.barcode;

import static fr.norvodor.sdk.testing.PseudoTerminal.bytes;
import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.norvodor.sdk.barcode.opticon.mdl1000.Commands;
import fr.norvodor.sdk.barcode.opticon.mdl1000.Defines;
import fr.norvodor.sdk.barcode.opticon.mdl1000.Reader;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Future;

/**
 * The MDL1000 reader as an app creates it, the test playing the scan engine: binary frames of
 * length, opcode, 04 00, payload and checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class Mdl1000ReaderTest extends EngineTestBase {
    /**
     * The acknowledgement the reader sends after each engine answer, in hex, as the 6-byte reads
     * show.
     */
    private static final String ACK = "04 D0 04 00 FF 28";
    private Reader reader;

    /**
     * @return the engine's frame: length, opcode, 04 00, payload, checksum
     */
    private static byte[] frame(int opcode, int... payload) {
        // Length byte, opcode, 04, 00, payload and a two-byte checksum: payload + 6 bytes. The
        // first byte holds payload + 4, and byte 3 keeps its default 0.
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) (payload.length + 4);
        frame[1] = (byte) opcode;
        frame[2] = 4;
        System.arraycopy(bytes(payload), 0, frame, 4, payload.length);
        // Fills the last two bytes; for ack() this gives 04 D0 04 00 FF 28, as commandsAndDefines
        // asserts.
        Commands.setCRC(frame);
        return frame;
    }

    private static byte[] ack() {
        return frame(0xD0);
    }

    private void open() throws Exception {
        reader = new Reader(ctx, handler);
        // open writes two 9-byte parameter frames and waits for an ack after each.
        Future<String> sent = play(9, ack(), 9, ack());
        assertEquals(RESULT.OK, reader.open(engine.path(), 9600));
        // Both use the layout of setParameterValue checked in commandsAndDefines.
        assertEquals("07 C6 04 00 FF EE 01 FD 41 | 07 C6 04 00 FF 8A 08 FD 9E", sent.get());
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.destroy();
        }
    }

    @Test
    public void openInitialisesTheEngine() throws Exception {
        open();
    }

    @Test
    public void firmwareVersion() throws Exception {
        open();
        // A 6-byte request, the engine's A4 answer, then the reader's 6-byte ACK.
        Future<String> sent = play(6, frame(0xA4, 'R', 'M', '1', '0'), 6);
        StringBuilder sb = new StringBuilder();
        assertEquals(RESULT.OK, reader.getFirmwareVersion(sb));
        assertEquals("RM10", sb.toString());
        assertEquals("04 A3 04 00 FF 55 | " + ACK, sent.get());

        // the watchdog waits 10 x 100 ms for the answer
        reader.setScanTimeoutParam(10);
        sent = play(6, frame(0xA4, 'R', 'M', '1', '1'), 6);
        assertEquals(RESULT.OK, reader.getFirmwareVersion());
        assertEquals("DATA_READY FIRMWARE", nextMessage());
        assertEquals("RM11", reader.getFirmwareVersionString());
        assertEquals("04 A3 04 00 FF 55 | " + ACK, sent.get());
    }

    @Test
    public void parameters() throws Exception {
        open();
        // A 7-byte C7 request names address 8C; the last payload byte of the answer is the value.
        Future<String> sent = play(7, frame(0xC6, 0xFF, 0x8C, 0x05), 6);
        byte[] value = new byte[1];
        assertEquals(RESULT.OK, reader.getParameterValue((byte) 0x8C, value));
        assertEquals(5, value[0]);
        assertEquals("05 C7 04 00 8C FE A4 | " + ACK, sent.get());

        sent = play(9, ack());
        // With true, the reader waits for the engine's ack before returning.
        assertEquals(RESULT.OK, reader.setParameterValue(bytes(0x8C), bytes(0x06), true));
        assertEquals("07 C6 04 00 FF 8C 06 FD 9E", sent.get());

        sent = play(9, ack());
        // 40 goes out as the byte 0x28 and is kept as the reader's timeout.
        assertEquals(RESULT.OK, reader.setScanTimeoutValue(40));
        assertEquals("07 C6 04 00 FF 88 28 FD 80", sent.get());
        assertEquals(40, reader.getScanTimeoutParam());

        // one unsigned byte
        sent = play(7, frame(0xC6, 0xFF, 0x88, 0xC8), 6);
        int[] timeout = new int[1];
        assertEquals(RESULT.OK, reader.getScanTimeoutValue(timeout, false));
        assertEquals(200, timeout[0]);
        assertEquals(200, reader.getScanTimeoutParam());
        assertEquals("05 C7 04 00 88 FE A8 | " + ACK, sent.get());
    }

    @Test
    public void scan() throws Exception {
        open();
        // the timeout read first, the scan acknowledged, then the decoded data acknowledged
        Future<String> sent = play(7, frame(0xC6, 0xFF, 0x88, 0x0A), 6, 6, ack(), frame(0xF3, 0x03, 'A', 'B', 'C'), 6);
        assertEquals(RESULT.OK, reader.scan(true));
        assertEquals("05 C7 04 00 88 FE A8 | " + ACK + " | 04 E4 04 00 FF 14 | " + ACK, sent.get());
        assertEquals(3, reader.getDataLength());
        byte[] data = new byte[3];
        assertEquals(RESULT.OK, reader.getData(data));
        assertEquals("ABC", new String(data));
        byte[] symbology = new byte[1];
        assertEquals(RESULT.OK, reader.getSymbology(symbology));
        // The first payload byte of the F3 frame is the symbology and the rest is the data.
        assertEquals(3, symbology[0]);

        sent = play(7, frame(0xC6, 0xFF, 0x88, 0x0A), 6, 6, ack(), frame(0xF3, 0x04, '4', '2'), 6);
        assertEquals(RESULT.OK, reader.scan(false));
        assertEquals("05 C7 04 00 88 FE A8 | " + ACK + " | 04 E4 04 00 FF 14 | " + ACK, sent.get());
        // one message, for the data only
        assertEquals("DATA_READY SCAN", nextMessage());
        assertEquals(2, reader.getDataLength());
        // The scan's acknowledgement posts no message, so nothing arrives within 3 s.
        assertEquals(null, nextMessage());

        // decoded data without its symbology byte
        sent = play(7, frame(0xC6, 0xFF, 0x88, 0x0A), 6, 6, ack(), frame(0xF3));
        assertEquals(RESULT.OK, reader.scan(false));
        // An F3 frame with no payload gives DATA_ERROR.
        assertEquals("DATA_ERROR SCAN", nextMessage());
        // The script ends with a write, so get() only waits for the engine thread to finish.
        sent.get();
    }

    @Test
    public void operationRules() throws Exception {
        open();
        // the watchdog ends an unanswered asynchronous request after the timeout, 3 x 100 ms
        assertEquals(RESULT.OK, reader.getFirmwareVersion());
        // The first request is still pending, so the second is refused.
        assertEquals(RESULT.WRONG_STATE, reader.getFirmwareVersion());
        assertEquals("DATA_TIMEOUT FIRMWARE", nextMessage());
        // a synchronous wait ends in TIMEOUT and frees the reader
        assertEquals(RESULT.TIMEOUT, reader.getParameterValue((byte) 0x8C, new byte[1]));
        Future<String> sent = play(6, frame(0xA4, 'R', 'M'), 6);
        assertEquals(RESULT.OK, reader.getFirmwareVersion(new StringBuilder()));
        sent.get();
        reader.close();
        // After close, operations report NOT_OPENED.
        assertEquals(RESULT.NOT_OPENED, reader.scan(true));
    }

    @Test
    public void commandsAndDefines() {
        byte[] cmd = new byte[6];
        // Fills the given buffer in place, checksum included.
        Commands.getFirmwareVersion(cmd);
        assertEquals("04 A3 04 00 FF 55", hex(cmd));
        Commands.setScan(cmd);
        assertEquals("04 E4 04 00 FF 14", hex(cmd));
        assertArrayEquals(ack(), bytes(4, 0xD0, 4, 0, 0xFF, 0x28));
        // IsAck accepts the D0 frame; IsNack accepts D1 and rejects D0.
        assertEquals(true, Commands.IsAck(ack()));
        assertEquals(true, Commands.IsNack(frame(0xD1)));
        assertEquals(false, Commands.IsNack(ack()));
        byte[] param = new byte[9];
        Commands.setParameterValue(param, (byte) 0x88, (byte) 0x28);
        assertEquals("07 C6 04 00 FF 88 28 FD 80", hex(param));

        assertEquals("RCSC_Ok", Defines.lookUp(Defines.RCSC_Ok));
        assertEquals("RCSC_DeviceAccessNotAuthorized", Defines.lookUp(Defines.RCSC_DeviceAccessNotAuthorized));
        assertEquals("MSG_DEC_DATA", Defines.lookUp(Defines.MSG_DEC_DATA));
        // A value lookUp has no name for gives "Unknown error".
        assertEquals("Unknown error", Defines.lookUp(Defines.MSG_REV));
    }
}
