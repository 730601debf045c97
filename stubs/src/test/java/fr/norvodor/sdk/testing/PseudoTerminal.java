package fr.norvodor.sdk.testing;

import fr.norvodor.sdk.utils.core.CpcBytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A pseudo-terminal made by socat, for the tests that play the device on a serial port: the
 * code under test opens {@link #path()}, and the test reads what it sent and writes the device's
 * answers through socat's standard input and output.
 */
public class PseudoTerminal implements AutoCloseable {
    private final File dir;
    private final Process socat;
    private final InputStream fromReader;
    private final OutputStream toReader;

    public PseudoTerminal() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path(), "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        fromReader = socat.getInputStream();
        toReader = socat.getOutputStream();
        for (int i = 0; i < 200 && !new File(path()).exists(); i++) {
            Thread.sleep(10);
        }
        if (!new File(path()).exists()) {
            throw new IOException("socat made no pseudo-terminal");
        }
    }

    /**
     * @return the path of the serial port that the code under test opens
     */
    public String path() {
        return new File(dir, "reader").getPath();
    }

    /**
     * Writes the device's answer
     */
    public void write(byte... data) throws IOException {
        toReader.write(data);
        toReader.flush();
    }

    /**
     * @return the next n bytes sent to the device, waiting up to 5 s for them
     */
    public byte[] read(int n) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while (out.size() < n && System.currentTimeMillis() < end) {
            int available = fromReader.available();
            if (available > 0) {
                byte[] buffer = new byte[Math.min(available, n - out.size())];
                out.write(buffer, 0, fromReader.read(buffer));
            } else {
                Thread.sleep(5);
            }
        }
        if (out.size() < n) {
            throw new AssertionError("expected " + n + " bytes, got " + out.size());
        }
        return out.toByteArray();
    }

    /**
     * @return every byte sent to the device within the next millis
     */
    public byte[] readFor(int millis) throws IOException, InterruptedException {
        Thread.sleep(millis);
        return fromReader.readNBytes(fromReader.available());
    }

    /**
     * @return the speed that the code under test set on the port, in bauds
     */
    public int speed() throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", path(), "speed").start();
        return Integer.parseInt(new String(stty.getInputStream().readAllBytes()).trim());
    }

    /**
     * @return the values as bytes, for the frames that a test writes or expects
     */
    public static byte[] bytes(int... values) {
        byte[] res = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            res[i] = (byte) values[i];
        }
        return res;
    }

    /**
     * @return the bytes in hexadecimal, as the logs show them
     */
    public static String hex(byte[] data) {
        return CpcBytes.byteArrayToString(data, data.length);
    }

    @Override
    public void close() {
        socat.destroy();
        new File(path()).delete();
        dir.delete();
    }
}
