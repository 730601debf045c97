package fr.norvodor.sdk.agrident;

import android.os.SystemClock;

import fr.norvodor.sdk.serial.SerialCom;
import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.core.CpcResult;

import java.io.UnsupportedEncodingException;

/**
 * Reader
 * Class for interacting with CPCAgrident reader
 */
public class Reader {
    static final String TAG = "CpcAgrident";

    //------------------------------------------------------------------------
    //              CONSTANTS
    //------------------------------------------------------------------------
    public static final boolean DEBUG = false;

    //------------------------------------------------------------------------
    //              MEMBERS
    //------------------------------------------------------------------------

    private static SerialCom serialCom = null;

    /* general */
    private static int frameTempo = 10;
    private boolean isOpened = false; //Serial

    /* threaded listening */
    private boolean threadRunning = false;
    private Thread receiveThread = null;

    /* data received listener */
    private OnDataReceivedListener mListener = new DummyListener();

    //------------------------------------------------------------------------
    //              CONSTRUCTORS
    //------------------------------------------------------------------------
    Reader() {
        //Default constructor
    }

    //------------------------------------------------------------------------
    //              METHODS
    //------------------------------------------------------------------------
    void setSerial(SerialCom serialInstance) {
        // serialCom is static, so this replaces the port for every Reader instance, including one
        // that is already open.
        serialCom = serialInstance;
    }

    /**
     * @param listener class implementing {@link OnDataReceivedListener}.
     *                 <p> Provide the whole set of callback which can be triggered on specific events. <br>See {@link OnDataReceivedListener} </p>
     */
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mListener = listener;
    }

    /**
     * @param port     the port to open <br> See {@link SerialCom}
     * @param baudrate the configuration of the baud rate <br> See {@link SerialCom}
     * @return Object of type {@link CpcResult.RESULT}
     * <p>SDK return code:</p>
     * <ul>
     * <li> {@link CpcResult.RESULT#OK} process has succeeded </li>
     * <li> {@link CpcResult.RESULT#INVALID_PARAM} : port was null </li>
     * <li> {@link CpcResult.RESULT#OPEN_FAIL} : no serial instance or the port could not be opened</li>
     * <li> {@link CpcResult.RESULT#ALREADY_OPENED} : Port is already opened</li>
     * </ul>
     */
    public CpcResult.RESULT open(String port, int baudrate) {
        if (null == port) {
            return CpcResult.RESULT.INVALID_PARAM;
        }

        if (serialCom == null) {
            return CpcResult.RESULT.OPEN_FAIL;
        }
        //Test if port is already opened
        if (isOpened) {
            return CpcResult.RESULT.ALREADY_OPENED;
        }
        // Only a zero return from SerialCom.open counts as success; isOpened is set before the
        // listening thread starts so that close() will stop it.
        isOpened = (serialCom.open(port, baudrate) == 0);
        // The 50 ms pause gives the reading thread time to start polling before open returns.
        if (isOpened) {
            //SerialCom successfully opened
            //Starting reading thread
            startThreadListening();
            //Let the reading thread start
            SystemClock.sleep(50);
        } else {
            //Failed opening serial port
            return CpcResult.RESULT.OPEN_FAIL;
        }
        return CpcResult.RESULT.OK;
    }

    /**
     * This method is used for closing the Serial port when it will no longer needed/used.
     */
    public void close() {
        if (isOpened) {
            // Clearing the flag ends the receive loop, and joining before serialCom.close keeps
            // the thread from using a closed port; an interrupted join still closes the port.
            threadRunning = false;
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            serialCom.close();
            isOpened = false;
        }
    }

    /**
     * @return the Serial port state. True : opened, False : closed/unused <br> See {@link SerialCom}
     */
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * @param param the {@link Parameters} object holding the address of the config to get
     * @return Object of type {@link CpcResult.RESULT}
     * <p>SDK return code:</p>
     * <ul>
     * <li> {@link CpcResult.RESULT#OK} process has succeeded </li>
     * <li> {@link CpcResult.RESULT#ERROR} process has failed </li>
     * <li> {@link CpcResult.RESULT#INVALID_PARAM} : param was null </li>
     * <li> {@link CpcResult.RESULT#NOT_IMPLEMENTED} : address not supported </li>
     * </ul>
     */
    public CpcResult.RESULT getConfig(Parameters param) {
        //Checking input params
        if (null == param) {
            return CpcResult.RESULT.INVALID_PARAM;
        }

        //Only these configuration addresses are supported
        if (param.getAddress() != Parameters.OUTPUT_FORMAT &&
                param.getAddress() != Parameters.TAG_TYPE &&
                param.getAddress() != Parameters.BAUDRATE &&
                param.getAddress() != Parameters.DELAYTIME &&
                param.getAddress() != Parameters.TIMING
                ) {
            // Only addresses 50, 51, 53, 56 and 57 are sent, the same five the get-all reply (code
            // 39) reports.
            return CpcResult.RESULT.NOT_IMPLEMENTED;
        }

        //Get config command
        byte[] cmd = Commands.getConfig(param.getAddress());

        //Sending command
        int ret = serialCom.send(cmd, cmd.length);

        // A positive byte count from send means success; no reply is awaited here, as the answer
        // reaches the listener later from the reading thread.
        if (ret > 0) {
            return CpcResult.RESULT.OK;
        } else {
            return CpcResult.RESULT.ERROR;
        }
    }

    /**
     * @param param the {@link Parameters} object holding the address and value of the config to set
     * @return Object of type {@link CpcResult.RESULT}
     * <p>SDK return code:</p>
     * <ul>
     * <li> {@link CpcResult.RESULT#OK} process has succeeded </li>
     * <li> {@link CpcResult.RESULT#ERROR} process has failed </li>
     * <li> {@link CpcResult.RESULT#INVALID_PARAM} : param was null </li>
     * <li> {@link CpcResult.RESULT#NOT_IMPLEMENTED} : address not supported </li>
     * </ul>
     */
    public CpcResult.RESULT setConfig(Parameters param) {
        //Checking input params
        if (null == param) {
            return CpcResult.RESULT.INVALID_PARAM;
        }

        //Only these configuration addresses are supported
        if (param.getAddress() != Parameters.OUTPUT_FORMAT &&
                param.getAddress() != Parameters.TAG_TYPE &&
                param.getAddress() != Parameters.BAUDRATE &&
                param.getAddress() != Parameters.DELAYTIME &&
                param.getAddress() != Parameters.TIMING
                ) {
            // Same address set and send rule as getConfig.
            return CpcResult.RESULT.NOT_IMPLEMENTED;
        }

        //Set config command
        byte[] cmd = Commands.setConfig(param.getAddress(), param.getValue());

        //Sending command
        int ret = serialCom.send(cmd, cmd.length);

        if (ret > 0) {
            return CpcResult.RESULT.OK;
        } else {
            return CpcResult.RESULT.ERROR;
        }
    }


    /**
     * @param dataToBeSent the {@link Commands} object for sending a command to the reader
     * @return Object of type {@link CpcResult.RESULT}
     * <p>SDK return code:</p>
     * <ul>
     * <li> {@link CpcResult.RESULT#OK} process has succeeded </li>
     * <li> {@link CpcResult.RESULT#ERROR} process has failed </li>
     * <li> {@link CpcResult.RESULT#INVALID_PARAM} : command was null </li>
     * </ul>
     */
    public CpcResult.RESULT sendCommand(byte[] dataToBeSent) {

        //Checking input params
        if (null == dataToBeSent) {
            return CpcResult.RESULT.INVALID_PARAM;
        }

        //Increase the tempo according the type of command
        if (CpcBytes.arrayCmp(Commands.GET_AVERAGE_FDX_RSSI_CMD, dataToBeSent)
                || (CpcBytes.arrayCmp(Commands.GET_AVERAGE_HDX_RSSI_CMD, dataToBeSent))
                || (CpcBytes.arrayCmp(Commands.GET_AVERAGE_HDX_FRQ_CMD, dataToBeSent))
                ) {
            // The three averaging commands must match byte for byte. Their replies carry 512
            // samples, so the thread waits 500 ms instead of 10 ms before reading. The value is
            // static and stays 500 until a 0xA0, 0xA1 or 0xA3 reply resets it.
            frameTempo = 500;
        }

        //Sending command
        int ret = serialCom.send(dataToBeSent, dataToBeSent.length);

        if (ret > 0) {
            return CpcResult.RESULT.OK;
        } else {
            return CpcResult.RESULT.ERROR;
        }
    }


    /**
     * This method is used for opening the reading thread and make ready the Serial to get RXD signal
     */
    private void startThreadListening() {
        //Flushing Serial
        serialCom.flush();

        // Set before start so the new thread's loop does not exit at once; the earlier flush keeps
        // stale bytes out of the first frame.
        threadRunning = true;
        try {
            receiveThread = new Thread(mListeningRunnable);
            receiveThread.start();
        } catch (IllegalThreadStateException e) {
        }
    }

    /**
     * Parse all agrident message  {@link AgridentMessage}
     *
     * @param frame frame after treatment
     */
    private void parseFrameReceived(byte[] frame) {

        try {
            // Frames shorter than 3 bytes are dropped without telling the listener.
            if (frame.length < 3)
                return;
            AgridentMessage agridentMessage = new AgridentMessage();

            agridentMessage.setData(frame);

            // A 0xF0 in byte 1 marks a frame whose kind is in byte 3; kinds 6 and 21 carry a
            // command code in byte 4.
            if (frame[1] == (byte) 0xF0) {
                switch (frame[3]) {

                    case Commands.ACK:
                        agridentMessage.setMessageType(MessageType.getEnumByValue(frame[4]));
                        parseCommandReceived(frame);
                        break;

                    case Commands.FRAME_ERROR:
                        agridentMessage.setMessageType(MessageType.RFID_COMMAND_FAIL);
                        mListener.onCommandAckReceived(MessageType.RFID_COMMAND_FAIL, false);
                        break;

                    case Commands.NACK:
                        // Kind 21 is a negative acknowledgement for the command in byte 4;
                        // positive ones come through kind 6.
                        mListener.onCommandAckReceived(MessageType.getEnumByValue(frame[4]), false);
                        break;

                    case Commands.ID:
                        agridentMessage.setMessageType(MessageType.RFID_READ_SUCCESS);

                        DataBlock dataBlock = new DataBlock();

                        // Only kind 35 reaches onTagIdReceived; the DataBlock parse result picks
                        // OK or PARSE_ERROR.
                        if (dataBlock.parse(frame) == CpcResult.RESULT.OK) {
                            agridentMessage.setTag(dataBlock);
                            mListener.onTagIdReceived(agridentMessage, CpcResult.RESULT.OK);
                        } else {
                            mListener.onTagIdReceived(agridentMessage, CpcResult.RESULT.PARSE_ERROR);
                        }
                        break;
                    default:
                        agridentMessage.setMessageType(MessageType.RFID_UNKNOWN);
                        break;
                }
            } else {
                agridentMessage.setMessageType(MessageType.RFID_READ_SUCCESS);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parse command received
     *
     * @param frame frame after treatment
     */
    private void parseCommandReceived(byte[] frame) throws UnsupportedEncodingException {

        // Byte 4 is the command code and its payload begins at byte 5.
        switch (frame[4]) {

            case Commands.FIRMWARE:

                // Twelve bytes from offset 5 are decoded, so the frame needs at least 17 bytes; an
                // UnsupportedEncodingException is handled in parseFrameReceived.
                String firmwareRead = null;
                byte[] firmware = new byte[12];
                //Retrieving Firmware received
                System.arraycopy(frame, 5, firmware, 0, 12);

                //Decoding as UTF-8
                firmwareRead = new String(firmware, "UTF8");

                mListener.onFirmwareReceived(firmwareRead, CpcResult.RESULT.OK);
                break;

            case Commands.SNR:

                // Six bytes from offset 5, so the frame needs at least 11 bytes; the result goes
                // through onSerialNumberReceived.
                String serialNumber = null;
                byte[] snrAnswer = new byte[6];
                //Retrieving SNR received
                System.arraycopy(frame, 5, snrAnswer, 0, 6);
                //Decoding as UTF-8
                serialNumber = new String(snrAnswer, "UTF8");

                mListener.onSerialNumberReceived(serialNumber, CpcResult.RESULT.OK);
                break;

            case Commands.GET_RF_ACTIVATION:
                mListener.onReaderInformationReceived(ReaderInformation.RF_STATE, (frame[5] & 0xFF));
                break;

            // Raw 255 gives 3300 and raw 128 gives 128 * 3300 / 255 = 1656 after integer division.
            case Commands.GET_RSSI:
                // scale the byte to millivolts
                mListener.onReaderInformationReceived(ReaderInformation.RSSI, ((frame[5] & 0xFF) * 3300) / 255);
                break;

            // Bytes 0x01 and 0x2C at offsets 5 and 6 give 256 + 44 = 300.
            case Commands.GET_AMPLITUDE:
                // amplitude is sent MSB first
                mListener.onReaderInformationReceived(ReaderInformation.AMPLITUDE, (((frame[6] & 0xFF) + ((frame[5] & 0xFF) * 256))));
                break;

            case Commands.GET_AVERAGE_FDX_RSSI:
                // The payload is 512 bytes from offset 5, so the frame needs at least 517 bytes.
                // The largest sum 512 * 255 = 130560 times 3300 is 430848000, inside int range.
                // All samples at 128 give 65536 * 3300 / 130560 = 1656.
                int FdxRssiSumValue = 0;
                // calculate the sum value
                for (int i = 0; i < 512; i++) {
                    FdxRssiSumValue += frame[5 + i] & 0xFF;
                }
                // Restores the short wait raised by sendCommand.
                frameTempo = 10;
                mListener.onReaderInformationReceived(ReaderInformation.AVERAGE_FDX_RSSI, (FdxRssiSumValue * 3300) / (255 * 512));
                break;

            case Commands.GET_AVERAGE_HDX_RSSI:
                int HdxRssiSumValue = 0;
                // calculate the sum value
                for (int i = 0; i < 512; i++) {
                    HdxRssiSumValue += frame[5 + i] & 0xFF;
                }
                frameTempo = 10;
                mListener.onReaderInformationReceived(ReaderInformation.AVERAGE_HDX_RSSI, ((HdxRssiSumValue * 3300) / (255 * 512)));
                break;

            case Commands.GET_AVERAGE_HDX_FREQ:
                // The average is truncated before adding 167, so the divisor is never zero:
                // average 0 gives 31000000 / 167 = 185628, average 255 gives 31000000 / 422 =
                // 73459.
                int HdxFreqSumValue = 0 ;
                // calculate the sum value
                for (int i = 0; i < 512; i++) {
                    HdxFreqSumValue += frame[5 + i] & 0xFF;

                }
                frameTempo = 10;
                mListener.onReaderInformationReceived(ReaderInformation.AVERAGE_HDX_FREQ, (31000000 / ((HdxFreqSumValue / 512) + 167)));
                break;

            case Commands.GET_CONFIG:

                // When byte 5 is 16 the value is taken from byte 6; otherwise byte 5 is the value.
                if (frame[5] == Commands.ESCAPE) {
                    mListener.onGetConfigReceived(frame[6], CpcResult.RESULT.OK);
                } else {
                    mListener.onGetConfigReceived(frame[5], CpcResult.RESULT.OK);
                }

                break;


            case Commands.GET_CONFIG_ALL:
                Parameters[] allParameters = new Parameters[5];

                // The value for address a sits at frame[dataStartAdd + a - 48], e.g. address 53 at
                // frame[12], so the frame needs at least 17 bytes.
                int dataStartAdd = 7;

                allParameters[0] = new Parameters(Parameters.OUTPUT_FORMAT, frame[dataStartAdd + 2]);
                allParameters[1] = new Parameters(Parameters.TAG_TYPE, frame[dataStartAdd + 3]);
                allParameters[2] = new Parameters(Parameters.DELAYTIME, frame[dataStartAdd + 5]);
                allParameters[3] = new Parameters(Parameters.BAUDRATE, frame[dataStartAdd + 8]);
                allParameters[4] = new Parameters(Parameters.TIMING, frame[dataStartAdd + 9]);
                mListener.onGetConfigAllReceived(allParameters, CpcResult.RESULT.OK);

                break;

            case Commands.SET_CONFIG:
                // Codes 40, 0x96 and 24 are reported as positive acknowledgements.
                mListener.onCommandAckReceived(MessageType.SET_SETTINGS_RESULT, true);
                break;

            case Commands.SET_RF_ACTIVATION:
                mListener.onCommandAckReceived(MessageType.SWITCH_RF_ON_OFF, true);
                break;

            case Commands.RESET_ALL:
                mListener.onCommandAckReceived(MessageType.RESET_CONF_RESULT, true);
                break;

            // Other command codes are ignored.
            default:
                break;
        }
    }

    //------------------------------------------------------------------------
    //              LISTENERS
    //------------------------------------------------------------------------
    private Runnable mListeningRunnable = new Runnable() {
        public void run() {
            byte[] currentFrame;
            // Frames are split by timing alone: poll every 10 ms until bytes are queued, wait
            // frameTempo for the rest, then parse whatever is queued as one frame.
            int receivingLength = 0;

            while (threadRunning) {
                receivingLength = 0;
                while (receivingLength == 0 && threadRunning) {
                    receivingLength = serialCom.getQueueStatus();
                    SystemClock.sleep(10);
                }
                // Exits without reading so close() can join promptly.
                if (!threadRunning)
                    break;

                SystemClock.sleep(frameTempo); // Wait to receive the whole message

                // Any exception from reading or parsing is printed and the loop keeps running.
                try {
                    // The queue size is read again after the wait so the buffer covers bytes that
                    // arrived meanwhile.
                    receivingLength = serialCom.getQueueStatus();
                    currentFrame = new byte[receivingLength];

                    if (serialCom.receive(
                            1000,
                            receivingLength,
                            currentFrame) >
                            0) {
                        // Parsed only when receive reports a positive count.
                        parseFrameReceived(currentFrame);
                    }
                } //End try
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
