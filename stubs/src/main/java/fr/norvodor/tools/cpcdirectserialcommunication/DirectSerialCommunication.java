package fr.norvodor.tools.cpcdirectserialcommunication;

import fr.norvodor.tools.serialcommunication.SerialCommunication;

/**
 * Stand-in for the maker's direct serial transport: the port is a device node of the terminal.
 */
public class DirectSerialCommunication extends SerialCommunication {
}
