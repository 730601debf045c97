/*
 * Drives a serial barcode engine by sending short ASCII commands framed by getCommandBytes and
 * handling replies in OnBytesReceived, which acts on the state set before the command was sent.
 * Public operations follow one sequence: setState, then sendCommand (with a watchdog when
 * asynchronous), then waitingForAnswer when synchronous, then cleanState. Changes meant to persist
 * are followed by the save command. Scan bytes, firmware text and the parameter table are stored
 * in fields that the getters read back. The parameter table is parsed into a cache keyed by
 * decimal index, and the scan timeout is taken from the line after the "[ 72]" marker.
 */
package fr.norvodor.sdk.barcode.opticon.mdi3100;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import fr.norvodor.cpcframework.hdkcone.Barcode;
import fr.norvodor.sdk.barcode.BarcodeAbstract;
import fr.norvodor.sdk.barcode.BarcodeInterface;
import fr.norvodor.sdk.utils.core.CpcResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Barcode class for opticon MDI3100
 */
public class Reader extends BarcodeAbstract {
    private static final String TAG = "Reader Mdi300";



    /**
     * Set by OnBytesReceived in FIRMWARE state, and reset to empty before each request, so a
     * failed request leaves it empty.
     */
    private String mFirmwareVersion = "";
    /**
     * Starts as 1024 zero bytes, so getDataLength reports 1024 before any scan; scan sets it to
     * null, and a reply replaces it with an array of exactly the received length.
     */
    private byte[] mDataRead = new byte[1024];
    /**
     * Raw text of the parameter table reply; lines end in "\r" and a complete table ends with
     * "END\r".
     */
    private StringBuilder mSbTable = new StringBuilder();
    /**
     * Null until the first table parse; rebuilt and read under mutex, and replaced as a whole on
     * each parse.
     */
    private SparseArray<String> mParamMap = null;

    /**
     * The line containing this marker is not parsed; the line after it carries the scan timeout as
     * hex.
     */
    private static final String TIMEOUT_INDEX = "[ 72]";

    //region Command
    private static final String CMD_SCAN = "Z";
    /**
     * Command strings are bare; getCommandBytes adds the ESC lead byte and the CR terminator when
     * sending.
     */
    private static final String CMD_FIRMWARE_VERSION = "Z1";
    private static final String CMD_SAVE = "Z2";
    private static final String CMD_TABLE_VALUE = "Z3";
    // Baudrate
    private static final String CMD_BDRT_300 = "K1";
    private static final String CMD_BDRT_600 = "K2";
    private static final String CMD_BDRT_1200 = "K3";
    private static final String CMD_BDRT_2400 = "K4";
    private static final String CMD_BDRT_4800 = "K5";
    private static final String CMD_BDRT_9600 = "K6";
    private static final String CMD_BDRT_19200 = "K7";
    private static final String CMD_BDRT_38400 = "K8";
    private static final String CMD_BDRT_57600 = "K9";
    private static final String CMD_BDRT_115200 = "SZ";
    private static final String CMD_HANDSHAKE_NONE = "P0";
    private static final String CMD_HANDSHAKE_BUSYREADY = "P1";
    //endregion

    private static final String CMD_SET_SCAN_TIMEOUT = "Y";


    /**
     * Constructor
     */
    public Reader(Context ctx, Handler handler) {
        super(ctx, handler);
        // Receivers are registered and USB permission is requested before the stored timeout is
        // read into mTimeoutValue; no device query happens here.
        registerReceivers();
        // Connect usb manager (USB product id)
        GetUsbAuth(BARCODE_PID);
        mTimeoutValue = this.getScanTimeoutParam();
    }

    //region Public methods

    @Override
    public CpcResult.RESULT getData(byte[] data) {
        // Copies the whole last scan into the caller's buffer. The buffer must be at least as long
        // as the scan: a 13-byte barcode needs data.length of 13 or more, and bytes past 13 are
        // left untouched.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "getData : BEGIN");
        // Verification
        if (mDataRead == null) {
            // Null means a scan has been started and no reply has arrived yet.
            res = CpcResult.RESULT.NO_DATA;
        } else if (mDataRead.length == 0) {
            res = CpcResult.RESULT.NO_DATA;
        } else if (data != null && mDataRead.length <= data.length) {
            System.arraycopy(mDataRead, 0, data, 0, mDataRead.length);
            Log.d(TAG, "getData : " + res.toString());
        } else {
            res = CpcResult.RESULT.INVALID_PARAM;
        }
        return res;
    }

    @Override
    public int getDataLength() {
        // Returns 0 while a scan is pending, because scan nulls the buffer first.
        if (mDataRead != null) {
            return mDataRead.length;
        }
        return 0;
    }

    @Override
    public CpcResult.RESULT getSymbology(byte[] symbology) {
        return CpcResult.RESULT.NOT_IMPLEMENTED;
    }

    @Override
    public CpcResult.RESULT scan(boolean synchronous) {
        // When synchronous, no watchdog is set and the call blocks instead; otherwise a watchdog
        // is armed for the same time. Either way a timeout parameter of 3 gives 3000 ms.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "scan : BEGIN");
        // Clear data before sending command
        clearDataRead();
        if (CpcResult.RESULT.OK == setState(State.SCAN)) {
            setSynchronous(synchronous);
            int timeout = synchronous ? 0 : getScanTimeoutParam() * 1000;
            res = sendCommand(CMD_SCAN, timeout);
            // Wait for result
            if (res == CpcResult.RESULT.OK && synchronous) {
                res = waitingForAnswer(getScanTimeoutParam() * 1000);
            }
            cleanState(res);
            Log.d(TAG, "Scan : " + res.toString());
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }
        return res;
    }

    @Override
    public CpcResult.RESULT getFirmwareVersion() {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.v(TAG, "Get firmware version");
        mFirmwareVersion = "";
        if (CpcResult.RESULT.OK == setState(State.FIRMWARE)) {
            // Only sends the request; the text arrives later through OnBytesReceived in FIRMWARE
            // state, with TIMEOUT as the watchdog.
            res = sendCommand(CMD_FIRMWARE_VERSION, TIMEOUT);
            cleanState(res);
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }

        return res;
    }

    @Override
    public CpcResult.RESULT getFirmwareVersion(StringBuilder sb) {
        // Forces synchronous mode so that the request above arms no watchdog and the wait below
        // collects the reply.
        setSynchronous(true);
        // Get version
        CpcResult.RESULT res = getFirmwareVersion();
        if (res == CpcResult.RESULT.OK) {
            // Wait for answer
            res = waitingForAnswer();
            // Appends whatever text is held even when the wait failed; findBdt judges success by
            // the result code and the builder's length.
            sb.append(getFirmwareVersionString());
            cleanState(res);
        }
        return res;
    }

    @Override
    public String getFirmwareVersionString() {
        return mFirmwareVersion;
    }

    @Override
    public CpcResult.RESULT setBaudRate(BaudRate bdt) {
        // A null rate is rejected before any state is set. Otherwise the rate is mapped to its
        // command, sent without a watchdog, and saved so the device keeps it.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        String cmd = "";
        if (bdt == null) {
            res = CpcResult.RESULT.INVALID_PARAM;
        } else if (CpcResult.RESULT.OK == setState(State.BAUDRATE)) {
            Log.d(TAG, "Set baudrate : " + bdt.toString());
            switch (bdt) {
                case BPS_300:
                    cmd = CMD_BDRT_300;
                    break;
                case BPS_600:
                    cmd = CMD_BDRT_600;
                    break;
                case BPS_1200:
                    cmd = CMD_BDRT_1200;
                    break;
                case BPS_2400:
                    cmd = CMD_BDRT_2400;
                    break;
                case BPS_4800:
                    cmd = CMD_BDRT_4800;
                    break;
                case BPS_9600:
                    cmd = CMD_BDRT_9600;
                    break;
                case BPS_19200:
                    cmd = CMD_BDRT_19200;
                    break;
                case BPS_38400:
                    cmd = CMD_BDRT_38400;
                    break;
                case BPS_57600:
                    cmd = CMD_BDRT_57600;
                    break;
                case BPS_115200:
                    cmd = CMD_BDRT_115200;
                    break;
                default:
                    return CpcResult.RESULT.ERROR;
            }
            res = sendCommand(cmd, 0);
            // A fixed 100 ms pause separates the rate change from the save command.
            sleep(100);
            clearState(res);
            // Save settings
            if (res == CpcResult.RESULT.OK) {
                res = saveSettings();
            }
            cleanState(res);
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }
        return res;
    }

    @Override
    public CpcResult.RESULT enableHandShake(boolean enable) {
        // A command is sent only when the requested mode differs from isHandShakeEnabled. When
        // they match, the save still runs and the preference is still recorded.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "Enable handshake");
        if (CpcResult.RESULT.OK == setState(State.HANDSHAKE)) {
            if (enable && !isHandShakeEnabled) {
                res = sendCommand(CMD_HANDSHAKE_BUSYREADY, 0);
                sleep(100);
            } else if (!enable && isHandShakeEnabled) {
                res = sendCommand(CMD_HANDSHAKE_NONE, 0);
                sleep(100);
            }
            clearState(res);
            // Save settings
            if (res == CpcResult.RESULT.OK) {
                res = saveSettings();
                if (res == CpcResult.RESULT.OK) {
                    // The stored preference changes only after the device confirms the save.
                    setPrefHandShakeEnabled(enable);
                }
                clearState(res);
            }
            cleanState(res);
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }
        Log.v(TAG, "Enable handshake ends with result " + res.toString());
        return res;
    }
    //endregion

    //region Param
    public CpcResult.RESULT getTableValue(boolean sync) {
        // Requests the full parameter table. In synchronous mode it waits up to 10 s; otherwise a
        // 10 s watchdog is armed and the reply is parsed later in OnBytesReceived.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        setSynchronous(sync);
        Log.d(TAG, "getTableValue");
        if (CpcResult.RESULT.OK == setState(State.PARAMETER)) {
            // Send command
            int timeout = sync ? 0 : 10000;
            res = sendCommand(CMD_TABLE_VALUE, timeout);
            // wait 10 s
            if (res == CpcResult.RESULT.OK && sync) {
                res = waitingForAnswer(10000L);
            }
            cleanState(res);
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }

        Log.v(TAG, "getTableValue res : " + res.toString());
        // Print table
        String[] ss = mSbTable.toString().split("\r");
        for (String s : ss) {
            Log.v(TAG, s);
        }
        return res;
    }

    @Override
    public CpcResult.RESULT getParameterValue(byte param, byte[] value, boolean reload) {
        // Fetches the table synchronously when the cache is empty or reload is set, then looks up
        // the index. Keys come from two decimal digits, so only 0 to 99 can be found.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "getParameterValue");
        if (mParamMap == null || mParamMap.size() == 0 || reload) {
            // Need to retrieve parameter value
            res = getTableValue(true);
        }
        // If a reload fails but an older cache exists, the lookup still uses the old values, and
        // res keeps the fetch error unless the index is absent.
        if (mParamMap != null && mParamMap.size() > 0) {
            String v = mParamMap.get(param);
            if (v == null) {
                res = CpcResult.RESULT.NO_DATA;
            } else {
                byte[] val = v.getBytes();
                // The value is truncated silently to the caller's buffer, and a longer buffer
                // keeps its trailing bytes.
                System.arraycopy(val, 0, value, 0, Math.min(val.length, value.length));
            }
        }

        cleanState(res);
        return res;
    }

    @Override
    public CpcResult.RESULT getParameterValue(byte param, byte[] value) {
        return getParameterValue(param, value, false);
    }

    @Override
    public CpcResult.RESULT getParameterValue() {
        // Asynchronous variant: when the table is already cached, MSG_DATA_READY is posted at once
        // with the PARAMETER ordinal; otherwise the table is requested and the message comes from
        // the reply path.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "getParameterValue");

        if (mParamMap == null || mParamMap.size() == 0) {
            res = getTableValue(false);
        } else {
            mAppHandler.obtainMessage(MSG_DATA_READY, State.PARAMETER.ordinal(), -1, null).sendToTarget();
        }
        cleanState(res);
        return res;
    }

    /**
     * Returns the raw bytes of a cached parameter value, or null when no table has been read or
     * it lacks the parameter.
     */
    @Override
    public byte[] getParameterValueBytes(byte param) {
        // Locks mutex so the map cannot be replaced by parseSettingOutputTable between the null
        // check and the read.
        synchronized (mutex) {
            if (mParamMap != null && mParamMap.get(param) != null) {
                return (mParamMap.get(param).getBytes());
            }
            return null;
        }
    }

    @Override
    public CpcResult.RESULT getScanTimeoutValue(int[] value, boolean reload) {
        // Fills value[0] from mTimeoutValue even when the table fetch failed; the fetch result is
        // what gets returned.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "getParameterValue");
        if (value != null && value.length >= 1) {
            if (mParamMap == null || mParamMap.size() == 0 || reload) {
                // Need to retrieve parameter value
                res = getTableValue(true);
            }
            value[0] = mTimeoutValue;
        } else {
            res = CpcResult.RESULT.INVALID_PARAM;
        }
        return res;
    }

    @Override
    public CpcResult.RESULT setScanTimeoutValue(int value) {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "setScanTimeoutValue");

        // Only single digits are accepted, so the command is always "Y" plus one character, e.g. 5
        // gives "Y5" and the frame ESC Y 5 CR.
        if (value >= 0 && value <= 9) {
            byte[] cmd = (CMD_SET_SCAN_TIMEOUT + value).getBytes();
            res = setParameterValue(cmd, new byte[0], true);
            if (res != CpcResult.RESULT.OK) {
                Log.e(TAG, "Error : " + res.toString());
            } else {
                // The stored timeout changes only after the device accepts and saves the setting.
                setScanTimeoutParam(value);
            }
        } else {
            Log.e(TAG, "setScanTimeoutValue: value must be between 0 and 9");
            res = CpcResult.RESULT.INVALID_PARAM;
        }
        return res;
    }

    @Override
    public CpcResult.RESULT setParameterValue(byte[] paramName, byte[] paramValue, boolean persistent) {
        // Name and value are sent back to back in one frame with no watchdog, so no reply is
        // awaited.
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "setParameterValue : BEGIN");
        if (CpcResult.RESULT.OK == setState(State.PARAMETER)) {
            res = sendCommand(paramName, paramValue, 0);
            clearState(res);
            // Send save command
            if (res == CpcResult.RESULT.OK && persistent) {
                res = saveSettings();
                // Need to wait for 400 ms
                sleep(400);
            }
            cleanState(res);
        } else {
            res = CpcResult.RESULT.WRONG_STATE;
        }
        return res;
    }

    //endregion

    @Override
    protected CpcResult.RESULT OnBytesReceived(byte[] currentFrame,
                                               int bytesReceived) throws Exception {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        // The meaning of each reply comes only from the current state, so the state must be set
        // before the command is sent.
        Log.d(TAG, "Bytes received, current state : " + getCurrentState().toString());
        // which state ?
        switch (getCurrentState()) {
            case FIRMWARE:
                // Decodes the whole frame buffer rather than just bytesReceived bytes.
                mFirmwareVersion = new String(currentFrame, "UTF8");
                break;

            case SCAN:
                mDataRead = new byte[bytesReceived];
                System.arraycopy(currentFrame, 0, mDataRead, 0, bytesReceived);
                break;

            case PARAMETER:
                mSbTable = new StringBuilder(new String(currentFrame, "UTF8"));
                // Verify if the end is reached
                int i = 0;
                while (!mSbTable.toString().endsWith("END\r")) {
                    bytesReceived = mSerialCommunication.getQueueStatus();
                    if (bytesReceived != 0) {
                        i = 0;
                        currentFrame = new byte[bytesReceived];
                        mSerialCommunication.receiveCom(TIMEOUT, bytesReceived, currentFrame);
                        mSbTable.append(new String(currentFrame, "UTF8"));
                    } else {
                        Log.v(TAG, "Param : Waiting for bytes : " + Integer.toString(i));
                        if (i > 10) {
                            Log.w(TAG, "Param : Too many loops => timeout");
                            res = CpcResult.RESULT.TIMEOUT;
                            break;
                        }
                        i++;
                        sleep(100);
                    }
                }
                // Parsing runs even after a timeout, so a partial table still replaces the cache.
                parseSettingOutputTable();
                break;

            case BAUDRATE:
            case SAVE_SETTINGS:
            case HANDSHAKE:
                // These commands get no payload to store; the reply only ends the wait.
                break;

            default:
                res = CpcResult.RESULT.IGNORE;
                break;
        }
        return res;
    }

    //region private methods
    private CpcResult.RESULT saveSettings() {
        // Switches to SAVE_SETTINGS and sends the save command without a watchdog. The caller's
        // state is lost here, so callers restore their flow through cleanState.
        setState(State.SAVE_SETTINGS);
        Log.v(TAG, "Save settings");
        CpcResult.RESULT res = sendCommand(CMD_SAVE, 0);
        clearState(res);
        return res;
    }

    /**
     * Works only on an open port. A send that returns zero or less becomes IO. The watchdog is
     * armed only after a successful send with a positive time.
     */
    private CpcResult.RESULT sendCommand(byte[] cmd, byte[] val, int watchdogMilli) {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "sendCommand");

        if (mIsOpened) {
            try {
                byte[] command = getCommandBytes(cmd, val);
                int ret = 0;
                Log.v(TAG, "=> " + new String(command, "UTF8"));
                if (isHandShakeEnabled) {
                    Log.v(TAG, "Send com with handshake");
                    ret = sendComWithHandshake(command, command.length);
                } else {
                    Log.v(TAG, "Send com without handshake");
                    ret = mSerialCommunication.sendCom(command, command.length);
                }
                if (ret <= 0) {
                    res = CpcResult.RESULT.IO;
                } else if (watchdogMilli > 0) {
                    setWatchDog(watchdogMilli);
                }
            } catch (WatchDogAlreadySetException e) {
                Log.e(TAG, "Watchdog already set, a command is in progress");
                Log.e(TAG, e.toString());
                res = CpcResult.RESULT.ERROR;
            } catch (Exception e) {
                e.printStackTrace();
                res = CpcResult.RESULT.ERROR;
            }
        } else {
            res = CpcResult.RESULT.NOT_OPENED;
        }
        Log.d(TAG, "Send command ends with result " + res.name());
        return res;
    }

    private CpcResult.RESULT sendCommand(String cmd, int watchdogMilli) {
        return sendCommand(cmd.getBytes(), new byte[0], watchdogMilli);
    }

    private int sendComWithHandshake(byte[] buf, int len) {
        int ret = 0;
        int waited = 0;
        // check CTS, for TIMEOUT ms at most: nothing is sent while it stays false
        while (mSerialCommunication.getCts() == false) {
            // Returning 0 here makes sendCommand report IO without sending anything.
            if (waited >= TIMEOUT) {
                return ret;
            }
            Log.v(TAG, "Com with handshake : CTS is false");
            sleep(10);
            waited += 10;
        }
        ret = mSerialCommunication.sendCom(buf, len);
        return ret;
    }

    private void clearDataRead() {
        // Null rather than empty, so getData returns NO_DATA and getDataLength returns 0.
        mDataRead = null;
    }

    private CpcResult.RESULT parseSettingOutputTable() {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        Log.d(TAG, "parseSettingOutputTable ");
        // Lines such as "12 0A" give key 12 and value "0A". Lines starting with "[" never match
        // the pattern, and a repeated index keeps its last value.
        String table = mSbTable.toString();
        synchronized (mutex) {
            mParamMap = new SparseArray<>();
            // Group1 = index in decimal, Group2 = value
            Pattern pattern = Pattern.compile("^([ 0-9][0-9]) (.*)", Pattern.MULTILINE);
            Matcher m = pattern.matcher(table);

            while (m.find()) {
                String key = m.group(1).trim();
                String value = m.group(2).trim();
                mParamMap.put(Byte.parseByte(key), value);
            }
        }
        // Parse timeout scan
        boolean isTimeoutScan = false;
        String[] line = table.split("\r");
        for (String s : line) {
            if (isTimeoutScan) {
                // The first space-separated token of the line after the marker is read as hex and
                // divided by 25600. For example, "C800" is 51200, which gives 2. A token that is
                // not hex throws, and the exception leaves OnBytesReceived.
                setScanTimeoutParam(Integer.parseInt(s.split(" ")[0], 16) / 25600);
                break;
            } else if (s.contains(TIMEOUT_INDEX)) {
                isTimeoutScan = true;
            }
        }
        return res;
    }

    /**
     * Builds a frame of ESC, then an optional prefix byte, then the command, the value and CR. A
     * null value is treated as empty.
     */
    public byte[] getCommandBytes(byte[] cmd, byte[] val) throws Exception {
        int cmdlen = 0;
        int cursor = 0;
        byte[] command;

        if (val == null) {
            val = new byte[0];
        }
        // "Z1" gives 4 bytes: ESC, 'Z', '1', CR. A three-letter command gets 0x5B after ESC and a
        // four-letter one gets 0x5D, so the frame grows by one byte.
        if (cmd.length <= 2) {
            cmdlen = cmd.length + val.length + 2;
        } else if (cmd.length <= 4) {
            cmdlen = cmd.length + val.length + 3;
        } else {
            throw new Exception("Not supported");
        }

        command = new byte[cmdlen];
        // Build command
        // ESC
        command[cursor] = 0x1B;
        cursor++;

        if (cmd.length == 3) {
            command[cursor] = 0x5B;
            cursor++;
        } else if (cmd.length == 4) {
            command[cursor] = 0x5D;
            cursor++;
        }
        // Command
        System.arraycopy(cmd, 0, command, cursor, cmd.length);
        cursor += cmd.length;
        // Value
        if (val.length > 0) {
            System.arraycopy(val, 0, command, cursor, val.length);
            cursor += val.length;
        }
        // End character
        command[cursor] = 0x0D;

        return command;
    }

    public int findBdt(String name) {
        // Tries 9600 and 115200 twice each, power-cycling the engine before every attempt, which
        // costs about 1.2 s each. Returns the first rate that yields OK and a non-empty version
        // string, or -1.
        int ret = -1;
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        int[] bdts = {9600, 9600, 115200, 115200};
        // Shared by all attempts and never cleared, so any text appended earlier still counts
        // toward the length test.
        StringBuilder sb = new StringBuilder();

        if (isOpened()) {
            close();
        }

        for (int i : bdts) {
            // Need to reset power on to retrieve data
            resetPower();
            res = open(name, i);
            if (res != CpcResult.RESULT.OK) {
                Log.e(TAG, "Error findBdt open : " + res.toString());
            } else {
                // Try to get version
                res = getFirmwareVersion(sb);
                // No timeout occured, this bdt is the good one
                if (res != CpcResult.RESULT.TIMEOUT) {
                    if (res == CpcResult.RESULT.OK
                            && sb.length() > 0) {
                        ret = i;
                        Log.v(TAG, "Found baud rate : " + Integer.toString(ret));
                        close();
                        break;
                    } else {
                        Log.e(TAG, "Error findBdt version : " + res.toString());
                    }
                }
            }
            // Closes after every unsuccessful attempt so that the next open starts fresh.
            close();
        }
        return ret;
    }

    private void resetPower() {
        // Power off
        Barcode.sendIntentScanPower(mContext, false);
        // Blocks for about 1.2 s in all: 200 ms with the engine off, then 1000 ms after it is
        // powered on, before it is used.
        sleep(200);
        // Power on => Need to wait 1000 ms
        Barcode.sendIntentScanPower(mContext, true);
        sleep(1000);
    }
    //endregion
}
