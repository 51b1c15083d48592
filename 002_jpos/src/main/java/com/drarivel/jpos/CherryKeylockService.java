package com.drarivel.jpos;

import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService18;

/**
 * Keylock device service that registers itself as its own listener. Positions reported while
 * events are frozen are queued and replayed by a daemon thread. The static fields are shared by
 * every instance: the first open acquires the device handle and the last close releases it.
 */
public class CherryKeylockService implements KeylockService18,
        KeylockListener, Runnable {
    /**
     * Device service version reported by this service.
     */
    static final int KEYLOCK_VERSION = 1008014;

    /**
     * Highest hardware position the mapping table can hold. The table has MAX_POSITIONS + 1
     * entries, and index 0 is never looked up.
     */
    static final int MAX_POSITIONS = 10;

    /**
     * jpos.xml properties named KeylockPosition<n> remap hardware position n; the suffix must
     * parse as an int.
     */
    static final String POSITION_PROPERTY_NAME = "KeylockPosition";

    /**
     * Filled by the callback thread while frozen and drained by the event thread;
     * waitForKeylockChange empties it.
     */
    private Vector eventQueue;

    private Integer keyPositionObject;

    private EventCallbacks callbackObj;

    /**
     * Shared by all instances; assigned by the constructor only while no instance is open.
     */
    private static ServiceLayer SL;

    private Thread keyLockThread;

    private int keyLockDataState;

    private byte[] keyLockData;

    private int keyLockDataLength;

    private InterActiveHealthDialog iahealthdlg;

    private Vector dataListeners = new Vector();

    private boolean opened = false;

    private boolean isHealthCheck = false;

    private String m_szLibPath = "NULL";

    private String m_szLibName = "NULL";

    /**
     * Number of currently opened instances across the process. 0 means the next open acquires the
     * handle, and 1 in close means the last one releases it.
     */
    private static int iOpenRefCounter = 0;

    /**
     * Shared handle from the first successful open; 0 when no instance holds it.
     */
    private static int m_iDeviceHandle = 0;

    private String m_szDeviceName = "NULL";

    private final int SUCCESS = 0;

    /**
     * Compared with the position read during open; -1 there rolls the open back.
     */
    private final int ERROR = (-1);

    private final int OLD = 0;

    private final int NEW = 1;

    /***************************************************************************
     * Capabilities
     **************************************************************************/

    private int capPowerReporting;

    private boolean capUpdateStatistics;

    private boolean capStatisticsReporting;

    /***************************************************************************
     * State
     **************************************************************************/

    private String checkHealthText;

    /**
     * Static, so open resets it for every instance; claim always throws, so it never becomes true.
     */
    private static boolean claimed;

    private boolean deviceEnabled;

    /**
     * Volatile because the callback thread, the event thread and waitForKeylockChange all read it.
     */
    private volatile boolean freezeEvents;

    /***************************************************************************
     * Power Notification
     **************************************************************************/

    private int powerNotify;

    private int powerState;

    /************************************************************************
     * Common properties
     **************************************************************************/

    private int state;

    private String deviceServiceDescription;

    /**
     * 1008014 reads as 1.8.14 under the JavaPOS major * 1000000 + minor * 1000 + build encoding.
     */
    private int deviceServiceVersion = KEYLOCK_VERSION;

    private String physicalDeviceDescription;

    private String physicalDeviceName;

    /************************************************************************
     * Specific properties
     **************************************************************************/

    private volatile int keyPosition;

    /**
     * Default when jpos.xml has no PositionCount; it must stay within 1..MAX_POSITIONS.
     */
    private int positionCount = 3;

    /************************************************************************
     * Thread properties
     **************************************************************************/

    private boolean fThreadStop = false;

    /**
     * fThreadStop and fFlagChange are read by the event thread under this object's monitor.
     * Setting fFlagChange before notifyAll keeps a wakeup issued before the thread reaches wait()
     * from being lost.
     */
    private boolean fFlagChange = false;

    /**
     * Keylock configuration
     */
    private int[] m_rgnKeylockConf = new int[MAX_POSITIONS + 1];

    /**
     * Reads jpos.xml settings and starts the event thread. Any exception, including an unparsable
     * PositionCount, becomes JPOS_E_NOSERVICE.
     */
    public CherryKeylockService(JposEntry matchEntry) throws JposException {
        try {
            // Read "Debug" from jpos.xml.
            if (matchEntry.hasPropertyWithName("Debug")) {
                MsgLog.write("Property Debug Found");
                String tempStr = (String) matchEntry.getPropertyValue("Debug");
                MsgLog.write("Debug = " + tempStr);
                if ((tempStr).equalsIgnoreCase("true")) {
                    MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }

            // Read "LibPath" from jpos.xml.
            if (matchEntry.hasPropertyWithName("LibPath")) {
                MsgLog.write("Property LibPath Found");
                m_szLibPath = (String) matchEntry.getPropertyValue("LibPath");
                MsgLog.write("LibPath = " + m_szLibPath);
            }

            // Read "LibName" from jpos.xml.
            if (matchEntry.hasPropertyWithName("LibName")) {
                MsgLog.write("Property LibName Found");
                m_szLibName = (String) matchEntry.getPropertyValue("LibName");
                MsgLog.write("LibName = " + m_szLibName);
            }

            // Read "PositionCount" from jpos.xml.
            if (matchEntry.hasPropertyWithName("PositionCount")) {
                MsgLog.write("Property PositionCount Found");
                String tempStr = (String) matchEntry
                        .getPropertyValue("PositionCount");
                positionCount = Integer.parseInt(tempStr.trim());
                MsgLog.write("PositionCount = " + positionCount);
            }

            // Read "Debug" from jpos.xml.
            if (matchEntry.hasPropertyWithName("Debug")) {
                MsgLog.write("Property Debug Found");
                String tempStr = (String) matchEntry.getPropertyValue("Debug");
                MsgLog.write("Debug = " + tempStr);
                if ((tempStr).equalsIgnoreCase("true")) {
                    MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }

            // Read "DeviceName" from jpos.xml.
            if (matchEntry.hasPropertyWithName("DeviceName")) {
                MsgLog.write("Property DeviceName Found");
                m_szDeviceName = (String) matchEntry
                        .getPropertyValue("DeviceName");
                MsgLog.write("m_szDeviceName = " + m_szDeviceName);
            }

            // The table is filled before this instance registers as listener and before callbacks
            // are installed, so the first event is already mapped.
            LoadKeylockConfiguration(matchEntry);

            // Register this service as keylock listener
            this.addKeylockListener(this);

            eventQueue = new Vector();

            // Load the library only when the Application wants to open the service
            // first time . Nothing is done in the reference count , thats incremented
            // in the open method.
            if (iOpenRefCounter == 0) {
                // Loads the library or dll
                SL = LibraryLoader.getService(m_szLibName, m_szLibPath);

                // The callback is an inner object, so it reaches only the dataListeners of the
                // instance that created it. Instances built while the counter is above 0 do not
                // replace it.
                SL.setKeylockCallBackObject(new CherryKeyboardCallbacks());
            }

            iahealthdlg = new InterActiveHealthDialog();
            iahealthdlg.updateTextArea("Keylock Positions:");
            iahealthdlg.updateTextArea("==============");

            if (keyLockThread == null) {
                MsgLog.write("Starting thread: keyLockThread");
                // Daemon, so a service that is never closed does not keep the JVM running. The
                // thread blocks in waitForFlagChange until the first FlagChange.
                keyLockThread = new Thread(this);
                (keyLockThread).setDaemon(true);
                keyLockThread.start();
                Thread.yield();
                keyLockThread.setPriority(Thread.MIN_PRIORITY);
            }

        } catch (Exception e) {
            MsgLog.write("Exception in ctor of CherryKeylockService" + e);
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Keylock service could not be created", e);
        }
    }

    /**
     * Releases nothing; only close gives back the shared handle and lowers the counter.
     */
    protected void finalize() throws Throwable {
        try {
            MsgLog.write("(CherryKeylockService::finalize) entering!, this="
                    + this);
        } catch (Exception e) {
            MsgLog.write("Exception in finalize() " + e);
        }

        MsgLog
                .write("(CherryKeylockService::finalize) calling super.finalize()!");
        super.finalize();

        MsgLog.write("(CherryKeylockService::finalize) leaving!, this=" + this);
    }

    /**
     * reset some standard keylock configuration (1->1, 2->2, etc.)
     */
    private void ResetKeylockConfiguration() {
        int nIndex = 0;

        // Identity mapping: hardware position n reports n.
        for (nIndex = 0; nIndex <= MAX_POSITIONS; nIndex++)
            m_rgnKeylockConf[nIndex] = nIndex;
    }

    /**
     * Read the keylock configuration from jpos.xml
     *
     * @param matchEntry
     *            JposEntry instance
     */
    private void LoadKeylockConfiguration(JposEntry matchEntry) {
        int nPropertyValue = 0;
        int nPositionNr = 0;
        int nIndex = 0;
        int nValue = 0;

        MsgLog
                .write("(CherryKeylockService::LoadKeylockConfiguration) entering!");

        // 1. clear old settings
        ResetKeylockConfiguration();

        // 2. read new settings
        try {
            Enumeration Enum = matchEntry.getPropertyNames();
            // do-while calls nextElement before hasMoreElements, so an entry without properties
            // throws here and the catch leaves the identity table.
            do {
                String szPropertyName = Enum.nextElement().toString();
                if (szPropertyName.startsWith(POSITION_PROPERTY_NAME)) {
                    String szPropertyValue = (String) matchEntry
                            .getPropertyValue(szPropertyName);
                    MsgLog.write(szPropertyName + " = " + szPropertyValue);
                    String szPositionNr = szPropertyName
                            .substring(POSITION_PROPERTY_NAME.length());
                    MsgLog.write("szPositionNr=" + szPositionNr);
                    // An empty or non-numeric suffix, such as "KeylockPosition" alone, throws and
                    // resets the whole table, including entries already read.
                    nPositionNr = Integer.parseInt(szPositionNr);
                    MsgLog.write("nPositionNr=" + nPositionNr);
                    nPropertyValue = Integer.parseInt(szPropertyValue);
                    MsgLog.write("nPropertyValue=" + nPropertyValue);
                    // Position numbers outside 1..MAX_POSITIONS are ignored silently. The mapped
                    // value is stored unchecked, e.g. KeylockPosition2 = 5 reports 5 for hardware
                    // position 2.
                    if (nPositionNr > 0 && nPositionNr <= MAX_POSITIONS)
                        m_rgnKeylockConf[nPositionNr] = nPropertyValue;
                }
            } while (Enum.hasMoreElements());

        } catch (Exception e) {
            MsgLog
                    .write("(CherryKeylockService::LoadKeylockConfiguration) ERROR => Exception occured!!");
            // Any parse error falls back to the identity table instead of leaving a partial one.
            ResetKeylockConfiguration();
        }

        // 3. output new settings
        for (nIndex = 0; nIndex <= MAX_POSITIONS; nIndex++)
            MsgLog.write("m_rgnKeylockConf[" + nIndex + "] = "
                    + m_rgnKeylockConf[nIndex]);

        MsgLog.write("(CherryKeylockService::LoadKeylockConfiguration) leaving!");
    }

    /**
     * Listener method that adds keylock listener to the Vector as soon as the
     * keylock is instantiated
     */
    public void addKeylockListener(KeylockListener l) {
        // The same lock is held while events are delivered, so adding or removing a listener waits
        // for the delivery in progress.
        synchronized (dataListeners) {
            dataListeners.addElement(l);
        }
    }

    /**
     * Listener method to remove keylock listener from the Vector
     */
    public void removeKeylockListener(KeylockListener l) {
        synchronized (dataListeners) {
            dataListeners.removeElement(l);
        }
    }

    /**
     * Runs on the callback thread. Each byte of the fetched data is one hardware position, mapped
     * through m_rgnKeylockConf before it is reported.
     */
    public void KlkDataOccurred() {
        MsgLog.write("CherryKeylockService: KlkDataOccurred()");

        int indx;

        try {
            keyLockData = SL.getKeyLockData(m_iDeviceHandle);
            keyLockDataLength = keyLockData.length;
            MsgLog.write("keyLockDataLength = " + keyLockDataLength);

            // Events are only fired while the device is enabled.
            if (deviceEnabled) {
                for (indx = 0; indx < keyLockDataLength; indx++) {
                    // Data arrives as signed bytes, so values above 127 turn negative and fail the
                    // range check below.
                    keyPosition = keyLockData[indx];

                    // Only 1..positionCount are accepted before indexing the table. A
                    // positionCount above MAX_POSITIONS indexes past the table, and the exception
                    // below drops the remaining bytes.
                    if (keyPosition >= 1 && keyPosition <= positionCount) {
                        MsgLog.write("keyPosition value = " + keyPosition);

                        // map the hardware position to the configured position
                        keyPosition = m_rgnKeylockConf[keyPosition];
                        MsgLog
                                .write("keyPosition value after transformation  = "
                                        + keyPosition);

                        // updates the text area if invoked from CheckHealth
                        if (iahealthdlg.isVisible() && isHealthCheck
                                && !freezeEvents) {
                            iahealthdlg
                                    .updateTextArea("Keylock position is changed to:"
                                            + keyPosition);
                        }

                        // While frozen, keyPosition still changes at once; only the event is
                        // deferred to the event thread.
                        if (!freezeEvents) {
                            // fires status update event to the client
                            callbackObj
                                    .fireStatusUpdateEvent(new StatusUpdateEvent(
                                            this, keyPosition));
                            MsgLog
                                    .write("KlkDataOccurred(): Firing StatusUpdateEvent");

                        } else if (freezeEvents) {
                            // if freeze events is TRUE, the event is added to the EventQueue.
                            eventQueue.addElement(Integer.valueOf(keyPosition));
                        }
                    } else {
                        MsgLog.write("Incorrect keyPosition value");
                    }

                } // end for
            } // end if(isEnabled)
            else {
                // Positions arriving while disabled are dropped, not queued.
                MsgLog
                        .write("CherryKeylockService: KlkDataOccurred() - device is not enabled");
            }

        } catch (Exception e) {
            // One failure ends processing of the whole batch.
            System.out
                    .println("In CherryKeylockService's KlkDataOccurred():"
                            + e);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // JavaPOS Methods
    // ////////////////////////////////////////////////////////////////////////////

    /*******************************************************************************
     * getCheckHealthText
     *
     * @summary Fetch the text generated by last health check execution. This is
     *          a Common property.
     * @return Last checkHealthText
     ******************************************************************************/
    public String getCheckHealthText() throws JposException {
        return checkHealthText; // Return last checkHealthText
    }

    /*******************************************************************************
     * getClaimed
     *
     * @summary Gets the claim status of the keylock. This is a Common property.
     * @return true if the keylock is claimed else false.
     ******************************************************************************/
    public boolean getClaimed() throws JposException {
        return claimed; // Return claimed
    }

    /***************************************************************************
     * getDeviceEnabled
     *
     * @summary Gets the device's enable status. This is a Common property.
     * @return deviceEnabled
     ******************************************************************************/

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled; // Get device enabled Status
    }

    /*******************************************************************************
     * setDeviceEnabled
     *
     * @summary Enables/disables the keylock.This is a Common property.
     * @param deviceEnabled
     *            enables (true) or disables (false) keylock device
     ******************************************************************************/
    public void setDeviceEnabled(boolean deviceEnabled)
            throws JposException {
        // Allowed before enabling is only the opened check; claim is never required.
        if (!opened) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");
        }
        try {
            if (deviceEnabled) {
                // The flag is set before the position query, so data arriving during the query is
                // already fired.
                this.deviceEnabled = deviceEnabled;
                // After enabling the device , get the state of the keyLock in
                // the keyPosition
                keyPosition = SL.getKeyLockPosition(m_iDeviceHandle);

                if (keyPosition >= 1 && keyPosition <= positionCount) {
                    MsgLog.write("keyPosition value = " + keyPosition);

                    keyPosition = m_rgnKeylockConf[keyPosition];
                    MsgLog
                            .write("keyPosition value after transformation  = "
                                    + keyPosition);
                } else {
                    MsgLog.write("Incorrect keyPosition value");
                    // 0 marks an unknown position after an out-of-range reading.
                    keyPosition = 0;
                }

                MsgLog
                        .write("(CherryKeylockService::setDeviceEnabled) keyPosition = "
                                + keyPosition);

            } else {
                // Disabling leaves queued positions in place. Enabling does not wake the event
                // thread, so they go out on the next FlagChange.
                this.deviceEnabled = deviceEnabled;
            }

        } catch (Exception e) {
            System.out
                    .println("Exception while enable/disable DataEvent Keylock"
                            + e);
            // A failed enable always leaves the device disabled.
            this.deviceEnabled = false;
            throw new JposException(JposConst.JPOS_E_FAILURE, "Keylock could not be enabled", e);
        }
    }

    /*******************************************************************************
     * getDeviceServiceDescription
     *
     * @summary Get the keylock device service description.This is a Common
     *          property.
     * @return deviceServiceDescription
     ******************************************************************************/
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription; // Return device service description
    }

    /*******************************************************************************
     * getDeviceServiceVersion
     *
     * @summary Get the Version of keylock device service.This is a
     *          Common property.
     ******************************************************************************/
    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion; // Return Device Service version
    }

    /*******************************************************************************
     * getFreezeEvents
     *
     * @summary Get the Freeze events status of the keylock.This is a Common
     *          property.
     * @return freezeEvents
     ******************************************************************************/
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents; // Return Freeze events status
    }

    /**
     * ****************************************************************************
     * setFreezeEvents
     *
     * @summary Suspend or Resume event delivery to the application. When
     *          FreezeEvents is set to true, subsequent status update events are
     *          saved. When FreezeEvents is set to false, the saved status
     *          update events are delivered. This is a Common property.
     * @param freezeEvents
     *            true = freeze, false = resume
     * @throws JposException
     *             JPOS_E_ILLEGAL if the device is not opened.
     * @Property Common Property This method is supported even when the Device
     *           is in disabled state.
     ******************************************************************************
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        if (opened)
        {
            // The event thread is woken only on a real change; unfreezing lets it deliver what was
            // queued.
            if (this.freezeEvents != freezeEvents) {
                this.freezeEvents = freezeEvents;
                FlagChange(); // wake up the event thread
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device must be opened and enabled");
        }
    }

    /*******************************************************************************
     * getPhysicalDeviceDescription
     *
     * @summary Gets the physical device description.This is a Common property.
     * @return physicalDeviceDescription
     ******************************************************************************/
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription; // return device description
    }

    /*******************************************************************************
     * getPhysicalDeviceName
     *
     * @summary Gets the physical device name .This is a Common property.
     * @return physicalDeviceName
     ******************************************************************************/
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName; // return Physical Device Name.
    }

    /*******************************************************************************
     * getState
     *
     * @summary Get the current state of the keylock.This is a Common property.
     * @return state
     ******************************************************************************/
    public int getState() throws JposException {
        return this.state; // Return device current state Closed/Busy/Error/
        // Idle
    }

    /*******************************************************************************
     * claim
     *
     * @summary The keylock, being a ShareableDevice , cannot be manually
     *          claimed . So calling this method will generate an exception.This
     *          is a Common property.
     * @param timeout
     *            An exception will be generated on calling this method.
     * @throws JposException
     *             always JPOS_E_ILLEGAL
     ******************************************************************************/
    public void claim(int timeout) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "this device can't be claimed");

    }

    /*******************************************************************************
     * close
     *
     * @summary Closes the keylock .This is a Common property.
     ******************************************************************************/

    public void close() throws JposException {
        try {
            MsgLog
                    .write("(CherryKeylockService::close) entering!, this=" + this);
            MsgLog.write("(CherryKeylockService::close) deviceEnabled = "
                    + deviceEnabled);
            MsgLog.write("(CherryKeylockService::close) freezeEvents = "
                    + freezeEvents + ", claimed = " + claimed);
            MsgLog.write("(CherryKeylockService::close) iOpenRefCounter == "
                    + iOpenRefCounter);

            // 1 means this is the last opened instance, so the shared handle is closed and
            // cleared.
            if (iOpenRefCounter == 1) {
                MsgLog
                        .write("(CherryKeylockService::close) remove MSR from service layer!");
                SL.closeKeyLock(m_iDeviceHandle);
                m_iDeviceHandle = 0;
            }
            // Keeps the shared counter from going negative.
            if (iOpenRefCounter > 0) {
                iOpenRefCounter--;
            }

            if (deviceEnabled) {
                deviceEnabled = false;
            }
            // release the health dialog resources
            iahealthdlg.dispose();
            state = JposConst.JPOS_S_CLOSED;
            opened = false;
            // Ends the event thread. open does not start a new one, and the dialog stays disposed.
            stop();

        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Keylock could not be closed", e);
        }
        MsgLog.write("(CherryKeylockService::close) leaving!, this=" + this);
    }

    /*******************************************************************************
     * checkHealth
     *
     * @summary The internal check queries the keylock power state from the
     *          library, the interactive check shows the health dialog. All
     *          other levels cause an exception to be thrown.This is a Common
     *          property.
     * @param level
     *            can take the values<p>
     *            CHECK_HEALTH_INTERACTIVE : Handled <p>
     *            CHECK_HEALTH_INTERNAL : Handled <p>
     *            CHECK_HEALTH_EXTERNAL : not handled <p>
     * @throws JposException
     *             JPOS_E_ILLEGAL if the device is not enabled or the level is
     *             not supported.
     ******************************************************************************/
    public void checkHealth(int level) throws JposException {
        // Both supported levels require an enabled device.
        if (deviceEnabled) {
            switch (level) {
                case JposConst.JPOS_CH_INTERNAL:

                    // Check whether the keyboard is idle by calling a function
                    // present in
                    // library.
                    if (SL.getKeylockPowerState(m_iDeviceHandle) == SUCCESS) {
                        // if idle return success
                        checkHealthText = "Internal Hcheck: Successful";
                    } else {
                        // else return sataus as inactive
                        this.state = JposConst.JPOS_S_ERROR;
                        // state stays JPOS_S_ERROR until the next open sets it back to idle.
                        checkHealthText = "Internal Hcheck: Keyboard is OFF-LINE";

                    }
                    break;

                // isHealthCheck is true only while setVisible(true) runs; positions reported in
                // that window are also written to the dialog.
                case JposConst.JPOS_CH_INTERACTIVE:

                    // boolean flag to indentify the source from which the
                    // dialog is
                    // invoked
                    isHealthCheck = true;
                    // loads the interactive dialog while the application is
                    // still running
                    iahealthdlg.setTitle("Keylock Device Health Check Dialog");
                    iahealthdlg.setVisible(true);
                    isHealthCheck = false;
                    // Any button other than "OK" counts as failed.
                    if (iahealthdlg.buttonPressed.equals("OK")) {
                        checkHealthText = "Inter Active Hcheck: Successful";
                    } else {
                        checkHealthText = "Inter Active Hcheck: Failed";
                    }
                    break;

                default:
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                            "the specified level is not supported by device service");
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device must be enabled before checking health");
        }
    }

    /**
     * Accepts every command and does nothing; data and object are left as passed.
     */
    public void directIO(int command, int[] data, Object object)
            throws JposException {
    }

    /**
     * Opens the keylock and sets the info and event callbacks .This is a Common
     * property.
     *
     * @param logicalName
     * @param cb
     * @exception JposException
     */
    public void open(String logicalName, EventCallbacks cb)
            throws JposException {
        int retVal = 0;
        MsgLog.write("(CherryKeylockService::open) entering!, this=" + this);
        MsgLog.write("(CherryKeylockService::open) deviceEnabled = "
                + deviceEnabled);
        MsgLog.write("(CherryKeylockService::open) freezeEvents = "
                + freezeEvents + ", claimed = " + claimed);
        MsgLog.write("(CherryKeylockService::open) logicalName = " + logicalName);
        MsgLog.write("(CherryKeylockService::open) iOpenRefCounter = "
                + iOpenRefCounter);

        // A second open on the same instance would count twice in the shared counter.
        if (opened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened");
        }

        // Only the first opener opens the device; later openers reuse m_iDeviceHandle.
        if (iOpenRefCounter == 0) {
            // Pass the DeviceName to the Service Layer .
            retVal = SL.openKeyLock(m_szDeviceName);

            // A result above 0 is the handle. -14 and every other non-positive result abort
            // without touching the counter.
            if (retVal > SUCCESS) {
                // Successfully opened the Library.
            } else {
                // -14: device not found
                if (-14 == retVal) {
                    MsgLog
                            .write("(CherryKeylockService::open) we are going to throw an exception. Failed: Device not found"
                                    + iOpenRefCounter);
                    // JPOS_E_NOSERVICE is used instead of JPOS_E_EXISTS
                    throw new JposException(JposConst.JPOS_E_NOSERVICE,
                            "Failed: Device not found");
                } else {
                    MsgLog
                            .write("(CherryKeylockService::open) we are going to throw an exception. Failed: Failed to establish connection!"
                                    + iOpenRefCounter);
                    // JPOS_E_NOSERVICE is used instead of JPOS_E_EXISTS
                    throw new JposException(JposConst.JPOS_E_NOSERVICE,
                            "Failed to establish connection!");
                }
            }
            // store the handle of the (first) opening
            m_iDeviceHandle = retVal;
            MsgLog
                    .write("(CherryKeylockService::open) successfully opened service layer for Keylock, iOpenRefCounter= "
                            + iOpenRefCounter);
            MsgLog.write("(CherryKeylockService::open) m_iDeviceHandle = "
                    + m_iDeviceHandle);

            // opened and the counter change only after success, so a failed first open leaves the
            // counter at 0.
            opened = true;
            iOpenRefCounter++;
        } else {
            opened = true;
            iOpenRefCounter++;
        }
        // Set before the position check, so it stays assigned even when open fails below.
        callbackObj = cb;
        // get keyPosition
        keyPosition = SL.getKeyLockPosition(m_iDeviceHandle);
        MsgLog.write("(CherryKeylockService::open) keyPosition = "
                + keyPosition);
        // On -1 the open is undone, closing the handle if this was the only opener. Any other
        // value is stored unmapped until setDeviceEnabled(true) maps it.
        if (keyPosition == ERROR) {
            MsgLog.write("Error in obtaining keyPosition");
            if (iOpenRefCounter == 1) {
                SL.closeKeyLock(m_iDeviceHandle);
                m_iDeviceHandle = 0;
            }
            iOpenRefCounter--;
            opened = false;
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Internal Error: keyPosition");
        }

        // With JPOS_PR_NONE, setPowerNotify rejects JPOS_PN_ENABLED and getPowerState returns
        // JPOS_PS_UNKNOWN.
        capPowerReporting = JposConst.JPOS_PR_NONE;
        capStatisticsReporting = false;
        capUpdateStatistics = false;
        checkHealthText = "";
        claimed = false;

        // Every open leaves the device disabled and events unfrozen; anything still queued stays
        // there.
        deviceEnabled = false;
        freezeEvents = false;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        state = JposConst.JPOS_S_IDLE;
        deviceServiceDescription = "Sample JPOS Keylock Device Service "
                + "Copyright(c) Sample Devices Inc.";
        physicalDeviceDescription = "Sample Keylock-Device (AP-Keyboard)";
        physicalDeviceName = "Keylock";

        MsgLog.write("(CherryKeylockService::open) leaving!, this=" + this);
    }

    /*******************************************************************************
     * release
     * <p>
     *
     * @summary The keylock being a shareable device, cannot be released.So,
     *          calling this method causes an exception to be thrown.This is a
     *          Common property.
     * @throws JposException
     *             always JPOS_E_ILLEGAL
     ******************************************************************************/
    public void release() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Keylock is a sharable device");
    }

    /*******************************************************************************
     * resetStatistics
     *
     * @param statisticsBuffer
     * @throws JposException
     *             always JPOS_E_ILLEGAL, statistics are not supported
     ******************************************************************************/
    public void resetStatistics(String statisticsBuffer) throws JposException {
        MsgLog
                .write("(CherryKeylockService::resetStatistics) entering!");
        MsgLog
                .write("(CherryKeylockService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "CapStatisticsReporting is set to false.");
    }

    /**
     * *********************************************************************
     * retrieveStatistics
     *
     * @param statisticsBuffer
     * @throws JposException
     *             always JPOS_E_ILLEGAL, statistics are not supported
     ********************************************************************
     */
    public void retrieveStatistics(String[] statisticsBuffer)
            throws JposException {
        MsgLog
                .write("(CherryKeylockService::retrieveStatistics) entering!");
        MsgLog
                .write("(CherryKeylockService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "CapStatisticsReporting is set to false.");
    }

    /**
     * ***************************************************************************
     * updateStatistics
     *
     * @param statisticsBuffer
     * @throws JposException
     *             always JPOS_E_ILLEGAL, statistics are not supported
     * ****************************************************************************
     */
    public void updateStatistics(String statisticsBuffer) throws JposException {
        MsgLog.write("(CherryKeylockService::updateStatistics) entering!");
        MsgLog
                .write("(CherryKeylockService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "CapStatisticsReporting is set to false.");
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////
    // Specific properties
    // ////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////

    /*******************************************************************************
     * getKeyPosition
     *
     * @summary Get the key states of the keylock.This is a Specific property.
     * @return keyPosition
     ******************************************************************************/
    public int getKeyPosition() throws JposException {
        return keyPosition; // Get the key states
    }

    /*******************************************************************************
     * getPositionCount
     *
     * @summary Get the Maximum Number of the key states of the keylock.This is
     *          a Specific property.
     * @return positionCount
     ******************************************************************************/
    public int getPositionCount() throws JposException {
        return positionCount;
    }

    /**
     * Waits until the keylock reaches the given position (or, for position 0,
     * until it changes). A timeout of 0 returns at once, -1 waits forever,
     * a positive timeout throws JPOS_E_TIMEOUT when it expires first.
     *
     * @param position
     * @param timeOut
     * @throws jpos.JposException
     */
    public void waitForKeylockChange(int position, int timeOut)
            throws JposException {
        // Check order matters: enabled first, then timeOut 0, then the current position, and only
        // then are timeOut and position validated.
        if (!deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device must be enabled before executing this method");
        }
        // This returns before any validation, so timeOut 0 succeeds even for an invalid position.
        if (timeOut == 0) {
            // a timeout of 0 means do not wait for the keylock state
            return;
        }
        // An out-of-range position that equals the current keyPosition returns here without an
        // error.
        if (keyPosition == position) {
            // the requested position is already reached
            return;
        }
        if (timeOut < -1) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "invalid parameter is specified for time out");
        }
        int currentKeyPosition = 0;
        try {
            // Position 0 means "any change from the position seen now". timeOut can only be -1 or
            // positive at this point, so both branches return or throw.
            if (position == 0) {
                currentKeyPosition = keyPosition;
                if (timeOut == JposConst.JPOS_FOREVER) {
                    // Freezing makes KlkDataOccurred queue positions instead of firing them. Every
                    // exit clears the queue and sets freezeEvents to false, whatever the caller
                    // had set before, so positions passed during the wait are never delivered as
                    // events.
                    freezeEvents = true;
                    while (keyPosition == currentKeyPosition) {
                        // Polls keyPosition, which the callback thread writes, every 100 ms. A
                        // position entered and left within one sleep can be missed.
                        Thread.sleep(100);
                    }
                    eventQueue.removeAllElements();
                    freezeEvents = false;
                    return;
                } else if (timeOut > 0) {
                    freezeEvents = true;
                    // Example: timeOut 250 makes the timer sleep 250 ms, but the loop only looks
                    // every 100 ms, so the timeout is noticed after roughly 300 ms.
                    TimerThread waitThread = new TimerThread(timeOut);
                    waitThread.start();
                    while (true) {
                        if ((waitThread.isAlive())
                                && (currentKeyPosition == keyPosition)) {
                            Thread.sleep(100);
                            continue;
                        }
                        // check if interrupted by changing keylock position and
                        // return successfully
                        if ((waitThread.isAlive())
                                && (currentKeyPosition != keyPosition)) {
                            waitThread.interrupt();
                            eventQueue.removeAllElements();
                            freezeEvents = false;
                            return;
                        }

                        // if time out
                        if (!(waitThread.isAlive())) {
                            // Rechecked once the timer has ended, so a change that lands in the
                            // last poll interval still counts as success.
                            if (currentKeyPosition == keyPosition) {
                                eventQueue.removeAllElements();
                                freezeEvents = false;
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                        "time out occurred, before changing the keylock position");
                            }
                            // changed just as the time ran out
                            eventQueue.removeAllElements();
                            freezeEvents = false;
                            return;
                        }
                    }
                }
            }
            // Checked against positionCount, not against the mapped values. A table entry that
            // maps 3 to 7 makes waiting for 7 fail with JPOS_E_ILLEGAL when positionCount is 3.
            if ((position >= 1) && (position <= positionCount)) {
                if (timeOut == JposConst.JPOS_FOREVER) {
                    freezeEvents = true;
                    while (keyPosition != position) {
                        Thread.sleep(100);
                    }
                    eventQueue.removeAllElements();
                    freezeEvents = false;
                    return;
                } else if (timeOut > 0) {
                    freezeEvents = true;
                    TimerThread waitThread = new TimerThread(timeOut);
                    waitThread.start();
                    while (true) {
                        if ((waitThread.isAlive()) && (position != keyPosition)) {
                            Thread.sleep(100);
                            continue;
                        }

                        // check if interrupted by reaching the desired keylock
                        // position and return successfully
                        if ((waitThread.isAlive()) && (position == keyPosition)) {
                            waitThread.interrupt();
                            eventQueue.removeAllElements();
                            freezeEvents = false;
                            return;
                        }

                        // if timed out
                        if (!(waitThread.isAlive())) {
                            if (position != keyPosition) {
                                eventQueue.removeAllElements();
                                freezeEvents = false;
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                        "time out occurred, before changing the keylock position");
                            }
                            // reached just as the time ran out
                            eventQueue.removeAllElements();
                            freezeEvents = false;
                            return;
                        }
                    }
                }
                return;
            }
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "invalid Keylock position is specified");
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, such as an interrupt during Thread.sleep, is reported as
            // JPOS_E_TIMEOUT.
            throw new JposException(JposConst.JPOS_E_TIMEOUT, e.toString());
        }
    }

    /**
     * TimerThread class implements a separate thread for time out
     */
    protected class TimerThread extends Thread {
        private int timeout;

        public TimerThread(int timeout) {
            this.timeout = timeout;
        }

        /**
         * Serves only as a countdown: isAlive() turning false means the time is up, and
         * interrupt() ends the sleep early through the empty catch.
         */
        public void run() {
            try {
                sleep(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    // /////// power notification related methods ///////////////
    public int getCapPowerReporting() throws JposException {
        /*******************************************************************************
         * getCapPowerReporting
         *
         * @summary Gets information about the ability of the Service to be
         *          notified of the power state. This is a Common property.
         * @return PowerReporting
         ******************************************************************************/
        return capPowerReporting;
    }

    public boolean getCapStatisticsReporting() throws JposException {
        return capStatisticsReporting;
    }

    public boolean getCapUpdateStatistics() throws JposException {
        return capUpdateStatistics;
    }

    public int getPowerNotify() throws JposException {
        /*******************************************************************************
         * getPowerNotify
         *
         * @summary Gets the state change notification setting of the device's
         *          power state. This is a Common property.
         * @return powerNotify
         ******************************************************************************/
        return powerNotify;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        /*******************************************************************************
         * setPowerNotify
         *
         * @summary Enables or disables state change notification of the
         *          device's power state. This is a Common property.
         * @param powerNotify
         *            JPOS_PN_DISABLED | JPOS_PN_ENABLED
         * @throws JposException
         *             JPOS_E_ILLEGAL if the device is enabled or power
         *             reporting is not supported.
         ******************************************************************************/
        if (this.deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "device is in enabled state");
        } else {
            if (powerNotify == JposConst.JPOS_PN_ENABLED
                    && capPowerReporting == JposConst.JPOS_PR_NONE) {
                throw new JposException(
                        JposConst.JPOS_E_ILLEGAL,
                        "power spply notification is enabled but device does not have power reporting capability");
            } else {
                // Any value other than JPOS_PN_ENABLED is stored unchecked.
                this.powerNotify = powerNotify;
            }
        }
    }

    public int getPowerState() throws JposException {
        /*******************************************************************************
         * getPowerState
         *
         * @summary Gets the states of the power supplied to the device. This is
         *          a Common property.
         * @return PowerState
         ******************************************************************************/

        // PowerReporting is not supported so we return JPOS_PS_UNKNOWN
        if (capPowerReporting == JposConst.JPOS_PR_NONE) {
            // After open this branch is always taken, so the lines below are never reached.
            return JposConst.JPOS_PS_UNKNOWN;
        }
        // PowerNotification is disabled so return JPOS_PS_UNKNOWN
        if (powerNotify == JposConst.JPOS_PN_DISABLED) {
            return JposConst.JPOS_PS_UNKNOWN;
        }
        if (!deviceEnabled) {
            return JposConst.JPOS_PS_UNKNOWN;
        }

        // The power State of the keyboard should be reflected in the powerState
        // variable.
        if (SL.getKeylockPowerState(m_iDeviceHandle) == SUCCESS) {

            powerState = JposConst.JPOS_SUE_POWER_ONLINE;
        } else {
            powerState = JposConst.JPOS_SUE_POWER_OFFLINE;
            this.state = JposConst.JPOS_S_ERROR;
        }
        return powerState;
    }

    public void deleteInstance() {
    }

    /**
     * Fans the events out to this instance's dataListeners, casting each entry to the listener
     * type of the event.
     */
    protected class CherryKeyboardCallbacks implements CherryEventCallBacks {
        public void fireKeyboardEvent() {
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((KeyboardListener) dataListeners.elementAt(indx)).KbdDataOccurred();
                }
            }
        }

        /**
         * Method invoked by OS call backs to fire a keylock event
         */

        public void fireKeylockEvent() {
            MsgLog.write("CherryKeyboardCallbacks: fireKeylockEvent()");
            // The list stays locked for the whole delivery, so KlkDataOccurred runs with listener
            // registration blocked.
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((KeylockListener) dataListeners.elementAt(indx)).KlkDataOccurred();
                }
            }
        }

        public void fireMsrEvent() {
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((MsrListener) dataListeners.elementAt(indx)).msrDataOccurred();
                }
            }
        }

        public void firePowerEvent(int state) {
        }

        public void fireOutputCompleteEvent(int aiOutputId) {
        }

        public void fireErrorEvent(int iErrorLocus, int iErrorCode,
                                   int iExtErrorCode) {
        }
    }

    /**
     * Thread delivering the events queued while events were frozen
     */
    public void stop() {
        MsgLog.write("stop()");
        // The flag must be set before FlagChange so the woken thread leaves its loop.
        fThreadStop = true;
        FlagChange();
        // Clearing the reference does not let a new thread start; only the constructor starts one.
        keyLockThread = null;
    }

    public void run() {
        // Returns only after stop(); until then the thread lives inside waitForFlagChange.
        waitForFlagChange();
        MsgLog.write("run()");
    }

    /**
     * Called by setFreezeEvents and stop; notifyAll needs this object's monitor, hence
     * synchronized.
     */
    synchronized void FlagChange() {
        fFlagChange = true;

        notifyAll();
    }

    synchronized void waitForFlagChange() {
        // Handles stop() arriving before the thread first got here.
        if (fThreadStop) {
            return;
        }
        // The loop absorbs spurious wakeups; the thread does nothing until the first FlagChange.
        while (!fFlagChange) {
            try {
                wait();
            } catch (InterruptedException e) {
                System.out.println(e);
            }
        }
        // The monitor stays held while the queue drains, so setFreezeEvents and stop block in
        // FlagChange until the current round ends; wait() below is where the monitor is released.
        while (!fThreadStop) {
            try {
                // deliver the queued events
                while ((eventQueue.size() != 0) && !freezeEvents
                        && deviceEnabled) {
                    keyPositionObject = (Integer) eventQueue
                            .firstElement();
                    // The entry is removed before it is fired, so a position whose
                    // fireStatusUpdateEvent throws is lost, not retried.
                    eventQueue.removeElementAt(0);
                    // Replaying overwrites keyPosition with each queued value in order, so it ends
                    // on the last queued position, not necessarily the live one.
                    keyPosition = ((Integer) keyPositionObject)
                            .intValue();
                    // updates the text area if invoked from CheckHealth
                    if (iahealthdlg.isVisible() && isHealthCheck) {
                        iahealthdlg
                                .updateTextArea("Keylock position is changed to:"
                                        + keyPosition);
                    }
                    callbackObj
                            .fireStatusUpdateEvent(new StatusUpdateEvent(
                                    this, keyPosition));
                }
            } catch (Exception EXCEP) {
                MsgLog.write("Internal Error in CherryKeylockService");
            }
            // Reset under the monitor; the next FlagChange triggers another round.
            fFlagChange = false;
            try {
                wait();
            } catch (InterruptedException e) {
                System.out.println("2 " + e);
            }
        }
    }

}
