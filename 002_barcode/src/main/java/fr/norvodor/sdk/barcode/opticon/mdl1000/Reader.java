/*
 * Drives an Opticon barcode reader over a serial link, using the state, watchdog and wait helpers
 * inherited from BarcodeAbstract. Each request sets a state, builds a frame with Commands, sends
 * it between switchRTSlow and switchRTShigh, may wait for the answer, and then calls cleanState.
 * Incoming bytes reach OnBytesReceived, which completes the frame and passes it to
 * parseFrameReceived. The parser reads the opcode according to the current state and stores the
 * firmware text, parameter byte or decoded data that the getters later return. open runs
 * InitReader once the port is open.
 */
package fr.norvodor.sdk.barcode.opticon.mdl1000;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import fr.norvodor.cpcframework.cpchdkintrabet.Gpio;
import fr.norvodor.sdk.barcode.BarcodeAbstract;
import fr.norvodor.sdk.barcode.BarcodeInterface;
import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.helpers.CpcOs;

import java.io.UnsupportedEncodingException;

public class Reader extends BarcodeAbstract {

	private final static String TAG = "Reader";

	/**
	 * Holds one incoming frame, whose total length is its first byte plus two checksum bytes, so
	 * at most 257 of the 1024 bytes are used.
	 */
	private byte[] mFrame = new byte[1024];
	private int mFrameLength = 0;
	private String mFirmwareVersion = "";
	private int mSymbology = 0;
	/**
	 * The parser writes only element 0, so the other five bytes stay zero when they are copied to
	 * callers.
	 */
	private byte[] mParameterValue = new byte[6];
	/**
	 * Stays null until a decoded-data frame arrives and is cleared at the start of each scan. It
	 * is read and written under mutex.
	 */
	private byte[] mDataRead = null;

	/**
	 * Fixed acknowledge frame with a prebuilt checksum: 4 + 0xD0 + 4 + 0 = 216, whose negation
	 * gives 0xFF28, stored as 0xFF and 40.
	 */
	private static byte[] sAck = { 4, Defines.OT_CMD_ACK, 4, 0, (byte) 0xFF, 40 };

	/*
	 * Reader parameter holding the scanning timeout
	 */
	private static byte PARAM_SCANNING_TIME = (byte)0x88;
	private boolean hasTimeoutBeenRetrieved = false;

	/*
	 * Set when a scan is acknowledged, so that the SCAN state is restored
	 * once the received bytes have been handled
	 */
	private boolean bResetState = false;

	/*
	 * Constructor
	 */
	public Reader(Context ctx, Handler handler) {
		super(ctx, handler);
		registerReceivers();
		GetUsbAuth(BARCODE_PID);
	}

	/**
	 * Get data
	 * 
	 * @param data Array to fill with data received
	 * @return RESULT Good execution or error
	 */
	@Override
	public CpcResult.RESULT getData(byte[] data) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		synchronized (mutex) {
			// Returns ERROR when no decode has arrived since the last scan started. Otherwise it
			// copies only as many bytes as the smaller of the two arrays holds, so a short caller
			// buffer silently truncates the data.
			if (mDataRead == null) {
				res = CpcResult.RESULT.ERROR;
			} else {
				if (data == null) {
					res = CpcResult.RESULT.INVALID_PARAM;
				} else {
					System.arraycopy(mDataRead, 0, data, 0,
							Math.min(mDataRead.length, data.length));
				}
			}
		}
		return res;
	}

	@Override
	public byte[] getParameterValueBytes(byte id) {
		return null;
	}

	/*
	 * Request the firmware version without waiting for the answer
	 */
	@Override
	public CpcResult.RESULT getFirmwareVersion() {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		Log.d(TAG, "getFirmwareVersion");

		// Any state change that fails is reported as WRONG_STATE. sendCommand is non-blocking
		// here, so it arms the watchdog, and the reply is stored later by the FIRMWARE branch of
		// parseFrameReceived.
		if (CpcResult.RESULT.OK != setState(BarcodeInterface.State.FIRMWARE)) {
			res = CpcResult.RESULT.WRONG_STATE;
		} else {
			byte[] data = new byte[6];
			Commands.getFirmwareVersion(data);
			res = sendCommand(data, false);
			cleanState(res);
		}

		return res;
	}

	/*
	 * Request the firmware version, wait for the answer and append it to the
	 * given builder
	 */
	@Override
	public CpcResult.RESULT getFirmwareVersion(StringBuilder firmware) {
		CpcResult.RESULT res;

		// Switches to synchronous mode before the request so that the following waitingForAnswer
		// can collect the reply. The stored version string is appended even when the wait does not
		// return OK.
		setSynchronous(true);

		res = getFirmwareVersion();
		if (res == CpcResult.RESULT.OK) {
			res = waitingForAnswer();
			firmware.append(getFirmwareVersionString());
		}

		cleanState(res);
		return res;
	}

	@Override
	public CpcResult.RESULT getParameterValue() {
		return CpcResult.RESULT.NOT_IMPLEMENTED;
	}

	/*
	 * Retrieve a parameter from the reader
	 */
	@Override
	public CpcResult.RESULT getParameterValue(byte param, byte[] value) {
		return getParameterValue(param, value, false);
	}

	/*
	 * Retrieve a parameter from the memory of the reader
	 */
	@Override
	public CpcResult.RESULT getParameterValue(byte param, byte[] value,
			boolean reload) {

		CpcResult.RESULT res = CpcResult.RESULT.OK;
		byte[] data = new byte[7];

		// The PARAMETER state is what lets parseFrameReceived accept an OT_PARAM_DATA reply; only
		// after an OK wait is mParameterValue copied, truncated to the caller's array length.
		res = setState(BarcodeInterface.State.PARAMETER);

		if (res != CpcResult.RESULT.OK) {
			res = CpcResult.RESULT.WRONG_STATE;
		} else {
			setSynchronous(true);
			Commands.getParameterValue(data, param);
			res = sendCommand(data, true);

			if (res == CpcResult.RESULT.OK) {
				res = waitingForAnswer();
				if (res == CpcResult.RESULT.OK) {
					System.arraycopy(mParameterValue, 0, value, 0,
						Math.min(mParameterValue.length, value.length));
				}
			}
			cleanState(res);
		}
		return res;
	}

	/*
	 * Write the scanning timeout in the reader and keep it locally
	 */
	@Override
	public CpcResult.RESULT setScanTimeoutValue(int value) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		byte[] data = new byte[1];
		byte[] val = new byte[1];

		data[0] = PARAM_SCANNING_TIME;
		// Only the low 8 bits are sent and kept, so 300 becomes 44.
		val[0] = (byte) value;
		res = setParameterValue(data, val, true);
		if (CpcResult.RESULT.OK == res) {
			// The masked value lies in the range 0 to 255, matching the unsigned byte sent to the
			// reader.
			setScanTimeoutParam(val[0] & 0xFF);
		}
		return res;
	}

	/*
	 * Read the scanning timeout from the reader and keep it locally
	 */
	@Override
	public CpcResult.RESULT getScanTimeoutValue(int[] value, boolean reload) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		// Reads the byte as unsigned, so a stored 0xC8 is reported as 200, not -56.
		byte[] b = new byte[value.length];

		res = getParameterValue(PARAM_SCANNING_TIME, b, reload);
		if (CpcResult.RESULT.OK == res) {
			value[0] = b[0] & 0xFF;
			setScanTimeoutParam(value[0]);
		}
		return res;
	}

	/*
	 * Retrieve the barcode Symbology
	 */
	@Override
	public CpcResult.RESULT getSymbology(byte[] symbology) {
		// Returns the first payload byte of the last decoded-data frame, or 0 if none has arrived
		// yet.
		symbology[0] = (byte) mSymbology;
		return CpcResult.RESULT.OK;
	}

	/*
	 * Open function is overridden just to call InitReader function
	 * when port is opened.
	 */
	@Override
	public CpcResult.RESULT open(String name, int baudrate) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		// InitReader runs only after a successful open, and its result replaces the open result.
		res = super.open(name, baudrate);
		if (res == CpcResult.RESULT.OK)
			res = InitReader();
		return res;
	}

	/*
	 * Configure a parameter in reader memory
	 */
	@Override
	public CpcResult.RESULT setParameterValue(byte[] paramName,
			byte[] paramValue, boolean persistent) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		byte[] data = new byte[9];

		if (CpcResult.RESULT.OK != setState(BarcodeInterface.State.SAVE_SETTINGS)) {
			res = CpcResult.RESULT.WRONG_STATE;
		} else {
			setSynchronous(true);
			Commands.setParameterValue(data, paramName[0], paramValue[0]);
			res = sendCommand(data, true);

			if (res == CpcResult.RESULT.OK) {
				res = waitingForAnswer();
			}
			cleanState(res);
		}

		return res;
	}

	/*
	 * Scan (and ensures that the scan timeout has been read from the reader)
	 */
	@Override
	public CpcResult.RESULT scan(boolean synchronous) {
		CpcResult.RESULT res = CpcResult.RESULT.OK;

		// Cleared first so that getDataLength returns 0 and getData returns ERROR until this scan
		// decodes something.
		clearDataRead();

		if(!hasTimeoutBeenRetrieved)
		{
			int[] timeout = new int[1];
			// Reads the timeout parameter from the reader, which also passes it to
			// setScanTimeoutParam. A failure here stops the scan before any scan command is sent.
			res = getScanTimeoutValue(timeout, false);
		}
		else
		{
			mTimeoutValue = getScanTimeoutParam();
		}

		if(res == CpcResult.RESULT.OK)
		{
			if (CpcResult.RESULT.OK != setState(BarcodeInterface.State.SCAN)) {
				res = CpcResult.RESULT.WRONG_STATE;
			} else {
				setSynchronous(synchronous);
				byte[] data = new byte[6];
				Commands.setScan(data);
				res = sendCommand(data, synchronous);

				// A synchronous scan waits twice, first for the ACK and then for the decoded data,
				// and each wait is given mTimeoutValue * 100. For example a timeout of 30 gives
				// 3000 per wait. Only the second wait's result is kept.
				if (synchronous == true && res == CpcResult.RESULT.OK) {
					Log.d(TAG, "Waiting for Ack");
					res = waitingForAnswer(this.mTimeoutValue * 100);
					Log.d(TAG, "Waiting for result");
					setSynchronous(synchronous);
					res = waitingForAnswer(this.mTimeoutValue * 100);
				}
				cleanState(res);
			}
		}

		return res;
	}

	@Override
	public int getDataLength() {

		int len = 0;

		synchronized (mutex) {
			if (mDataRead != null) {
				len = mDataRead.length;
			}
		}

		return len;
	}

	/*
	 * Internal function which send an array of bytes on the serial port.
	 */
	private CpcResult.RESULT sendCommand(byte[] data, boolean block) {

		CpcResult.RESULT res = CpcResult.RESULT.OK;

		// Returns NOT_OPENED without touching the lines when the port is closed. A negative
		// sendCom result maps to IO. Non-blocking sends arm the watchdog, and an already armed
		// watchdog is only logged.
		if (!isOpened()) {
			res = CpcResult.RESULT.NOT_OPENED;
		} else {
			switchRTSlow();
			Log.v(TAG, "Send command : "
					+ CpcBytes.byteArrayToString(data, data.length));
			if (0 > mSerialCommunication.sendCom(data, data.length))
				res = CpcResult.RESULT.IO;
			switchRTShigh();
			if (block == false && res == CpcResult.RESULT.OK) {
				try {
					setWatchDog(mTimeoutValue * 100);
				} catch (WatchDogAlreadySetException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		return res;
	}

	/*
	 * Overridden method which is called when bytes are received. Once this
	 * function is called, remaining bytes are retrieved and then the parsing
	 * operation is started.
	 */
	@Override
	protected CpcResult.RESULT OnBytesReceived(byte[] data, int nb) throws Exception {
		CpcResult.RESULT res = CpcResult.RESULT.OK;

		// The first chunk must hold the length byte. For example, an ACK starting with 4 makes a
		// frame of 6 bytes.
		mFrameLength = (data[0] & 0xFF) + 2;

		System.arraycopy(data, 0, mFrame, 0, nb);

		int byteCount = nb;
		byte[] localData = new byte[1];
		// Bytes missing from the first chunk are read one at a time with a TIMEOUT wait. Any
		// failed read returns IO, and the partial frame is not parsed.
		while (byteCount < mFrameLength && (res == CpcResult.RESULT.OK)) {
			int n = mSerialCommunication.receiveCom(TIMEOUT, 1, localData);
			if (0 >= n) {
				res = CpcResult.RESULT.IO;
				break;
			} else {
				byteCount++;
				mFrame[byteCount - 1] = localData[0];
			}
		}

		Log.v(TAG, "Data received : "
				+ CpcBytes.byteArrayToString(mFrame, mFrameLength));

		// Parses only a complete frame; an IO result leaves the partial frame unparsed.
		if (res == CpcResult.RESULT.OK) {
			res = parseFrameReceived(mFrame);
		}

		return (res);
	}

	private void clearDataRead() {
		Log.d(TAG, "clearDataRead : ");
		mDataRead = null;
	}

	/**
	 * Waits 25 before acting, flushes the port, then drives RTS, either through GPIO 145 when
	 * CpcOs.isIntrabet() is true or through setRts(false) otherwise. It then polls CTS up to 100
	 * times until it differs from its value before the change, and a CTS that never changes goes
	 * unreported.
	 */
	private void switchRTShigh() {
		this.sleep(25);
		int timeout = 100;

		if (CpcOs.isIntrabet()) {
			int rtsGpioNumber = 145;
			mSerialCommunication.flush();
			boolean valueInit = mSerialCommunication.getCts();
			Gpio.setPin(rtsGpioNumber, true);
			boolean valueTemp = mSerialCommunication.getCts();
			while ((valueInit == valueTemp) && (timeout > 0)) {
				valueTemp = mSerialCommunication.getCts();
				timeout--;
			}
		} else {
			mSerialCommunication.flush();
			boolean valueInit = mSerialCommunication.getCts();
			mSerialCommunication.setRts(false);
			boolean valueTemp = mSerialCommunication.getCts();
			while ((valueInit == valueTemp) && (timeout > 0)) {
				valueTemp = mSerialCommunication.getCts();
				timeout--;
			}
		}
	}

	/**
	 * Mirror of switchRTShigh, driving GPIO 145 false or setRts(true), with its 25 sleep after the
	 * CTS poll, so every write sits between two 25 pauses.
	 */
	private void switchRTSlow() {
		int timeout = 100;

		if (CpcOs.isIntrabet()) {
			int rtsGpioNumber = 145;
			mSerialCommunication.flush();
			boolean valueInit = mSerialCommunication.getCts();
			Gpio.setPin(rtsGpioNumber, false);
			boolean valueTemp = mSerialCommunication.getCts();
			while ((valueInit == valueTemp) && (timeout > 0)) {
				valueTemp = mSerialCommunication.getCts();
				timeout--;
			}
		} else {
			mSerialCommunication.flush();
			boolean valueInit = mSerialCommunication.getCts();
			mSerialCommunication.setRts(true);
			boolean valueTemp = mSerialCommunication.getCts();
			while ((valueInit == valueTemp) && (timeout > 0)) {
				valueTemp = mSerialCommunication.getCts();
				timeout--;
			}
		}

		sleep(25);
	}

	/**
	 * Runs setDataPacketFormat and then setHost, and skips setHost if the first step fails. Both
	 * steps use the INIT state, where the parser accepts only ACK or NAK and returns OK for
	 * either.
	 */
	public CpcResult.RESULT InitReader() {
		CpcResult.RESULT res = CpcResult.RESULT.OK;

		res = setDataPacketFormat();
		if (res == CpcResult.RESULT.OK)
			res = setHost();

		return res;
	}

	private CpcResult.RESULT setDataPacketFormat() {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		byte[] data = new byte[9];

		res = setState(BarcodeInterface.State.INIT);

		if (res != CpcResult.RESULT.OK) {
			res = CpcResult.RESULT.WRONG_STATE;
		} else {
			setSynchronous(true);
			Commands.setDataPacketFormat(data);
			res = sendCommand(data, true);

			if (res == CpcResult.RESULT.OK) {
				res = waitingForAnswer();
			}
			cleanState(res);
		}
		return res;
	}

	private CpcResult.RESULT setHost() {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		byte[] data = new byte[9];

		res = setState(BarcodeInterface.State.INIT);

		if (res != CpcResult.RESULT.OK) {
			res = CpcResult.RESULT.WRONG_STATE;
		} else {
			setSynchronous(true);
			Commands.setHost(data);
			res = sendCommand(data, true);

			if (res == CpcResult.RESULT.OK) {
				res = waitingForAnswer();
			}
			cleanState(res);
		}
		return res;
	}

	@Override
	protected CpcResult.RESULT OnPostBytesReceived() {
		if (bResetState) {
			setState(BarcodeInterface.State.SCAN);
			bResetState = false;
		}
		return CpcResult.RESULT.OK;
	}

	private CpcResult.RESULT parseFrameReceived(byte[] data)
			throws UnsupportedEncodingException {
		CpcResult.RESULT res = CpcResult.RESULT.OK;
		int currentOffset = 0;
		// The payload runs from offset 4 to the length byte, so it holds size - 4 bytes. A frame
		// of size 10 gives 6 payload bytes, and a decode frame of that size has 1 symbology byte
		// and 5 data bytes. A size below 4 returns ERROR.
		int size = data[currentOffset] & 0xFF;
		byte operationCode = data[currentOffset + 1];
		byte[] bytes = null;
		currentOffset += 4;

		if (size < 4) {
			res = CpcResult.RESULT.ERROR;
		} else {
			bytes = new byte[size - 4];
			System.arraycopy(data, currentOffset, bytes, 0, (size - 4));

			Log.d(TAG, "Operation code : " + String.format("0x%02x ", operationCode));

			// The same opcode is handled differently depending on the state set by the pending
			// request. Any opcode a state does not expect yields IGNORE.
			switch (getCurrentState()) {
			case INIT:
				switch (operationCode) {
				case Defines.OT_CMD_ACK:
					Log.d(TAG, "parseFrameReceived : MSG_ACK");
					break;
				case Defines.OT_CMD_NAK:
					Log.d(TAG, "parseFrameReceived : MSG_NAK");
					break;
				default:
					res = CpcResult.RESULT.IGNORE;
					break;
				}
				break;
			case SAVE_SETTINGS:
				switch (operationCode) {
				case Defines.OT_CMD_ACK:
					Log.d(TAG, "parseFrameReceived : MSG_ACK");
					break;
				case Defines.OT_CMD_NAK:
					Log.d(TAG, "parseFrameReceived : MSG_NAK");
					break;
				default:
					res = CpcResult.RESULT.IGNORE;
					break;
				}
				break;
			case FIRMWARE:
				switch (operationCode) {
				case Defines.OT_REPLY_REV:
					Log.d(TAG, "parseFrameReceived : OT_REPLY_REV");
					// The reader is acknowledged before the payload is decoded as UTF-8 text.
					sendAck();
					this.mFirmwareVersion = new String(bytes, "UTF-8");
					break;
				default:
					res = CpcResult.RESULT.IGNORE;
					break;
				}
				break;
			case PARAMETER:
				switch (operationCode) {
				case Defines.OT_PARAM_DATA:
					Log.d(TAG, "parseFrameReceived : OT_PARAM_DATA");
					sendAck();
					// The parameter value is the third payload byte.
					mParameterValue[0] = bytes[2];
					break;
				default:
					res = CpcResult.RESULT.IGNORE;
					break;
				}
				break;

			case SCAN:

				switch (operationCode) {
				case Defines.OT_CMD_ACK:
					Log.d(TAG, "parseFrameReceived : MSG_ACK");
					// The ACK is returned as IGNORE and bResetState is set, so that
					// OnPostBytesReceived restores SCAN after this frame. In asynchronous mode the
					// watchdog is re-armed to wait for the decoded data.
					bResetState = true;
					// Only the decoded data is posted to the application.
					res = CpcResult.RESULT.IGNORE;

					if(!isSynchronous())
					{
						try {
							setWatchDog(this.mTimeoutValue * 100);
						} catch (WatchDogAlreadySetException e) {
							Log.e(TAG, e.toString());
						}
					}
					break;

				case Defines.OT_DEC_DATA:
					Log.d(TAG, "parseFrameReceived : MSG_DEC_DATA");
					// The symbology byte is sign-extended into the int field. The remaining
					// payload bytes become the scanned data.
					mSymbology = bytes[0];
					int datalen = bytes.length - 1;
					// Written under mutex because getData and getDataLength read mDataRead under
					// it.
					synchronized (mutex) {
						mDataRead = new byte[datalen];
						System.arraycopy(bytes, 1, mDataRead, 0, datalen);
					}
					sendAck();
					break;
				default:
					res = CpcResult.RESULT.IGNORE;
					break;
				}
				break;
			default:
				// Data-bearing frames that arrive while no matching request is in progress are
				// still acknowledged, but the result is always IGNORE.
				switch (operationCode) {
				case Defines.OT_PARAM_DATA:
					sendAck();
					break;

				case Defines.OT_REPLY_REV:
					sendAck();
					break;

				case Defines.OT_DEC_DATA:
					sendAck();
					break;
				}
				res = CpcResult.RESULT.IGNORE;
				break;
			}

		}

		return res;
	}

	/**
	 * Uses the same RTS framing as sendCommand. The sendCom result is discarded, so sendAck
	 * reports nothing.
	 */
	private void sendAck() {
		switchRTSlow();
		mSerialCommunication.sendCom(sAck, sAck.length);
		switchRTShigh();
	}

	@Override
	public String getFirmwareVersionString() {
		return mFirmwareVersion;
	}

	/**
	 * Changing the baudrate is not supported by this reader.
	 * 
	 * @param bt
	 *            Baudrate index value
	 * @return RESULT NOT_IMPLEMENTED
	 */
	@Override
	public CpcResult.RESULT setBaudRate(BarcodeInterface.BaudRate bt) {
		return CpcResult.RESULT.NOT_IMPLEMENTED;
	}

	/**
	 * Changing the handshake is not supported by this reader.
	 * 
	 * @param enable
	 *            True to set handshake
	 * @return RESULT NOT_IMPLEMENTED
	 */
	@Override
	public CpcResult.RESULT enableHandShake(boolean enable) {
		return CpcResult.RESULT.NOT_IMPLEMENTED;
	}
}
