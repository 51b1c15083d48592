/*
 * Implements a JavaPOS POS keyboard device service. The constructor reads the JposEntry
 * properties, builds a table that maps key indexes to key values, starts a daemon event thread
 * and, when no instance is open, loads SL and registers a callback object with it. Key data
 * reaches KbdDataOccurred through the nested callback class, which queues KeyEventObject entries
 * in m_EventQueue and calls FlagChange to wake the thread. The thread in waitForFlagChange turns
 * queued entries into DataEvent and StatusUpdateEvent calls on the application's EventCallbacks.
 * The open counter, device handle, SL and the listener list are static, so every instance shares
 * them across open, close and power changes.
 */
package com.drarivel.jpos;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboardConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService113;

/*************************************************************************************
 * Class interfaces with the Cherry dll layer for basic retreival of keyboard data
 * This class will allow retrieval of POS and Numeric keyboard data.
 *************************************************************************************/
public class CherryKeyboardService implements POSKeyboardService113, KeyboardListener, Runnable, PowerListener {
    /**
     * In the UnifiedPOS encoding major*1000000 + minor*1000 + build, 1013000 reads as 1.13.0,
     * which matches the POSKeyboardService113 interface; getDeviceServiceVersion reports it
     * through deviceServiceVersion.
     */
    static final int KEYB_VERSION = 1013000;
    /**
     * LoadKeyboardConfiguration matches property names by prefix with startsWith, so names such as
     * "StdKey1" and "ChyPosKey12" are both treated as key mapping entries, as are any names that
     * merely begin with these strings.
     */
    static final String STD_KEY_PROPERTY_NAME = "StdKey";
    static final String CHY_POSKEY_PROPERTY_NAME = "ChyPosKey";

    /**
     * Receives events from the service layer dll and passes them to the registered listeners.
     */
    protected class CherryKeyboardCallbacks implements CherryEventCallBacks {
        /**
         * Walks the static listener list while holding its lock, so addKeyboardListener and
         * removeKeyboardListener cannot change it mid-walk; every open service instance has added
         * itself, so one notification from the layer runs KbdDataOccurred once per open instance.
         */
        public void fireKeyboardEvent() {
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((KeyboardListener)dataListeners.elementAt(indx)).KbdDataOccurred();
                }
            }
        }
        /**
         * Same locked walk as fireKeyboardEvent, but each element is cast to KeylockListener and
         * notified through KlkDataOccurred.
         */
        public void fireKeylockEvent() {
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((KeylockListener)dataListeners.elementAt(indx)).KlkDataOccurred();
                }
            }
        }
        /**
         * Same locked walk, casting each element to MsrListener and calling msrDataOccurred.
         */
        public void fireMsrEvent() {
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((MsrListener)dataListeners.elementAt(indx)).msrDataOccurred();
                }
            }
        }
        /**
         * Passes the state code unchanged to powerChangeOccurred on every registered listener, so
         * each open instance decides on its own whether the code is a power-up or power-down
         * transition.
         */
        public void firePowerEvent(int state) {
            MsgLog.write("CherryKeyboardService::firePowerEvent");
            synchronized (dataListeners) {
                for (int indx = 0; indx < dataListeners.size(); indx++) {
                    ((PowerListener)dataListeners.elementAt(indx)).powerChangeOccurred(state);
                }
            }
        }

        /**
         * Output-complete notifications from the layer are accepted and dropped; a keyboard has no
         * asynchronous output to report.
         */
        public void fireOutputCompleteEvent(int aiOutputId) {
            return;
        }
        /**
         * Error notifications from the layer are likewise accepted and not forwarded to the
         * application.
         */
        public void fireErrorEvent(int iErrorLocus, int iErrorCode, int iExtErrorCode) {
            return;
        }
    }

    /**
     * Platform line separator that getEventQueueString puts between the lines of its report.
     */
    private String newln = System.getProperty("line.separator");

    // Number of comma separated values per key entry in jpos.xml
    static final int KEY_NR_OF_TOKENS = 8;

    //private vars
    private static int iOpenRefCounter = 0;
    /**
     * Handle returned by SL.openKeyBoard; it is static, together with the open counter declared
     * above, so all instances pass the same handle. open sets it on the first open,
     * powerChangeOccurred replaces it on power-up, and it drops to 0 when the last reference is
     * closed.
     */
    private static int m_iDeviceHandle = 0;
    /**
     * Assigned in the constructor only while iOpenRefCounter is 0, so an instance built while
     * another is open reuses the existing SL and its registered callbacks.
     */
    private static ServiceLayer SL;
    /**
     * Shared by all instances; each instance adds itself in open and removes itself in close, and
     * every access locks the Vector itself.
     */
    private static Vector dataListeners = new Vector();

    //False down state
    boolean m_bE0 = false;
    boolean m_bE1 = false;
    boolean m_bE1_1D = false;
    boolean e1Key = false;
    boolean e0Key = false;
    int e1Count = 0;

    // --------------------------------------------------------

    private Thread keyBoardThread;
    /**
     * Holds KeyEventObject and StatusUpdateEvent entries in arrival order; KbdDataOccurred,
     * setDeviceEnabled and powerChangeOccurred append, waitForFlagChange removes as it delivers,
     * and clearInput and release empty it.
     */
    private Vector  m_EventQueue;
    /**
     * The application's EventCallbacks, stored by open; the event thread fires every DataEvent and
     * StatusUpdateEvent through it, so it must be set before anything is delivered.
     */
    private EventCallbacks callbackObj;
    /**
     * Scratch reference written both by KbdDataOccurred, which creates a new object per event, and
     * by the event thread when it takes an entry off the queue.
     */
    private KeyEventObject keyEventObject;
    /**
     * Created in the constructor and replaced by each interactive checkHealth; KbdDataOccurred and
     * the event thread test isVisible on it to decide whether keys go to the dialog.
     */
    private InterActiveHealthDialog iahealthdlg;
    /**
     * PosKey entries in the order their properties were enumerated; KbdDataOccurred searches it
     * linearly by nIndex and WriteKeyboardConfig sends each entry to SL.
     */
    private Vector m_ShortCutTable;
    /**
     * The entry most recently built by StoreScancodeValues; once appended to m_ShortCutTable it is
     * not changed again.
     */
    private PosKey m_PosKeyObject;
    /**
     * Starts at 1 and goes up by one per stored entry, so the n-th complete key property gets
     * nIndex n; these are the numbers KbdDataOccurred compares raw key indexes against.
     */
    private int m_nIndex=1;
    /**
     * Return code that every SL call result is compared with to detect success.
     */
    private final int SUCCESS = 0;
    /**
     * Chooses between LastKeyData/LastKeyEvent and the m_nSO_* values in getPOSKeyData and
     * getPOSKeyEventType; the constructor sets it to false.
     */
    private boolean translateKey;
    /**
     * Per-instance open flag, separate from the static counter that tracks how many instances hold
     * the shared handle.
     */
    private boolean opened=false;
    /**
     * True only while checkHealth shows its interactive dialog; during that time KbdDataOccurred
     * writes key events to the dialog instead of queuing them for the application.
     */
    private boolean isHealthCheck=false;

    int stdKeyValues[];
    int e0KeyValues[];
    int e1KeyValue;
    /**
     * LastKeyData and LastKeyEvent are set by the event thread for each delivered key event, just
     * before the DataEvent is fired.
     */
    private int LastKeyData;
    private int LastKeyEvent;
    /**
     * Count taken from the KeyMap property; a value that does not parse as an integer aborts
     * construction.
     */
    private int MapKeyCount=0;
    /**
     * AltKey, ShiftKey and CtrlKey keep these defaults unless the ALT, SHIFT or CTRL properties
     * give other integers.
     */
    private int AltKey = 100;
    private int ShiftKey = 200;
    private int CtrlKey = 300;
    /**
     * Library path, library name and device name keep the literal text "NULL" unless the matching
     * property is present; LibraryLoader and SL.openKeyBoard receive whatever value ends up here.
     */
    private String m_szLibPath = "NULL";
    private String m_szLibName = "NULL";
    private String m_szDeviceName = "NULL";

    /**
     * Set in open from the os.name system property; getPowerState and setPowerNotify both test it
     * against JPOS_PR_NONE.
     */
    private int capPowerReporting;
    private boolean capUpdateStatistics;
    private boolean capStatisticsReporting;
    private boolean capCompareFirmwareVersion;
    private boolean capUpdateFirmware;
    /**
     * JPOS_PN_DISABLED after open; setPowerNotify may change it only while the device is disabled.
     */
    private int powerNotify;
    private boolean deviceEnabled;
    private boolean claimed;
    /**
     * Kept by setDeviceEnabled and powerChangeOccurred; claim uses it to build the text of its
     * timeout error.
     */
    private int powerState;
    /**
     * KBD_ET_DOWN after open, which makes KbdDataOccurred skip every key-up code; only with
     * KBD_ET_DOWN_UP are key-ups queued.
     */
    private int eventTypes;
    /**
     * Comes from the CapKeyUp property and is false without it; setEventTypes refuses
     * KBD_ET_DOWN_UP while it is false.
     */
    private boolean capKeyUp = false;
    private boolean autoDisable;
    /**
     * The event thread clears it after each DataEvent, so the application must enable it again to
     * receive the next key.
     */
    private boolean dataEventEnabled;
    /**
     * Working copies for the key being handled: KbdDataOccurred fills them while queuing and the
     * event thread reloads them from each delivered KeyEventObject.
     */
    private int m_nPosKeyData;
    private int m_nPosKeyEventType;
    /**
     * The values of the last key actually delivered; the event thread sets them just before firing
     * DataEvent, and the POSKey getters return them while translateKey is false.
     */
    private int m_nSO_PosKeyData;
    private int m_nSO_PosKeyEventType;
    /**
     * While true, the event thread leaves every queued entry in place.
     */
    private boolean freezeEvents;
    private String checkHealthText;
    private String deviceServiceDescription;
    private int deviceServiceVersion = KEYB_VERSION;
    private String physicalDeviceDescription;
    private String physicalDeviceName;
    /**
     * Set to JPOS_S_IDLE by open and clearInput and to JPOS_S_CLOSED by close; getState narrows
     * what it reports.
     */
    private int state;
    /**
     * Set by stop; the event thread checks it each time it wakes and returns when it is set.
     */
    private boolean fThreadStop=false;
    /**
     * Read and written only inside methods synchronized on this instance; FlagChange sets it and
     * the event thread clears it after each pass.
     */
    private boolean fFlagChange = false;
    /**
     * Keeps the first nonzero timeout passed to claim; powerChangeOccurred reuses it to claim the
     * device again after a power-up.
     */
    private int claimTimeout;


    /**
     * Reads the configuration properties, builds the key table, starts the event thread and loads
     * SL if no instance is open. Any exception on the way is turned into JPOS_E_NOSERVICE: a
     * non-numeric KeyMap, ALT, CTRL or SHIFT value through NumberFormatException, a bad key entry
     * through the IllegalArgumentException from LoadKeyboardConfiguration, or a failure in
     * LibraryLoader.
     */
    public CherryKeyboardService(JposEntry matchEntry) throws JposException {
        try {
            String tempStr = matchEntry.getLogicalName();
            MsgLog.write("LogicalName = "+tempStr);
            //setup debugging if requested in jpos.xml
            if (matchEntry.hasPropertyWithName("Debug")) {
                // Only the text "true", in any letter case, turns debug logging on; any other
                // value leaves MsgLog.fDebug as it was.
                tempStr = (String) matchEntry.getPropertyValue("Debug");
                if (tempStr.equalsIgnoreCase("true")) {
                    MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }
            if (matchEntry.hasPropertyWithName("LibPath")) {
                MsgLog.write("Property LibPath Found");
                m_szLibPath = (String) matchEntry.getPropertyValue("LibPath");
                MsgLog.write("LibPath = " + m_szLibPath);
            }
            if (matchEntry.hasPropertyWithName("LibName")) {
                MsgLog.write("Property LibName Found");
                m_szLibName = (String) matchEntry.getPropertyValue("LibName");
                MsgLog.write("LibName = " + m_szLibName);
            }

            // With translateKey false, getPOSKeyData and getPOSKeyEventType return the m_nSO_*
            // values that the event thread stores per delivered key.
            translateKey = false;
            if (matchEntry.hasPropertyWithName("KeyMap")) {
                MsgLog.write("Property KeyMap Found");
                tempStr = (String)matchEntry.getPropertyValue("KeyMap");
                // Surrounding blanks are trimmed before parsing, so " 64 " gives 64; an empty or
                // non-numeric value throws NumberFormatException, which the catch below turns into
                // JPOS_E_NOSERVICE.
                MapKeyCount = Integer.parseInt(tempStr.trim());
                MsgLog.write("MapKeyCount = " + MapKeyCount);
            }
            if (matchEntry.hasPropertyWithName("ALT")) {
                MsgLog.write("Property ALT Found");
                tempStr = (String)matchEntry.getPropertyValue("ALT");
                // ALT, CTRL and SHIFT are parsed the same way as KeyMap: trimmed, then read as
                // decimal integers.
                AltKey = Integer.parseInt(tempStr.trim());
                MsgLog.write("AltKey = " + AltKey);
            }
            if (matchEntry.hasPropertyWithName("CTRL")) {
                MsgLog.write("Property CTRL Found");
                tempStr = (String)matchEntry.getPropertyValue("CTRL");
                CtrlKey = Integer.parseInt(tempStr.trim());
                MsgLog.write("CtrlKey = " + CtrlKey);
            }
            if (matchEntry.hasPropertyWithName("SHIFT")) {
                MsgLog.write("Property SHIFT Found");
                tempStr = (String)matchEntry.getPropertyValue("SHIFT");
                ShiftKey = Integer.parseInt(tempStr.trim());
                MsgLog.write("ShiftKey = " + ShiftKey);
            }
            // device name from the xml file
            if (matchEntry.hasPropertyWithName("DeviceName")) {
                MsgLog.write("Property DeviceName Found");
                m_szDeviceName = (String) matchEntry.getPropertyValue("DeviceName");
                MsgLog.write("m_szDeviceName = " + m_szDeviceName);
            }

            // If the property is present, any value other than "true" (letter case ignored) sets
            // capKeyUp to false; without the property it keeps its default of false.
            if (matchEntry.hasPropertyWithName("CapKeyUp")) {
                MsgLog.write("Property CapKeyUp Found");
                tempStr = (String) matchEntry.getPropertyValue("CapKeyUp");
                if (tempStr.equalsIgnoreCase("true")) {
                    MsgLog.write("CapKeyUp == true");
                    capKeyUp = true;
                } else {
                    MsgLog.write("CapKeyUp == false");
                    capKeyUp = false;
                }
            }

            // Both Vectors must exist before LoadKeyboardConfiguration runs, because
            // StoreScancodeValues appends to m_ShortCutTable; swapping the order would throw
            // NullPointerException and fail construction.
            m_EventQueue = new Vector();
            m_ShortCutTable = new Vector();

            // Load the Keyboard Configuration...
            LoadKeyboardConfiguration(matchEntry);

            // The thread runs run, which blocks in waitForFlagChange until the first FlagChange;
            // as a daemon it does not keep the JVM alive once the application's own threads end.
            if (keyBoardThread == null) {
                MsgLog.write("Starting keyBoardThread thread");
                keyBoardThread = new Thread(this);
                keyBoardThread.setDaemon(true);
                keyBoardThread.start();
                // The thread is started before its priority is lowered, and the yield gives it a
                // chance to reach its first wait.
                Thread.yield();
                keyBoardThread.setPriority(Thread.MIN_PRIORITY);
            }


            // Only the first instance, built while no instance is open, loads SL and registers a
            // fresh callback object; the shared listener list lets those callbacks reach instances
            // created later.
            if (0 == iOpenRefCounter ) {
                SL = LibraryLoader.getService(m_szLibName,m_szLibPath);
                SL.setKeyboardCallBackObject(new CherryKeyboardCallbacks());
            }

            //Dialog to display events
            iahealthdlg = new InterActiveHealthDialog();
            // Heading lines for the dialog built just above; checkHealth replaces the dialog with
            // a new one when an interactive check starts.
            iahealthdlg.updateTextArea("POS Keyboard Key Events:");
            iahealthdlg.updateTextArea("====================");

        } catch (Exception e) {
            // Catches every exception, including the IllegalArgumentException from
            // LoadKeyboardConfiguration, and reports it as JPOS_E_NOSERVICE with the original as
            // cause.
            MsgLog.write("Exception in ctor of CherryKeyboardService");
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Keyboard service could not be created", e);
        }
    }

    /*************************************************************************************
     * Adds KeyboardListener
     * @param aoKeyboardListener
     **************************************************************************/
    public void addKeyboardListener(KeyboardListener aoKeyboardListener) {
        MsgLog.write("(CherryKeyboardService::addKeyboardListener(this))");
        // Locks the same Vector that the callback loops walk; Vector allows duplicates, so a
        // listener added twice is notified twice.
        synchronized (dataListeners) {dataListeners.addElement(aoKeyboardListener);}
    }


    /*************************************************************************************
     * Performs a check on the keyboard part
     * @param aiLevel
     * @throws jpos.JposException
     **************************************************************************/
    public void checkHealth(int aiLevel) throws JposException {
        // the device must be claimed and enabled before checking health.
        if (claimed && deviceEnabled) {
                // Both levels require claimed and deviceEnabled; the internal level only sets the
                // result text and does not call SL.
                switch (aiLevel) {
                    case JposConst.JPOS_CH_INTERNAL:
                        // return if device passes internal health check
                        checkHealthText ="Internal Hcheck: Successful";
                        break;
                    case JposConst.JPOS_CH_INTERACTIVE:
                        //start the interactive health check
                        isHealthCheck=true;
                        // isHealthCheck is set before the new dialog is shown, so keys pressed
                        // while it is visible go into the dialog rather than the application
                        // queue.
                        iahealthdlg = new InterActiveHealthDialog();
                        iahealthdlg.setTitle("POS Keyboard Health Check Dialog");

                        // Shows the queued events in the dialog, in the format built by
                        // getEventQueueString.
                        String eq = getEventQueueString();
                        iahealthdlg.updateTextArea(eq);

                        // The outcome is read from buttonPressed as soon as setVisible returns,
                        // and isHealthCheck is cleared at that same point.
                        iahealthdlg.setVisible(true);

                        isHealthCheck=false;
                        // Any button text other than "OK" records the interactive check as failed.
                        if(iahealthdlg.buttonPressed.equals("OK"))
                            checkHealthText ="Inter Active Hcheck: Successful";
                        else
                            checkHealthText ="Inter Active Hcheck: Failed";
                        break;
                    // Levels other than internal and interactive, such as JPOS_CH_EXTERNAL, are
                    // rejected with JPOS_E_ILLEGAL.
                    default:
                        throw new JposException(JposConst.JPOS_E_ILLEGAL,"the specified level is not supported by device service");
                }
            }else
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be claimed and enabled before checking health");
        return ;
    }



    /*************************************************************************************
     * Claim the Keyboard
     * @param aiTimeout
     * @throws jpos.JposException
     **************************************************************************/
    public void claim(int aiTimeout) throws JposException {
        // Set the time out for the close routine
        if( 0 == claimTimeout) claimTimeout = aiTimeout;
        // The timeout is stored before any validation, and only while claimTimeout is still 0:
        // claim(0) stores 0, a later claim(500) stores 500, and a following claim(1000) leaves 500
        // in place.
        MsgLog.write("(CherryKeyboardService::claim) entering!, this=" + this);
        MsgLog.write("(CherryKeyboardService::claim) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
        MsgLog.write("(CherryKeyboardService::claim) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
        MsgLog.write("(CherryKeyboardService::claim) autoDisable = " + autoDisable);
        MsgLog.write("(CherryKeyboardService::claim) New value for timeout =" + aiTimeout);
        if (opened) {
            if (!claimed) {
                // A timeout of -1 retries SL.claimKeyboard without any pause until it returns 0.
                if (-1 == aiTimeout) {
                    while (0 != SL.claimKeyboard(m_iDeviceHandle)) {
                    }
                    claimed = true;
                    MsgLog.write("(CherryKeyboardService::claim) Successful");
                } else if (0 < aiTimeout || 0 == aiTimeout) {
                    Date date = new Date();
                    long StartTime = date.getTime();
                    Date CurDate = new Date();
                    long diffTime=0, CurTime=0;
                    MsgLog.write("StartTime " + StartTime);
                    while (true) {
                        if (0 == SL.claimKeyboard(m_iDeviceHandle)) {
                            claimed = true;
                            MsgLog.write("(CherryKeyboardService::claim) Successful");
                            return;
                        } else {
                            CurDate = new Date();
                            CurTime = CurDate.getTime();
                            diffTime = CurTime - StartTime;
                            // Elapsed time comes from two Date readings, so it counts wall-clock
                            // milliseconds since the first attempt.
                            if (diffTime < aiTimeout) continue;
                            MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);
                            if (!claimed) {
                                // The error text points to the power state when powerState is
                                // JPOS_PS_OFF_OFFLINE and is generic otherwise; either way the
                                // code is JPOS_E_TIMEOUT.
                                String reason = " claim failed!";
                                if (powerState == JposConst.JPOS_PS_OFF_OFFLINE) {
                                    reason = "POSKeyboard powerState = JPOS_PS_OFF_OFFLINE";
                                }
                                throw new JposException(JposConst.JPOS_E_TIMEOUT, reason);
                            } else {
                                break;
                            }
                        }
                    }
                } else if (-1 > aiTimeout) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid time out specified");
                }
            } else {
                throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is already claimed");
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device not opened");
        }

        MsgLog.write("(CherryKeyboardService::claim) leaving!");
        return;
    }

    /*************************************************************************************
     * Clears all Event buffers
     * @throws jpos.JposException
    **************************************************************************/
    public void clearInput() throws JposException {
        MsgLog.write("(CherryKeyboardService::clearInput) entering");
        if (!claimed) {
           throw new JposException(JposConst.JPOS_E_ILLEGAL, "must claim device before clearing input");
        } else {
            // The local queue is emptied first, which drops pending StatusUpdateEvent entries as
            // well as key events; the input held by SL is cleared next.
            m_EventQueue.clear();
            MsgLog.write("(CherryKeyboardService::clearInput) m_EventQueue.size()="+m_EventQueue.size());
            // Leaves dataEventEnabled and deviceEnabled unchanged; only the queues and state are
            // reset.
            SL.clearKeyBoardInput(m_iDeviceHandle);
            state = JposConst.JPOS_S_IDLE;
        }
        MsgLog.write("(CherryKeyboardService::clearInput) leaving");
        return;
    }

    /*************************************************************************************
     * Close the Device
     * @throws jpos.JposException
    **************************************************************************/
    public void close() throws JposException {
        MsgLog.write("(CherryKeyboardService::close) entering!, this=" + this);
        try {
            MsgLog.write("(CherryKeyboardService::close) setting deviceEnabled from " + deviceEnabled + " to FALSE");
            // Both flags are cleared first, so KbdDataOccurred drops key data that arrives while
            // close is running.
            deviceEnabled = false;

            MsgLog.write("(CherryKeyboardService::close) setting dataEventEnabled from " + dataEventEnabled + " to FALSE");
            dataEventEnabled = false;

            // Even when the release fails, claimed is cleared before the exception is thrown, but
            // opened, the listener registration and iOpenRefCounter stay as they were.
            if (claimed) {
                if (SUCCESS != SL.releaseKeyboard(m_iDeviceHandle)) {
                    MsgLog.write("(CherryKeyboardService::close) we are going to throw an exception, because we were not able to release the device!" + autoDisable);
                    MsgLog.write("(CherryKeyboardService::close) setting claimed from " + claimed + " to FALSE");
                    claimed = false;

                    throw new JposException(JposConst.JPOS_E_FAILURE, "Failed to release the Keyboard");
                } else {
                    MsgLog.write("SL.releaseKeyboard() == SUCCESS");
                    MsgLog.write("(CherryKeyboardService::close) setting claimed from " + claimed + " to FALSE");
                    claimed = false;
                }
            }

            MsgLog.write("(CherryKeyboardService::close) setting state from " + state + " to JPOS_S_CLOSED");
            state = JposConst.JPOS_S_CLOSED;

            MsgLog.write("(CherryKeyboardService::close) setting opened from " + opened + " to FALSE");
            opened = false;

            // Removes this instance from the shared list, so later callbacks from SL no longer
            // reach it.
            this.removeKeyboardListener(this);
            MsgLog.write("(CherryKeyboardService::close) iOpenRefCounter == " + iOpenRefCounter);
            // Only the last open instance closes the shared handle. With two instances open the
            // counter is 2: the first close brings it to 1 and leaves the handle, and the second
            // closes the handle and brings it to 0.
            if (iOpenRefCounter == 1) {
                MsgLog.write("SL.closeKeyBoard(m_iDeviceHandle)");
                SL.closeKeyBoard(m_iDeviceHandle);
                MsgLog.write("(CherryKeyboardService::close) setting m_iDeviceHandle = 0x0");
                m_iDeviceHandle = 0x0;
            }
            // The check against 0 keeps the shared counter from going negative.
            if (iOpenRefCounter > 0) {
                iOpenRefCounter -- ;
                MsgLog.write("(CherryKeyboardService::close) setting iOpenRefCounter = " + iOpenRefCounter);
            }

            // Ends this instance's event thread; open does not start a new one.
            this .stop();

        }catch (JposException e) {
            // JposException goes back to the caller unchanged.
            throw e;
        }catch (Exception e) {
            // Any other exception is logged and printed, and close then returns normally.
            MsgLog.write("(CherryKeyboardService::close) ERROR => we caught an exception!, this=" + this);
            System.out.println("Exception while closing Kbd" + e);
        }
        MsgLog.write("(CherryKeyboardService::close) leaving, this=" + this);

    }


    public void compareFirmwareVersion(String firmwareFileName, int[] result)
        throws JposException {
            // open sets capCompareFirmwareVersion to false, so the first branch throws; either way
            // the call ends in JPOS_E_ILLEGAL.
            if (!capCompareFirmwareVersion) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapCompareFirmwareVersion is false.");
            }
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }


    public void deleteInstance() throws JposException {

    }

    /**
     * Has an empty body, so LoadKeyboardConfiguration adds to whatever m_ShortCutTable already
     * holds.
     */
    public void DeleteKeyboardConfiguration() {
    }


    /*************************************************************************************
     * Direct commands are not supported.
     * @param command
     * @param data
     * @param string
     * @throws jpos.JposException
    **************************************************************************/
    public void directIO(int command, int[] data, Object string)
        throws JposException {
            // Every command code is rejected, and the data and object arguments are not read.
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"directIO not supported.") ;
    }

    /**************************************************************************
     * Finalizes the Keyboard Object
     * @throws java.lang.Throwable
     *************************************************************************/
    protected void finalize() throws Throwable {
        // Only logs, then hands over to Object.finalize; it does not close or release the device.
        try {
            MsgLog.write("(CherryKeyboardService::finalize) entering!, this=" + this);
            } catch(Exception e) {
                MsgLog.write("Exception in finalize() " + e);
                }
          MsgLog.write("(CherryKeyboardService::finalize) calling super.finalize()!");
          super.finalize ();
          MsgLog.write("(CherryKeyboardService::finalize) leaving!, this=" + this);
    }


    // Wakes the event thread so it processes the event queue.
    // Thread Synchronize
    synchronized void FlagChange() {
      // Synchronized on the same monitor as waitForFlagChange, so the flag and notifyAll cannot
      // fall between the thread's check and its wait. The thread holds this monitor for a whole
      // delivery pass, so callers such as KbdDataOccurred and the setters block until that pass
      // finishes.
      fFlagChange = true;
      notifyAll();
    }


    /*************************************************************************************
     *
     * @return autoDisable
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getAutoDisable() throws JposException {
            return autoDisable;
    }

    /*************************************************************************************
     *
     * @return capCompareFirmwareVersion
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return capCompareFirmwareVersion;
    }

    /*************************************************************************************
     *
     * @return capKeyUp
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getCapKeyUp() throws JposException {
        return capKeyUp;
    }

    /*************************************************************************************
     *
     * @return capPowerReporting
     * @throws jpos.JposException
    **************************************************************************/
    public int getCapPowerReporting() throws JposException {
            // If we are running on windows then this is true, else false.
        return capPowerReporting;
    }

    /*************************************************************************************
     *
     * @return capStatisticsReporting
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getCapStatisticsReporting() throws JposException {
        return capStatisticsReporting;
    }

    /*************************************************************************************
     *
     * @return capUpdateFirmware
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getCapUpdateFirmware() throws JposException {
        return capUpdateFirmware;
    }
    /*************************************************************************************
     *
     * @return capUpdateStatistics
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getCapUpdateStatistics() throws JposException {
        return capUpdateStatistics;
    }
    /*************************************************************************************
     *
     * @return checkHealthText
     * @throws jpos.JposException
    **************************************************************************/
    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }
    /*************************************************************************************
     *
     * @return claimed
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getClaimed() throws JposException {
        return claimed;
    }

    /*************************************************************************************
     * Returns the number of keyboard events waiting.
     * @return EventQueue sizes
     * @throws jpos.JposException
    **************************************************************************/
    public int getDataCount() throws JposException {
        // returns the number of keyboard events waiting
        int numDataEvents = 0;
        // Counts only KeyEventObject entries: a queue of [key, status, key] gives 2; before the
        // queue exists the count is 0.
        if(m_EventQueue != null) {
            Enumeration en = m_EventQueue.elements();
            while(en.hasMoreElements()) {
                Object o = en.nextElement();
                if(o instanceof KeyEventObject)
                    numDataEvents++;
                }
        }
        return numDataEvents;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getDataEventEnabled() throws JposException {
        return dataEventEnabled;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion ;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getEventTypes() throws JposException {
        return eventTypes;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getPOSKeyData() throws JposException {
        // The value stored for the key whose DataEvent was fired last, so a data event handler
        // reads the key it was notified about.
        if (translateKey == true)
            return LastKeyData;
        else
            return m_nSO_PosKeyData;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getPOSKeyEventType() throws JposException {
        if (translateKey == true)
            return LastKeyEvent;
        else
            return m_nSO_PosKeyEventType;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getPowerNotify() throws JposException {
        return powerNotify;
    }

    /*************************************************************************************
     * Get the power state
     * returns: powerState JPOS_PS_UNKNOWN
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getPowerState() throws JposException {
        // Returns the stored state only when power reporting is possible, PowerNotify is enabled
        // and the device is enabled; if any one of these is missing the result is JPOS_PS_UNKNOWN.
        if (capPowerReporting == JposConst.JPOS_PR_NONE)
            return JposConst.JPOS_PS_UNKNOWN;

        //Does not report status update event to app
        if (powerNotify == JposConst.JPOS_PN_DISABLED)
            return JposConst.JPOS_PS_UNKNOWN;

        //Power state is unknown while the device is disabled
        if (!deviceEnabled)
            return JposConst.JPOS_PS_UNKNOWN;

        return powerState;
    }

    /*************************************************************************************
     *
     * @return
     * @throws jpos.JposException
    **************************************************************************/
    public int getState() throws JposException {
        // Only JPOS_S_CLOSED and JPOS_S_ERROR are returned as stored; any other value is reported
        // as JPOS_S_IDLE.
        if (state != JposConst.JPOS_S_CLOSED && state != JposConst.JPOS_S_ERROR)
            return JposConst.JPOS_S_IDLE;
        return state;
    }

    /**********************************************************************
     *
     * KbdDataOccurred()
     * Notify that something came from keyboard
     *
     **********************************************************************/
    public void KbdDataOccurred() {
        int nKeyBoardDataLen = 0;
        int nKeyBreak;
        int nKeyIndex;
        int nSize = 0;

        MsgLog.write("(CherryKeyboardService::KbdDataOccurred) entering!");
        try {
            // All pending codes are fetched in one array; each open instance is notified and makes
            // this call with the shared handle.
            int[] rgnKeyBoardData = SL.getKbdData(m_iDeviceHandle);
            nKeyBoardDataLen = rgnKeyBoardData.length;

            // While the device is disabled the fetched codes are dropped without being queued.
            // This check runs once per batch, not once per code.
            if (deviceEnabled) {
                for (int nI1= 0; nI1 < nKeyBoardDataLen; nI1++) {
                    nKeyIndex = rgnKeyBoardData[nI1];
                    MsgLog.write("(CherryKeyboardService::KbdDataOccurred) nKeyIndex = " + nKeyIndex);
                    //if Key up mask is present
                    nKeyBreak = (nKeyIndex & 0x80000000);
                    // The top bit marks a key release: 0x80000005 gives nKeyBreak 0x80000000 and,
                    // after masking, index 5. The Java int comparison works even though 0x80000000
                    // is negative. Under KBD_ET_DOWN, releases are skipped entirely.
                    if (0x80000000 == nKeyBreak) {      //high bit set so it's a KEY UP event
                        if (POSKeyboardConst.KBD_ET_DOWN == eventTypes) {
                            continue;
                        } else {
                            m_nPosKeyEventType = POSKeyboardConst.KBD_KET_KEYUP;
                        }
                    } else {
                        m_nPosKeyEventType = POSKeyboardConst.KBD_KET_KEYDOWN;
                    }

                    // strip off the Key up flag and compare the remaining index
                    nKeyIndex = nKeyIndex & 0x7FFFFFFF;
                    // Reset so that an index missing from the table yields key data 0 instead of
                    // the value of the previous key.
                    m_nPosKeyData = 0;
                    nSize = m_ShortCutTable.size();
                    // The first entry whose nIndex matches wins. For raw index 3 that is the third
                    // stored property, because m_nIndex starts at 1.
                    for (int nI2= 0; nI2 < nSize; nI2++) {
                        PosKey PosKeyObject = (PosKey)m_ShortCutTable.get(nI2);
                        if (nKeyIndex == (PosKeyObject.nIndex)) {
                            m_nPosKeyData = PosKeyObject.nPosKeyData;
                            break;
                        }
                    }

                    // While the interactive check dialog is visible, keys are written to it and
                    // not queued. Key releases reach this point only under KBD_ET_DOWN_UP.
                    if (true == iahealthdlg.isVisible() && true == isHealthCheck) {
                        //if we have Key Ups
                        if ((0x80000000 == nKeyBreak) && (POSKeyboardConst.KBD_ET_DOWN_UP == eventTypes))
                            iahealthdlg.updateTextArea(m_nPosKeyData + ": Key is up");
                        else if (0 == nKeyBreak)  //if high bit not set, it's Key Down event
                            iahealthdlg.updateTextArea(m_nPosKeyData + ": Key is down");
                    } else {
                        MsgLog.write("(CherryKeyboardService::KbdDataOccurred) Queue Event! m_nPosKeyData = " + m_nPosKeyData +
                                        ", m_nPosKeyEventType " + m_nPosKeyEventType);
                        // A new object for each event keeps queued entries independent of one
                        // another.
                        keyEventObject = new KeyEventObject();
                        keyEventObject.posKeyData = m_nPosKeyData;
                        keyEventObject.posKeyEventType = m_nPosKeyEventType;
                        m_EventQueue.addElement(keyEventObject);

                        // autoDisable clears deviceEnabled after the first queued key; because the
                        // enabled check sits before the loop, later codes in the same array are
                        // still queued.
                        if (autoDisable) {
                            deviceEnabled = false;
                        }
                        // Wakes the event thread for delivery; this blocks while the thread is in
                        // the middle of a pass.
                        FlagChange();
                    }
                }
            }
        }catch( Exception e) {
            // Any exception while reading or mapping the data is logged and printed; what was
            // queued before it stays queued.
            MsgLog.write("(CherryKeyboardService::KbdDataOccurred) ERROR => Exception occured!!");
            System.out.println("In CherryKeyboardService's KbdDataOccurred:" + e);
        }
        MsgLog.write("(CherryKeyboardService::KbdDataOccurred) leaving!");
    }


    /**********************************************************************
     *
     * LoadKeyboardConfiguration(JposEntry matchEntry)
     * Purpose: Loads the StdKey / ChyPosKey scancode entries for the keyboard from jpos.xml.
     *
     **********************************************************************/
    private void LoadKeyboardConfiguration(JposEntry matchEntry) {
        // One array is reused for every property; StoreScancodeValues copies the values it needs
        // into a new PosKey, so overwriting the array later is harmless.
        int[] rgnKeyScancodes=new int[8];
        String szPropertyValue;
        StringTokenizer stPropertyToken;
        String szToken;
        boolean bIsComplete=true;

        MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) entering!");

        // Called for symmetry before loading; with its empty body nothing is removed.
        DeleteKeyboardConfiguration();

        try {
            // The do-while calls nextElement before testing hasMoreElements, so an entry with no
            // properties throws NoSuchElementException, which ends up as the
            // IllegalArgumentException below.
            Enumeration Enum = matchEntry.getPropertyNames();

            do {
                String szPropertyName = Enum.nextElement().toString();
                //Only care about Keys that have StdKey or CHY tag in jpos.xml
                if (szPropertyName.startsWith(STD_KEY_PROPERTY_NAME) || szPropertyName.startsWith(CHY_POSKEY_PROPERTY_NAME)) {
                    // Reset per property so an earlier short entry does not cause the next one to
                    // be skipped.
                    bIsComplete =true;
                    szPropertyValue = (String)matchEntry.getPropertyValue(szPropertyName);
                    MsgLog.write(szPropertyName + " = " + szPropertyValue);
                    // Tokens are split on commas and parsed as hexadecimal after trimming: "0, 0,
                    // 1D, 0, 0, 0, 0, 41" gives 0, 0, 29, 0, 0, 0, 0, 65.
                    stPropertyToken = new StringTokenizer(szPropertyValue, ",");
                    //checks the number of Key Values to make sure we have all 8 keys from xml
                    for (int nIndex= 0; nIndex < KEY_NR_OF_TOKENS; nIndex++) {
                        if (stPropertyToken.hasMoreTokens()) {
                            szToken = stPropertyToken.nextToken();
                            szToken = szToken.trim();
                            rgnKeyScancodes[nIndex] = Integer.parseInt(szToken, 16);
                            MsgLog.write("Token to Int=" + rgnKeyScancodes[nIndex]);
                        } else {
                            bIsComplete = false;
                            break;
                        }
                    }
                    // string properly formatted? Save the key scancode mapping
                    if (bIsComplete) {
                        // Only properties with all eight values become table entries, so a skipped
                        // property does not use up an nIndex number.
                        StoreScancodeValues(rgnKeyScancodes);
                    }
                }
            } while (Enum.hasMoreElements());
        } catch (Exception e) {
            e.printStackTrace();
            MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) ERROR => Exception occured!!");
            // The cause is kept and the exception reaches the constructor, which reports
            // JPOS_E_NOSERVICE.
            throw new IllegalArgumentException("invalid key configuration: " + e, e);
        }
        MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) leaving!");
    }

    /**********************************************************************
     *
     * open()
     * Open the Device
     *
     **********************************************************************/
    public void open(String aoDeviceName, EventCallbacks aoEventCallBack) throws JposException {
        int iRetVal = SUCCESS;

        MsgLog.write("(CherryKeyboardService::open)entering, logicalName=" + aoDeviceName);
        MsgLog.write("(CherryKeyboardService::open) entering!, this=" + this);
        MsgLog.write("(CherryKeyboardService::open) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
        MsgLog.write("(CherryKeyboardService::open) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
        MsgLog.write("(CherryKeyboardService::open) autoDisable = " + autoDisable);
        MsgLog.write("(CherryKeyboardService::open) logicalName = " + aoDeviceName);
        MsgLog.write("(CherryKeyboardService::open) iOpenRefCounter = " + iOpenRefCounter);

        // A second open on the same instance is refused, even though other instances may still
        // open.
        if (opened) {
            System.out.println("Keyboard already open");
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"the device was already opened");
        }
        // Only the first open instance calls SL.openKeyBoard: a positive result is the new shared
        // handle, and 0 or a negative value fails with JPOS_E_NOSERVICE.
        if (iOpenRefCounter == 0) {
            MsgLog.write("Attempting to open Kbd");
            iRetVal = SL.openKeyBoard(m_szDeviceName);
            if (iRetVal <= SUCCESS) {
                MsgLog.write("SL.openKeyBoard() != SUCCESS");
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to establish connection!");
            } else {
                // The key table is sent to the device before the instance counts as open. The
                // boolean returned by WriteKeyboardConfig is not checked, so a failed write does
                // not fail open.
                m_iDeviceHandle = iRetVal;
                MsgLog.write("(CherryKeyboardService::open) successfully opened service layer for Keyboard" + iOpenRefCounter);
                MsgLog.write("(CherryKeyboardService::open) m_iDeviceHandle = " + m_iDeviceHandle);
                WriteKeyboardConfig();
                opened = true;
                iOpenRefCounter++;
                //It's easier for Keyboard to also be a KeyBoardListener
                this.addKeyboardListener(this);
                MsgLog.write("SL.openKeyBoard() == SUCCESS");
            }
        }
        else {
            // Later instances reuse the shared handle, so their own key tables are not written to
            // the device.
            opened = true;
            iOpenRefCounter++;
            this.addKeyboardListener(this);
        }

        // The power reporting capability depends only on whether the os.name system property
        // starts with "Windows"; elsewhere it is JPOS_PR_NONE.
        callbackObj = aoEventCallBack;
        //we check for powerreporting feature
        if(System.getProperty("os.name").startsWith("Windows"))
          capPowerReporting = JposConst.JPOS_PR_STANDARD;
        else
          capPowerReporting = JposConst.JPOS_PR_NONE;

        // Both statistics capabilities are false, so resetStatistics, retrieveStatistics and
        // updateStatistics end in JPOS_E_ILLEGAL.
        capStatisticsReporting = false; //unused
        capUpdateStatistics = false; //unused

        //Values that are set in open
        powerNotify = JposConst.JPOS_PN_DISABLED;
        // open resets these properties, so values set before a previous close do not carry over.
        claimed = false;
        deviceEnabled = false;
        powerState = JposConst.JPOS_PS_UNKNOWN;

        // Key releases are off after open; the application must call setEventTypes with
        // KBD_ET_DOWN_UP, which needs capKeyUp, to receive them.
        eventTypes = POSKeyboardConst.KBD_ET_DOWN;  //posting KeyUp events disabled (keyPRESSED only)
        autoDisable = false;
        dataEventEnabled = false;
        freezeEvents = false;
        checkHealthText = "";
        deviceServiceDescription = "Cherry JPOS Keyboard Device Service Copyright(c) 2003-2011 Example Devices";
        physicalDeviceDescription = "Cherry Keyboard-Device (AP-Keyboard)";
        physicalDeviceName = "POS Keyboard";
        capCompareFirmwareVersion = false;
        capUpdateFirmware = false;
        state = JposConst.JPOS_S_IDLE;


        MsgLog.write("(CherryKeyboardService::open)leaving!");
    }

    /**********************************************************************
     *
     * Release()
     * "Releasing" releases any exclusive access of the device
     **********************************************************************/
    public void release() throws JposException {
        MsgLog.write("(CherryKeyboardService::release) entering!, this=" + this);

        // Being open is checked before being claimed, so an unopened device reports "device not
        // open".
        if (!opened) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device not open");
        }
        if (!claimed) {
            // Function failed becuase the device was not claimed.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device was not claimed");
        }
        //Releasing the keyboard
        if (SUCCESS == SL.releaseKeyboard(m_iDeviceHandle)) {
            // After a successful release the queue is emptied, including pending status events,
            // and the input held by SL is cleared.
            MsgLog.write("SL.releaseKeyboard == SUCCESS");
            m_EventQueue.removeAllElements();
            MsgLog.write("(CherryKeyboardService::release) m_EventQueue.removeAllElements()");
            //Clear on Release
            SL.clearKeyBoardInput(m_iDeviceHandle);
            // Releasing also disables the device. If the release fails, none of these flags change
            // and JPOS_E_FAILURE is thrown.
            if (deviceEnabled) {
                MsgLog.write("(CherryKeyboardService::release) setting deviceEnabled from TRUE to FALSE");
                deviceEnabled = false;
            }
            if (claimed) {
                MsgLog.write("(CherryKeyboardService::release) setting claimed from TRUE to FALSE");
                claimed = false;
            }
            MsgLog.write("(CherryKeyboardService::release) leaving!, this=" + this);
            return;
        }else
            throw new JposException(JposConst.JPOS_E_FAILURE, "device could not be released");
    }

    public void removeKeyboardListener(KeyboardListener aorKeyboardListener) {
        // Vector.removeElement removes only the first occurrence, so a listener added twice stays
        // registered once.
        MsgLog.write("(CherryKeyboardService::removeKeyboardListener(this))");
        synchronized (dataListeners) {  dataListeners.removeElement(aorKeyboardListener);}
    }

    /**********************************************************************
     *
     * resetStatistics()
     *
     **********************************************************************/
    public void resetStatistics(String statisticsBuffer) throws JposException {
        // open sets both capabilities to false, so this throws at the first check; every path ends
        // in JPOS_E_ILLEGAL.
        if (!capStatisticsReporting) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapStatisticsReporting is false.");
        }
        if (!capUpdateStatistics) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapUpdateStatistics is false.");
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    /**********************************************************************
     *
     * retrieveStatistics()
     *
     **********************************************************************/
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        // Every path throws JPOS_E_ILLEGAL; capStatisticsReporting is false after open.
        if (!capStatisticsReporting) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapStatisticsReporting is false.");
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    public void run() {
      // The thread's only work is waitForFlagChange, and the thread ends when that method returns
      // after stop.
      MsgLog.write("run()");
      waitForFlagChange();
    }

    /**********************************************************************
     *
     * setAutoDisable()
     *
     **********************************************************************/
    public void setAutoDisable(boolean arbAutoDisable) throws JposException {
        // Not checked against the open or claimed state; KbdDataOccurred applies it when it queues
        // the next key.
        autoDisable = arbAutoDisable;
    }

    /**********************************************************************
     *
     * setDataEventEnabled()
     * Sets the state of POSKeyboard.dataEventEnabled
     *
     **********************************************************************/
    public void setDataEventEnabled(boolean abDataEventEnabled)
        throws JposException {
            MsgLog.write("(CherryKeyboardService::setDataEventEnabled) entering");

            // Only a real change is checked against opened, so setting the current value succeeds
            // even on an unopened device.
            if (abDataEventEnabled != dataEventEnabled) {
                if (!opened) {
                    MsgLog.write("(CherryKeyboardService::setDataEventEnabled) device must be opened!");
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened");
                }

                // Enabling wakes the thread, which then delivers one queued key and clears the
                // flag again; each queued key needs its own enable.
                dataEventEnabled = abDataEventEnabled;
                FlagChange();
            }

            MsgLog.write("(CherryKeyboardService::setDataEventEnabled) leaving");
    }
    /**********************************************************************
     *
     * setDeviceEnabled()
     * Sets the state of POSKeyboard.deviceEnabled
     *
     **********************************************************************/
    public void setDeviceEnabled(boolean arbDeviceEnabled) throws JposException{

        MsgLog.write("(CherryKeyboardService::setDeviceEnabled) entering");
        // The claim is required even to disable the device.
        if(!claimed){
          throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be claimed before enabled");
        }

        // Setting the current value does nothing, not even waking the thread.
        if(deviceEnabled != arbDeviceEnabled){
          deviceEnabled = arbDeviceEnabled;

          // Power states are tracked only when PowerNotify is enabled and reporting is possible;
          // otherwise only the flag changes.
          if((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting != JposConst.JPOS_PR_NONE)){
            if(deviceEnabled){
            if(powerState == JposConst.JPOS_PS_UNKNOWN) {
              powerState = JposConst.JPOS_PS_ONLINE;
              MsgLog.write("(CherryKeyboardService::setDeviceEnabled) Set powerState = JPOS_PS_ONLINE");
              }
            else if(powerState == JposConst.JPOS_PS_OFF_OFFLINE) {
              MsgLog.write("(CherryKeyboardService::setDeviceEnabled) Set powerState = JPOS_PS_OFF_OFFLINE");
              }

              // On enable, a state of JPOS_PS_UNKNOWN becomes JPOS_PS_ONLINE, and the queued
              // StatusUpdateEvent carries the powerState value itself as its status.
              m_EventQueue.addElement(new StatusUpdateEvent(this,powerState));
            } else {
              // Disabling resets the power state so that getPowerState and the next enable start
              // from JPOS_PS_UNKNOWN.
              powerState = JposConst.JPOS_PS_UNKNOWN;
              MsgLog.write("(CherryKeyboardService::setDeviceEnabled) Set powerState = JPOS_PS_UNKNOWN");
            }
          }
          // Wakes the thread so that events queued while the device was disabled, including the
          // status event just added, are delivered.
          FlagChange();
        }
        MsgLog.write("(CherryKeyboardService::setDeviceEnabled) leaving");
    }

    public void setEventTypes(int aiEventTypes) throws JposException {
        // Only KBD_ET_DOWN_UP is checked, against capKeyUp; any other value is stored without
        // validation.
        if (!capKeyUp && POSKeyboardConst.KBD_ET_DOWN_UP == aiEventTypes) {
            MsgLog.write("(CherryKeyboardService::setEventTypes) EXCEPTION, CapKeyUp is set to FALSE !");
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapKeyUp is set to FALSE");
        }
        eventTypes = aiEventTypes;
    }

    public void setFreezeEvents(boolean abFreezeEvents) throws JposException {
        MsgLog.write("(CherryKeyboardService::setFreezeEvents) entering");
        // Must be open, but not claimed or enabled.
        if( !opened ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be opened");
        }
        // We have no buffers to clear
        if(freezeEvents != abFreezeEvents){
            // Unfreezing wakes the thread, which then delivers what was queued while frozen; while
            // frozen, every entry stays in the queue.
            freezeEvents = abFreezeEvents;
            FlagChange();
        }
        MsgLog.write("(CherryKeyboardService::setFreezeEvents) entering");
    }

    public void setPowerNotify(int aiPowerNotify) throws JposException {
        // PowerNotify may change only while the device is disabled, and enabling it needs a power
        // reporting capability other than JPOS_PR_NONE.
        if(deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is in enabled state");
        }
        if(aiPowerNotify == JposConst.JPOS_PN_ENABLED && capPowerReporting == JposConst.JPOS_PR_NONE) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device does not have power reporting capability");
        }
        powerNotify = aiPowerNotify;
    }

    public void stop(){
      MsgLog.write("(CherryKeyboardService::stop)");
      // The stop flag is set before FlagChange, so the woken thread sees it at the top of its loop
      // and returns.
      fThreadStop = true;
      FlagChange();
      // Only the reference is cleared; the thread ends on its own once it returns from
      // waitForFlagChange.
      keyBoardThread = null;
    }

    /**********************************************************************
     *
     * StoreScancodeValues(int rgnKeyScancodes[])
     *
     **********************************************************************/
    public void StoreScancodeValues(int[] argnScancodeValues) {
        MsgLog.write("(CherryKeyboardService::StoreScancodeValues) entering!");
        MsgLog.write("(CherryKeyboardService::StoreScancodeValues) argnScancodeValues.length=" + argnScancodeValues.length);
        // Arrays that do not hold exactly eight values are ignored; LoadKeyboardConfiguration
        // passes an eight-element array each time.
        if (KEY_NR_OF_TOKENS == argnScancodeValues.length) {
            m_PosKeyObject = new PosKey();
            // The index is assigned before the counter increments, so the first stored entry gets
            // 1.
            m_PosKeyObject.nIndex = m_nIndex++;
            m_PosKeyObject.nPrefix = argnScancodeValues[1];

    /*
            0  0xE0 PREFIX MARKER
            1  PREFIX BYTE
            2  SCANCODE #2
            3  SCANCODE #3
            4  SCANCODE #4
            5  SCANCODE #5
            6  MODIFIER FLAGS
            7  POSKEY VALUE FOR THE SCANCODE
    */

    //first byte = prefix, if first byte of 0xE0 then we add it on to second
            int E0_FALSE_DOWN = 0xE000;
            // If element 0 is 0xE0, 0xE000 is added to the prefix from element 1: [0xE0, 0x1D,
            // ...] gives nPrefix 0xE01D, while any other first value leaves 0x1D.
            if (0xE0 == argnScancodeValues[0]) {
                m_PosKeyObject.nPrefix += E0_FALSE_DOWN;
            }
            m_PosKeyObject.nPrefixModFlags = 0;

    // Build Scancode from 4 values sent from xml
    //nSet1ScanCode should now be a four byte int
            m_PosKeyObject.nSet1ScanCode = argnScancodeValues[2] << 8;
            // Elements 2 to 5 are packed as bits 8-15, 0-7, 24-31 and 16-23: values 0x12, 0x34,
            // 0x56, 0x78 give 0x56781234.
            m_PosKeyObject.nSet1ScanCode += argnScancodeValues[3];
            m_PosKeyObject.nSet1ScanCode += argnScancodeValues[4] << 24;
            m_PosKeyObject.nSet1ScanCode += argnScancodeValues[5] << 16;

            MsgLog.write("(CherryKeyboardService::StoreScancode) ScancodeValues=" + m_PosKeyObject.nSet1ScanCode);
            // Element 6 holds the modifier flags, and element 7 is the key value that
            // KbdDataOccurred reports for this entry.
            m_PosKeyObject.nSet1ScanCodeModFlags = argnScancodeValues[6];
            m_PosKeyObject.nPosKeyData = argnScancodeValues[7]; //PosKey value
            // Appended in load order, which is also the order WriteKeyboardConfig sends the
            // entries and KbdDataOccurred searches them.
            m_ShortCutTable.addElement(m_PosKeyObject);
        }
        MsgLog.write("(CherryKeyboardService::StoreScancodeValues) leaving!");
    }



    /**********************************************************************
     *
     * updateFirmware()
     *
     **********************************************************************/
    public void updateFirmware(String firmwareFileName) throws JposException {
        if (!capUpdateFirmware) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapUpdateFirmware is false.");
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    /**********************************************************************
     *
     * updateStatistics()
     *
     **********************************************************************/
    public void updateStatistics(String statisticsBuffer) throws JposException {
        if (!capUpdateStatistics) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapUpdateStatistics is false.");
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }


    synchronized void waitForFlagChange(){
      Object jev;
      // Holds this object's monitor for its whole run except while in wait; if stop came before
      // the thread started, it returns at once.
      if(fThreadStop)
        return;
      // The first wait loops on the flag, so a wakeup before any FlagChange sends it back to
      // waiting.
      while(!fFlagChange) {
        try {
          wait();
        }catch(InterruptedException e) {
            System.out.println(e);
        }
      }

      // Each pass walks the whole queue, then clears the flag and waits; this inner wait has no
      // flag check, so any notifyAll starts a new pass.
      while(true){
        MsgLog.write("(CherryKeyboardService::waitForFlagChange) Re-entering Thread Loop");
        if(fThreadStop)
          break;

        try {
            // After a removal, n-- keeps the index on the entry that moved into the removed slot,
            // and the size is read again on each step.
            for (int n = 0; n < this.m_EventQueue.size(); n++ ){
                    // Unclaimed or frozen, the pass leaves each entry in the queue until a later
                    // FlagChange.
                    if(claimed && !freezeEvents){
                        jev = m_EventQueue.get(n);

                        // Status events are delivered whether or not data events are enabled, and
                        // removed before firing.
                        if(jev instanceof StatusUpdateEvent){
                            MsgLog.write("(CherryKeyboardService::waitForFlagChange) removing m_EventQueue[" + n +
                            					"]");
                            m_EventQueue.removeElementAt(n--);
                            MsgLog.write("(CherryKeyboardService::waitForFlagChange) m_EventQueue.size=" + m_EventQueue.size());
                            callbackObj.fireStatusUpdateEvent((StatusUpdateEvent)jev);
                            MsgLog.write("(CherryKeyboardService::waitForFlagChange) Keyboard fired StatusUpdateEvent");
                        } else if (jev instanceof KeyEventObject && dataEventEnabled){
                            keyEventObject = (KeyEventObject)jev;
                            m_nPosKeyData = keyEventObject.posKeyData;
                            m_nPosKeyEventType = keyEventObject.posKeyEventType;
                            LastKeyData = m_nPosKeyData;
                            LastKeyEvent = m_nPosKeyEventType;

                            if (iahealthdlg.isVisible() && isHealthCheck)
                                iahealthdlg.updateTextArea("Key:" + m_nPosKeyData + ":typed");

                            // Cleared before the event fires, so a handler that re-enables data
                            // events is not undone here.
                            dataEventEnabled = false;	//autodisable dataEventEnabled

                            // Stored before firing so that getPOSKeyData and getPOSKeyEventType
                            // inside the handler return this key.
                            m_nSO_PosKeyData = m_nPosKeyData;
                            m_nSO_PosKeyEventType = m_nPosKeyEventType;

                            MsgLog.write("(CherryKeyboardService::waitForFlagChange) removing m_EventQueue[" + n +
                            					"]");
                            m_EventQueue.removeElementAt(n--);
                            MsgLog.write("(CherryKeyboardService::waitForFlagChange) m_EventQueue.size=" + m_EventQueue.size());
                            // The DataEvent status is 0; the key is read through the getters.
                            // Handlers run on this thread while it holds the monitor.
                            callbackObj.fireDataEvent(new DataEvent(this,0));
                            MsgLog.write("Keyboard fired DataEvent");
                        }
                    }
                }
           }catch(Exception EXCEP){
                // An exception ends the current pass but not the thread; entries not yet removed
                // stay for the next pass.
                MsgLog.write("Internal Error in CherryKeyboardService");
           }// end catch
           // Because the monitor is held, no FlagChange can fall between clearing the flag and
           // waiting.
           fFlagChange=false;
            try {
                wait();// Wait until the next FlagChange
                } catch(InterruptedException e) {
                    System.out.println("2 " + e);
                }
           }//end while(true)
    }


    public boolean WriteKeyboardConfig() {
        boolean bReturn=false;
        int nResult=0;
        int nSize=0;
        int rgnPosKey[]=new int[5];
        MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) entering!");

        // Sends every table entry, even for entries a failed call rejected; a failed setposkey is
        // only logged.
        nSize=m_ShortCutTable.size();
        for(int nIndex=0; nIndex<nSize; nIndex++) {
            MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) Working on entry " + nIndex);
            PosKey PosKeyObject = (PosKey)m_ShortCutTable.get(nIndex);
            // Each entry goes out as five ints: index, prefix, prefix flags, packed scancode and
            // scancode flags. The key value itself is not sent; KbdDataOccurred maps the returned
            // index back to it.
            rgnPosKey[0] = PosKeyObject.nIndex;
            rgnPosKey[1] = PosKeyObject.nPrefix;
            rgnPosKey[2] = PosKeyObject.nPrefixModFlags;
            rgnPosKey[3] = PosKeyObject.nSet1ScanCode;
            rgnPosKey[4] = PosKeyObject.nSet1ScanCodeModFlags;
            // The same array object is filled again for every entry.
            nResult=SL.setposkey(m_iDeviceHandle, rgnPosKey);
            if (SUCCESS != nResult) {
                MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) WARNING: SL.setposkey failed, nResult=" + nResult);
            }
        }
        // The result depends only on the final SL.writeKeyboardConfig call, not on the individual
        // setposkey results.
        nResult=SL.writeKeyboardConfig(m_iDeviceHandle);
        if(nResult==SUCCESS)
            bReturn=true;
        MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) leaving, bReturn !" + bReturn);
        return bReturn;
    }

    public String getEventQueueString() {
        StringBuffer buffer = new StringBuffer(1024);
        // Lists the queue in order; the event number counts entries of both kinds, so a status
        // event between two keys numbers them 0, 1 and 2.
        buffer.append("Contents of current EventQueue" + newln);
        buffer.append("EventQueue size:" + m_EventQueue.size() + newln);
        Iterator it = m_EventQueue.iterator();
        int i=0;
        while( it.hasNext() ) {
            Object obj = it.next();
            // A key event type other than key down or key up prints an empty type text.
            if( obj instanceof KeyEventObject ) {
                KeyEventObject keo = (KeyEventObject)obj;
                buffer.append("Event " + i + ".) KeyEventObject" + newln);
                buffer.append("  posKeyData: " + keo.posKeyData + newln);
                int n = keo.posKeyEventType;
                String pket="";
                if( n == POSKeyboardConst.KBD_KET_KEYDOWN )
                    pket = "KBD_KET_KEYDOWN";
                else if( n == POSKeyboardConst.KBD_KET_KEYUP)
                    pket = "KBD_KET_KEYUP";
                buffer.append("  posKeyEventType: " + pket + newln);
            } else if( obj instanceof StatusUpdateEvent ) {
                String info = "";
                // The freeze note is added to each status event line while freezeEvents is set.
                if(this.freezeEvents)
                    info = "(FreezeEvents == true)";
                StatusUpdateEvent sue = (StatusUpdateEvent)obj;
                buffer.append("Event " + i + ".) StatusUpdateEvent - " + info + newln);
                buffer.append("     " + this.getStatusUpdateEventString(sue.getStatus()) + newln);
            }
            i++;
        }
        return buffer.toString();
    }
    public String getStatusUpdateEventString(int sue) {
        // Codes not listed give an empty string, so the report then shows a blank line for that
        // event.
        String sue_str="";
        if( sue == JposConst.JPOS_SUE_POWER_ONLINE )
            sue_str = "JPOS_SUE_POWER_ONLINE";
        else if( sue == JposConst.JPOS_SUE_POWER_OFF )
            sue_str = "JPOS_SUE_POWER_OFF";
        else if( sue == JposConst.JPOS_SUE_POWER_OFFLINE )
            sue_str = "JPOS_SUE_POWER_OFFLINE";
        else if( sue == JposConst.JPOS_SUE_POWER_OFF_OFFLINE )
            sue_str = "JPOS_SUE_POWER_OFF_OFFLINE";
        else if( sue == JposConst.JPOS_SUE_UF_PROGRESS )
            sue_str = "JPOS_SUE_UF_PROGRESS";
        else if( sue == JposConst.JPOS_SUE_UF_COMPLETE )
            sue_str = "JPOS_SUE_UF_COMPLETE";
        else if( sue == JposConst.JPOS_SUE_UF_FAILED_DEV_OK )
            sue_str = "JPOS_SUE_UF_FAILED_DEV_OK";
        else if( sue == JposConst.JPOS_SUE_UF_FAILED_DEV_UNRECOVERABLE )
            sue_str = "JPOS_SUE_UF_FAILED_DEV_UNRECOVERABLE";
        else if( sue == JposConst.JPOS_SUE_UF_FAILED_DEV_NEEDS_FIRMWARE )
            sue_str = "JPOS_SUE_UF_FAILED_DEV_NEEDS_FIRMWARE";
        else if( sue == JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN )
            sue_str = "JPOS_SUE_UF_FAILED_DEV_UNKNOWN";
        else if( sue == JposConst.JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED )
            sue_str = "JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED";

        // Returns the name of the matching JposConst status code, or the empty string.
        return sue_str;
    }


    // Handles power state changes reported by the service layer.
    public void powerChangeOccurred(int change) {
        // poweringUp needs change equal to JPOS_SUE_POWER_ONLINE and powerState different from
        // that same constant; poweringDown works the same way with JPOS_SUE_POWER_OFF_OFFLINE.
        // Other codes only log.
        boolean poweringUp = ((change == JposConst.JPOS_SUE_POWER_ONLINE) && (powerState!= JposConst.JPOS_SUE_POWER_ONLINE));
        boolean poweringDown = ((change == JposConst.JPOS_SUE_POWER_OFF_OFFLINE) && (powerState!= JposConst.JPOS_SUE_POWER_OFF_OFFLINE));

        MsgLog.write("CherryKeyboardService::powerChangeOccurred) poweringUp = " + poweringUp + " poweringDown = " + poweringDown);

        // Reconnect handling runs only for open instances; every open instance is a listener, so
        // each one runs it for the same change.
        if(opened){
            try{
                if(poweringUp){
                    // The new handle replaces the shared one, and the key table is written again
                    // because the device was reopened.
                    int nRetVal = SL.openKeyBoard(m_szDeviceName);
                    MsgLog.write("CherryKeyboardService::powerChangeOccurred) SL.openKeyBoard("+ m_szDeviceName +") returns " + nRetVal);

                    if (nRetVal <= SUCCESS) {
                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.openKeyBoard() != SUCCESS, returned " + nRetVal);
                        throw new JposException (JposConst.JPOS_E_NOSERVICE, "Failed to openKeyboard!");
                    } else {
                        //We got a successful device handle so we need to write the
                        // keyboard config once more

                        m_iDeviceHandle = nRetVal;
                        // The counter goes up as with a fresh open, and a later close or
                        // power-down decrements it.
                        WriteKeyboardConfig();
                        //Making sure we're open the correct number of times..
                        iOpenRefCounter++;
                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) incrementing iOpenRefCounter to " + iOpenRefCounter);

                        // A claim that existed before the power loss is renewed with the stored
                        // claimTimeout.
                        if (claimed) {
                           // With -1 the claim is retried without a pause until it succeeds.
                           if (claimTimeout == -1) {
                                while (0 != SL.claimKeyboard(m_iDeviceHandle)) {
                                }
                                MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.claimKeyboard() == SUCCESS");
                            } else if (claimTimeout > 0 || claimTimeout == 0) {
                                Date date = new Date();
                            	long StartTime = date.getTime();
                              	Date CurDate = new Date();
                              	long diffTime=0, CurTime=0;
                              	// Keep claiming until it succeeds or the timeout has elapsed
                              	do {
                              	    if (0 == SL.claimKeyboard(m_iDeviceHandle)) {
                                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.claimKeyboard() == SUCCESS");
                                        break;
                                    }
                              	    CurDate = new Date();
                              	    CurTime = CurDate.getTime();
                              	    diffTime = CurTime - StartTime;
                              	}while(diffTime < claimTimeout);
                            }
                            // A stored timeout below -1 throws; the catch below logs it, and
                            // powerState keeps its old value.
                            if (claimTimeout < -1) {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid time out specified");
                            }
                        }
                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) powerState set to JPOS_PS_ONLINE");
                        powerState = JposConst.JPOS_PS_ONLINE;
                        }
                    }
                else if(poweringDown){
                    // A failed release throws; the catch logs it and skips the close and state
                    // change. claimed stays true, so the next power-up claims again.
                    if (claimed){
                        int retVal = SL.releaseKeyboard(m_iDeviceHandle);
                        if(SUCCESS != retVal) {
                            MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.releaseKeyboard() FAILED retVal = " + retVal);
                            throw new JposException(JposConst.JPOS_E_FAILURE,"POSKeyboard could not be released");
                        } else {
                            //Clear on Release
                            SL.clearKeyBoardInput(m_iDeviceHandle);
                            MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.releaseKeyboard() = SUCCESS");
                            }
                        }

                    // Only the last reference closes the shared handle, as in close.
                    if(iOpenRefCounter == 1) {
                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) SL.closeKeyBoard(" + m_iDeviceHandle + ")");
                        SL.closeKeyBoard(m_iDeviceHandle);
                        m_iDeviceHandle = 0x00;                        //Reset to default
                        }
                        // The counter goes down while opened stays true, and the next power-up
                        // increments it again.
                        if(iOpenRefCounter > 0) iOpenRefCounter--;
                        MsgLog.write("(CherryKeyboardService::powerChangeOccurred) deccrementing iOpenRefCounter to " + iOpenRefCounter);
                        MsgLog.write("CherryKeyboardService::powerChangeOccurred) powerState set to JPOS_PS_OFF_OFFLINE");
                        powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                    }
                }catch(JposException e) {
                    // Failures are only logged, so no exception reaches the caller from SL.
                    MsgLog.write(e.getMessage());
                }
            }

        // A status event is queued only for a real transition while enabled with PowerNotify on,
        // and it carries the incoming change code. This is checked whether or not the instance is
        // open.
        if((poweringUp || poweringDown) && deviceEnabled && (powerNotify == JposConst.JPOS_PN_ENABLED)) {
            StatusUpdateEvent e = new StatusUpdateEvent(this,change);
            MsgLog.write("CherryKeyboardService::powerChangeOccurred) m_EventQueue.addElement(StatusUpdateEvent e)");
            m_EventQueue.addElement(e);
            FlagChange();
        }

        MsgLog.write("CherryKeyboardService::powerChangeOccurred) leaving");
    }
}
