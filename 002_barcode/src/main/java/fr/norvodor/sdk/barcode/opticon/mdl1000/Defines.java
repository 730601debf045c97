package fr.norvodor.sdk.barcode.opticon.mdl1000;

public class Defines {
	public static final int RCSC_Ok						= 0x00008001;    /* the IO operation is OK        */
	public static final int RCSC_OpenError				= 0x00008002;    /* open failed                   */
	public static final int RCSC_NoAnswer				= 0x00008003;    /* no answer received            */
	public static final int RCSC_TXError				= 0x00008004;    /* TX error                      */
	public static final int RCSC_DeviceAccessNotAuthorized= 0x00008013;    /* Device access not authorized  */

	public static final int MSG_ACK           = 0;     // ACK
	public static final int MSG_NAK           = 1;     // NAK or Not implemented
	public static final int MSG_DEC_DATA      = 2;     // Decoded Data
	public static final int MSG_REV           = 3;     // Firmware revision
	public static final int MSG_PARAM         = 4;     // Parameter Value(s)

	// Opticon OPCODES
	public static final byte OT_START_DEC     = (byte)0xE4;     // Start a scan
	/**
	 * These are cast to byte because they are above 0x7F. parseFrameReceived switches on the
	 * signed opcode byte of a received frame, so they must stay byte-typed. D0 and D1 match the
	 * checks in Commands.IsAck and IsNack.
	 */
	public static final byte OT_REQ_REV       = (byte)0xA3;     // Request firmware revision
	public static final byte OT_CMD_ACK       = (byte)0xD0;     // Command acknowledge
	public static final byte OT_CMD_NAK       = (byte)0xD1;     // Command Not-acknowledge
	public static final byte OT_DEC_DATA      = (byte)0xF3;     // Decoded data response
	public static final byte OT_REPLY_REV     = (byte)0xA4;     // Firmware revision reply
	public static final byte OT_PARAM_REQ     = (byte)0xC7;     // Parameter Request
	public static final byte OT_PARAM_DATA    = (byte)0xC6;     // Parameter Data

	/**
	 * Return codes and message ids share one switch. The RCSC values start at 0x8001, so they
	 * never collide with the MSG values 0 to 4. MSG_REV and MSG_PARAM have no case here and map to
	 * "Unknown error".
	 */
	public static String lookUp(int code) {
		switch (code) {
		case Defines.RCSC_Ok:
			return "RCSC_Ok";
		case Defines.RCSC_OpenError:
			return "RCSC_OpenError";
		case Defines.RCSC_NoAnswer:
			return "RCSC_NoAnswer";
		case Defines.RCSC_TXError:
			return "RCSC_TXError";
		case Defines.RCSC_DeviceAccessNotAuthorized:
			return "RCSC_DeviceAccessNotAuthorized";
		case Defines.MSG_ACK:
			return "MSG_ACK";		    
		case Defines.MSG_NAK:
			return "MSG_NAK";		    
		case Defines.MSG_DEC_DATA:
			return "MSG_DEC_DATA";		    
		default:
			return "Unknown error";	    
		}
	}
}
