/*
 * Drives the reader that ReaderFactory creates, over a pseudo-terminal where the test plays the
 * device: the test reads the frames the reader sends and writes the device's answers. Each
 * listener callback is turned by Recorder into one line of text on the events queue, and next()
 * takes the next line, so every check is a string comparison. A test first sends a command, then
 * checks its exact bytes with expectSent, and only then writes the answer. The order of events
 * therefore follows the order of the answers. The answers are built by answer() with the library's
 * own checksum.
 */
package fr.norvodor.sdk.agrident;

import static fr.norvodor.sdk.testing.PseudoTerminal.bytes;
import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.norvodor.sdk.testing.PseudoTerminal;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The reader as ReaderFactory makes it, on a pseudo-terminal where the test plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Filled by Recorder on whatever thread delivers the callbacks and drained by the test thread
     * in next(), so it has to be a blocking, thread-safe queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PseudoTerminal device;
    private Reader reader;

    @Before
    public void setUp() throws Exception {
        device = new PseudoTerminal();
        // A one-element array lets the anonymous listener store the instance, because it can only
        // capture effectively final locals.
        final Reader[] created = new Reader[1];
        // The next lines use created[0] straight away, so setUp depends on onCreated having run by
        // the time getInstance returns.
        assertTrue(ReaderFactory.getInstance(RuntimeEnvironment.getApplication(), new InstanceListener<Reader>() {
            @Override
            public void onCreated(Reader instance) {
                created[0] = instance;
            }

            @Override
            public void onDisposed(Reader instance) {
            }
        }));
        reader = created[0];
        // The listener is installed before any test opens the reader, so no answer arrives without
        // a recorder.
        reader.setOnDataReceivedListener(new Recorder());
    }

    @After
    public void tearDown() {
        reader.close();
        device.close();
    }

    @Test
    public void obtainAndOpenReader() {
        // A null path gives INVALID_PARAM and a path that does not exist gives OPEN_FAIL; in both
        // cases the reader stays closed.
        assertEquals(CpcResult.RESULT.INVALID_PARAM, reader.open(null, 9600));
        assertEquals(CpcResult.RESULT.OPEN_FAIL, reader.open(device.path() + ".missing", 9600));
        assertFalse(reader.isOpened());

        assertEquals(CpcResult.RESULT.OK, reader.open(device.path(), 9600));
        assertTrue(reader.isOpened());
        // A second open on an open reader is refused with ALREADY_OPENED, and the reader stays
        // open for the close below.
        assertEquals(CpcResult.RESULT.ALREADY_OPENED, reader.open(device.path(), 9600));

        reader.close();
        assertFalse(reader.isOpened());
    }

    @Test
    public void readTags() throws Exception {
        open();
        // 8 id bytes, the 0x02 among them escaped, then 2 type bytes
        byte[] tag = answer(35, 9, 0x11, 0x22, 0x10, 0x02, 0x44, 0x55, 0x66, 0x77, 0x88, 3, 0x01, 0x0F);
        device.write(tag);
        assertEquals("tag OK 11 22 02 44 55 66 77 88 / 01 0F", next());

        // Bumps the byte just before ETX, which answer() filled with the checksum. The tag
        // callback still fires, with PARSE_ERROR and getTag() returning null, which is why no hex
        // follows.
        tag[tag.length - 2]++;
        device.write(tag);
        assertEquals("tag PARSE_ERROR", next());
    }

    @Test
    public void firmwareVersion() throws Exception {
        open();
        ask(Commands.FIRMWARE_CMD, new int[]{0x09, 0x54}, answer(6, 0x09, "AGR-V3.20.01".getBytes()), "firmware OK AGR-V3.20.01");
    }

    @Test
    public void serialNumber() throws Exception {
        open();
        ask(Commands.SNR_CMD, new int[]{0x0A, 0x90}, answer(6, 0x0A, "123456".getBytes()), "sn OK 123456");
    }

    @Test
    public void signalMeasurements() throws Exception {
        open();
        // The two payload bytes are read most significant first: 0x01 0x2C = 256 + 44 = 300.
        ask(Commands.GET_AMPLITUDE_CMD, new int[]{0x83, 0x1C}, answer(6, 0x83, 0x01, 0x2C), "info AMPLITUDE 300");
        ask(Commands.GET_RSSI_CMD, new int[]{0x85, 0xE5}, answer(6, 0x85, 0x80), "info RSSI 1656");
        // The three averaging commands answer with 512 identical samples, built by samples().
        ask(Commands.GET_AVERAGE_FDX_RSSI_CMD, new int[]{0xA0, 0x6C}, samples(0xA0, 0x80), "info AVERAGE_FDX_RSSI 1656");
        ask(Commands.GET_AVERAGE_HDX_RSSI_CMD, new int[]{0xA1, 0xFF}, samples(0xA1, 0xFF), "info AVERAGE_HDX_RSSI 3300");
        ask(Commands.GET_AVERAGE_HDX_FRQ_CMD, new int[]{0xA3, 0xA8}, samples(0xA3, 0x00), "info AVERAGE_HDX_FREQ 185628");
    }

    @Test
    public void rfField() throws Exception {
        open();
        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(Commands.SET_RF_ON_CMD));
        expectSent(0x02, 0xFF, 0xF0, 0x96, 0x10, 0x01, 0x1E, 0x03);
        // Kind 6 is reported as a positive acknowledgement.
        device.write(answer(6, 0x96));
        assertEquals("ack SWITCH_RF_ON_OFF true", next());

        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(Commands.GET_RF_ACTIVATION_CMD));
        expectSent(0x02, 0xFF, 0xF0, 0x97, 0x10, 0xE8, 0x03);
        device.write(answer(6, 0x97, 1));
        assertEquals("info RF_STATE 1", next());

        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(Commands.SET_RF_OFF_CMD));
        expectSent(0x02, 0xFF, 0xF0, 0x96, 0x10, 0x00, 0x7A, 0x03);
        // The same code with kind 21 is reported as a refusal, so the ack flag follows the kind
        // byte and not the code.
        device.write(answer(21, 0x96));
        assertEquals("ack SWITCH_RF_ON_OFF false", next());
    }

    @Test
    public void configuration() throws Exception {
        open();
        assertEquals(CpcResult.RESULT.OK, reader.getConfig(new Parameters(Parameters.TAG_TYPE)));
        expectSent(0x02, 0xFF, 0xF0, 0x29, 0x33, 0x10, 0xAD, 0x03);
        device.write(answer(6, 0x29, 0x01));
        assertEquals("config OK 1", next());

        assertEquals(CpcResult.RESULT.OK, reader.setConfig(new Parameters(Parameters.TAG_TYPE, (byte) 1)));
        expectSent(0x02, 0xFF, 0xF0, 0x28, 0x33, 0x10, 0x01, 0x68, 0x03);
        device.write(answer(6, 0x28));
        assertEquals("ack SET_SETTINGS_RESULT true", next());

        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(Commands.GET_ALL_SETTINGS));
        expectSent(0x02, 0xFF, 0xF0, 0x27, 0x10, 0x34, 0x03);
        // values of the addresses 48 to 57 from byte 7
        device.write(answer(6, 0x27, 0x10, 0x30, 0, 0, 15, 1, 1, 5, 1, 1, 4, 0));
        // Tracing it: byte 9 holds 15 for address 50, byte 10 holds 1 for 51, byte 12 holds 5 for
        // 53, and bytes 15 and 16 hold 4 and 0 for 56 and 57. Addresses 48, 49, 52, 54 and 55 are
        // left out, so only five Parameters reach the callback.
        assertEquals("all OK 50=15 51=1 53=5 56=4 57=0", next());

        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(Commands.RESET_CMD));
        expectSent(0x02, 0xFF, 0xF0, 0x18, 0x10, 0x9D, 0x03);
        device.write(answer(6, 0x18));
        assertEquals("ack RESET_CONF_RESULT true", next());

        // Null arguments and address 52 are refused before anything is written. The empty read
        // below shows that not one byte reached the device within 100 ms.
        assertEquals(CpcResult.RESULT.INVALID_PARAM, reader.getConfig(null));
        assertEquals(CpcResult.RESULT.INVALID_PARAM, reader.setConfig(null));
        assertEquals(CpcResult.RESULT.INVALID_PARAM, reader.sendCommand(null));
        assertEquals(CpcResult.RESULT.NOT_IMPLEMENTED, reader.getConfig(new Parameters((byte) 52)));
        assertEquals(CpcResult.RESULT.NOT_IMPLEMENTED, reader.setConfig(new Parameters((byte) 52, (byte) 1)));
        assertEquals(0, device.readFor(100).length);
    }

    @Test
    public void answerRules() throws Exception {
        open();
        // a value equal to a frame byte comes escaped: byte 5 is 16 and the value is byte 6
        device.write(answer(6, 0x29, 0x10, 0x02));
        assertEquals("config OK 2", next());
        // Without a leading 16, byte 5 is the value itself.
        device.write(answer(6, 0x29, 0x04));
        assertEquals("config OK 4", next());
        // a refused command is named by its code, 2 being the unknown type
        device.write(answer(21, 0x02));
        assertEquals("ack RFID_UNKNOWN false", next());

        // after an averaging command the reader waits 500 ms for the rest of the 512 samples
        reader.sendCommand(Commands.GET_AVERAGE_HDX_RSSI_CMD);
        device.read(7);
        byte[] frame = samples(0xA1, 0xFF);
        // The first 200 bytes, then the rest 200 ms later. The reader must keep the partial frame
        // until the rest comes, within its 500 ms wait.
        device.write(Arrays.copyOf(frame, 200));
        Thread.sleep(200);
        device.write(Arrays.copyOfRange(frame, 200, frame.length));
        assertEquals("info AVERAGE_HDX_RSSI 3300", next());
        // No second event within 300 ms, so the split frame was reported only once.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }

    private void open() {
        assertEquals(CpcResult.RESULT.OK, reader.open(device.path(), 9600));
    }

    /**
     * Sends a command without data, checks its frame, then answers it
     */
    private void ask(byte[] command, int[] codeAndCrc, byte[] answer, String event) throws Exception {
        assertEquals(CpcResult.RESULT.OK, reader.sendCommand(command));
        // Every command without data has the same 7-byte frame; only the code and the checksum
        // change.
        expectSent(0x02, 0xFF, 0xF0, codeAndCrc[0], 0x10, codeAndCrc[1], 0x03);
        device.write(answer);
        assertEquals(event, next());
    }

    private void expectSent(int... expected) throws Exception {
        // Reads exactly as many bytes as expected and compares them as hex text, so a failure
        // shows the bytes.
        assertEquals(hex(bytes(expected)), hex(device.read(expected.length)));
    }

    private String next() throws InterruptedException {
        // Gives null after 3 s, so a missing event fails the assertEquals instead of blocking the
        // test.
        return events.poll(3, TimeUnit.SECONDS);
    }

    /**
     * @return the device's answer: STX, 0xF0, source, body, crc, ETX
     */
    private static byte[] answer(int kind, int code, byte[] payload) {
        // Five header bytes, the payload, then checksum and ETX: payload + 7 bytes.
        byte[] frame = new byte[payload.length + 7];
        System.arraycopy(bytes(0x02, 0xF0, 0xFF, kind, code), 0, frame, 0, 5);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        // The checksum covers every byte before it, STX included, and is computed with
        // Commands.getCrc8 so that it agrees with the library.
        frame[frame.length - 2] = Commands.getCrc8(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    private static byte[] answer(int kind, int... rest) {
        // The first value is the code and the rest is the payload, so at least one value must be
        // passed.
        return answer(kind, rest[0], bytes(Arrays.copyOfRange(rest, 1, rest.length)));
    }

    private static byte[] samples(int code, int value) {
        // 512 copies of one value give a 519-byte frame.
        byte[] samples = new byte[512];
        Arrays.fill(samples, (byte) value);
        return answer(6, code, samples);
    }

    /**
     * Formats each callback as a single line, its name first. A null tag prints only the result,
     * so a failed parse can still be matched.
     */
    private class Recorder implements OnDataReceivedListener {
        @Override
        public void onTagIdReceived(AgridentMessage message, CpcResult.RESULT res) {
            DataBlock tag = message.getTag();
            events.add("tag " + res + (tag == null ? "" : " " + hex(tag.getTagData()) + " / " + hex(tag.getTagType())));
        }

        @Override
        public void onFirmwareReceived(String firmware, CpcResult.RESULT res) {
            events.add("firmware " + res + " " + firmware);
        }

        @Override
        public void onSerialNumberReceived(String sn, CpcResult.RESULT res) {
            events.add("sn " + res + " " + sn);
        }

        @Override
        public void onCommandAckReceived(MessageType name, boolean ack) {
            events.add("ack " + name + " " + ack);
        }

        @Override
        public void onGetConfigReceived(byte value, CpcResult.RESULT res) {
            events.add("config " + res + " " + value);
        }

        @Override
        public void onGetConfigAllReceived(Parameters[] params, CpcResult.RESULT res) {
            StringBuilder sb = new StringBuilder("all " + res);
            for (Parameters p : params) {
                sb.append(" ").append(p.getAddress()).append("=").append(p.getValue());
            }
            events.add(sb.toString());
        }

        @Override
        public void onReaderInformationReceived(ReaderInformation name, int value) {
            events.add("info " + name + " " + value);
        }
    }
}
