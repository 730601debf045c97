package fr.norvodor.tools.cpcftdiserialcommunication;

import android.content.Context;

import fr.norvodor.tools.serialcommunication.SerialCommunication;

/**
 * Stand-in for the maker's FTDI USB transport. The FTDI USB driver can't be had here, so the port
 * path is opened as a device node, as the direct transport does.
 */
public class FtdiSerialCommunication extends SerialCommunication {

    public FtdiSerialCommunication(Context ctx) {
        super();
    }
}
