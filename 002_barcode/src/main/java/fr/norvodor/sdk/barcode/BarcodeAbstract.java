/*
 * Drives a barcode reader over a serial link, using an FTDI transport when the reader's USB
 * product id is attached and a direct serial port otherwise. open() picks the transport and starts
 * a polling thread that hands each chunk of queued bytes to the subclass's OnBytesReceived. After
 * that call, the thread either releases a waiting synchronous caller or posts a handler message
 * built from the result. It then resets the pending-request state to NONE. The state, the
 * synchronous flag, the single watchdog and the USB permission flag are shared with that thread
 * under one mutex. A watchdog timer posts a timeout if no bytes arrive in time.
 */
package fr.norvodor.sdk.barcode;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;
import fr.norvodor.sdk.utils.helpers.CpcPrefs;
import fr.norvodor.sdk.utils.helpers.CpcUsb;
import fr.norvodor.tools.cpcdirectserialcommunication.DirectSerialCommunication;
import fr.norvodor.tools.cpcftdiserialcommunication.FtdiSerialCommunication;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Abstract class of a barcode reader
 */
public abstract class BarcodeAbstract implements BarcodeInterface {

    private static final String TAG = "Barcode";
    /**
     * Usb product id of the barcode reader
     */
    protected static final int BARCODE_PID = 24597;
    /**
     * Set to true only by mUsbReceiver, when permission is granted for a non-null device. While it
     * is false, open() refuses the USB transport.
     */
    protected boolean mAuthorized = false;
    protected Context mContext = null;
    /**
     * True once openCom returned 0. close() and destroy() test this flag, while isOpened() asks
     * the transport instead.
     */
    protected boolean mIsOpened = false;
    protected PendingIntent mPermissionIntent = null;
    /**
     * Recomputed on every open() from the presence of BARCODE_PID.
     */
    protected boolean mIsUsb;
    protected SerialCommunication mSerialCommunication = null;
    protected Handler mAppHandler = null;
    /**
     * Volatile so that the listening loop sees the false written by close() on another thread.
     */
    private volatile boolean mThreadRunning = false;
    private Thread mReceiveThread = null;
    /**
     * Kind of request awaiting an answer, with NONE meaning idle. Read and written under mutex by
     * callers, the watchdog and the listening thread.
     */
    private State mCurrentState = State.NONE;
    protected boolean isHandShakeEnabled = false;
    /**
     * When true, the next handled chunk releases sem instead of posting a message. The listening
     * thread clears it after that one release, so each synchronous request covers exactly one
     * chunk.
     */
    private boolean mIsSync = false;
    /**
     * Starts with zero permits, so waitingForAnswer blocks until the listening thread releases
     * one.
     */
    protected Semaphore sem = new Semaphore(0);
    protected Object mutex = new Object();
    /**
     * Fallback scan timeout returned by getScanTimeoutParam when no preference is stored.
     */
    protected int mTimeoutValue = 3;
    /**
     * Read timeout passed to receiveCom, and the default wait of waitingForAnswer() in
     * milliseconds.
     */
    protected static final int TIMEOUT = 1000;
    /**
     * One timer thread runs every watchdog. It is cancelled in destroy(), after which scheduling
     * on it throws IllegalStateException.
     */
    private Timer mTimer = null;
    /**
     * At most one pending watchdog. Null means none is set and lets setWatchDog schedule a new
     * one.
     */
    private Watchdog mWatchdog = null;
    protected CpcPrefs mPrefs = null;

    /**
     * One-shot timer task that fires when no bytes arrived before its delay. clearWatchDog cancels
     * it as soon as bytes are seen.
     */
    private static class Watchdog extends TimerTask {
        private BarcodeAbstract mBarcodeAbstract = null;

        /**
         * Constructor
         *
         * @param barcodeAbstract the barcode abstract
         */
        Watchdog(BarcodeAbstract barcodeAbstract) {
            mBarcodeAbstract = barcodeAbstract;
        }

        @Override
        public void run() {
            // If a chunk already reset the state to NONE, no timeout is posted. The message is
            // sent before the state is reset, so its arg1 still carries the pending request's
            // ordinal.
            if (mBarcodeAbstract.getCurrentState() != State.NONE) {
                Log.i(TAG, "Watchdog triggered");
                mBarcodeAbstract.sendMsgDataTimeout();
                mBarcodeAbstract.setState(State.NONE);
            }
            // Nulls the field after firing, so the next setWatchDog does not throw
            // WatchDogAlreadySetException.
            mBarcodeAbstract.clearWatchDog();
        }
    }

    /**
     * Thrown by setWatchDog when a watchdog is still pending, rather than replacing it.
     */
    public static class WatchDogAlreadySetException extends Exception {
        private static final long serialVersionUID = -4745804778203498152L;

        /**
         * Constructor
         *
         * @param message the detail message
         */
        public WatchDogAlreadySetException(String message) {
            super(message);
        }
    }

    /**
     * Constructor
     *
     * @param ctx the context
     * @param h   the msg handler
     */
    public BarcodeAbstract(Context ctx, Handler h) {
        if (ctx == null || h == null) {
            throw new NullPointerException("Context and handler must not be null");
        }

        this.mContext = ctx;
        this.mAppHandler = h;

        // Must exist before readConfig and any setWatchDog. Only destroy() cancels it.
        mTimer = new Timer();
        mPrefs = new CpcPrefs(ctx);

        // Broadcast with the same action that mUsbReceiver tests. GetUsbAuth hands it to the
        // permission request, so the grant or refusal comes back to the receiver.
        mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(
                "fr.norvodor.permission.usb"), 0);

        // Runs last because it reads through mPrefs, which is created just above.
        readConfig();
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#registerReceivers()
     */
    @Override
    public void registerReceivers() {
        // Must happen before the permission answer arrives, otherwise mAuthorized stays false and
        // USB opens fail.
        CpcUsb.RegisterUsbReceiver(mContext, mUsbReceiver);
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#unregisterReceivers()
     */
    @Override
    public void unregisterReceivers() {
        // Android throws IllegalArgumentException here if the receiver is not registered.
        // destroy() catches that case, this method does not.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#destroy()
     */
    @Override
    public void destroy() {
        // Stops the listening thread and closes the port before the timer is cancelled.
        if (mIsOpened) {
            close();
        }

        mTimer.cancel();

        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver not registered : nothing to do
        }
    }

    /**
     * Read the user's settings
     */
    private void readConfig() {
        isHandShakeEnabled = isPrefHandshakeEnabled();
    }

    /**
     * Request the usb permission for the device with the given product id
     *
     * @param pid the usb product id
     */
    protected void GetUsbAuth(int pid) {
        CpcUsb.getDeviceUsbAuthorization(mContext, pid, mPermissionIntent);
    }

    /**
     * Detect usb plugged
     *
     * @param ctx the application context
     * @return true if the usb is connected false otherwise
     */
    protected boolean isUsb(Context ctx) {
        Log.d(TAG, "isUsb : BEGIN");
        boolean ret = CpcUsb.isPidConnected(ctx, BARCODE_PID);
        Log.d(TAG, "isUsb : " + ret);
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#open(java.lang.String, int)
     */
    @Override
    public CpcResult.RESULT open(String dev, int baudrate) {
        RESULT res = RESULT.OK;
        Log.d(TAG, "Open " + dev + ", " + Integer.toString(baudrate));

        // The transport is chosen on each open from USB presence. An existing communication object
        // is kept, and a new one is created only when none of that kind exists.
        mIsUsb = isUsb(mContext);

        if (mIsUsb) {
            if (!(mSerialCommunication instanceof FtdiSerialCommunication)) {
                mSerialCommunication = new FtdiSerialCommunication(mContext);
            }
        } else {
            if (!(mSerialCommunication instanceof DirectSerialCommunication)) {
                mSerialCommunication = new DirectSerialCommunication();
            }
        }

        // Without a prior grant the port is not touched. The caller gets OPEN_SECURITY_EXCEPTION
        // and can call GetUsbAuth(BARCODE_PID), then open again once the receiver has set
        // mAuthorized.
        if (mIsUsb && !mAuthorized) {
            res = RESULT.OPEN_SECURITY_EXCEPTION;
        } else {
            mSerialCommunication.listDevices();
            // openCom returns 0 on success.
            mIsOpened = (mSerialCommunication.openCom(dev, baudrate) == 0);
            if (!mIsOpened) {
                res = RESULT.OPEN_FAIL;
            } else {
                // RTS is raised and only then does the listening thread start, so polling begins
                // on a ready line.
                mSerialCommunication.setRts(true);
                startThreadListening();
            }
        }
        Log.v(TAG, "Open result : " + res.toString());
        return res;
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#close()
     */
    @Override
    public void close() {
        Log.d(TAG, "close : BEGIN");
        if (mIsOpened) {
            // Stop thread
            mThreadRunning = false;
            // Busy-waits in 10 ms steps. The loop may be inside sleep(100) or a receiveCom bounded
            // by TIMEOUT, so close can take that long. The port is closed only after the thread
            // exits, so no read runs on a closed port.
            while (mReceiveThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mSerialCommunication.closeCom();
            mIsOpened = false;
        }
        Log.d(TAG, "close : END");
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#isOpened()
     */
    @Override
    public boolean isOpened() {
        // Reflects the transport rather than mIsOpened, and is false before the first open().
        if (mSerialCommunication != null) {
            return mSerialCommunication.isOpened();
        } else {
            return false;
        }
    }

    public int getScanTimeoutParam() {
        // Returns the stored preference, or mTimeoutValue (3 unless changed) when nothing was
        // saved.
        int val = getPrefScanTimeout(mTimeoutValue);
        Log.d(TAG, "getScanTimeoutParam : " + val);
        return (val);
    }

    public void setScanTimeoutParam(int value) {
        Log.d(TAG, "setScanTimeoutParam : " + Integer.toString(value));
        // Updates both the in-memory fallback and the stored preference.
        mTimeoutValue = value;
        setPrefScanTimeout(value);
    }

    /*
     * (non-Javadoc)
     * @see fr.norvodor.sdk.barcode.BarcodeInterface#setBaudRate(int)
     */
    @Override
    public RESULT setBaudRate(int bdt) {
        // A rate outside the ten listed, for example 14400, maps to null, and that null is passed
        // to the subclass's setBaudRate(BaudRate).
        return setBaudRate(getBaudRateFromInt(bdt));
    }

    /**
     * @return the corresponded BaudRate value, or null if not supported
     */
    private BaudRate getBaudRateFromInt(int bdt) {
        BaudRate rate = null;

        switch (bdt) {
            case 300:
                rate = BaudRate.BPS_300;
                break;

            case 600:
                rate = BaudRate.BPS_600;
                break;

            case 1200:
                rate = BaudRate.BPS_1200;
                break;

            case 2400:
                rate = BaudRate.BPS_2400;
                break;

            case 4800:
                rate = BaudRate.BPS_4800;
                break;

            case 9600:
                rate = BaudRate.BPS_9600;
                break;

            case 19200:
                rate = BaudRate.BPS_19200;
                break;

            case 38400:
                rate = BaudRate.BPS_38400;
                break;

            case 57600:
                rate = BaudRate.BPS_57600;
                break;

            case 115200:
                rate = BaudRate.BPS_115200;
                break;
        }

        return rate;
    }

    private void startThreadListening() {
        Log.d(TAG, "startThreadListening");

        // Drops bytes queued before the thread starts, so they are not parsed as an answer.
        mSerialCommunication.flush();
        mThreadRunning = true;

        try {
            // If starting fails it is only logged, and mThreadRunning stays true.
            mReceiveThread = new Thread(mListeningRunnable);
            mReceiveThread.start();
        } catch (IllegalThreadStateException e) {
            Log.d(TAG, "Error starting listening thread");
        }
    }

    /**
     * Parses one chunk. The return value picks the notification: OK posts MSG_DATA_READY, TIMEOUT
     * posts MSG_DATA_TIMEOUT, IGNORE posts nothing and any other value posts MSG_DATA_ERROR. A
     * thrown exception counts as ERROR. In synchronous mode no message is posted whatever it
     * returns.
     */
    protected abstract RESULT OnBytesReceived(byte[] serialBuffer, int length) throws Exception;

    // Broadcast receiver
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission action is handled. Other intents delivered to this receiver are
            // ignored.
            if ("fr.norvodor.permission.usb".equals(action)) {
                synchronized (mutex) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "BroadcastReceiver : START");
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant that carries no device leaves mAuthorized false.
                        if (device != null) {
                            mAuthorized = true;
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Called after each received frame has been handled
     *
     * @return RESULT.OK
     */
    protected RESULT OnPostBytesReceived() {
        return RESULT.OK;
    }

    private Runnable mListeningRunnable = new Runnable() {

        @Override
        public void run() {
            int bytesReceived = 0;
            RESULT res = RESULT.OK;

            while (mThreadRunning) {
                // Polls the number of queued bytes. When it is zero the loop sleeps 100 ms and
                // checks mThreadRunning again.
                bytesReceived = mSerialCommunication.getQueueStatus();

                // Check queue status
                if (bytesReceived == 0) {
                    sleep(100);
                } else {
                    try {
                        int ret;
                        byte[] frame;
                        // Any incoming bytes cancel the pending watchdog before the read, so a
                        // late answer that arrives before the timer fires produces no timeout.
                        clearWatchDog();

                        // Each poll reads exactly what is queued at that moment, so one reply may
                        // reach OnBytesReceived across several calls.
                        frame = new byte[bytesReceived];
                        ret = mSerialCommunication.receiveCom(TIMEOUT,
                                bytesReceived, frame);
                        if (ret > 0) {
                            res = OnBytesReceived(frame, bytesReceived);
                        } else {
                            Log.e(TAG, "No bytes read");
                            res = RESULT.TIMEOUT;
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        res = RESULT.ERROR;

                    } finally {
                        // Runs for every chunk, including failed reads and IGNORE results. In
                        // synchronous mode one permit is released whatever res is, so the waiting
                        // caller does not learn res from the wait itself.
                        synchronized (mutex) {
                            if (mIsSync) {
                                mIsSync = false;
                                sem.release();
                            } else {
                                if (res != RESULT.IGNORE) {
                                    if (res == RESULT.OK) {
                                        sendMsgDataReady();
                                    } else if (res == RESULT.TIMEOUT) {
                                        sendMsgDataTimeout();
                                    } else {
                                        sendMsgDataError();
                                    }
                                }
                            }

                            Log.v(TAG, "Set state NONE");
                            // Every handled chunk ends the pending request, so the next setState
                            // to a non-NONE value is accepted.
                            mCurrentState = State.NONE;
                        }

                        // Called after the state reset and outside mutex, so an override can set a
                        // new state or start the next exchange. The default just returns OK.
                        OnPostBytesReceived();
                    }
                }
            }
        }
    };

    protected void sendMsgDataReady() {
        // Event on data ready
        mAppHandler.obtainMessage(MSG_DATA_READY, mCurrentState.ordinal(), -1, null).sendToTarget();
    }

    protected void sendMsgDataTimeout() {
        mAppHandler.obtainMessage(MSG_DATA_TIMEOUT, mCurrentState.ordinal(), -1, null).sendToTarget();
    }

    protected void sendMsgDataError() {
        mAppHandler.obtainMessage(MSG_DATA_ERROR, mCurrentState.ordinal(), -1, null).sendToTarget();
    }

    /******************************* State methods ******************************************************/
    /****************************************************************************************************/

    /**
     * Set the current state, return result of this operation.
     *
     * @param s the state
     * @return status of the operation
     */
    protected RESULT setState(State s) {
        RESULT res = RESULT.OK;

        Log.v(TAG, "Set state " + s.toString());

        // Example: from NONE, SCAN returns OK. SCAN again returns ALREADY_SET. FIRMWARE while SCAN
        // is pending returns WRONG_STATE. NONE is always accepted.
        synchronized (mutex) {
            if (s != State.NONE && s == mCurrentState) {
                Log.e(TAG, "Already set");
                res = RESULT.ALREADY_SET;
            } else if (mCurrentState != State.NONE && s != State.NONE) {
                Log.e(TAG, "State already is " + mCurrentState.toString());
                res = RESULT.WRONG_STATE;
            } else {
                mCurrentState = s;
            }
        }

        return res;
    }

    /**
     * Return the current state.
     *
     * @return the current state
     */
    protected State getCurrentState() {
        State s;

        synchronized (mutex) {
            s = mCurrentState;
        }

        return s;
    }

    /**
     * Enables or disables synchronous mode : while in synchronous mode
     * a received answer releases the waiting caller instead of being
     * posted to the handler
     *
     * @param sync to enable or disable
     */
    protected void setSynchronous(boolean sync) {
        synchronized (mutex) {
            // Must be enabled before the command is sent, otherwise an early reply is posted to
            // the handler and sem is never released.
            mIsSync = sync;
        }
    }

    /**
     * @return true if synchronous, false otherwise
     */
    protected boolean isSynchronous() {
        boolean ret = false;

        synchronized (mutex) {
            ret = mIsSync;
        }

        return ret;
    }

    protected RESULT waitingForAnswer() {
        // Waits at most TIMEOUT, which is 1000 ms.
        return waitingForAnswer(TIMEOUT);
    }

    /**
     * Waiting for barcode answer until timeout is reached.
     *
     * @param milliseconds the timeout, 0 to wait without timeout
     * @return RESULT
     */
    protected RESULT waitingForAnswer(long milliseconds) {
        RESULT res = RESULT.OK;
        // A synchronous wait is bounded by the semaphore timeout, so any pending watchdog is
        // dropped first.
        clearWatchDog();
        Log.v(TAG, "Waiting for barcode answer");
        try {
            // A zero timeout blocks until a chunk arrives, with no upper bound.
            if (milliseconds == 0) {
                sem.acquire();
            } else {
                boolean ret = sem.tryAcquire(milliseconds, TimeUnit.MILLISECONDS);
                if (!ret) {
                    // mIsSync stays set after a timeout. cleanState(res) resets the synchronous
                    // flag and the state for the caller.
                    res = RESULT.TIMEOUT;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            res = RESULT.INTERRUPTED;
        }
        Log.v(TAG, "Waiting res : " + res.toString());
        return res;
    }

    protected void setWatchDog() throws WatchDogAlreadySetException {
        // Defaults to 2000 ms.
        setWatchDog(2000); //Default value
    }

    /**
     * Set the watch dog.
     *
     * @param milli the timeout duration
     * @throws WatchDogAlreadySetException if it's set
     */
    protected void setWatchDog(int milli) throws WatchDogAlreadySetException {
        synchronized (mutex) {
            if (mWatchdog != null) {
                throw (new WatchDogAlreadySetException("Watchdog already set"));
            }

            // A zero delay schedules nothing and throws nothing, leaving mWatchdog null.
            if (milli != 0) {
                Log.v(TAG, "setWatchDog for " + milli + "ms");
                mWatchdog = new Watchdog(this);
                mTimer.schedule(mWatchdog, milli);
            } else {
                Log.d(TAG, "milli == 0 : watchdog is not set");
            }
        }
    }

    /**
     * Clear the watch dog
     */
    protected void clearWatchDog() {
        synchronized (mutex) {
            if (mWatchdog != null) {
                Log.v(TAG, "Clear watch dog");
                mWatchdog.cancel();
                // Removes the cancelled task from the timer queue. Nulling the field then allows a
                // new watchdog.
                mTimer.purge();
                mWatchdog = null;
            } else {
                Log.v(TAG, "Watch dog already cleared");
            }
        }
    }

    protected boolean isPrefHandshakeEnabled() {
        // Stored under "handshake", false when absent.
        return mPrefs.getBoolean("handshake", false);
    }

    protected void setPrefHandShakeEnabled(boolean enabled) {
        mPrefs.putBoolean("handshake", enabled);
        isHandShakeEnabled = enabled;
    }

    protected int getPrefScanTimeout(int def) {
        // Stored under "barcode.scan.timeout", and def is returned when absent.
        return mPrefs.getInt("barcode.scan.timeout", def);
    }

    protected void setPrefScanTimeout(int val) {
        mPrefs.putInt("barcode.scan.timeout", val);
    }

    /**
     * Sleep for the given number of milliseconds
     */
    protected void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clean the state to NONE and reset syncronous mode if rc is not RESULT.OK
     *
     * @param rc result
     */
    protected void cleanState(RESULT rc) {
        // Used on failure paths: for example, TIMEOUT from waitingForAnswer leaves mIsSync true,
        // and this resets it and the state. OK leaves both untouched.
        if (rc != RESULT.OK) {
            setSynchronous(false);
            setState(State.NONE);
        }
    }

    /**
     * Clear the state to NONE and reset syncronous mode if rc is RESULT.OK
     *
     * @param rc result
     */
    protected void clearState(RESULT rc) {
        // Mirror of cleanState for success paths: it resets only when rc is OK and leaves an error
        // state for the caller to handle.
        if (rc == RESULT.OK) {
            setSynchronous(false);
            setState(State.NONE);
        }
    }
}
