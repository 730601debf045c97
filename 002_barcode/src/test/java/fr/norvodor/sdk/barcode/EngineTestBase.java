/*
 * Shared setup for the barcode reader tests. A pseudo-terminal plays the scan engine, a single
 * background thread runs scripted steps against it, and a handler on the main looper records each
 * message as "WHAT STATE". A test calls play before the blocking reader call, so the engine
 * answers while the test thread waits; it then checks the Future's text of the bytes the reader
 * sent.
 */
package fr.norvodor.sdk.barcode;

import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.norvodor.sdk.testing.PseudoTerminal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scan engine played by the test on a pseudo-terminal, and the app's handler.
 */
public abstract class EngineTestBase {
    /**
     * Indexed by msg.what; index 2 has no name and prints as "2".
     */
    private static final String[] WHAT = {"SCAN_SUCCESS", "SCAN_ERROR", "2", "DATA_READY", "DATA_ERROR", "DATA_TIMEOUT"};
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * One thread, so the steps of successive play calls run in the order they were submitted.
     */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    protected PseudoTerminal engine;
    protected Context ctx;
    protected Handler handler;

    @Before
    public void setUpEngine() throws Exception {
        engine = new PseudoTerminal();
        ctx = RuntimeEnvironment.getApplication();
        // The handler runs only when nextMessage idles the main looper.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(WHAT[msg.what] + " " + BarcodeInterface.State.values()[msg.arg1]);
            return true;
        });
    }

    @After
    public void tearDownEngine() {
        // Interrupts a script still waiting for bytes, then closes the terminal.
        engineThread.shutdownNow();
        engine.close();
    }

    /**
     * Plays the engine in the background: a number reads that many bytes sent by the reader,
     * bytes or a string are written 150 ms later, once the reader has released RTS.
     *
     * @return the bytes read, in hexadecimal, each read apart with " | "
     */
    protected Future<String> play(Object... steps) {
        return engineThread.submit(() -> {
            StringBuilder sent = new StringBuilder();
            for (Object step : steps) {
                if (step instanceof Integer) {
                    // A number reads exactly that many bytes and appends them as hex.
                    sent.append(sent.length() > 0 ? " | " : "").append(hex(engine.read((Integer) step)));
                } else {
                    Thread.sleep(150);
                    engine.write(step instanceof String ? ((String) step).getBytes() : (byte[]) step);
                }
            }
            return sent.toString();
        });
    }

    /**
     * @return the next message on the app's handler, as "WHAT STATE", null after 3 s
     */
    protected String nextMessage() throws InterruptedException {
        // 300 polls of 10 ms make the 3 s limit.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String msg = messages.poll(10, TimeUnit.MILLISECONDS);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }
}
