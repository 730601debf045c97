package fr.norvodor.tools.serialcommunication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's serial communication library, done with plain Java: openCom sets the
 * device node's speed and raw mode with stty, then reads and writes it through file streams. It
 * works on a real tty (/dev/ttyS1, /dev/ttyUSB0) and on a pseudo-terminal.
 * <p>
 * Plain Java can't reach the modem lines, and a pseudo-terminal has none: CTS follows the last
 * RTS set, as a device that answers RTS with CTS would.
 */
public class SerialCommunication {
    private FileInputStream mIn = null;
    private FileOutputStream mOut = null;
    private volatile boolean mRts = false;

    /**
     * @return the serial device nodes found under /dev
     */
    public String[] listDevices() {
        List<String> devices = new ArrayList<>();
        String[] names = new File("/dev").list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("tty(S|USB|ACM)[0-9]+")) {
                    devices.add("/dev/" + name);
                }
            }
        }
        return devices.toArray(new String[0]);
    }

    /**
     * Opens the device at this speed in raw mode
     *
     * @return 0 on success, -1 when the path is missing or isn't a tty
     */
    public synchronized int openCom(String dev, int baudrate) {
        closeCom();
        if (dev == null || !new File(dev).exists()) {
            return -1;
        }
        try {
            Process stty = new ProcessBuilder("stty", "-F", dev, "raw", "-echo", Integer.toString(baudrate))
                    .redirectErrorStream(true).start();
            stty.getInputStream().readAllBytes();
            if (stty.waitFor() != 0) {
                return -1;
            }
            mIn = new FileInputStream(dev);
            mOut = new FileOutputStream(dev);
            return 0;
        } catch (IOException e) {
            closeCom();
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public synchronized void closeCom() {
        try {
            if (mIn != null) {
                mIn.close();
            }
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            // the port is left anyway
        }
        mIn = null;
        mOut = null;
    }

    public boolean isOpened() {
        return mIn != null;
    }

    /**
     * Discards the bytes waiting to be read
     */
    public void flush() {
        byte[] buffer = new byte[256];
        int n;
        while ((n = getQueueStatus()) > 0) {
            if (receiveCom(0, Math.min(n, buffer.length), buffer) <= 0) {
                break;
            }
        }
    }

    /**
     * @return the number of bytes waiting to be read
     */
    public int getQueueStatus() {
        FileInputStream in = mIn;
        try {
            return in == null ? 0 : in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads up to length bytes into buffer, waiting at most timeoutMs for them
     *
     * @return the number of bytes read, 0 when none came in time, -1 when the port is closed
     */
    public int receiveCom(int timeoutMs, int length, byte[] buffer) {
        FileInputStream in = mIn;
        if (in == null) {
            return -1;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        int read = 0;
        try {
            while (read < length) {
                int n = in.available();
                if (n > 0) {
                    read += in.read(buffer, read, Math.min(n, length - read));
                } else if (System.currentTimeMillis() >= end) {
                    break;
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (IOException e) {
            return read > 0 ? read : -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return read;
    }

    /**
     * Writes the first length bytes of buffer
     *
     * @return the number of bytes written, -1 on failure
     */
    public int sendCom(byte[] buffer, int length) {
        FileOutputStream out = mOut;
        if (out == null) {
            return -1;
        }
        try {
            out.write(buffer, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void setRts(boolean rts) {
        mRts = rts;
    }

    public boolean getCts() {
        return mRts;
    }
}
