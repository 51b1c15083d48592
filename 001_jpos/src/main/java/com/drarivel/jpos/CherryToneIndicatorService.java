/*
 * Adapts a native service layer to the JavaPOS ToneIndicator interface. The constructor reads
 * configuration entries, loads the shared service layer once and starts a daemon thread running
 * run(). open() gets a device handle, which is shared through static fields by every instance, and
 * registers the instance as a listener for output-complete and error notifications. The nested
 * callbacks object passes service layer notifications to those listeners, which turn them into
 * JposEvents on a per-instance queue. The thread delivers queued events through the application's
 * EventCallbacks only while the device is claimed, enabled and not frozen. sound() and
 * soundImmediate() hand tone sequences to the service layer using the tone properties set
 * beforehand.
 */
package com.drarivel.jpos;

import java.util.Date;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * Each instance is also its own OutputCompleteListener and CherryErrorListener, so a single
 * service layer notification is fanned out to every open instance, and each one queues its own
 * event.
 */
public class CherryToneIndicatorService
	implements ToneIndicatorService113, OutputCompleteListener, CherryErrorListener, Runnable {
    /**
     * Loaded only while no instance is open and then shared by all instances, so every instance
     * talks to the same service layer object.
     */
    private static ServiceLayer SL;

    // Needed class variables for firing events
    private static Vector OutputCompleteListeners = new Vector();
    /**
     * Both listener vectors are static and shared by all instances. open() adds the instance and
     * close() removes it, always while holding the vector's own lock. The callbacks object
     * iterates them under the same lock.
     */
    private static Vector ErrorListeners = new Vector();

    // Miscellaneous class Variables
    private boolean opened = false;
    /**
     * Library path and name keep the literal "NULL" string when the configuration entry is absent,
     * and are passed on to LibraryLoader.getService as they are.
     */
    private String m_szLibPath = "NULL";
    private String m_szLibName = "NULL";

    /**
     * Filled by the listener methods and by powerChangeOccurred(), then drained by run();
     * release() empties it.
     */
    private Vector eventQueue;
    /**
     * Set by open() and used by run() and setDeviceEnabled() to deliver events, so events can only
     * be delivered after open() has stored it.
     */
    private EventCallbacks callbackObj;
    /**
     * Shown by checkHealth() for the interactive level; its buttonPressed value decides the result
     * text.
     */
    private InterActiveHealthDialog iahealthdlg;

    // open service count
    private static int iOpenRefCounter = 0;
    // device handle
    private static int m_iDeviceHandle = 0;
    /**
     * Passed to openToneIndicator both in open() and when powerChangeOccurred() reopens the device
     * after going offline.
     */
    private String m_szDeviceName = "NULL";

    /**
     * An instance field, so it is null in every new object and each constructed instance starts
     * its own event thread.
     */
    private Thread TIThread;
    /**
     * Set by stop(); run() checks it once per pass, so the thread ends within about one 500 ms
     * wait after close().
     */
    private boolean fThreadStop = false;

    /**
     * Service layer calls return 0 on success. openToneIndicator is the exception: it returns a
     * handle, and any value of 0 or less means failure.
     */
    final private int SUCCESS = 0;
    // Properties exposed by this JposService (See POS for J information)
    // -Properties changed by implementation
    private int capPowerReporting;
    private boolean capUpdateStatistics;
    private boolean capStatisticsReporting;
    /**
     * Static, so a claim made through one instance is seen by every instance. open() resets it to
     * false only for the first opener.
     */
    private static boolean claimed;
    private boolean deviceEnabled;
    private boolean freezeEvents;
    private int powerNotify;
    private int powerState;
    // state may not have a capability variable associated with it, but it
    // poses an interest
    private int state;
    // -Properties
    private String deviceServiceDescription;
    /**
     * Uses the UnifiedPOS encoding of major * 1000000 + minor * 1000 + build, so 1013000 reads as
     * version 1.13.0, matching ToneIndicatorService113.
     */
    private int deviceServiceVersion = 1013000;
    private String physicalDeviceDescription;
    private String physicalDeviceName;
    private String checkHealthText;

    /**
     * Tone durations and the inter-tone wait are in milliseconds per UnifiedPOS. They are only
     * stored here and are read when a sequence is built in sound(), soundImmediate() or a retry in
     * run().
     */
    private int m_Tone1Duration = 100;
    private int m_Tone2Duration = 100;
    private int m_InterToneWait = 50;

    /**
     * Hold the arguments of the last sequence that sound() submitted successfully, so that run()
     * can resubmit the same sequence when the application answers an error with retry.
     */
    private int m_InterSoundWait = 100;
    private int m_Cycles = 1;

    /**
     * When true, sound() submits with async flag 1 and marks the state busy; the state returns to
     * idle once an output-complete or error notification has been handled.
     */
    private boolean m_AsyncMode = false;
    /**
     * Refreshed from the service layer by getOutputID(); it is also the id handed to every
     * submitted sequence.
     */
    private int m_OutputID = 0;
    
    /**
     * Zero means no melody support, so both melody setters always throw and the melody getters
     * report fixed values.
     */
    private final int capMelody = 0;
    private final int melodyVolume = 100;

    /**
     * Reads the configuration entries, loads the shared service layer and starts the event thread.
     * Any failure, including a non-String property value, is wrapped as JPOS_E_NOSERVICE.
     */
    public CherryToneIndicatorService(JposEntry matchEntry) throws JposException {
        try {
            // Only a value equal to "true", ignoring case, turns on debug logging. Any other value
            // leaves the current setting unchanged.
            if (matchEntry.hasPropertyWithName("Debug")) {
                MsgLog.write("Property Debug Found");

                String tempStr = (String) matchEntry.getPropertyValue("Debug");
                MsgLog.write("Debug = " + tempStr);

                if (tempStr.equalsIgnoreCase("true")) {
                    MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }

            // Absent entries leave the "NULL" defaults in place; the values are read before the
            // library is loaded, which depends on them.
            if (matchEntry.hasPropertyWithName("LibPath")) {
                MsgLog.write("Property LibPath Found");
                m_szLibPath = (String) matchEntry.getPropertyValue("LibPath");
                MsgLog.write("LibPath" + " = " + m_szLibPath);
            }

            if (matchEntry.hasPropertyWithName("LibName")) {
                MsgLog.write("Property LibName Found");
                m_szLibName = (String) matchEntry.getPropertyValue("LibName");
                MsgLog.write("LibName" + " = " + m_szLibName);
            }

            if (matchEntry.hasPropertyWithName("Debug")) {
                MsgLog.write("Property Debug Found");

                String tempStr = (String) matchEntry.getPropertyValue("Debug");
                MsgLog.write("Debug = " + tempStr);

                if (tempStr.equalsIgnoreCase("true")) {
                    MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }

            if (matchEntry.hasPropertyWithName("DeviceName")) {
                MsgLog.write("Property DeviceName Found");
                m_szDeviceName = (String) matchEntry.getPropertyValue("DeviceName");
                MsgLog.write("m_szDeviceName = " + m_szDeviceName);
            }

            // The queue and dialog are created per instance, so events queued for one instance are
            // never seen by another.
            eventQueue = new Vector();
            iahealthdlg = new InterActiveHealthDialog();

            // The library is loaded and the callbacks registered only while no instance is open.
            // The callbacks object is an inner instance of the service created here, so power
            // notifications reach powerChangeOccurred() on this instance only.
            if (0 == iOpenRefCounter) {
                SL = LibraryLoader.getService(m_szLibName, m_szLibPath);
                SL.setToneIndicatorCallBackObject(new CherryToneIndicatorCallbacks());
            }

            // The priority is lowered after start(), so the thread briefly runs at its inherited
            // priority; the daemon flag lets the JVM exit without calling stop().
            if (TIThread == null) {
                MsgLog.write("Starting thread");
                TIThread = new Thread(this);
                // terminate thread when application terminates
                TIThread.setDaemon(true);
                TIThread.start();
                Thread.yield();
                // low priority, update is no time-crucial process
                TIThread.setPriority(Thread.MIN_PRIORITY);
            }
        } catch (Exception e) {
            // Caught as Exception, so errors from the library loader, the callbacks registration
            // and the thread start all surface as JPOS_E_NOSERVICE with the cause attached.
            MsgLog.write("Exception in ctor of CherryToneIndicatorService" + e);
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "ToneIndicator service could not be created", e);
        }
    }

    // Method
    // open()
    // Parameters
    // String logicalName
    // EventCallbacks cb
    // Returns
    // Throws
    // JposException
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        // Holds the device handle returned by openToneIndicator, not a status code.
        int iRetVal = 0;

        MsgLog.write("(CherryToneIndicatorService::open)" + "entering, " + "logicalName=" + logicalName);
        MsgLog.write("(CherryToneIndicatorService::open) entering!, this=" + this);
        MsgLog.write("(CherryToneIndicatorService::open) deviceEnabled = " + deviceEnabled);

        // **********************************************************
        // 
        // for test issues only
        // 
        // **********************************************************
        MsgLog.write("(CherryToneIndicatorService::open) freezeEvents = " + freezeEvents
            + ", claimed = " + claimed);

        MsgLog.write("(CherryToneIndicatorService::open) logicalName = " + logicalName);
        MsgLog.write("(CherryToneIndicatorService::open) iOpenRefCounter = " + iOpenRefCounter);

        // A second open() on the same instance is rejected. Opening another instance instead
        // shares the existing handle through the reference count.
        if (opened) {
            System.out.println("ToneIndicator already open");
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened"));
        }

        // Only the first opener talks to the service layer. Later openers just increment the count
        // and reuse the static handle, for example two instances opened in turn give a count of 2
        // and a single openToneIndicator call.
        if (iOpenRefCounter == 0) {
            MsgLog.write("Attempting to open Kbd");
            iRetVal = SL.openToneIndicator(m_szDeviceName);

            // Any handle of 0 or less is treated as a failed connection, and the count is left
            // unchanged so a later open() tries again.
            if (iRetVal <= 0) {
                MsgLog.write("SL.openToneIndicator() != SUCCESS");
                throw (new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to establish connection!"));
            }
            m_iDeviceHandle = iRetVal;
            MsgLog.write("(CherryToneIndicatorService::open) successfully opened service layer for Keyboard"
                + iOpenRefCounter);
            MsgLog.write("(CherryToneIndicatorService::open) m_iDeviceHandle = " + m_iDeviceHandle);

            opened = true;
            iOpenRefCounter++;
            // the first open: no other instance holds the claim
            claimed = false;
            MsgLog.write("SL.openToneIndicator() == SUCCESS");
        }else{
            // A later opener leaves the static claimed flag as it is, so a claim held by an
            // earlier instance stays visible to this one.
            opened = true;
            iOpenRefCounter++;
        }
        // From here on, output-complete and error notifications from the service layer reach this
        // instance through the callbacks object.
        synchronized (OutputCompleteListeners) {
            OutputCompleteListeners.addElement(this);
        }
        synchronized (ErrorListeners) {
            ErrorListeners.addElement(this);
        }
        // The application's callbacks are replaced on every open(), and queued events are
        // delivered through them by run().
        callbackObj = cb;

        // Properties are reset on every open(). Standard power reporting is what lets
        // setPowerNotify() accept JPOS_PN_ENABLED and setDeviceEnabled() fire the power-online
        // event.
        capPowerReporting = JposConst.JPOS_PR_STANDARD;
        capStatisticsReporting = false;
        capUpdateStatistics = false;

        powerNotify = JposConst.JPOS_PN_DISABLED;
        deviceEnabled = false;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        freezeEvents = false;
        checkHealthText = "";
        deviceServiceDescription = ("Acme JPOS ToneIndicator Device Service "
            + "Copyright(c) 2003-2011 Example Corp");
        physicalDeviceDescription = "Acme ToneIndicator-Device (AP-Keyboard)";
        physicalDeviceName = "POS ToneIndicator";
        // An open device starts idle; sound() in async mode moves it to busy and the error
        // listener moves it to error.
        state = JposConst.JPOS_S_IDLE;

        MsgLog.write("(CherryToneIndicatorService::open)" + "leaving!");
    }

    // Method
    // close()
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // JposException
    public void close() throws JposException {
        // Runs even on an instance that was never opened, because the opened flag is not checked
        // here.
        MsgLog.write("(CherryToneIndicatorService::close) entering!, this=" + this);
        MsgLog.write("(CherryToneIndicatorService::close) deviceEnabled = " + deviceEnabled);

        // **********************************************************
        // 
        // for test issues only
        // 
        // **********************************************************
        MsgLog.write("(CherryToneIndicatorService::close) freezeEvents = " + freezeEvents
            + ", claimed = " + claimed);

        try {
            // The device is disabled first, so the listener methods stop queuing events for this
            // instance while it is being closed.
            deviceEnabled = false;

            // If the release fails, the claim flag is still cleared before throwing. Because the
            // throw happens before the listeners are removed and the count is decremented, the
            // instance stays registered on that path.
            if (claimed == true) {
                if (SUCCESS != SL.releaseToneIndicator(m_iDeviceHandle)) {
                    claimed = false;
                    throw (new JposException(JposConst.JPOS_E_FAILURE, "Failed to release the ToneIndicator"));
                }
                MsgLog.write("SL.releaseToneIndicator() == SUCCESS");
                claimed = false;

            }
            // The state becomes closed while the static handle may still be in use by other open
            // instances.
            state = JposConst.JPOS_S_CLOSED;
            opened = false;
            MsgLog.write(
                "(CherryToneIndicatorService::close) iOpenRefCounter == "
                    + iOpenRefCounter);

            // Removing the instance from both vectors stops service layer notifications from
            // reaching its queue.
            synchronized (OutputCompleteListeners) {
                OutputCompleteListeners.removeElement(this);
            }
            synchronized (ErrorListeners) {
                ErrorListeners.removeElement(this);
            }

            // Only the last remaining opener closes the device at the service layer and resets the
            // shared handle. With two open instances, the first close() only takes the count from
            // 2 to 1.
            if (iOpenRefCounter == 1) {
                MsgLog.write("(CherryToneIndicatorService::close) remove Keyboard from service layer!");
                SL.closeToneIndicator(m_iDeviceHandle);
                m_iDeviceHandle = 0;
            }

            // The guard keeps the count from going negative when close() runs on an instance whose
            // open() never incremented it.
            if (iOpenRefCounter > 0) {
                iOpenRefCounter--;
            }
            // Ends this instance's event thread; a closed instance cannot be reopened with working
            // event delivery, because the constructor alone starts the thread.
            stop();
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
        	// Non-JPOS exceptions are logged and swallowed, so close() returns normally even if
        	// the service layer call failed.
        	MsgLog.write("(CherryToneIndicatorService::close)" +
        			" ERROR => we caught an exception!, this=" + this);
            System.out.println("Exception while closing Kbd" + e);
        }
        MsgLog.write("(CherryToneIndicatorService::close) leaving, this=" + this);
    }

    // Method
    // checkHealth()
    // Parameters
    // int level
    // Returns
    // nothing
    // Throws
    // JposException
    public void checkHealth(int level) throws JposException {

        // Requires only the local enabled flag, which setDeviceEnabled() sets and which can only
        // be set while claimed.
        if (deviceEnabled == false) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device must be enabled before checking health"));
        }

        // The internal level always reports success without calling the service layer. Any other
        // level except interactive throws JPOS_E_ILLEGAL.
        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
                checkHealthText = "Internal Hcheck: Successful";
                break;

            case JposConst.JPOS_CH_INTERACTIVE:
                // The result is read from buttonPressed right after setVisible(true) returns; only
                // the exact value "OK" counts as a pass.
                iahealthdlg.setTitle("ToneIndicator Device Health Check Dialog");
                iahealthdlg.setVisible(true);
                if (iahealthdlg.buttonPressed.equals("OK")) {
                    checkHealthText = "Inter Active Hcheck: Successful";
                } else {
                    checkHealthText = "Inter Active Hcheck: Failed";
                }
                break;
            default:
                throw (new JposException(JposConst.JPOS_E_ILLEGAL, "the specified level is " + "not supported by device service"));
        }
    }

    // Method
    // finalize()
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // Throwable
    protected void finalize() throws Throwable {
        // Only logs and then delegates, so device resources are released only by close(), not by
        // garbage collection.
        try {
            MsgLog.write("(CherryToneIndicatorService::finalize) entering!, this=" + this);
        } catch (Exception e) {
            MsgLog.write("Exception in finalize() " + e);
        }

        MsgLog.write("(CherryToneIndicatorService::finalize) calling super.finalize()!");
        super.finalize();

        MsgLog.write("(CherryToneIndicatorService::finalize) leaving!, this=" + this);
    }

    // Method
    // claim()
    // Parameters
    // int timeout
    // Returns
    // nothing
    // Throws
    // JposException
    public void claim(int timeout) throws JposException {
        // Timeout of -1 retries until the claim succeeds, 0 or more retries until the time is up,
        // and anything below -1 is rejected.
        MsgLog.write("(CherryToneIndicatorService::claim) entering!, this=" + this);

        MsgLog.write("(CherryToneIndicatorService::claim) deviceEnabled = " + deviceEnabled);

        // **********************************************************
        // 
        // for test issues only
        // 
        // **********************************************************
        MsgLog.write("(CherryToneIndicatorService::claim) freezeEvents = " + freezeEvents
            + ", claimed = " + claimed);
        MsgLog.write("(CherryToneIndicatorService::claim) New value for timeout =" + timeout);

        // Not opened is reported as JPOS_E_CLOSED here, whereas release() reports the same case as
        // JPOS_E_ILLEGAL.
        if (opened == false) {
            throw (new JposException(JposConst.JPOS_E_CLOSED, "device not opened"));
        }

        // The flag is static, so a claim held through another instance also makes this call throw
        // JPOS_E_CLAIMED.
        if (claimed == true) {
            throw (new JposException(JposConst.JPOS_E_CLAIMED, "Device is already claimed"));
        }

        // Polls the service layer every 10 ms with no upper bound, so this call can block forever
        // if the device never becomes free.
        if (timeout == -1) {
            // Do it til we get it...
            while (true) {
                if (SL.claimToneIndicator(m_iDeviceHandle) == SUCCESS) {
                    claimed = true;
                    break;
                }

                try {
                    // A sleep interrupted early is ignored, and the loop simply polls again.
                    Thread.currentThread().sleep(10);
                } catch (Exception e) {
                }
            }

            MsgLog.write("(ToneIndicator::claim) Successful");
            MsgLog.write("(ToneIndicator::claim) leaving!");
            return;
        }

        // The do-while tries at least once even for timeout 0. For example, with timeout 25,
        // attempts are made at about 0, 10 and 20 ms, then the elapsed time reaches 25 or more and
        // the loop ends.
        if ((timeout > 0) || (timeout == 0)) {

            Date date = new Date();
            long StartTime = date.getTime();

            Date CurDate = new Date();
            long diffTime = 0;
            long CurTime = 0;

            MsgLog.write("StartTime " + StartTime);
            // Elapsed time is measured from the wall clock via Date, so a clock change during the
            // wait lengthens or shortens it.
            do {
                if (SL.claimToneIndicator(m_iDeviceHandle) == SUCCESS) {
                    claimed = true;
                    MsgLog.write("(ToneIndicator::claim) Successful");
                    MsgLog.write("(ToneIndicator::claim) leaving!");
                    return;
                }
                try {
                    Thread.currentThread().sleep(10);
                } catch (Exception e) {
                }
                CurDate = new Date();
                CurTime = CurDate.getTime();
                diffTime = CurTime - StartTime;

            } while (diffTime < timeout);

            MsgLog.write("CurTime = " + CurTime + " diffTime = "
                + diffTime);

            if (claimed == true) {
                MsgLog.write("(ToneIndicator::claim) leaving!");
                return;
            }

            // Every success path inside the loop returns, so reaching this line means each attempt
            // failed within the time limit.
            throw (new JposException(JposConst.JPOS_E_TIMEOUT, "another device has claimed"));
        }

        // Only values below -1 get here, because -1 and every value of 0 or more have already
        // returned or thrown.
        if (timeout < -1) {
            MsgLog.write("(ToneIndicator::claim) we are going to throw an exception, "
                + "because an invalid time out was specified");
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid time out specified"));
        }

        MsgLog.write("(CherryToneIndicatorService::claim) leaving!, this=" + this);
    }

    // Method
    // release
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // JposException
    public void release() throws JposException {
        MsgLog.write("(CherryToneIndicatorService::release) entering!, this=" + this);

        MsgLog.write("(CherryToneIndicatorService::release) deviceEnabled = " + deviceEnabled);

        // **********************************************************
        // 
        // for test issues only
        // 
        // **********************************************************
        MsgLog.write("(CherryToneIndicatorService::release) freezeEvents = " + freezeEvents
            + ", claimed = " + claimed);

        // Both checks must pass before the service layer is asked to release the device.
        if (opened == false) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device not open"));
        }

        if (claimed == false) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device was not claimed"));
        }

        // Queued events are discarded only after a successful release, so events pending from the
        // claimed period are never delivered. A failed release keeps the queue and the claim.
        if (SUCCESS == SL.releaseToneIndicator(m_iDeviceHandle)) {
            // the event thread holds this lock while it walks the queue
            synchronized (this) {
                eventQueue.removeAllElements();
            }

            // Releasing also disables the device, as setDeviceEnabled() requires a claim.
            if (deviceEnabled == true) {
                deviceEnabled = false;
            }

            if (claimed == true) {
                claimed = false;
            }
            MsgLog.write("(CherryToneIndicatorService::release) leaving!, this=" + this);
            return;
        }

        throw (new JposException(JposConst.JPOS_E_FAILURE, "device could not be released"));
    }

    // Method
    // directIO()
    // Parameters
    // int command
    // int[] data
    // Object object
    // Returns
    // Throws
    // JposException
    public void directIO(int command, int[] data, Object object) throws JposException {
        // DirectIO is not offered, so any command throws.
        throw (new JposException(JposConst.JPOS_E_ILLEGAL, "directIO not supported."));
    }

    // Method
    // clearInput()
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // JposException
    public void clearInput() throws JposException {
    }

    // Method
    // clearInputProperties()
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // JposException
    public void clearInputProperties() throws JposException {
    }

    // Method
    // clearOutput()
    // Parameters
    // none
    // Returns
    // nothing
    // Throws
    // JposException
    public void clearOutput() throws JposException {
        // Clears pending output at the service layer and returns to idle. Any failure there is
        // reported as JPOS_E_ILLEGAL rather than JPOS_E_FAILURE.
        try {
            SL.clearToneIndicatorOutput(m_iDeviceHandle);
            state = JposConst.JPOS_S_IDLE;
        } catch (Exception e) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "clearOutput"));
        }
    }

    // **********************************************************************
    // PROPERTY SETTER AND GETTER METHODS STARTS HERE
    // **********************************************************************
    // Property
    // getCheckHealthText()
    // Access
    // get
    // Type
    // String
    // Description
    // returns a string of data
    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }

    // Property
    // getPhysicalDeviceDescription()
    // Access
    // get
    // Type
    // String
    // Description
    // returns a string of data
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    // Property
    // getPhysicalDeviceName()
    // Access
    // get
    // Type
    // String
    // Description
    // returns a string of data
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    // Property
    // getFreezeEvents()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    // Property
    // setFreezeEvents()
    // Access
    // Set
    // Type
    // boolean
    // Description
    // sets a boolean of data
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        // Freezing only gates delivery in run(); events keep being queued while frozen and are
        // delivered after unfreezing.
        if (opened == false) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened"));
        }

        if (this.freezeEvents != freezeEvents) {
            this.freezeEvents = freezeEvents;
        }
    }

    // Property
    // setDeviceEnabled()
    // Access
    // Set
    // Type
    // boolean
    // Description
    // sets a boolean of data
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        // Enabling and disabling both need the claim, which may have been taken through another
        // instance because the flag is static.
        if (claimed == false) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device must be claimed before enabled"));
        }

        if (this.deviceEnabled != deviceEnabled) {
            this.deviceEnabled = deviceEnabled;

            // The power-online event goes straight to the application here rather than through the
            // queue, and only when the device changes from disabled to enabled.
            if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting != JposConst.JPOS_PR_NONE)
                && (deviceEnabled == true)) {
                callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
            }
        } else {
            MsgLog.write("(CherryToneIndicatorService::setDeviceEnabled)" + " deviceEnabled is already "
                + this.deviceEnabled);
        }
    }

    // Property
    // getClaimed()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getClaimed() throws JposException {
        return claimed;
    }

    // Property
    // getDataEventEnabled()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getDataEventEnabled() throws JposException {
        // Data events are not used by a tone indicator; the setter ignores its argument and the
        // getter always reports false.
        return false;
    }

    // Property
    // setDataEventEnabled()
    // Access
    // Set
    // Type
    // boolean
    // Description
    // sets a boolean of data
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
    }

    // Property
    // getDeviceEnabled()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    // Property
    // getDeviceServiceDescription()
    // Access
    // get
    // Type
    // String
    // Description
    // returns a string of data
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    // Property
    // getDeviceServiceVersion()
    // Access
    // get
    // Type
    // int
    // Description
    // returns a int of data
    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    // Property
    // resetStatistics()
    // Access
    // Type
    // String
    // Description
    public void resetStatistics(String statisticsBuffer) throws JposException {
        MsgLog.write("(CherryToneIndicatorService::resetStatistics) entering!");

        MsgLog.write("(CherryToneIndicatorService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        // All three statistics methods always throw, consistent with both statistics capabilities
        // being set to false in open().
        throw (new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false."));
    }

    // Property
    // retrieveStatistics
    // Access
    // Type
    // String
    // Description
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        MsgLog.write("(CherryToneIndicatorService::retrieveStatistics) entering!");

        MsgLog.write("(CherryToneIndicatorService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        throw (new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false."));
    }

    // Property
    // updateStatistics
    // Access
    // Type
    // String
    // Description
    public void updateStatistics(String statisticsBuffer) throws JposException {
        MsgLog.write("(CherryToneIndicatorService::updateStatistics) entering!");

        MsgLog.write("(CherryToneIndicatorService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
        throw (new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false."));
    }

    // Property
    // getCapPowerReporting()
    // Access
    // get
    // Type
    // int
    // Description
    // returns a int of data
    public int getCapPowerReporting() throws JposException {
        return capPowerReporting;
    }

    // Property
    // getCapStatisticsReporting()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getCapStatisticsReporting() throws JposException {
        return capStatisticsReporting;
    }

    // Property
    // getCapUpdateStatistics()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getCapUpdateStatistics() throws JposException {
        return capUpdateStatistics;
    }

    // Property
    // getCapUpdateFirmware()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getCapUpdateFirmware() throws JposException {
        // Firmware capabilities are fixed at false, and updateFirmware() and
        // compareFirmwareVersion() always throw JPOS_E_ILLEGAL.
        return false;
    }

    // Property
    // getCapCompareFirmwareVersion()
    // Access
    // get
    // Type
    // boolean
    // Description
    // returns a boolean of data
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false;
    }

    // Property
    // Access
    // Type
    // int
    // Description
    // returns an int of data
    public int getPowerNotify() throws JposException {
        return powerNotify;
    }

    // Property
    // Access
    // Type
    // int
    // Description
    // returns an int of data
    public void setPowerNotify(int powerNotify) throws JposException {
        // The power notify setting can only change while disabled, and enabling it needs power
        // reporting capability, which open() sets to standard.
        if (deviceEnabled == true) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL, "device is in enabled state"));
        }
        if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting == JposConst.JPOS_PR_NONE)) {
            throw (new JposException(JposConst.JPOS_E_ILLEGAL,
                "power spply notification is enabled but "
                    + "device does not have power reporting capability"));
        }
        this.powerNotify = powerNotify;
    }

    // Property
    // Access
    // Type
    // int
    // Description
    // returns an int of data
    public int getPowerState() throws JposException {
        // Reports unknown unless power reporting is possible, notification is enabled and the
        // device is enabled. Only then is the service layer queried.
        if (capPowerReporting == JposConst.JPOS_PR_NONE) {
            // returns unknown if power reporting capability is not present
            return JposConst.JPOS_PS_UNKNOWN;
        }
        if (powerNotify == JposConst.JPOS_PN_DISABLED) {
            // returns unknown if power reporting capability is disabled
            return JposConst.JPOS_PS_UNKNOWN;
        }
        if (deviceEnabled == false) {
            // returns unknown if power reporting capability is present
            // and its not in enabled state
            return JposConst.JPOS_PS_UNKNOWN;
        }

        // A result of 0 means online. Any other value reports offline and also puts the state into
        // error, which the listener methods check before queuing events.
        if (SL.getKeylockPowerState(m_iDeviceHandle) == 0) {
            powerState = JposConst.JPOS_PS_ONLINE;
        } else {
            powerState = JposConst.JPOS_PS_OFFLINE;
            state = JposConst.JPOS_S_ERROR;
        }

        return powerState;
    }

    // **********************************************************************
    // PROPERTY SETTER AND GETTER METHODS ENDS HERE
    // **********************************************************************

    // Method
    // updateFirmware()
    // Parameters
    // String sFile
    // Returns
    // nothing
    // Throws
    // JposException
    public void updateFirmware(String sFile) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    // Method
    // compareFirmwareVersion()
    // Parameters
    // String firmwareFileName
    // int[] result
    // Returns
    // nothing
    // Throws
    // JposException
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }

    // Method
    // deleteInstance()
    // Parameters
    // nothing
    // Returns
    // nothing
    // Throws
    // nothing
    public void deleteInstance() {
    }

    // *** ToneIndicator Specific Method and Properties***
    public int getOutputID() throws JposException {
        try {
            // Any exception from the service layer leaves the last known id in place, so the
            // previous value is returned.
            m_OutputID = SL.getToneIndicatorOutputId(m_iDeviceHandle);
        } catch (Exception e) {
        }
        return m_OutputID;
    }

    public boolean getAsyncMode() throws JposException {
        return m_AsyncMode;
    }

    public void setAsyncMode(boolean newVal) throws JposException {
        // Taken into account only by later sound() calls; a sequence already submitted keeps its
        // mode.
        m_AsyncMode = newVal;
    }

    
    public int getInterToneWait() throws JposException {
        return m_InterToneWait;
    }

    public void setInterToneWait(int newVal) throws JposException {
        // Setters accept any value without range checks; the values go unchanged to the service
        // layer on the next sound().
        m_InterToneWait = newVal;
    }

    
    public int getTone1Duration() throws JposException {
        return m_Tone1Duration;
    }

    public void setTone1Duration(int newVal) throws JposException {
        m_Tone1Duration = newVal;
    }

    public int getTone2Duration() throws JposException {
        return m_Tone2Duration;
    }
                                     
    public void setTone2Duration(int newVal) throws JposException {
        m_Tone2Duration = newVal;
    }

    public int getTone1Volume() throws JposException {
        // Volume and pitch are not supported: the getters return 0, the setters ignore their
        // argument and both capabilities report false.
        return 0;
    }

    public void setTone1Volume(int newVal) throws JposException {
    }

    public int getTone2Volume() throws JposException {
        return 0;
    }

    public void setTone2Volume(int newVal) throws JposException {
    }

    public int getTone1Pitch() throws JposException {
        return 0;
    }

    public void setTone1Pitch(int newVal) throws JposException {
    }

    public int getTone2Pitch() throws JposException {
        return 0;
    }

    public void setTone2Pitch(int newVal) throws JposException {
    }

    public boolean getCapVolume() throws JposException {
        return false;
    }

    public boolean getCapPitch() throws JposException {
        return false;
    }

    public int getState() throws JposException {
        // TODO state machine
        return state;
    }

    public void soundImmediate() throws JposException {
        // Needs only the enabled flag. Pending output is cleared first so the immediate tone is
        // not queued behind it.
        if (false == deviceEnabled) {
            throw (new JposException(JposConst.JPOS_E_DISABLED, "Device needs to be enabled for soundImmediate."));
        }
        try {
            SL.clearToneIndicatorOutput(m_iDeviceHandle);
            // Submits one synchronous cycle with no inter-sound wait. The service layer result is
            // ignored and exceptions are swallowed, so a failed tone is silent to the caller.
            SL.AddToneInidicatorSequence(
                m_iDeviceHandle,
                0,
                1,
                m_Tone1Duration,
                m_Tone2Duration,
                m_InterToneWait,
                0,
                m_OutputID);
        } catch (Exception e) {
        }
    }

    public void sound(int aiCycles, int aiInterSoundWait) throws JposException {
        // Needs only the enabled flag, so sound() works with the claim held through any instance.
        if (false == deviceEnabled) {
            throw (new JposException(JposConst.JPOS_E_DISABLED, "Device needs to be enabled for sound."));
        }

        try {
            // The async flag passed to the service layer is 0 for synchronous and 1 for
            // asynchronous mode.
            int iAsync = 0; // no async mode

            // Async mode marks the device busy before submitting. Synchronous mode rejects
            // JPOS_FOREVER and any count of zero or less, because a synchronous call could never
            // end for an endless sequence.
            if (m_AsyncMode) {
                iAsync = 1;
                state = JposConst.JPOS_S_BUSY;
            } else if ((aiCycles == JposConst.JPOS_FOREVER) || (aiCycles <= 0)) {
                // Thrown inside the try but passed through unchanged by the first catch, so the
                // state stays as it was.
                throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Cycles = JPOS_FOREVER and AsyncMode = FALSE"));
            }

            // For example, sound(3, 200) in synchronous mode submits async flag 0, 3 cycles, both
            // tone durations, the inter-tone wait and a 200 ms wait between cycles.
            if (SUCCESS != SL.AddToneInidicatorSequence(
                m_iDeviceHandle,
                iAsync,
                aiCycles,
                m_Tone1Duration,
                m_Tone2Duration,
                m_InterToneWait,
                aiInterSoundWait,
                m_OutputID)) {
                // A non-zero result becomes an unchecked exception, so the generic catch below
                // turns it into JPOS_E_FAILURE and resets the state.
                throw new IllegalStateException("the tone sequence was refused");
            }

            // remember for error recovery
            m_Cycles = aiCycles;
            // Stored only after the service layer accepted the sequence, so a retry in run()
            // repeats the last accepted sequence.
            m_InterSoundWait = aiInterSoundWait;

        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            // Undoes the busy state set above for async mode, so a failed submission does not
            // leave the device looking busy.
            state = JposConst.JPOS_S_IDLE;
            throw new JposException(JposConst.JPOS_E_FAILURE, "the tone sequence could not be sounded", e);
        }
    }

    /**	
     * Receives the service layer callbacks and forwards output complete
     * and error notifications to the registered listeners.
     */
    protected class CherryToneIndicatorCallbacks implements CherryEventCallBacks {
        /**
         * Keyboard, keylock and MSR notifications are ignored because this service handles only
         * tone output.
         */
        public void fireKeyboardEvent() {
        }
        public void fireKeylockEvent() {
        }
        public void fireMsrEvent() {
        }
        /**
         * Goes to the service instance that created this callbacks object in its constructor.
         */
        public void firePowerEvent(int state) {
            powerChangeOccurred(state);
        }

        /**
         * Every registered instance gets the id; each one decides in OutputCompleteEventOccured()
         * whether to queue an event.
         */
        public void fireOutputCompleteEvent(int aiOutputId) {
            MsgLog.write("CherryToneIndicatorCallbacks: " + "fireOutputCompleteEvent()");
            synchronized (OutputCompleteListeners) {
                // The vector's lock is held while listeners run, so open() and close() on other
                // instances wait until the fan-out has finished.
                for (int indx = 0; indx < OutputCompleteListeners.size(); indx++) {
                    ((OutputCompleteListener) OutputCompleteListeners.elementAt(indx)).OutputCompleteEventOccured(
                        aiOutputId);
                }
            }
        }

        /**
         * The locus and error codes are dropped: each listener builds its own fixed ErrorEvent.
         */
        public void fireErrorEvent (int iErrorLocus, int iErrorCode, int iExtErrorCode){
            MsgLog.write("CherryToneIndicatorCallbacks: " + "fireErrorEvent()");
            synchronized (ErrorListeners) {
                for (int indx = 0; indx < ErrorListeners.size(); indx++) {
                    ((CherryErrorListener) ErrorListeners.elementAt(indx)).ErrorEventOccured();
                }
            }
        }
    };


    /**
     * Synchronized on the instance, which release() also locks before emptying the queue.
     * wait(500) gives up the lock, so release() can get in while the thread is waiting.
     */
    public synchronized void run() {
        MsgLog.write("CherryToneIndicatorService::run");
        while (!fThreadStop) { // could also loop forever in case of daemon thread
            // at most one event is fired per cycle; unknown events are dropped
            for (int n = 0; n < eventQueue.size(); n++) {
                // as long as event stored in queue, fire except freeze/disable
                if (!(claimed & deviceEnabled & (!freezeEvents))) {
                    // When delivery is blocked, every index is skipped and all events stay queued
                    // until the next pass.
                    continue;
                }
                MsgLog.write("CherryToneIndicatorService::run, events enabled ");
                JposEvent jev = (JposEvent) (eventQueue.get(n));
                Class cl = jev.getClass();
                MsgLog.write(
                    "CherryToneIndicatorService::run, events enabled event name = " + cl.getName());
                // Matching is by exact class name, so a subclass of these event types falls
                // through to the dropping branch.
                if (cl.getName().equals("jpos.events.StatusUpdateEvent")) {
                    callbackObj.fireStatusUpdateEvent((StatusUpdateEvent) jev);
                    eventQueue.removeElementAt(n);
                    break;
                } else if (cl.getName().equals("jpos.events.OutputCompleteEvent")) {
                    callbackObj.fireOutputCompleteEvent((OutputCompleteEvent) jev);
                    eventQueue.removeElementAt(n);
                    break;
                 } else if (cl.getName().equals("jpos.events.ErrorEvent")) {
                    callbackObj.fireErrorEvent((ErrorEvent) jev);
                    eventQueue.removeElementAt(n);

                    // The application may change the error response in its error listener; only a
                    // retry answer resubmits the stored sequence, always in async mode, and its
                    // result is not checked.
                    if (((ErrorEvent) jev).getErrorResponse() == JposConst.JPOS_ER_RETRY ) {
                        SL.AddToneInidicatorSequence(
                            m_iDeviceHandle,
                            1,
                            m_Cycles,
                            m_Tone1Duration,
                            m_Tone2Duration,
                            m_InterToneWait,
                            m_InterSoundWait,
                            m_OutputID);
                    }

                    // Both the retry and clear answers return the state to idle, which lets the
                    // listener methods queue events again.
                    state = JposConst.JPOS_S_IDLE;
                    break;
                } else {
                    // No break here, so the loop goes on looking for a deliverable event in the
                    // same pass.
                    eventQueue.removeElementAt(n);
                }

            } // for loop
            try {
                // Nothing calls notify() on this object, so the thread wakes only after the 500 ms
                // timeout; a queued event can wait up to that long.
                this.wait(500);
                // can be interrupted with notify() or interrupt()
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only raises the flag and drops the reference; the thread finishes after its current wait and
     * does not need to be joined.
     */
    public void stop() {
        MsgLog.write("stop()");
        fThreadStop = true;
        TIThread = null;
    }

    /**	
     * This method is called to alert the application of a power status change.
     * @param change new powerstate
     */
    public void powerChangeOccurred(int change) {
        // Changes take effect only while power notification and the device are both enabled;
        // otherwise the notification is ignored and the power state keeps its old value.
        MsgLog.write("CherryToneIndicatorService::powerChange: " + change);

        // Only the online and off-offline changes are acted on, and each only when it differs from
        // the current power state, so a repeated notification queues no duplicate event.
        if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (deviceEnabled == true)) {
            // Coming back online reopens and claims the device only when the previous state was
            // known, which after an offline change means the device had been closed.
            if (change == JposConst.JPOS_SUE_POWER_ONLINE && powerState != JposConst.JPOS_PS_ONLINE) {
                MsgLog.write("Changing State to Online");
                // the device was closed only if it went offline; after open the power state is unknown
                int nRetVal = powerState != JposConst.JPOS_PS_UNKNOWN ? SL.openToneIndicator(m_szDeviceName) : 0;
                powerState = JposConst.JPOS_PS_ONLINE;

                // On a successful reopen the new handle replaces the shared one and the count is
                // increased to match the decrement made when going offline.
                if (nRetVal > 0) {
                    m_iDeviceHandle = nRetVal;
                    iOpenRefCounter++;
                    SL.claimToneIndicator(m_iDeviceHandle);
                    MsgLog.write("reopend and claimed");
                }

                StatusUpdateEvent e = new StatusUpdateEvent(this, change);
                eventQueue.addElement(e);
                // Fire an Event that the state has Changed 

            } else if (change == JposConst.JPOS_SUE_POWER_OFF_OFFLINE && powerState != JposConst.JPOS_PS_OFF_OFFLINE) {
                // The status event is queued before the device is closed, and run() delivers it
                // later if the device is still claimed and enabled.
                MsgLog.write("Changing State to Offline");
                powerState = JposConst.JPOS_PS_OFF_OFFLINE;

                StatusUpdateEvent e = new StatusUpdateEvent(this, change);
                eventQueue.addElement(e);
                // Pending output is cleared and the device closed at the service layer. The count
                // is reduced even though the instance itself stays open.
                SL.clearToneIndicatorOutput(m_iDeviceHandle);
                SL.closeToneIndicator(m_iDeviceHandle);
                iOpenRefCounter--;

                MsgLog.write("Closed");
                // fire "Changed too Offline"
            }
        }
        MsgLog.write("(CherryToneIndicatorService::powerChange) leaving");
    }

    

	/* (non-Javadoc)
	 * @see com.drarivel.jpos.OutputCompleteListener#OutputCompleteEventOccured(int)
	 */
	public void OutputCompleteEventOccured(int aiOutputId) {
        // Called on every open instance from the callbacks fan-out; the event is queued only if
        // this instance is enabled and not in error.
        MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) entering!, this=" + this);
        try {
            //  are device enabled and do we have an event
            if (deviceEnabled && (state != JposConst.JPOS_S_ERROR)) {
                // Queued rather than fired directly, so the application receives it on the event
                // thread subject to claim, enable and freeze.
                OutputCompleteEvent jev = new OutputCompleteEvent(this, aiOutputId);
                eventQueue.addElement(jev);
                // Output has completed, so a busy state set by an async sound() returns to idle.
                state = JposConst.JPOS_S_IDLE;
            }
        } catch (Exception e) {
            MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) Caught an exception, this=" + this);
            System.out.println("In CherryToneIndicatorService's " + "ToneIndicator::OutputCompleteEventOccurred():" + e);
        }
        MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) leaving!, this=" + this);
    }
	
    // CherryErrorListener
	public void ErrorEventOccured()
	{
		MsgLog.write("(ToneIndicator::ErrorEventOccurred) entering!, this=" +
				this);
		
		try {
			// The error-state guard queues at most one error event until run() handles it and
			// returns the state to idle; output-complete notifications are ignored meanwhile.
			if ( deviceEnabled && (state != JposConst.JPOS_S_ERROR) )
			{
				state = JposConst.JPOS_S_ERROR;
				// Built with a fixed JPOS_E_ILLEGAL code, output locus and a default clear
				// response; run() resubmits the last sequence only if the application changes the
				// response to retry.
				ErrorEvent jev = new ErrorEvent(this, JposConst.JPOS_E_ILLEGAL, 
						0, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR );
				eventQueue.addElement(jev);
			}
		} catch(Exception e) {
			MsgLog.write("(ToneIndicator::ErrorEventOccurred) Caught an exception, " +
					"this="+ this);		
			System.out.println("In CherryToneIndicatorService's "+
					"ToneIndicator::ErrorEventOccurred():"+e);	
		}	

		MsgLog.write("(ToneIndicator::ErrorEventOccurred) leaving!, this=" +
				this);
	}

	public int getCapMelody() throws JposException
    {
        // Both melody getters return the zero capability value.
        return capMelody;
    }
	public int getMelodyType() throws JposException
    {
        return capMelody;
    }
	
	public void setMelodyType(int melodyType) throws JposException{
		// The capability is the constant 0, so this check always throws and the argument is never
		// stored.
		if(capMelody == 0){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapMelody is Zero");
		}
	}
	
	public int getMelodyVolume() throws JposException{
		return melodyVolume;
	}
	
	/**
	 * Always throws for the same reason, and getMelodyVolume() keeps returning the constant 100.
	 */
	public void setMelodyVolume(int melodyVolume) throws JposException{
		if(capMelody == 0){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapMelody is Zero");
		}
	}
}
