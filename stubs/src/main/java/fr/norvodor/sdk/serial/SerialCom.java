package fr.norvodor.sdk.serial;

import fr.norvodor.tools.cpcdirectserialcommunication.DirectSerialCommunication;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

/**
 * Stand-in for the maker's serial library: a serial port, worked through SerialCommunication.
 */
public class SerialCom {

    /**
     * Transport of the port
     */
    public enum Type {
        DIRECT
    }

    private final SerialCommunication mCom;

    SerialCom(Type type) {
        mCom = new DirectSerialCommunication();
    }

    /**
     * @return 0 on success
     */
    public int open(String port, int baudrate) {
        return mCom.openCom(port, baudrate);
    }

    public void close() {
        mCom.closeCom();
    }

    /**
     * @return the number of bytes written, negative on failure
     */
    public int send(byte[] data, int length) {
        return mCom.sendCom(data, length);
    }

    /**
     * @return the number of bytes read, 0 when none came in time
     */
    public int receive(int timeout, int length, byte[] buffer) {
        return mCom.receiveCom(timeout, length, buffer);
    }

    public int getQueueStatus() {
        return mCom.getQueueStatus();
    }

    public void flush() {
        mCom.flush();
    }
}
