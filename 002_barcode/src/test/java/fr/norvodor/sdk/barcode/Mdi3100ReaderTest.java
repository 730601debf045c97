/*
 * Exercises the MDI3100 reader against a scripted engine: open and close, opening over USB once
 * permission is granted, and scans and firmware reads both synchronous and asynchronous. It also
 * covers the settings table and its cache, setting commands, the handshake, the baud rate search
 * and the rules for busy and timed-out operations. Synchronous calls give their result through the
 * return value and a buffer; asynchronous ones post DATA_READY, DATA_ERROR or DATA_TIMEOUT with
 * the operation to the handler. Each setting command is followed by the command 1B 5A 32 0D. Every
 * reader made is kept so that tearDown destroys it.
 */
package fr.norvodor.sdk.barcode;

import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import fr.norvodor.cpcframework.hdkcone.Barcode;
import fr.norvodor.sdk.barcode.opticon.mdi3100.Reader;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;
import fr.norvodor.tools.cpcftdiserialcommunication.FtdiSerialCommunication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The MDI3100 reader as an app creates it, the test playing the scan engine: commands are ESC,
 * command text, CR.
 */
@RunWith(RobolectricTestRunner.class)
public class Mdi3100ReaderTest extends EngineTestBase {
    /**
     * The table as the engine sends it, lines ending in CR. Address 1 gives "01 00", address 42
     * gives "4A 55", and address 43 has no line. The scan timeout read later also comes from this
     * cached table, as no bytes are sent then.
     */
    private static final String TABLE = "Settings\r 1 01 00\r42 4A 55\r[ 72] Read time\rC800 0000\r";
    private final List<Reader> readers = new ArrayList<>();

    private Reader newReader() {
        Reader reader = new Reader(ctx, handler);
        // Kept here so that tearDown destroys readers the test did not destroy itself.
        readers.add(reader);
        return reader;
    }

    private Reader openReader() {
        Reader reader = newReader();
        assertEquals(RESULT.OK, reader.open(engine.path(), 9600));
        return reader;
    }

    @After
    public void tearDown() {
        for (Reader reader : readers) {
            reader.destroy();
        }
    }

    @Test
    public void openAndClose() {
        Reader reader = newReader();
        assertEquals(RESULT.OPEN_FAIL, reader.open(engine.path() + ".missing", 9600));
        assertEquals(RESULT.OK, reader.open(engine.path(), 9600));
        assertTrue(reader.isOpened());
        reader.close();
        assertFalse(reader.isOpened());
        reader.destroy();
        // After destroy, operations report NOT_OPENED.
        assertEquals(RESULT.NOT_OPENED, reader.scan(true));
    }

    @Test
    public void openOverUsbOnceAllowed() {
        // opened before the USB reader is plugged in
        Reader reader = openReader();
        reader.close();
        // A USB device with a name, a product id and no configurations, registered without
        // permission.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductId", 24597);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        shadowOf((UsbManager) ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);

        // With that device present and no permission, open fails with OPEN_SECURITY_EXCEPTION even
        // though a serial path is given.
        assertEquals(RESULT.OPEN_SECURITY_EXCEPTION, reader.open(engine.path(), 9600));
        // the system's answer to the permission request
        ctx.sendBroadcast(new Intent("fr.norvodor.permission.usb")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling the looper delivers the broadcast, so the permission is known before the next
        // open.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RESULT.OK, reader.open(engine.path(), 9600));
        // Once permission is granted, open uses the FTDI link rather than the pseudo-terminal.
        assertTrue(reader.mSerialCommunication instanceof FtdiSerialCommunication);
        reader.destroy();
        assertFalse(reader.isOpened());
    }

    @Test
    public void scan() throws Exception {
        Reader reader = openReader();
        reader.setScanTimeoutParam(1);
        // The script is started first so that the engine answers while scan(true) blocks.
        Future<String> sent = play(3, "4912345678904\r");
        assertEquals(RESULT.OK, reader.scan(true));
        assertEquals("1B 5A 0D", sent.get());
        // The length counts the trailing CR: 13 digits + 1.
        assertEquals(14, reader.getDataLength());
        byte[] data = new byte[14];
        assertEquals(RESULT.OK, reader.getData(data));
        assertEquals("4912345678904\r", new String(data));

        sent = play(3, "ABC\r");
        // scan(false) returns at once, and the data is announced by the handler message.
        assertEquals(RESULT.OK, reader.scan(false));
        assertEquals("DATA_READY SCAN", nextMessage());
        assertEquals("1B 5A 0D", sent.get());
        assertEquals(4, reader.getDataLength());
    }

    @Test
    public void firmwareVersion() throws Exception {
        Reader reader = openReader();
        // The reply has no trailing CR, yet the synchronous read accepts it.
        Future<String> sent = play(4, "MDI3100 RM1.00");
        StringBuilder sb = new StringBuilder();
        assertEquals(RESULT.OK, reader.getFirmwareVersion(sb));
        assertEquals("MDI3100 RM1.00", sb.toString());
        assertEquals("1B 5A 31 0D", sent.get());

        play(4, "MDI3100 RM1.01");
        assertEquals(RESULT.OK, reader.getFirmwareVersion());
        assertEquals("DATA_READY FIRMWARE", nextMessage());
        assertEquals("MDI3100 RM1.01", reader.getFirmwareVersionString());
    }

    @Test
    public void settingsTable() throws Exception {
        Reader reader = openReader();
        // the table comes in two chunks
        Future<String> sent = play(4, TABLE, "END\r");
        byte[] value = new byte[5];
        // The first lookup sends the table request and waits for both chunks, up to "END\r",
        // before picking address 42.
        assertEquals(RESULT.OK, reader.getParameterValue((byte) 42, value));
        assertEquals("1B 5A 33 0D", sent.get());
        assertEquals("4A 55", new String(value));

        // from the cached table, nothing sent
        assertEquals(RESULT.OK, reader.getParameterValue((byte) 1, value));
        assertEquals("01 00", new String(value));
        assertEquals("4A 55", new String(reader.getParameterValueBytes((byte) 42)));
        // A missing address gives NO_DATA, and the byte getter gives null.
        assertEquals(RESULT.NO_DATA, reader.getParameterValue((byte) 43, value));
        assertEquals(null, reader.getParameterValueBytes((byte) 43));
        int[] timeout = new int[1];
        assertEquals(RESULT.OK, reader.getScanTimeoutValue(timeout, false));
        assertEquals(2, timeout[0]);
        // Nothing reached the engine within 100 ms, so all three lookups above came from the
        // cache.
        assertEquals(0, engine.readFor(100).length);

        // asynchronous, on a new reader without a table
        reader.close();
        // A new reader has no table, so the request is sent again.
        reader = openReader();
        sent = play(4, TABLE + "END\r");
        assertEquals(RESULT.OK, reader.getParameterValue());
        assertEquals("DATA_READY PARAMETER", nextMessage());
        assertEquals("1B 5A 33 0D", sent.get());
        assertEquals("01 00", new String(reader.getParameterValueBytes((byte) 1)));
        // then from the cached table
        assertEquals(RESULT.OK, reader.getParameterValue());
        assertEquals("DATA_READY PARAMETER", nextMessage());
    }

    @Test
    public void setScanTimeoutAndParameters() throws Exception {
        Reader reader = openReader();
        assertEquals(RESULT.OK, reader.setScanTimeoutValue(5));
        // 0x35 is the character '5', sent between ESC Y and CR.
        assertEquals("1B 59 35 0D 1B 5A 32 0D", hex(engine.read(8)));
        assertEquals(5, reader.getScanTimeoutParam());
        // 12 is refused, and the stored timeout stays 5.
        assertEquals(RESULT.INVALID_PARAM, reader.setScanTimeoutValue(12));

        assertEquals(RESULT.OK, reader.setParameterValue("DB1".getBytes(), "Q0Q4".getBytes(), false));
        // The two arrays go out joined, "DB1Q0Q4", between ESC [ and CR. With false as the last
        // argument no 1B 5A 32 0D follows, unlike the setters above.
        assertEquals("1B 5B 44 42 31 51 30 51 34 0D", hex(engine.read(10)));
        assertEquals(0, engine.readFor(100).length);
        assertEquals(5, reader.getScanTimeoutParam());
    }

    @Test
    public void baudRateAndHandshake() throws Exception {
        Reader reader = openReader();
        assertEquals(RESULT.OK, reader.setBaudRate(BarcodeInterface.BaudRate.BPS_19200));
        // 19200 is sent as '7' and 9600 as '6'; 14400 is refused.
        assertEquals("1B 4B 37 0D 1B 5A 32 0D", hex(engine.read(8)));
        assertEquals(RESULT.OK, reader.setBaudRate(9600));
        assertEquals("1B 4B 36 0D 1B 5A 32 0D", hex(engine.read(8)));
        assertEquals(RESULT.INVALID_PARAM, reader.setBaudRate(14400));

        assertEquals(RESULT.OK, reader.enableHandShake(true));
        assertEquals("1B 50 31 0D 1B 5A 32 0D", hex(engine.read(8)));
        // with the handshake, a command waits for CTS
        reader.mSerialCommunication.setRts(false);
        // The scan runs on its own thread because it blocks; 300 ms of silence shows that it held
        // the command until RTS was raised.
        Future<RESULT> scan = Executors.newSingleThreadExecutor().submit(() -> reader.scan(false));
        assertEquals(0, engine.readFor(300).length);
        reader.mSerialCommunication.setRts(true);
        assertEquals("1B 5A 0D", hex(engine.read(3)));
        assertEquals(RESULT.OK, scan.get());
        engine.write("A\r".getBytes());
        assertEquals("DATA_READY SCAN", nextMessage());
        // CTS held false: nothing is sent after a second
        reader.mSerialCommunication.setRts(false);
        // With the line held, the scan gives IO and nothing is sent.
        assertEquals(RESULT.IO, reader.scan(false));
        assertEquals(0, engine.readFor(100).length);
        // Raised again before close, so the next reader starts from a free line.
        reader.mSerialCommunication.setRts(true);
        reader.close();

        // the preference outlives the reader
        Reader next = openReader();
        assertEquals(RESULT.OK, next.enableHandShake(false));
        assertEquals("1B 50 30 0D 1B 5A 32 0D", hex(engine.read(8)));
    }

    @Test
    public void findBaudRate() throws Exception {
        Reader reader = newReader();
        // the engine answers the firmware request at 115200 bauds only
        Future<List<Integer>> speeds = Executors.newSingleThreadExecutor().submit(() -> {
            List<Integer> seen = new ArrayList<>();
            while (seen.isEmpty() || seen.get(seen.size() - 1) != 115200) {
                assertEquals("1B 5A 31 0D", hex(engine.read(4)));
                seen.add(engine.speed());
            }
            engine.write("MDI3100".getBytes());
            return seen;
        });
        // findBdt returns the rate that got an answer.
        assertEquals(115200, reader.findBdt(engine.path()));
        // The list shows the order of the tries: 9600 twice, then 115200.
        assertEquals(Arrays.asList(9600, 9600, 115200), speeds.get());
        // the engine's power is switched off then on before each try
        List<String> power = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Barcode.ACTION_SCAN_POWER.equals(intent.getAction())) {
                power.add(intent.getBooleanExtra(Barcode.EXTRA_ON, false) ? "on" : "off");
            }
        }
        // One off/on pair per try, three in all.
        assertEquals(Arrays.asList("off", "on", "off", "on", "off", "on"), power);
        // The search leaves the reader closed.
        assertFalse(reader.isOpened());

        // no answer at any rate
        assertEquals(-1, reader.findBdt(engine.path()));
    }

    @Test
    public void operationRules() throws Exception {
        Reader reader = openReader();
        reader.setScanTimeoutParam(1);
        // a second operation while one is under way, then the watchdog ends it
        assertEquals(RESULT.OK, reader.scan(false));
        // While a scan is pending, a second scan or a firmware request gets WRONG_STATE.
        assertEquals(RESULT.WRONG_STATE, reader.scan(false));
        assertEquals(RESULT.WRONG_STATE, reader.getFirmwareVersion());
        assertEquals("DATA_TIMEOUT SCAN", nextMessage());
        // a synchronous wait ends in TIMEOUT and frees the reader
        assertEquals(RESULT.TIMEOUT, reader.scan(true));
        play(4, "V1");
        assertEquals(RESULT.OK, reader.getFirmwareVersion(new StringBuilder()));
    }
}
