/*
 * Builds Opticon command frames in byte arrays sized by the caller: a length byte equal to the
 * array size minus two, the opcode, the fixed bytes 0x04 0x00, any payload, then a two-byte
 * checksum that every builder except setScan fills in through setCRC. IsAck and IsNack only test
 * the opcode byte.
 */
package fr.norvodor.sdk.barcode.opticon.mdl1000;

public class Commands {

	public static boolean IsAck(byte[] cmd) {
		return cmd[1] == Defines.OT_CMD_ACK;
	}

	public static boolean IsNack(byte[] cmd) {
		return cmd[1] == Defines.OT_CMD_NAK;
	}

	public static void setCRC(byte[] cmd) {
		// Adds every byte except the last two as unsigned values, negates the sum in two's
		// complement and stores its low 16 bits big-endian. For the firmware request 04 A3 04 00
		// the sum is 171, which becomes FF 55.
		int checksum = 0;
		for (int i = 0; i < cmd.length - 2; i++) {
			checksum += (0xFF & cmd[i]);
		}
		checksum = checksum ^ 0xFFFFFFFF;
		checksum += 1;
		cmd[cmd.length - 2] = (byte) ((checksum >> 8) & 0xFF);
		cmd[cmd.length - 1] = (byte) (checksum & 0xFF);
	}
	public static void getFirmwareVersion(byte[] cmd)
	{
		cmd[0] = 0x04;
		cmd[1] = Defines.OT_REQ_REV;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		setCRC(cmd);
	}

	public static void getParameterValue(byte[] cmd, byte param)
	{
		cmd[0] = 0x05;
		cmd[1] = Defines.OT_PARAM_REQ;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		cmd[4] = param;
		setCRC(cmd);
	}
	public static void setParameterValue(byte[] cmd, byte param, byte value)
	{
		cmd[0] = 0x07;
		cmd[1] = Defines.OT_PARAM_DATA;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		cmd[4] = (byte)0xFF;
		cmd[5] = param;
		cmd[6] = value;
		setCRC(cmd);
	}
	public static void setHost(byte[] cmd)
	{
		cmd[0] = 0x07;
		cmd[1] = Defines.OT_PARAM_DATA;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		cmd[4] = (byte)0xFF;
		cmd[5] = (byte)0x8A;
		cmd[6] = (byte)0x08;
		setCRC(cmd);
	}
	public static void setDataPacketFormat(byte[] cmd)
	{
		cmd[0] = 0x07;
		cmd[1] = Defines.OT_PARAM_DATA;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		cmd[4] = (byte)0xFF;
		cmd[5] = (byte)0xEE;
		cmd[6] = (byte)0x01;
		setCRC(cmd);
	}
	public static void setScan(byte[] cmd)
	{
		cmd[0] = 0x04;
		cmd[1] = Defines.OT_START_DEC;
		cmd[2] = 0x04;
		cmd[3] = 0x00;
		cmd[4] = (byte)0xFF;
		cmd[5] = (byte)0x14;
	}
}
