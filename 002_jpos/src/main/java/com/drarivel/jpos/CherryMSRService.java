/*
 * Implements a JavaPOS magnetic stripe reader service whose card swipes arrive through the inner
 * callback class, which calls msrDataOccurred on each registered listener. msrDataOccurred strips
 * a leading error-code byte from each track, then fires a DataEvent at once, queues the tracks in
 * eventQueue while events are disabled or frozen, or queues ErrorEvent entries. A daemon worker
 * thread in waitForFlagChange sleeps on this object's monitor until FlagChange is called, then
 * delivers queued entries while the device is claimed, enabled and not frozen. The static counter,
 * SL, device handle and listener list are shared by all instances; open must precede claim, and
 * claim must precede enabling.
 */
package com.drarivel.jpos;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService110;

public class CherryMSRService implements MSRService110, MsrListener, PowerListener, Runnable {
   //Static varriables
   private static int iOpenRefCounter = 0;
   /**
    * Shared by every instance; the constructor assigns it only while iOpenRefCounter is 0, so an
    * instance built while another is open reuses the existing SL and its registered callback
    * object.
    */
   private static ServiceLayer SL = null;
   /**
    * Listeners that the inner callback class notifies; every add, remove and notification
    * synchronizes on this vector. Because it is static, one swipe reaches msrDataOccurred on every
    * open instance.
    */
   private static Vector<MsrListener> dataListeners = new Vector<MsrListener>();

   //Default Settings!
   private static int m_iDeviceHandle = 0;
   /**
    * Read as 1xxxyyy per getDeviceServiceVersion: 1010000 gives major 1, minor 010 and release
    * 000.
    */
   private final int MSR_VERSION = 1010000; // Version of the MSR_Service
   /**
    * Under track error reporting, a track error code equal to this value yields JPOS_E_FAILURE
    * with no extended code instead of JPOS_E_EXTENDED.
    */
   private final int OPOS_E_GENERAL = 115;
   /**
    * Stays the literal text "NULL" unless the DeviceName entry property is present; it is the
    * argument to every openMSR call.
    */
   private String m_szDeviceName = "NULL";
   private String m_szBuzzerGoodRead;
   /**
    * Overridden by the BuzzerGoodRead property, parsed as a Short and cut to its low byte (e.g.
    * "300" gives 300 - 256 = 44); WriteConfig sends it as the single configuration byte.
    */
   private byte m_byBuzzerGoodRead = 0x64;
   /**
    * True only while the worker thread is inside fireErrorEvent; during that window
    * msrDataOccurred queues swipes instead of firing them and does not wake the worker for new
    * errors.
    */
   private boolean m_bErrorEventActive = false;
   /**
    * Started in the constructor; stop() only clears this reference after signalling the thread
    * through fThreadStop.
    */
   private Thread msrThread;
   private EventCallbacks callbackObj;
   /**
    * Created in the constructor and shown by interactive checkHealth; while it is visible and
    * isHealthCheck is set, swipes and errors are written into it instead of becoming events.
    */
   private InterActiveHealthDialog iahealthdlg;

   FileOutputStream fos, fos1;
   /**
    * Holds StatusUpdateEvent and MsrDataObject entries in arrival order; the worker delivers from
    * index 0, while error handling in msrDataOccurred may insert at the front.
    */
   private Vector<Object> eventQueue;
   /**
    * Packed track lengths computed by decodeAndParseTrackData and passed as the DataEvent status;
    * reset to 0 when an error is queued.
    */
   private int status;
   private MsrDataObject msrDataObject;
   /**
    * The error entry currently being delivered by the worker; its error response, possibly changed
    * by the application's handler, decides the recovery step.
    */
   private ErrorEvent QueuedErrorEventObj;
   private ErrorEvent errorEventObj;
   /**
    * Set per swipe when any of the four track error states is nonzero.
    */
   private boolean isError = false;
   private boolean opened = false; // Check if the Device is open or not.
   /**
    * Set only around the setVisible call in interactive checkHealth, so dialog echoing happens
    * only during that call.
    */
   private boolean isHealthCheck = false;
   /**
    * Each track error state holds the first byte of that track's last buffer, sign-extended from
    * byte, and is 0 when the buffer was empty or reported no error.
    */
   private int track1ErrorState;
   private int track2ErrorState;
   private int track3ErrorState;
   private int track4ErrorState;
   /**
    * Four error states packed track 4 first, so errorInt carries track 1 in its lowest byte.
    */
   private byte[] errorBytes;
   private int errorInt;
   /**
    * SL return codes compared with this value count as success.
    */
   private final int SUCCESS = 0;

   //Properties of the MSR service
   private String accountNumber; // This stores account number
   /**
    * Checked after each delivered data or error event; when true the device is disabled as part of
    * delivery.
    */
   private boolean autoDisable; // This stores state of the Auto Disable
   private boolean capCompareFirmwareVersion; // Fw update not supported
   private boolean capISO; // Whether ISO proprietary format is supported
   private boolean capJISOne; // Whether supports JIS-I Track Data Format
   private boolean capJISTwo; // Whether supports JIS-II Track Data Format
   private int capPowerReporting; // Whether power reporting is supported
   private boolean capStatisticsReporting; // Statistics reporting is not supported
   private boolean capTransmitSentinels; // Whether sentinels can be transmitted to
   private boolean capUpdateFirmware; // Fw update not supported
   private boolean capUpdateStatistics; // Statistics update not supported
   private int capWriteableTracks; // Write data to a track not supported
   private String checkHealthText; // Returns results of CheckHealth()
   private boolean claimed; // Whether the device is claimed or not
   private boolean dataEventEnabled; // Whether events are enabled or not
   private boolean decodeData; // Whether the data need to be decoded or not
   private boolean deviceEnabled; // Whether the device is enabled or not
   private String deviceServiceDescription; // Returns description of the device service
   /**
    * Fixed at MSR_VERSION and never changed by any setter.
    */
   private int deviceServiceVersion = MSR_VERSION; // Returns the device service version
   private int encodingMaxLength; // Returns the maximum length / track for ext methods
   private int errorReportingType; // Describes how error are reported to application
   private String expirationDate; // Card holder's credit card expiry date of YYMM
   private String firstName; // Returns first name of the card holder
   private boolean freezeEvents; // Whether events are frozen or not
   private String middleInitial; // Returns middle initial of the card holder
   private boolean parseDecodeData; // Parse the track into the components
   private String physicalDeviceDescription; // Device descr. supplied by vendor
   private String physicalDeviceName; // Device name supplied by vendor
   private int powerNotify; // Appl. notifications are enabled or disabled
   private int powerState; // Whether or not the device is turned on
   private String serviceCode; // ISO defined service code or ESC sequence
   private int state; // Returns present state of device
   private String suffix; // Name suffix of the card holder, ISO Fmt
   private String surName; // Returns surname of the card holder
   private String title; // Returns title of the card holder
   /**
    * Working buffer filled by msrDataOccurred or the worker; the application reads the SO_ copies,
    * which are assigned only after decoding.
    */
   private byte[] track1Data = new byte[0]; // Returns raw data for track 1 
   private byte[] track1DataNoSentinels = new byte[0]; // Raw data for track 1 but no sentinels
   private byte[] track1DiscretionaryData = new byte[0]; // Track 1 unparsed discretionary data
   private byte[] track2Data = new byte[0]; // Returns raw data for track 2
   private byte[] track2DataNoSentinels = new byte[0]; // Raw data for track 2 but no sentinels
   private byte[] track2DiscretionaryData = new byte[0]; // Track 2 unparsed discretionary data
   private byte[] track3Data = new byte[0]; // Returns raw data for track 3
   private byte[] track3DataNoSentinels = new byte[0]; // Raw data for track 3 but no sentinels
   private byte[] track4Data = new byte[0]; // Returns raw data for track 4
   private byte[] track4DataNoSentinels = new byte[0]; // Raw data for track 4 but no sentinels
   /**
    * Snapshot returned by getTrack1Data; these SO_ arrays change only when an event is delivered
    * or clearInputProperties runs, so a handler sees stable data.
    */
   private byte[] SO_track1Data = new byte[0];
   private byte[] SO_track2Data = new byte[0];
   private byte[] SO_track3Data = new byte[0];
   private byte[] SO_track4Data = new byte[0];
   /**
    * Bit mask of tracks to report; open sets all four tracks and setTracksToRead stores any value
    * without checking it.
    */
   private int tracksToRead; // Selects track(s) to read
   private int tracksToWrite; // Selects track(s) to write
   private boolean transmitSentinels; // Whether to transmit Sentinels or not
   /**
    * Both library values keep the literal text "NULL" unless the entry supplies LibPath or
    * LibName; they go to LibraryLoader.getService.
    */
   private String m_szLibPath = "NULL";
   private String m_szLibName = "NULL";
   /**
    * Once set by stop(), the worker leaves its loop after its next wake and is not restarted by
    * this instance.
    */
   private boolean fThreadStop = false; //Determine Thread should stop
   /**
    * Set by FlagChange and cleared by the worker after each pass; because it is checked before
    * waiting, a change signalled before the worker waits is not lost.
    */
   private boolean fFlagChange = false; //Determines whether Thread should wait

//****************************************************************************************************
//						Constructor
//****************************************************************************************************
   public CherryMSRService(JposEntry entry) throws JposException {
      // Any exception in construction, including a non-String property value failing its cast, is
      // turned into JPOS_E_NOSERVICE with the cause attached.
      try {
         MsgLog.write("(MSR::CherryMSRService) entering!, this=" + this);

         // Only the exact text "true", in any letter case, switches on MsgLog.fDebug; the flag is
         // static and is never switched back off here.
         if (entry.hasPropertyWithName("Debug")) {
            MsgLog.write("Property Debug Found");
            String tempStr = new String((String) entry.getPropertyValue("Debug"));
            MsgLog.write("Debug = " + tempStr);
            if (tempStr.equalsIgnoreCase("true")) {
               MsgLog.fDebug = true;
               MsgLog.write("Debug is enabled");
            }
         }

         MsgLog.write("CherryMSRService()");
         MsgLog.write("Version = " + MSR_VERSION);
         //Read the Dll Path and the Lib name from the configuration entry...
         if (entry.hasPropertyWithName("LibPath")) {
            MsgLog.write("Property LibPath Found");
            m_szLibPath = (String) entry.getPropertyValue("LibPath");
            MsgLog.write("LibPath = " + m_szLibPath);
         }

         if (entry.hasPropertyWithName("LibName")) {
            MsgLog.write("Property LibName Found");
            m_szLibName = (String) entry.getPropertyValue("LibName");
            MsgLog.write("LibName = " + m_szLibName);
         }
         //Read the target Device Name from the configuration entry...
         if (entry.hasPropertyWithName("DeviceName")) {
            MsgLog.write("Property DeviceName Found");
            m_szDeviceName = (String) entry.getPropertyValue("DeviceName");
            MsgLog.write("m_szDeviceName = " + m_szDeviceName);
         }

         // A malformed BuzzerGoodRead (e.g. "abc") is only logged; m_byBuzzerGoodRead keeps its
         // default while the raw text stays in m_szBuzzerGoodRead.
         try {
            //Read the Good read buzzer
            if (entry.hasPropertyWithName("BuzzerGoodRead")) {
               MsgLog.write("Property BuzzerGoodRead Found");
               m_szBuzzerGoodRead = (String) entry.getPropertyValue("BuzzerGoodRead");
               MsgLog.write("m_szBuzzerGoodRead = " + m_szBuzzerGoodRead);
               m_byBuzzerGoodRead = Short.valueOf(m_szBuzzerGoodRead).byteValue();
            }
         } catch (Exception EXCEP) {
            MsgLog.write("EXCEPTION when reading m_szBuzzerGoodRead!!!");
         }

         MsgLog.write("m_byBuzzerGoodRead  = " + m_byBuzzerGoodRead);
         //create event queue
         eventQueue = new Vector<Object>();
         //create Service Layer
         if (0 == iOpenRefCounter) {
            // Registering the inner callback object is what routes swipes and power changes into
            // dataListeners; it happens only when SL is first obtained.
            SL = LibraryLoader.getService(m_szLibName, m_szLibPath);
            SL.setMsrCallBackObject(new CherryKeyboardCallbacks());
         }
         //create a dialog
         this.iahealthdlg = new InterActiveHealthDialog();
         // The dialog's text area starts with this header and accumulates health check output for
         // the life of this instance.
         this.iahealthdlg.updateTextArea("MSR CheckHealthTest:");
         // A new instance always has a null thread field, so each constructed service starts its
         // own daemon worker, which does not keep the JVM alive.
         if (null == msrThread) {
            MsgLog.write("Starting thread");
            msrThread = new Thread(this);
            msrThread.setDaemon(true);
            msrThread.start();
            Thread.yield();
            // Priority is lowered after start; the worker spends most of its time waiting on this
            // object's monitor.
            msrThread.setPriority(Thread.MIN_PRIORITY);
         }
         MsgLog.write("CherryMSRService() returns");
      } catch (Exception EXCEP) {
         MsgLog.write("Exception in CherryMSRService() " + EXCEP);
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "MSR service could not be created", EXCEP);
      }
      MsgLog.write("(MSR::CherryMSRService) leaving!, this=" + this);
   } // End of the constructor

   /**
    * Duplicates are not checked, so a listener added twice is notified twice per event.
    */
   public void addMsrListener(MsrListener l) {
      synchronized (dataListeners) {
         dataListeners.addElement(l);
      }
   }

   /**
    * Requires claimed and enabled. Internal level only sets text; interactive level records the
    * dialog's buttonPressed after setVisible returns; any other level, such as external, throws
    * JPOS_E_ILLEGAL.
    */
   public void checkHealth(int level) throws JposException {
      MsgLog.write("(MSR::checkHealth) entering!, this=" + this);
      if (!claimed || !deviceEnabled) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be claimed and enabled before checking health");
      }

      switch (level) {
      case JposConst.JPOS_CH_INTERNAL:
         checkHealthText = "Internal Hcheck: Successful";
         break;
      case JposConst.JPOS_CH_INTERACTIVE:
         this.isHealthCheck = true;
         this.iahealthdlg.setTitle("MSR Health Check Dialog");
         this.iahealthdlg.setVisible(true);
         this.isHealthCheck = false;
         if (this.iahealthdlg.buttonPressed.equals("OK")) {
            checkHealthText = "Inter Active Hcheck: Successful";
         } else {
            checkHealthText = "Inter Active Hcheck: Failed";
         }
         break;
      default:
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "the specified level is not supported by device service");
      } // End of switch

      MsgLog.write("(MSR::checkHealth) leaving!, this=" + this);
   } // End of checkHealth()

   /**
    * Fails with JPOS_E_CLOSED before open and JPOS_E_CLAIMED on a second claim; on success claimed
    * is set and setDecodeData re-sends the current decode mode, which also clears parseDecodeData
    * when decoding is off.
    */
   public void claim(int timeout) throws JposException {
      MsgLog.write("(MSR::claim) entering!, this=" + this);
      MsgLog.write("(MSR::claim) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::claim) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::claim) autoDisable = " + autoDisable);

      MsgLog.write("(MSR::claim) New value for timeout =" + timeout);
      if (!opened) {
         throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");
      }
      if (claimed) {
         throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is already claimed");
      }

      /*
       * A timeout of -1 waits indefinitely for exclusive access; a timeout
       * of 0 or more retries until the timeout has elapsed.
       */
      if (JposConst.JPOS_FOREVER == timeout) {
         // JPOS_FOREVER polls every 10 ms until claimMSR returns 0; an interrupted sleep is
         // ignored and polling continues.
         while (0 != SL.claimMSR(m_iDeviceHandle)) {
            try {
               Thread.sleep(10);
            } catch (Exception EXP) {
            }
         } //end of while
         claimed = true;
         //Set decodedata property here
         setDecodeData(decodeData);
         MsgLog.write("(MSR::claim) Successful");
         MsgLog.write("(MSR::claim) leaving!");
         return;
      } else if (timeout > 0 || timeout == 0) {
         // Polls at least once even for timeout 0. With timeout 25, attempts run at about 0, 10
         // and 20 ms; after the third sleep the elapsed time is about 30, so the loop ends and
         // JPOS_E_TIMEOUT is thrown.
         Date date = new Date();
         long StartTime = date.getTime();
         Date CurDate = new Date();
         long CurTime = 0;
         long diffTime = 0;
         MsgLog.write("StartTime " + StartTime);
         do {
            if (0 == SL.claimMSR(m_iDeviceHandle)) {
               claimed = true;
               //Set decodedata property here
               setDecodeData(decodeData);
               MsgLog.write("claimMSR Sucessfull");
               MsgLog.write("(MSR::claim) leaving!");
               return;
            }
            try {
               Thread.sleep(10);
            } catch (Exception EXP) {
            }
            CurDate = new Date();
            CurTime = CurDate.getTime();
            diffTime = CurTime - StartTime;
         } while (diffTime < timeout);

         MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);
         if (!claimed) {
            throw new JposException(JposConst.JPOS_E_TIMEOUT, "another device has claimed");
         }
         MsgLog.write("(MSR::claim) leaving!");
         return;
      } else if (timeout < -1) {
         MsgLog.write("(MSR::claim) we are going to throw an exception, because an invalid time out was specified");
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid time out specified");
      }
      MsgLog.write("(MSR::claim) leaving!, this=" + this);
   } // End of claim()

   /**
    * Requires a claim; drops every queued entry, status updates and error entries included, before
    * clearing device input through SL.
    */
   public void clearInput() throws JposException {
      MsgLog.write("(MSR::clearInput) entering!, this=" + this);
      if (!claimed) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "must claim device before clearing input");
      }

      eventQueue.removeAllElements();
      SL.clearMSRInput(m_iDeviceHandle);
      /*
       * maket sure that no data event or status event is generated for
       * data that has been flushed
       */
      MsgLog.write("(MSR::clearInput) leaving!, this=" + this);
   } //end of clearInput

   /**
    * Blanks parsed strings and both working and SO_ track arrays so getters return empty values;
    * the NoSentinels buffers are left as they were.
    */
   public void clearInputProperties() throws JposException {
      MsgLog.write("(MSR::clearInput) entering!, this=" + this);
      if (!claimed) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "must claim device before clearing input");
      }
      accountNumber = "";
      expirationDate = "";
      firstName = "";
      middleInitial = "";
      serviceCode = "";
      suffix = "";
      surName = "";
      title = "";
      track1Data = new byte[0];
      SO_track1Data = new byte[0];
      track1DiscretionaryData = new byte[0];
      track2Data = new byte[0];
      SO_track2Data = new byte[0];
      track2DiscretionaryData = new byte[0];
      track3Data = new byte[0];
      SO_track3Data = new byte[0];
      track4Data = new byte[0];
      SO_track4Data = new byte[0];
      MsgLog.write("(MSR::clearInput) leaving!, this=" + this);
   } // end of clearInputProperties

   /**
    * Disables, releases a held claim, disposes the dialog, marks closed, unregisters and stops the
    * worker. If releaseMSR fails, claimed is still cleared but the exception skips every later
    * step, including the counter update.
    */
   public void close() throws JposException {
      MsgLog.write("(MSR::close) entering!, this=" + this);
      MsgLog.write("(MSR::close) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::close) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::close) autoDisable = " + autoDisable);

      if (deviceEnabled) {
         deviceEnabled = false;
      }
      dataEventEnabled = false;
      if (claimed) {
         if (0 != SL.releaseMSR(m_iDeviceHandle)) {
            MsgLog.write("(MSR::close) we are going to throw an exception, because we were not able to release the device!" + autoDisable);
            claimed = false;
            throw new JposException(JposConst.JPOS_E_FAILURE, "Failed to release the device MSR");
         } else {
            MsgLog.write("SL.releaseMSR() == SUCCESS");
            claimed = false;
         }
      }
      iahealthdlg.dispose();
      state = JposConst.JPOS_S_CLOSED;
      opened = false;
      removeMsrListener(this);
      MsgLog.write("(MSR::close) iOpenRefCounter == " + iOpenRefCounter);
      // Only the last remaining opener closes the SL device and resets the shared handle to 0.
      if (1 == iOpenRefCounter) {
         MsgLog.write("(MSR::close) remove MSR from service layer!");
         SL.closeMSR(m_iDeviceHandle);
         m_iDeviceHandle = 0;
      }
      // The decrement is guarded so the counter never goes below 0.
      if (iOpenRefCounter > 0) {
         iOpenRefCounter--;
      }
      stop();
      MsgLog.write("(MSR::close) leaving, this=" + this);
   } // End of close()

   /**
    * Firmware comparison is unsupported in both overloads; every call throws JPOS_E_ILLEGAL,
    * matching capCompareFirmwareVersion being false.
    */
   public void compareFirmwareVersion(byte[] data, int timeout)
      throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);
   }

   public void compareFirmwareVersion(String firmwareFile, int[] firmwareStatus)
      throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);
   }

   /**
    * Turns the working track buffers into what the application sees: removes sentinels, blanks
    * tracks not in tracksToRead, parses tracks 1 and 2, then packs the remaining lengths into
    * status.
    */
   private void decodeAndParseTrackData() {
      int track1DataLength = 0;
      int track2DataLength = 0;
      int track3DataLength = 0;
      int track4DataLength = 0;
      //initilize all the parameters for parsing.
      initializeUserData();
      // An exception anywhere here is only printed, leaving status at its previous value.
      try {
         track1DataLength = track1Data.length;
         track2DataLength = track2Data.length;
         track3DataLength = track3Data.length;
         track4DataLength = track4Data.length;

         // Only decoded data has sentinels trimmed; the NoSentinels copies are what parsing reads,
         // even when transmitSentinels keeps sentinels in the visible data.
         if (decodeData) {
            // Track 1 starts with '%' and tracks 2 to 4 with ';'; all end with '?'. Example:
            // ";1234=5678?" becomes "1234=5678".
            this.track1DataNoSentinels = DiscardSentinels(this.track1Data, '%', '?');
            this.track2DataNoSentinels = DiscardSentinels(this.track2Data, ';', '?');
            this.track3DataNoSentinels = DiscardSentinels(this.track3Data, ';', '?');
            this.track4DataNoSentinels = DiscardSentinels(this.track4Data, ';', '?');
            // With transmitSentinels false the trimmed arrays replace the raw ones, so the
            // reported lengths exclude the sentinels.
            if (!transmitSentinels) {
               this.track1Data = this.track1DataNoSentinels;
               this.track2Data = this.track2DataNoSentinels;
               this.track3Data = this.track3DataNoSentinels;
               this.track4Data = this.track4DataNoSentinels;
               track1DataLength = this.track1DataNoSentinels.length;
               track2DataLength = this.track2DataNoSentinels.length;
               track3DataLength = this.track3DataNoSentinels.length;
               track4DataLength = this.track4DataNoSentinels.length;
            }
         }

         // tracksToRead is a bit mask: 1 = track 1, 2 = track 2, 4 = track 3, 8 = track 4
         switch (tracksToRead) {

         // Only tracks 1 and 2 are ever parsed; tracks 3 and 4 are kept or blanked but never split
         // into fields. The discretionary fields already start empty from initializeUserData.
         case MSRConst.MSR_TR_NONE:
            this.track1Data = new byte[0];
            this.track2Data = new byte[0];
            this.track3Data = new byte[0];
            this.track4Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            break;

         // Each case blanks the working arrays of tracks outside the mask, so those tracks report
         // length 0 in status.
         case MSRConst.MSR_TR_1:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }
            this.track2Data = new byte[0];
            this.track3Data = new byte[0];
            this.track4Data = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            break;

         case MSRConst.MSR_TR_2:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }
            this.track1Data = new byte[0];
            this.track3Data = new byte[0];
            this.track4Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            break;

         // When both tracks are parsed, track 2 runs second and replaces the account number,
         // expiration date and service code taken from track 1, while name fields stay from track
         // 1.
         case MSRConst.MSR_TR_1_2:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }
            this.track3Data = new byte[0];
            this.track4Data = new byte[0];
            break;

         // Track 3 is kept as read; tracks 1, 2 and 4 and both discretionary fields are blanked.
         case MSRConst.MSR_TR_3:
            this.track1Data = new byte[0];
            this.track2Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            this.track4Data = new byte[0];
            break;

         case MSRConst.MSR_TR_1_3:
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            this.track2Data = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            this.track4Data = new byte[0];
            break;

         case MSRConst.MSR_TR_2_3:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            this.track1Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            this.track4Data = new byte[0];
            break;

         case MSRConst.MSR_TR_1_2_3:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            this.track4Data = new byte[0];
            break;

         case MSRConst.MSR_TR_4:
            this.track1Data = new byte[0];
            this.track2Data = new byte[0];
            this.track3Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            break;

         case MSRConst.MSR_TR_1_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }
            this.track2Data = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            this.track3Data = new byte[0];
            break;

         case MSRConst.MSR_TR_2_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            this.track3Data = new byte[0];
            this.track1Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            break;

         case MSRConst.MSR_TR_1_2_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            this.track3Data = new byte[0];
            break;

         case MSRConst.MSR_TR_3_4:
            this.track1Data = new byte[0];
            this.track2Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            this.track2DiscretionaryData = new byte[0];
            break;

         case MSRConst.MSR_TR_1_3_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            this.track2Data = new byte[0];
            break;

         case MSRConst.MSR_TR_2_3_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            this.track1Data = new byte[0];
            this.track1DiscretionaryData = new byte[0];
            break;

         case MSRConst.MSR_TR_1_2_3_4:
            // If track data is empty, set track data unparsed to empty also.
            if (this.track1Data.length == 0) {
               this.track1DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track1DataNoSentinels, 1);
            } else {
               this.track1DiscretionaryData = new byte[0];
            }

            // If track data is empty, set track data unparsed to empty also.
            if (this.track2Data.length == 0) {
               this.track2DiscretionaryData = new byte[0];
            }
            if (parseDecodeData) {
               parseFieldsFromTrackData(track2DataNoSentinels, 2);
            } else {
               this.track2DiscretionaryData = new byte[0];
            }

            break;

         // An unrecognised mask leaves all four tracks as read and parses nothing.
         default:
            break;
         } // End of switch

         /*
          * The status packs the four track lengths, one byte each, with
          * track 4 in the highest byte and track 1 in the lowest.
          */
         track1DataLength = track1Data.length;
         // Lengths are re-read after filtering. Example: track 1 of 10 bytes, track 2 of 20,
         // tracks 3 and 4 empty give ((0 << 8) + 0 << 8 + 20) << 8 + 10 = 5130; each length fits
         // its byte only up to 255.
         track2DataLength = track2Data.length;
         track3DataLength = track3Data.length;
         track4DataLength = track4Data.length;
         status = 0;

         status = track4DataLength;
         status = status << 8;
         status = status + track3DataLength;
         status = status << 8;
         status = status + track2DataLength;
         status = status << 8;
         status = status + track1DataLength;
         MsgLog.write("status = " + status);
      } catch (Exception EXCEP) {
         System.out.println(EXCEP);
      }
   } //end of decodeAndParse

   /**
    * Does nothing; resources are released in close.
    */
   public void deleteInstance() throws JposException {
   }

   /**
    * Only logs; the command, data and object arguments are left untouched.
    */
   public void directIO(int command, int[] data, Object object) throws JposException {
      MsgLog.write("(MSR::directIO) entering!, this=" + this);

      MsgLog.write("(MSR::directIO) leaving!, this=" + this);
   } // End of directIO()

   /* Removes a leading start sentinel and a trailing end sentinel from the track data */
   protected byte[] DiscardSentinels(byte[] trackData, char cStartSentinel, char cEndSentinel) {
      // Only the very first byte, if it equals the start sentinel, and the very last byte, if it
      // equals the end sentinel, are dropped; sentinels elsewhere are kept.
      int iLengthTemp = trackData.length;
      int i, j, iNewLength = 0;
      byte[] tempByte = new byte[iLengthTemp];
      byte[] arbyReturn;
      for (i = 0; i < iLengthTemp; i++) {
         // Examples: "%B12?" gives "B12", "B12?" gives "B12", and a lone "?" is the last byte so
         // the result is empty; an empty input returns an empty array.
         if (((i == 0) && (trackData[i] == (byte) cStartSentinel))
               || (i == iLengthTemp - 1 && trackData[i] == (byte) cEndSentinel))
            continue;
         else {
            tempByte[iNewLength++] = trackData[i];
         }
      }

      // The result is sized to the bytes actually kept, which is why a second copy from the
      // full-length temporary array follows.
      arbyReturn = new byte[iNewLength];
      for (j = 0; j < iNewLength; j++)
         arbyReturn[j] = tempByte[j];
      return arbyReturn;
   }

   /**
    * clearInput throws when the device is not claimed; that exception is swallowed so the state
    * still returns to idle and swipes are accepted again.
    */
   private void ErrorEventClear(ErrorEvent Event) {
      try {
         clearInput();
      } catch (JposException EXCEP) {
         //EXCEP contains no valid information so no further use
      }
      state = JposConst.JPOS_S_IDLE;
   } // End of ErrorEventClear()

   private void ErrorEventContinueInput(ErrorEvent errorevent) {
      // Nothing to do; input simply continues.
   }

   /**
    * Chooses recovery by error locus: output retries, input clears the queue, input data
    * continues; any other locus only logs and leaves the state unchanged.
    */
   private void ErrorEventDefault(ErrorEvent Event) {
      switch (Event.getErrorLocus()) {
      case JposConst.JPOS_EL_OUTPUT:
         MsgLog.write("(MSR::ErrorEventDefault) getErrorLocus() == JposConst.JPOS_EL_OUTPUT");
         ErrorEventRetry(Event);
         return;
      case JposConst.JPOS_EL_INPUT:
         MsgLog.write("(MSR::ErrorEventDefault) getErrorLocus() == JposConst.JPOS_EL_INPUT");
         ErrorEventClear(Event);
         return;

      case JposConst.JPOS_EL_INPUT_DATA:
         MsgLog.write("(MSR::ErrorEventDefault) getErrorLocus() == JposConst.JPOS_EL_INPUT_DATA");
         ErrorEventContinueInput(Event);
         return;
      default:
         // do nothing
         MsgLog.write("(MSR::ErrorEventDefault) getErrorLocus() default case");
         break;
      } // End of switch
   } // End of ErrorEventDefault()

/**
 *  Returns to the idle state so that the next card can be read.
 */
   private void ErrorEventRetry(ErrorEvent Event) {
      // Leaving the error state matters because msrDataOccurred drops every swipe while the state
      // is JPOS_S_ERROR.
      state = JposConst.JPOS_S_IDLE;
   } // End of ErrorEventRetry()

   /**
    * Only logs around the superclass finalizer; device and thread cleanup happen in close.
    */
   protected void finalize() throws Throwable {
      try {
         MsgLog.write("(MSR::finalize) entering!, this=" + this);
      } catch (Exception e) {
         MsgLog.write("Exception in finalize() " + e);
      }
      MsgLog.write("(MSR::finalize) calling super.finalize()!");
      super.finalize();
      MsgLog.write("(MSR::finalize) leaving!, this=" + this);
   } //end of finalize

   /**
    * Synchronized so notifyAll is called while holding the monitor the worker waits on; setting
    * the flag first lets the worker notice the change even if it was not yet waiting.
    */
   synchronized void FlagChange() {
      fFlagChange = true;
      try {
         this.notifyAll();
      }

      catch (java.lang.IllegalMonitorStateException EXCEP) {
         MsgLog.write("(MSR::FlagChange) WARNING: IllegalMonitorStateException");
      }
   } // End of FlagChange()

   /**
    * The log masks the value; with parsing off, the stored field itself is overwritten with an
    * empty string, so turning parsing back on does not restore the earlier account number.
    */
   public String getAccountNumber() throws JposException {
      MsgLog.write("(MSR::getAccountNumber) accountNumber=***");

      if (!parseDecodeData) {
         accountNumber = "";
      }
      return accountNumber;
   } // End of getAccountNumber()

   public boolean getAutoDisable() throws JposException {
      return autoDisable;
   } // End of getAutoDisable()

   public boolean getCapCompareFirmwareVersion() throws JposException {
      return capCompareFirmwareVersion;
   }

   public boolean GetCapCompareFirmwareVersion() {
      return capCompareFirmwareVersion;
   }

   public boolean getCapISO() throws JposException {
      return capISO;
   } // End of getCapISO()

   public boolean getCapJISOne() throws JposException {
      return capJISOne;
   } // End of getCapJISOne()

   public boolean getCapJISTwo() throws JposException {
      return capJISTwo;
   } // End of getCapJISTwo()

   public int getCapPowerReporting() throws JposException {
      return capPowerReporting;
   } // End of getCapPowerReporting()

   public boolean getCapStatisticsReporting() throws JposException {
      return capStatisticsReporting;
   } // End of getCapStatisticsReporting()

   public boolean getCapTransmitSentinels() throws JposException {
      return capTransmitSentinels;
   } // End of getCapTransmitSentinels()

   public boolean getCapUpdateFirmware() throws JposException {
      return capUpdateFirmware;
   } // End of getCapUpdateFirmware()

   public boolean GetCapUpdateFirmware() {
      return capUpdateFirmware;
   } // End of GetCapUpdateFirmware()

   public boolean getCapUpdateStatistics() throws JposException {
      return capUpdateStatistics;
   } // End of getCapUpdateStatistics()

   public int getCapWritableTracks() throws JposException {
      return capWriteableTracks;
   } // End of getCapWritableTracks()

   public String getCheckHealthText() throws JposException {
      return checkHealthText;
   } // End of getCheckHealthText()

   public boolean getClaimed() throws JposException {
      return claimed;
   } // End of getClaimed()

   /**
    * Counts only queued data entries that carry no error; status updates and error entries are
    * excluded, so the result can be smaller than the queue size.
    */
   public int getDataCount() throws JposException {
      int numDataEvents = 0;
      /* Walk through the vector to count the number of data events.*/
      for (Enumeration en = eventQueue.elements(); en.hasMoreElements();) {
         Object o = en.nextElement();
         if (o instanceof MsrDataObject) {
            MsrDataObject mdo = (MsrDataObject) o;
            if (!mdo.IsErrorEvent()) {
               numDataEvents++;
            }
         }
      } //end of for
      return numDataEvents;
   } // end of getDataCount()

   public boolean getDataEventEnabled() throws JposException {
      return dataEventEnabled;
   } // End of getDataEventEnabled()

   public boolean getDecodeData() throws JposException {
      return decodeData;
   } // End of getDecodeData()

   public boolean getDeviceEnabled() throws JposException {
      return deviceEnabled;
   } // End of getDeviceEnabled()

   public String getDeviceServiceDescription() throws JposException {
      return deviceServiceDescription;
   } // End of getDeviceServiceDescription()

   public int getDeviceServiceVersion() throws JposException {
      /*
       * Format of DeviceServiceVersion=1xxxyyy Major version number = 1 Minor
       * version number = xxx Release or corrective version number = yyy
       */
      return deviceServiceVersion;
   } // End of getDeviceServiceVersion()

   public int getEncodingMaxLength() {
      return encodingMaxLength;
   } // End of getEncodingMaxLength()

   public int getErrorReportingType() throws JposException {
      return errorReportingType;
   } // End of getErrorReportingType()

   /**
    * Each parsed-field getter below empties its stored field when parsing is off, rather than only
    * returning an empty value.
    */
   public String getExpirationDate() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         expirationDate = "";
      }
      return expirationDate;
   } // End of getExpirationDate()

   public String getFirstName() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         firstName = "";
      }
      return firstName;
   } // End of getFirstName()

   public boolean getFreezeEvents() throws JposException {
      return freezeEvents;
   } // End of getFreezeEvents()

   public String getMiddleInitial() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         middleInitial = "";
      }
      return middleInitial;
   } // end of getMiddleInitial()

   public boolean getParseDecodeData() throws JposException {
      return parseDecodeData;
   } // End of getParseDecodeData()

   public String getPhysicalDeviceDescription() throws JposException {
      return physicalDeviceDescription;
   } // End of getPhysicalDeviceDescription()

   public String getPhysicalDeviceName() throws JposException {
      return physicalDeviceName;
   } // End of getPhysicalDeviceName()

   public int getPowerNotify() throws JposException {
      return powerNotify;
   } //end of getPowerNotify

   /**
    * Returns JPOS_PS_UNKNOWN unless power reporting is supported, notification is enabled and the
    * device is enabled; only then is the tracked powerState reported.
    */
   public int getPowerState() throws JposException {
      if (capPowerReporting == JposConst.JPOS_PR_NONE) {
         return JposConst.JPOS_PS_UNKNOWN;
      }
      if (powerNotify == JposConst.JPOS_PN_DISABLED) {
         return JposConst.JPOS_PS_UNKNOWN;
      }
      if (!deviceEnabled) {
         return JposConst.JPOS_PS_UNKNOWN;
      }
      return powerState;
   } // end of getPowerState()

   public String getServiceCode() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         serviceCode = "";
      }
      return serviceCode;
   } // End of getServiceCode()

   public int getState() throws JposException {
      return state;
   } // End of getState()

   public String getSuffix() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         suffix = "";
      }
      return suffix;
   }

   public String getSurname() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         surName = "";
      }
      return surName;
   }

   public String getTitle() throws JposException {
      // If data is not parsed, return empty string
      if (!parseDecodeData) {
         title = "";
      }
      return title;
   }

   /**
    * Returns the snapshot taken at the last delivery, as the stored array itself, not the working
    * buffer that msrDataOccurred is filling.
    */
   public byte[] getTrack1Data() throws JposException {
      MsgLog.write("(MSR::getTrack1Data) entering!, this=" + this);
      return SO_track1Data;
   } // End of getTrack1Data()

   /**
    * Discretionary data exists only after parsing; with parsing off, the stored array is replaced
    * by an empty one.
    */
   public byte[] getTrack1DiscretionaryData() throws JposException {
      // If data is not parsed, return empty data
      if (!parseDecodeData) {
         track1DiscretionaryData = new byte[0];
      }
      return track1DiscretionaryData;
   } // End of getTrack1DiscretionaryData()

   public byte[] getTrack2Data() throws JposException {
      MsgLog.write("(MSR::getTrack2Data) entering!, this=" + this);
      return SO_track2Data;
   } // End of getTrack2Data()

   public byte[] getTrack2DiscretionaryData() throws JposException {
      // If data is not parsed, return empty data
      if (!parseDecodeData) {
         track2DiscretionaryData = new byte[0];
      }
      return track2DiscretionaryData;
   } // End of getTrack2DiscretionaryData()

   public byte[] getTrack3Data() throws JposException {
      MsgLog.write("(MSR::getTrack3Data) entering!, this=" + this);
      return SO_track3Data;
   } // End of getTrack3Data()

   public byte[] getTrack4Data() throws JposException {
      MsgLog.write("(MSR::getTrack4Data) entering!, this=" + this);
      return SO_track4Data;
   } // End of getTrack4Data()

   public int getTracksToRead() throws JposException {
      return tracksToRead;
   } // End of getTracksToRead()

   public int getTracksToWrite() {
      return tracksToWrite;
   } // End of getTracksToWrite()

   public boolean getTransmitSentinels() throws JposException {
      return transmitSentinels;
   } // end of getTransmitSentinels()

   /**
    * Resets every parsed field so values from a previous card cannot survive; called before each
    * decode, in open, and when parsing fails.
    */
   private void initializeUserData() {
      accountNumber = "";
      surName = "";
      firstName = "";
      middleInitial = "";
      title = "";
      expirationDate = "";
      serviceCode = "";
      suffix = "";
      track1DiscretionaryData = new byte[0];
      track2DiscretionaryData = new byte[0];
   }

   // Below function will get called when there will be a power state changed!!!
   public void powerChangeOccurred(int nNewPowerState) {
      // Acts only when power notification and the device are both enabled, and only on a real
      // transition; each transition queues a StatusUpdateEvent and wakes the worker, which
      // delivers it once claimed, enabled and not frozen.
      MsgLog.write("CherryMSRService::powerChange: " + nNewPowerState);
      if ((powerNotify == JposConst.JPOS_PN_ENABLED) && deviceEnabled) {
         if ((nNewPowerState == JposConst.JPOS_PS_ONLINE) && (powerState != JposConst.JPOS_PS_ONLINE)) {
            MsgLog.write("Changing State to Online");
            //reinitialize the service layer: it was closed only if it went offline; after open the power state is unknown
            int nRetVal = powerState != JposConst.JPOS_PS_UNKNOWN ? SL.openMSR(m_szDeviceName) : 0;
            powerState = JposConst.JPOS_PS_ONLINE;
            if (nRetVal > 0) {
               m_iDeviceHandle = nRetVal;
               // A reopen counts as one more opener, balancing the decrement done when the device
               // went offline.
               iOpenRefCounter++;
               SL.claimMSR(m_iDeviceHandle);
               MsgLog.write("reopend and claimed");
            }
            StatusUpdateEvent e = new StatusUpdateEvent(this, nNewPowerState);
            eventQueue.addElement(e);
            FlagChange();
         } else if ((nNewPowerState == JposConst.JPOS_PS_OFF_OFFLINE) && (powerState != JposConst.JPOS_PS_OFF_OFFLINE)) {
            MsgLog.write("Changing State to Offline");
            // The state changes and the event is queued before the device is closed, so the status
            // update survives the closing.
            powerState = JposConst.JPOS_PS_OFF_OFFLINE;
            StatusUpdateEvent e = new StatusUpdateEvent(this, nNewPowerState);
            eventQueue.addElement(e);
            FlagChange();
            //remove the device from the service layer
            SL.clearMSRInput(m_iDeviceHandle);
            SL.closeMSR(m_iDeviceHandle);
            iOpenRefCounter--;
            MsgLog.write("Closed");
         }

      }
      MsgLog.write("(CherryMSRService::powerChange) leaving");

   }

   /**
    * Synchronized on the same monitor the worker holds while delivering, so a swipe that arrives
    * during delivery waits until the worker is back in wait(). Swipes while disabled or in the
    * error state are discarded.
    */
   public synchronized void msrDataOccurred() {
      MsgLog.write("(MSR::msrDataOccurred) entering!, this=" + this);
      MsgLog.write("(MSR::msrDataOccurred) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::msrDataOccurred) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::msrDataOccurred) autoDisable = " + autoDisable + ", state = " + state);
      try {
         byte track1DataErrorCode = 0;
         byte track2DataErrorCode = 0;
         byte track3DataErrorCode = 0;
         byte track4DataErrorCode = 0;
         byte[] track1DataTemp = new byte[0];
         byte[] track2DataTemp = new byte[0];
         byte[] track3DataTemp = new byte[0];
         byte[] track4DataTemp = new byte[0];

         // Error states are cleared per swipe so a failed earlier read cannot mark this one as
         // failed.
         track1ErrorState = 0;
         track2ErrorState = 0;
         track3ErrorState = 0;
         track4ErrorState = 0;

         // All four buffers are fetched before the enabled and error checks, so a rejected swipe
         // is read and then discarded.
         track1DataTemp = SL.getMsrTrack1Data(m_iDeviceHandle);
         track2DataTemp = SL.getMsrTrack2Data(m_iDeviceHandle);
         track3DataTemp = SL.getMsrTrack3Data(m_iDeviceHandle);
         track4DataTemp = SL.getMsrTrack4Data(m_iDeviceHandle);
         /*
          * Data is only handled while the device is enabled and no error
          * state is pending.
          */
         if ((deviceEnabled) && (state != JposConst.JPOS_S_ERROR)) {
            /*
             * Each track buffer starts with an error code byte followed by
             * the track data.
             */
            track1Data = new byte[0];
            // Tracks start empty so a track missing from this swipe does not keep data from the
            // previous one.
            track2Data = new byte[0];
            track3Data = new byte[0];
            track4Data = new byte[0];
            if (0 < track1DataTemp.length) {
               track1DataErrorCode = track1DataTemp[0]; // Get the track 1 error code.
               if (0 != track1DataErrorCode) {
                  track1ErrorState = track1DataErrorCode;
               }

               MsgLog.write("(MSR::msrDataOccurred) track1DataTemp.length=" + track1DataTemp.length);
               // Byte 0 is the error code and the rest is track data. Example: {0, ';', '1', '?'}
               // gives error 0 and data ";1?"; a one-byte buffer gives empty data with its error
               // code still recorded.
               track1Data = new byte[track1DataTemp.length - 1];
               for (int nIndex = 0; nIndex < track1Data.length; nIndex++) {
                  track1Data[nIndex] = track1DataTemp[nIndex + 1];
               }
            }

            if (0 < track2DataTemp.length) {
               track2DataErrorCode = track2DataTemp[0]; // Get the track 2 error code.
               if (0 != track2DataErrorCode) {
                  track2ErrorState = track2DataErrorCode;
               }

               MsgLog.write("(MSR::msrDataOccurred) track2DataTemp.length=" + track2DataTemp.length);
               track2Data = new byte[track2DataTemp.length - 1];
               for (int nIndex = 0; nIndex < track2Data.length; nIndex++) {
                  track2Data[nIndex] = track2DataTemp[nIndex + 1];
               }
            }

            if (0 < track3DataTemp.length) {
               track3DataErrorCode = track3DataTemp[0]; // Get the track 3 error code.
               if (0 != track3DataErrorCode) {
                  track3ErrorState = track3DataErrorCode;
               }

               MsgLog.write("(MSR::msrDataOccurred) track3DataTemp.length=" + track3DataTemp.length);
               track3Data = new byte[track3DataTemp.length - 1];
               for (int nIndex = 0; nIndex < track3Data.length; nIndex++) {
                  track3Data[nIndex] = track3DataTemp[nIndex + 1];
               }
            }

            if (0 < track4DataTemp.length) {
               track4DataErrorCode = track4DataTemp[0]; // Get the track 4 error code.
               if (0 != track4DataErrorCode) {
                  track4ErrorState = track4DataErrorCode;
               }

               MsgLog.write("(MSR::msrDataOccurred) track4DataTemp.length=" + track4DataTemp.length);
               track4Data = new byte[track4DataTemp.length - 1];
               for (int nIndex = 0; nIndex < track4Data.length; nIndex++) {
                  track4Data[nIndex] = track4DataTemp[nIndex + 1];
               }
            }

            MsgLog.write("(MSR::msrDataOccurred) All data read!");
            // Any single nonzero track error turns the whole swipe into an error.
            if (0 != track1ErrorState || 0 != track2ErrorState || 0 != track3ErrorState || 0 != track4ErrorState) {
               MsgLog.write("(MSR::msrDataOccurred) track1ErrorState=" + track1ErrorState + ", track2ErrorState=" + track2ErrorState
                  + ", track3ErrorState=" + track3ErrorState + ", track4ErrorState=" + track4ErrorState);
               isError = true;
            } else {
               isError = false;
            }

            MsgLog.write("(MSR::msrDataOccurred) isError=" + isError + ", dataEventEnabled=" + dataEventEnabled + ", this=" + this);
            MsgLog.write("(MSR::msrDataOccurred) claimed=" + claimed + ", freezeEvents=" + freezeEvents + ", this=" + this);
            if (isError) {
               int nResultCode = 0;
               int nResultCodeExtended = 0;

               //Create error integer
               errorBytes = new byte[4];
               // BigInteger reads the bytes big-endian and signed: track 2 error 2 alone gives
               // {0,0,2,0} = 512, and a negative track 4 code makes errorInt negative.
               errorBytes[0] = (byte) track4ErrorState;
               errorBytes[1] = (byte) track3ErrorState;
               errorBytes[2] = (byte) track2ErrorState;
               errorBytes[3] = (byte) track1ErrorState;
               errorInt = new BigInteger(errorBytes).intValue();

               MsgLog.write("(MSR::msrDataOccurred)  errorInt=" + errorInt + ", this=" + this);
               //Set nResultCode and nResultCodeExtended
               if (MSRConst.MSR_ERT_CARD == errorReportingType) {
                  // Card-level reporting gives JPOS_E_FAILURE with extended code 0; every other
                  // reporting type takes the per-track branch below.
                  MsgLog.write("(MSR::msrDataOccurred)  MSR_ERT_CARD");
                  nResultCode = JposConst.JPOS_E_FAILURE;
                  nResultCodeExtended = 0;
               } else {
                  MsgLog.write("(MSR::msrDataOccurred)  MSR_ERT_TRACK");
                  // A general-failure code on any track overrides extended reporting; otherwise
                  // the packed errorInt becomes the extended code.
                  if ((OPOS_E_GENERAL == track4ErrorState) || (OPOS_E_GENERAL == track3ErrorState) || (OPOS_E_GENERAL == track2ErrorState)
                     || (OPOS_E_GENERAL == track1ErrorState)) {
                     MsgLog.write("(MSR::msrDataOccurred)  set ResultCode to JPOS_E_FAILURE");
                     nResultCode = JposConst.JPOS_E_FAILURE;
                     nResultCodeExtended = 0;
                  } else {
                     MsgLog.write("(MSR::msrDataOccurred)  set ResultCode to JPOS_E_EXTENDED");
                     nResultCode = JposConst.JPOS_E_EXTENDED;
                     nResultCodeExtended = errorInt;
                  }
               }
               MsgLog.write("(MSR::msrDataOccurred)  errorInt=" + errorInt + ", nResultCode=" + nResultCode + ", nResultCodeExtended="
                  + nResultCodeExtended + ", this=" + this);

               // During the interactive health check the error is only shown in the dialog; no
               // event is queued and the state does not change.
               if (iahealthdlg.isVisible() && this.isHealthCheck) {
                  iahealthdlg.updateTextArea("===================================");
                  iahealthdlg.updateTextArea("MSR error event occurred");
                  iahealthdlg.updateTextArea("nResultCode         = " + nResultCode);
                  iahealthdlg.updateTextArea("nResultCodeExtended = " + nResultCodeExtended);
               } else {
                  // The error state blocks further swipes until ErrorEventClear or ErrorEventRetry
                  // returns the state to idle.
                  state = JposConst.JPOS_S_ERROR;

                  MsgLog.write("(MSR::msrDataOccurred)  eventQueue.size=" + eventQueue.size());
                  // When older entries are waiting, a continue-input error goes to the front so
                  // the application learns of it before the older data.
                  if (eventQueue.size() > 0) /* Prior to this Error Event, Normal Event is stored.*/
                  {
                     errorEventObj = new ErrorEvent(this, nResultCode, nResultCodeExtended, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                     msrDataObject = new MsrDataObject(track1Data, track2Data, track3Data, track4Data, errorEventObj);
                     eventQueue.insertElementAt(msrDataObject, 0);
                  }

                  // The clear-input error goes to the back; when the worker handles it, clearInput
                  // empties the whole queue, older data included.
                  errorEventObj = new ErrorEvent(this, nResultCode, nResultCodeExtended, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
                  msrDataObject = new MsrDataObject(track1Data, track2Data, track3Data, track4Data, errorEventObj);
                  eventQueue.addElement(msrDataObject);

                  // Working buffers and status are emptied, but the SO_ snapshots of the last
                  // delivered event are kept.
                  status = 0;
                  // Empty the event data
                  track1Data = new byte[0];
                  track2Data = new byte[0];
                  track3Data = new byte[0];
                  track4Data = new byte[0];
                  // The worker is not woken while an error callback is running; the entry then
                  // waits for the next FlagChange.
                  if (false == m_bErrorEventActive) {
                     FlagChange();
                  }
               }
            } else { //No error event occured! => normal event or freeze event
               // Health check mode echoes track text into the dialog instead of raising or queuing
               // an event.
               if (iahealthdlg.isVisible() && this.isHealthCheck) {
                  String szTrack1 = new String(track1Data);
                  String szTrack2 = new String(track2Data);
                  String szTrack3 = new String(track3Data);
                  String szTrack4 = new String(track4Data);

                  iahealthdlg.updateTextArea("===================================");
                  iahealthdlg.updateTextArea("MSR data occurred");
                  iahealthdlg.updateTextArea("Track1=" + szTrack1);
                  iahealthdlg.updateTextArea("Track2=" + szTrack2);
                  iahealthdlg.updateTextArea("Track3=" + szTrack3);
                  iahealthdlg.updateTextArea("Track4=" + szTrack4);
               } else if ((dataEventEnabled) && (!freezeEvents) && (claimed) && (false == m_bErrorEventActive)) {
                  /*
                   * perform all further decoding after the the AutoDisalbe
                   * evaluation to prevent additional event that might be
                   * posted durinmg processing of data event callback.
                   */
                  MsgLog.write("(MSR::msrDataOccurred) setting dataEventEnabled = false, this=" + this);
                  // Data events are switched off before firing, so the application must enable
                  // them again to receive the next swipe.
                  dataEventEnabled = false;
                  // Disabling goes through setDeviceEnabled, which calls FlagChange; that works
                  // here because the monitor is reentrant for this thread.
                  if (autoDisable) {
                     MsgLog.write("(MSR::msrDataOccurred) calling setDeviceEnabled, this=" + this);
                     setDeviceEnabled(false);
                  }

                  // Decoding uses the current property values; the SO_ copies are taken afterwards
                  // so getters already show filtered data inside the callback.
                  decodeAndParseTrackData();
                  SO_track1Data = track1Data;
                  SO_track2Data = track2Data;
                  SO_track3Data = track3Data;
                  SO_track4Data = track4Data;
                  // Fired on the thread that delivered the swipe, while this object's monitor is
                  // held.
                  callbackObj.fireDataEvent(new DataEvent(this, status));
               } else if (((!dataEventEnabled) || freezeEvents) || m_bErrorEventActive) {
                  MsgLog.write("(MSR::msrDataOccurred) freezing data, this=" + this);
                  // Queued raw, without decoding, so filtering and parsing use the properties in
                  // force when the worker delivers it. With events enabled and unfrozen but
                  // unclaimed, neither branch runs and the swipe is dropped.
                  msrDataObject = new MsrDataObject(track1Data, track2Data, track3Data, track4Data);
                  eventQueue.addElement(msrDataObject);
               }
            } //end of else
         } //end of if
      } catch (Exception EXCEP) {
         MsgLog.write("(MSR::msrDataOccurred) Caught an exception, this=" + this);
         System.out.println("In CherryMSRService's msrDataOccurred():" + EXCEP);
      }

      MsgLog.write("(MSR::msrDataOccurred) leaving!, this=" + this);
   } //end of msrDataOccurred

   public void open(String logicalName, EventCallbacks cb) throws JposException {
      int retVal = 0;
      MsgLog.write("(MSR::open) entering!, this=" + this);
      MsgLog.write("(MSR::open) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::open) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::open) autoDisable = " + autoDisable);
      MsgLog.write("(MSR::open) logicalName = " + logicalName);
      MsgLog.write("(MSR::open) iOpenRefCounter = " + iOpenRefCounter);

      // A second open on the same instance is refused; other instances may still open and share
      // the device.
      if (opened) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened");
      }
      // Only the first opener connects to the device, stores the shared handle and writes the
      // buzzer byte; later openers reuse the handle.
      if (0 == iOpenRefCounter) {
         retVal = SL.openMSR(m_szDeviceName);
         // Positive results are handles; -14 maps to device-not-found, and 0 or any other negative
         // value to a failed connection, both as JPOS_E_NOSERVICE.
         if (retVal > 0) {
            m_iDeviceHandle = retVal;
            MsgLog.write("(MSR::open) successfully opened service layer for MSR" + iOpenRefCounter);
            MsgLog.write("(MSR::open) m_iDeviceHandle = " + m_iDeviceHandle);
            opened = true;
            iOpenRefCounter++;
            // Register the callback objects
            addMsrListener(this);
            // The WriteConfig result is not checked, so a failed buzzer write does not stop open.
            WriteConfig();
         } else if (-14 == retVal) // -14 == no device found
         {
            MsgLog.write("(MSR::open) we are going to throw an exception. Failed: Device not found" + iOpenRefCounter);
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed: Device not found");
         } else {
            MsgLog.write("(MSR::open) we are going to throw an exception. Failed: Failed to establish connection!" + iOpenRefCounter);
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to establish connection!");
         }
      } else {
         // Later openers register as listeners too, since swipes reach msrDataOccurred only
         // through dataListeners.
         opened = true;
         iOpenRefCounter++;
         addMsrListener(this); // to enable the thread
      }
      // Every property is reset on open, so settings from an earlier session of this instance do
      // not carry over.
      checkHealthText = "";
      claimed = false;
      deviceEnabled = false;
      deviceServiceDescription = "Example JPOS MSR Device Service Copyright(c) Example Devices Ltd";
      freezeEvents = false;
      physicalDeviceDescription = "Example MSR-Device (AP-Keyboard)";
      physicalDeviceName = "MSR";
      state = JposConst.JPOS_S_IDLE;
      // Standard power reporting makes power-change handling and power status events possible once
      // powerNotify is enabled.
      capPowerReporting = JposConst.JPOS_PR_STANDARD;
      // Starting as unknown means the first online report marks the device online without
      // reopening it.
      powerState = JposConst.JPOS_PS_UNKNOWN;
      capStatisticsReporting = false;
      capUpdateStatistics = false;
      capCompareFirmwareVersion = false;
      capUpdateFirmware = false;
      capWriteableTracks = 0;
      autoDisable = false;
      dataEventEnabled = false;
      powerNotify = JposConst.JPOS_PN_DISABLED;
      capISO = true;
      capJISOne = true;
      capJISTwo = false;
      capTransmitSentinels = true;

      // Sends the decode mode to the device through the shared handle, so it must run after the
      // handle is assigned above.
      setDecodeData(true); // Default true
      parseDecodeData = true;
      errorReportingType = MSRConst.MSR_ERT_CARD;
      // All four tracks, sentinels hidden and card-level error reporting are the defaults until
      // the application changes them.
      tracksToRead = MSRConst.MSR_TR_1_2_3_4;
      transmitSentinels = false;
      // Callbacks are stored only now; a swipe before this point cannot fire because the device is
      // not yet claimed or enabled.
      this.callbackObj = cb;

      encodingMaxLength = 0;
      tracksToWrite = 0;
      capUpdateFirmware = false;
      capCompareFirmwareVersion = false;

      initializeUserData();
      MsgLog.write("(MSR::open) leaving!, this=" + this);
   } // end of open

   /**
    * Fills account, name, expiration, service code and discretionary fields from one sentinel-free
    * track. Any exception, such as running past the end when a separator is missing, blanks all
    * parsed fields through initializeUserData.
    */
   public void parseFieldsFromTrackData(byte[] trackData, int trackNum) throws JposException {
      /* Local variable declarations*/
      int count = 0;
      /* Arbitrary lenght for a track*/
      char[] nameChars = new char[80];
      // Fixed 80-character buffers: an account or name longer than that overflows, which is caught
      // and blanks every parsed field.
      char[] tempChars = new char[80];

      /* If track data is empty, return*/
      if (trackData.length == 0) {
         MsgLog.write("(MSR::parseFieldsFromTrackData) 0");
         return;
      }
      try {
         int codesLength = trackData.length;
         char[] tempCh = new char[codesLength];
         char[] decodedChars = new char[0];

         /* Remove NULL characters from track data*/
         for (int i = 0; i < codesLength; i++) {
            char tempChar = (char) trackData[i];
            if (tempChar != 0) {
               tempCh[count++] = tempChar;
            }
         }

         decodedChars = new char[count];
         for (int i = 0; i < count; i++) {
            decodedChars[i] = tempCh[i];
         }

         /* If track data does not contain field separator return*/
         String trackString = new String(decodedChars);
         MsgLog.write("(MSR::parseFieldsFromTrackData) 1");
         // Track 1 example: "B1234^DOE/JOHN A.MR^1111222XYZ" gives account "1234", surname "DOE",
         // first name "JOHN", middle "A", title "MR", expiration "1111", service code "222" and
         // discretionary "XYZ".
         if (trackNum == 1) {
            MsgLog.write("(MSR::parseFieldsFromTrackData) 2");
            // Without any '^' nothing is parsed and the fields keep their empty values.
            if ((trackString.indexOf('^') == -1) && (trackNum == 1)) {
               MsgLog.write("(MSR::parseFieldsFromTrackData) 3");
               return;
            }

            MsgLog.write("(MSR::parseFieldsFromTrackData) 4");
            count = 0;
            // Index 0 is the format character and is skipped; the account runs up to the first
            // '^'.
            int indx = 1;
            while ((decodedChars[indx] != 0x5E)) {
               tempChars[count++] = decodedChars[indx];
               indx++;
            }
            accountNumber = new String(tempChars, 0, count);
            MsgLog.write("(MSR::parseFieldsFromTrackData) 5");
            MsgLog.write("(MSR::parseFieldsFromTrackData) accountNumber=***");
            indx++;
            /*
             * Account numbers starting with 59 carry three extra digits after
             * the separator, which are skipped.
             */
            if ((tempChars[0] == 0x35) && (tempChars[1] == 0x39)) // driver's license
            {
               indx = indx + 3;
            }
            count = 0;
            // The name runs up to the second '^'; if it is missing, the index runs past the end
            // and the catch blanks everything.
            while ((decodedChars[indx] != 0x5E)) {
               nameChars[count++] = decodedChars[indx];
               indx++;
            }
            // The string spans all 80 buffer characters; the unused NUL characters are removed by
            // trim(), which drops characters up to space.
            String nameString = new String(nameChars);
            // Name layout is SURNAME/FIRST MIDDLE.TITLE; each later part is taken only if the
            // earlier one exists.
            StringTokenizer st = new StringTokenizer(nameString, "/");
            st.countTokens();
            if (st.hasMoreTokens()) {
               this.surName = st.nextToken().trim();
               if (st.hasMoreTokens()) {
                  String RestOfNameString = st.nextToken().trim();
                  st = new StringTokenizer(RestOfNameString, " ");
                  if (st.hasMoreTokens()) {
                     this.firstName = st.nextToken().trim();
                     if (st.hasMoreTokens()) {
                        RestOfNameString = st.nextToken().trim();
                        st = new StringTokenizer(RestOfNameString, ".");
                        if (st.hasMoreTokens()) {
                           this.middleInitial = st.nextToken().trim();
                           if (st.hasMoreTokens()) {
                              this.title = st.nextToken().trim();
                           }
                        }
                     }
                  }
               }
            }
            indx++;
            // The 4 characters after the second '^' are the expiration date.
            this.expirationDate = new String(decodedChars, indx, 4);
            indx = indx + 4;
            // Nothing after the expiration date leaves service code and discretionary data empty.
            if (indx >= trackData.length)
               return;
            // A '^' right after the expiration date marks a missing service code and is skipped.
            if (decodedChars[indx] != 0x5E) {
               this.serviceCode = new String(decodedChars, indx, 3);
               indx = indx + 3;
            } else {
               indx++;
            }
            this.suffix = "";
            //sometimes the discretionary data is not present. therefore we check for that condition.
            if (indx < decodedChars.length) {
               // Everything after the service code, to the end, becomes discretionary data.
               String discretionaryStr = new String(decodedChars, indx, (decodedChars.length - indx));
               this.track1DiscretionaryData = discretionaryStr.getBytes();
            } else {
               this.track1DiscretionaryData = new byte[0];
            }
         } else if (trackNum == 2) {
            /* Track data does not containn field separator return*/
            if ((trackString.indexOf('=') == -1) && (trackNum == 2)) {
               // Track 2 without '=' is left unparsed.
               return;
            }

            MsgLog.write("(MSR::parseFieldsFromTrackData) 6");
            count = 0;
            // Track 2 has no format character, so the account starts at index 0. Example:
            // "1234=1111222XYZ" gives account "1234", expiration "1111", service code "222" and
            // discretionary "XYZ".
            int indx = 0; // Index for track fields
            while (decodedChars[indx] != '=') {
               tempChars[count++] = decodedChars[indx];
               indx++;
            }
            this.accountNumber = new String(tempChars, 0, count);
            MsgLog.write("(MSR::parseFieldsFromTrackData) accountNumber=***");

            indx++;
            /*
             * Account numbers starting with 59 carry three extra digits after
             * the separator, which are skipped.
             */
            if ((tempChars[0] == 0x35) && (tempChars[1] == 0x39)) // driver's license
            {
               indx = indx + 3;
            }
            /* Extract the Expiry date details from track 2 data*/
            MsgLog.write("(MSR::parseFieldsFromTrackData) 8");
            // Fewer than 4 characters after the separator leave expiration, service code and
            // discretionary data empty without an error.
            if ((indx + 4) <= decodedChars.length) {
               this.expirationDate = new String(decodedChars, indx, 4);
               indx = indx + 4;
               /* Extract the Service code details from track 2 data*/
               MsgLog.write("(MSR::parseFieldsFromTrackData) 9");
               // Fewer than 3 characters after the expiration date keep the date but leave the
               // service code and discretionary data empty.
               if ((indx + 3) <= decodedChars.length) {
                  this.serviceCode = new String(decodedChars, indx, 3);
                  //if serviceCodee is present then increment indx by 3
                  indx = indx + 3;
               } else {
                  // if end sentinel is directly present then ignore rest of the data
                  return;
               }
               if (indx < decodedChars.length) {
                  String discretionaryStr = new String(decodedChars, indx, (decodedChars.length - indx));
                  this.track2DiscretionaryData = discretionaryStr.getBytes();
               } else {
                  this.track2DiscretionaryData = new byte[0];
               }
            } else {
               return;
            }
         } else {
            return;
         }
      } //end of try
      catch (Exception EXP) {
         // The reset blanks fields parsed from the other track too, for example track 1 names when
         // track 2 fails.
         MsgLog.write("(MSR::parseFieldsFromTrackData) 7");
         //Error occurred in parsing so blank out all fields
         initializeUserData();

      }
   } //end of parseFieldsFromTrackData

   /**
    * Requires open and claimed; if releaseMSR fails, the exception leaves claimed true and the
    * queue untouched. On success, queued entries and device input are dropped and the device is
    * disabled.
    */
   public void release() throws JposException {
      MsgLog.write("(MSR::release) entering!, this=" + this);
      MsgLog.write("(MSR::release) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::release) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::release) autoDisable = " + autoDisable);

      if (!opened) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "device not open");
      }
      if (!claimed) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "device was not claimed");
      }
      // releaseMSR must succeed before any state changes, so a failed release leaves the service
      // still claimed.
      if (SUCCESS != SL.releaseMSR(m_iDeviceHandle)) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "device could not be released");
      }
      MsgLog.write("(MSR::release) release was successful!, this=" + this);
      eventQueue.removeAllElements();
      SL.clearMSRInput(m_iDeviceHandle);
      if (true == deviceEnabled) {
         deviceEnabled = false;
         MsgLog.write("(MSR::release) Set deviceEnabled = false");
      }
      MsgLog.write("(MSR::release) Set claimed = false");
      claimed = false;
      MsgLog.write("(MSR::release) leaving!, this=" + this);
   } //end of release

   /**
    * Removes the first matching entry only, so a listener added twice stays registered once.
    */
   public void removeMsrListener(MsrListener l) {
      synchronized (dataListeners) {
         dataListeners.removeElement(l);
      }
   }

   /**
    * Statistics are unsupported; this and the related statistics methods throw JPOS_E_ILLEGAL on
    * every call.
    */
   public void resetStatistics(String statisticsBuffer) throws JposException {
      MsgLog.write("(MSR::resetStatistics) entering!");
      //We don't support any statistics so throw an JPOS_E_ILLEGAL exception
      MsgLog.write("(MSR::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
   } // End of resetStatistics()

   public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
      MsgLog.write("(MSR::retrieveStatistics) entering!");
      MsgLog.write("(MSR::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
   }

   /**
    * The worker thread's whole life is one call to waitForFlagChange; the thread ends when that
    * method returns after stop().
    */
   public void run() {
      waitForFlagChange();
      MsgLog.write("run()");
   } //end of run()

   /**
    * Stored with no state check; it takes effect at the next delivered data or error event.
    */
   public void setAutoDisable(boolean autoDisable) throws JposException {
      MsgLog.write("(MSR::setAutoDisable) entering!, this=" + this);
      MsgLog.write("(MSR::setAutoDisable) setting autodisable=" + autoDisable);
      this.autoDisable = autoDisable;
      MsgLog.write("(MSR::setAutoDisable) leaving!, this=" + this);

   } // End of setAutoDisable()

   /**
    * No open, claim or enable precondition is enforced; a real change wakes the worker so queued
    * data can be delivered right away.
    */
   public void setDataEventEnabled(boolean enabled) throws JposException {
      MsgLog.write("(MSR::setDataEventEnabled) entering!, this=" + this);
      MsgLog.write("(MSR::setDataEventEnabled) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::setDataEventEnabled) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::setDataEventEnabled) autoDisable = " + autoDisable);
      MsgLog.write("(MSR::setDataEventEnabled) New value for dataEventEnabled = " + enabled);
      if (enabled != dataEventEnabled) {
         if (!opened || !claimed || !deviceEnabled) {
            MsgLog.write("(MSR::setDataEventEnabled) don't throw an exception!");
         }

         try {
            dataEventEnabled = enabled;
         } catch (Exception EXCEP) {
            MsgLog.write("(MSR::setDataEventEnabled) we caught an exception!");
            MsgLog.write("(MSR::setDataEventEnabled) we are going to throw an exception!");
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "exception in setDataEventEnabled() of CherryMSRService");
         }
         // When a change is already pending, the worker will make another pass anyway, so no
         // second notify is needed.
         if (fFlagChange == false) {
            FlagChange();
         } else {
            MsgLog.write("(MSR::setDataEventEnabled) fFlagChange == TRUE");
         }
      } else {
         MsgLog.write("(MSR::setDataEventEnabled) dataEventEnabled is already " + enabled);
      }
      MsgLog.write("(MSR::setDataEventEnabled) leaving, this=" + this);
   } // end of setDataEventEnabled()

   /**
    * Sends the mode to the device on every call, including from claim and open, and turns parsing
    * off with decoding; turning decoding back on does not restore parsing.
    */
   public void setDecodeData(boolean decodeData) throws JposException {
      MsgLog.write("(MSR::setDecodeData) entering!, this=" + this);
      MsgLog.write("(MSR::setDecodeData) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::setDecodeData) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::setDecodeData) autoDisable = " + autoDisable);
      MsgLog.write("(MSR::setDecodeData) New value for decodeData = " + decodeData);
      this.decodeData = decodeData;
      int DECODE_DATA = 0x01;
      int RAW_DATA = 0x00;
      /*
       * If decodeData == false, then get raw datas directly else get the
       * decoded data
       */
      if (decodeData) // True
      {
         SL.setDecodeMSRData(m_iDeviceHandle, DECODE_DATA);
         MsgLog.write("(MSR::setDecodeData) Calling native with = decodeData = " + DECODE_DATA);
      } else {
         SL.setDecodeMSRData(m_iDeviceHandle, RAW_DATA);
         MsgLog.write("(MSR::setDecodeData) Calling native with = decodeData = " + RAW_DATA);
      }

      /*
       * Raw data cannot be parsed, so parsing is switched off together
       * with decoding.
       */
      if (decodeData == false) {
         parseDecodeData = false;
      }
      MsgLog.write("(MSR::setDecodeData) leaving!, this=" + this);
   } // end of setDecodeData

   /**
    * Requires a claim. A real change wakes the worker; enabling with power notification on fires a
    * power-online status update immediately rather than through the queue.
    */
   public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
      MsgLog.write("(MSR::setDeviceEnabled) entering!, this=" + this);
      MsgLog.write("(MSR::setDeviceEnabled) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::setDeviceEnabled) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::setDeviceEnabled) autoDisable = " + autoDisable);
      MsgLog.write("(MSR::setDeviceEnabled) New value for deviceEnabled = " + deviceEnabled);

      if (!claimed) {
         MsgLog.write("(MSR::setDeviceEnabled) we are going to throw an exception, because device must be claimed before enabled");
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be claimed before enabled");
      }
      if (this.deviceEnabled != deviceEnabled) {
         this.deviceEnabled = deviceEnabled;
         if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting != JposConst.JPOS_PR_NONE)) {
            if (deviceEnabled) {
               callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
            }
         }
         if (fFlagChange == false) {
            FlagChange();
         } else {
            MsgLog.write("(MSR::setDeviceEnabled) fFlagChange == TRUE");
         }
      } else {
         MsgLog.write("(MSR::setDeviceEnabled) deviceEnabled is already " + this.deviceEnabled);
      }
      MsgLog.write("(MSR::setDeviceEnabled) leaving, this=" + this);
   } // End of setDeviceEnabled

   /**
    * Stored unchecked; msrDataOccurred treats any value other than card-level reporting as
    * per-track reporting.
    */
   public void setErrorReportingType(int errorReportingType) throws JposException {
      this.errorReportingType = errorReportingType;
   } // End of setErrorReportingType()

   /**
    * Requires open; unfreezing wakes the worker so frozen entries can be delivered.
    */
   public void setFreezeEvents(boolean freezeEvents) throws JposException {
      MsgLog.write("(MSR::setFreezeEvents) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
      MsgLog.write("(MSR::setFreezeEvents) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
      MsgLog.write("(MSR::setFreezeEvents) autoDisable = " + autoDisable);
      MsgLog.write("(MSR::setFreezeEvents) New value for freezeEvents = " + freezeEvents);

      try {
         if (!opened) {
            MsgLog.write("(MSR::setFreezeEvents) we are going to throw an exception, because device must be opened!");
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened ");
         }
         if (this.freezeEvents != freezeEvents) {
            this.freezeEvents = freezeEvents;
            if (fFlagChange == false) {
               FlagChange();
            } else {
               MsgLog.write("(MSR::setFreezeEvents) fFlagChange == TRUE");
            }
         }
      } //end of try
      catch (Exception EXCEP) {
         // This also catches the not-opened exception above, so it surfaces with this generic
         // message instead.
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "exception in setFreezeEvents() of CherryMSRService");
      }
      MsgLog.write("(MSR::setFreezeEvents) leaving!, this=" + this);
   } // End of setFreezeEvents()

   /**
    * Enabling parsing first enables decoding, because raw data cannot be parsed; disabling parsing
    * leaves decodeData unchanged.
    */
   public void setParseDecodeData(boolean parseDecodeData) throws JposException {
      MsgLog.write("(MSR::setParseDecodeData) entering!, this=" + this);
      MsgLog.write("(MSR::setParseDecodeData) New value for parseDecodeData = " + parseDecodeData);

      if (parseDecodeData == true) {
         setDecodeData(parseDecodeData); // Has to be set to true
      }
      this.parseDecodeData = parseDecodeData;
      MsgLog.write("(MSR::setParseDecodeData) leaving!, this=" + this);
   } // End of setParseDecodeData()

   /**
    * Allowed only while the device is disabled, and enabling is refused when power reporting is
    * unsupported.
    */
   public void setPowerNotify(int powerNotify) throws JposException {
      if (deviceEnabled) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is in enabled state");
      }
      if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting == JposConst.JPOS_PR_NONE)) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "power spply notification is enabled but device does not have power reporting capability");
      }
      this.powerNotify = powerNotify;
   }

   /**
    * Any value is accepted; masks that match no case in decodeAndParseTrackData keep all tracks
    * unparsed.
    */
   public void setTracksToRead(int tracksToRead) throws JposException {
      MsgLog.write("(MSR::setTracksToRead) entering!, this=" + this);
      MsgLog.write("(MSR::setTracksToRead) setTracksToRead = " + tracksToRead);

      this.tracksToRead = tracksToRead;
      MsgLog.write("(MSR::setTracksToRead) leaving!, this=" + this);
   } // End of setTracksToRead()

   public void setTracksToWrite(int tracksToWrite) {
      this.tracksToWrite = tracksToWrite;
   } // End of setTracksToWrite()

   /**
    * Accepted only while capTransmitSentinels is true, which open sets; otherwise JPOS_E_ILLEGAL
    * is thrown.
    */
   public void setTransmitSentinels(boolean fValue) throws JposException {
      MsgLog.write("(MSR::setTransmitSentinels) entering!, this=" + this);
      MsgLog.write("(MSR::setTransmitSentinels) fValue = " + fValue);
      if (true == capTransmitSentinels) {
         if (fValue == true) {
            this.transmitSentinels = true;
         } else {
            this.transmitSentinels = false;
         }
      }else
      {
         throw new JposException (JposConst.JPOS_E_ILLEGAL,
                                  "CapTransmitSentinels is false");
      }
      MsgLog.write("(MSR::setTransmitSentinels) leaving!, this=" + this);
      return;
   } // end of setTransmitSentinels()

   /**
    * The worker checks fThreadStop only after waking, so FlagChange is needed to make it leave its
    * loop.
    */
   public void stop() {
      MsgLog.write("stop()");
      fThreadStop = true;
      FlagChange();
      msrThread = null;
   } //end of stop

   /**
    * Firmware update is unsupported in both overloads; every call throws JPOS_E_ILLEGAL.
    */
   public void updateFirmware(byte[] firmwareData, int timeout)
      throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);

   } // End of updateFirmware()

   public void updateFirmware(String firmwareFile) throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);

   } // End of updateFirmware()

   public void updateStatistics(String statisticsBuffer) throws JposException {
      MsgLog.write("(MSR::updateStatistics) entering!");
      //We don't support any statistics so throw an JPOS_E_ILLEGAL exception
      MsgLog.write("(MSR::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
   } //end of method updateStatistics()

   /**
    * Holds this object's monitor for the thread's whole life except inside wait(), so swipes, flag
    * changes and other synchronized calls are serialised with delivery.
    */
   synchronized void waitForFlagChange() //this method waits for a flag to change
   {
      MsgLog.write("(MSR::waitForFlagChange) entering");
      // A stop that happens before the thread first runs makes the method return at once.
      if (fThreadStop == true) {
         return;
      }
      // Waits for the first change; a change signalled before this point has already set the flag,
      // so wait is skipped.
      while (fFlagChange == false) {
         try {
            this.wait();

         }

         catch (InterruptedException EXCEP) {
            System.out.println(EXCEP);
         }
      }

      // Each pass looks only at the head of the queue and delivers at most one entry, except after
      // a continue-input error; the next entry waits for another FlagChange, such as the
      // application re-enabling data events.
      while (fThreadStop == false) {
         try {
            while (!eventQueue.isEmpty()) {
               MsgLog.write("MSR eventQueue size: " + eventQueue.size());
               // Nothing is delivered unless claimed, enabled and not frozen; entries stay queued
               // and are retried on the next wake.
               if ((claimed) && (deviceEnabled) && (!freezeEvents)) {
                  Object jev = (eventQueue.get(0));
                  // Status updates do not depend on dataEventEnabled and are removed once fired.
                  if (jev instanceof jpos.events.StatusUpdateEvent) {
                     callbackObj.fireStatusUpdateEvent((StatusUpdateEvent) jev);
                     MsgLog.write("MSR fired Statusupdateevent:");
                     eventQueue.removeElementAt(0);
                     break;
                  } else if (jev instanceof MsrDataObject) {
                     msrDataObject = (MsrDataObject) jev;

                     if (iahealthdlg.isVisible() && this.isHealthCheck) {
                        iahealthdlg.updateTextArea("MSR queued data released");
                     }
                     /*
                      * check is the event is error event and dataEventEnabled is true
                      * if dataEventEnabled is fire error event
                      */
                     if (msrDataObject.IsErrorEvent() && dataEventEnabled) {
                        // Error entries are delivered only while data events are enabled, like
                        // data entries.
                        MsgLog.write("(MSR::waitForFlagChange) This is an ErrorEvent!");
                        QueuedErrorEventObj = msrDataObject.GetErrorEventObj();
                        /* 
                         * check if the error code is JPOS_E_EXTENDED in that
                         * case the track data is made available as well
                         */
                        if (JposConst.JPOS_E_EXTENDED == QueuedErrorEventObj.getErrorCode()) {
                           // For an extended error the entry's tracks are decoded and snapshotted
                           // first, so the application can read them inside its error handler.
                           MsgLog.write("(MSR::waitForFlagChange) JPOS_E_EXTENDED is set");
                           track1Data = msrDataObject.track1Data;
                           track2Data = msrDataObject.track2Data;
                           track3Data = msrDataObject.track3Data;
                           track4Data = msrDataObject.track4Data;
                           decodeAndParseTrackData();
                           SO_track1Data = track1Data;
                           SO_track2Data = track2Data;
                           SO_track3Data = track3Data;
                           SO_track4Data = track4Data;
                        }
                        // Data events are switched off before the callback; auto disable clears
                        // the field directly, so no status event or FlagChange results.
                        dataEventEnabled = false;
                        if (autoDisable) {
                           deviceEnabled = false;
                        }
                        // The flag brackets the callback so swipes arriving during it are queued
                        // instead of fired.
                        m_bErrorEventActive = true;
                        callbackObj.fireErrorEvent(QueuedErrorEventObj);
                        m_bErrorEventActive = false;
                        MsgLog.write("(MSR::waitForFlagChange) getErrorLocus() == " + QueuedErrorEventObj.getErrorLocus());
                        // The response is read after the callback, so a value the handler set on
                        // the event decides the recovery.
                        switch (QueuedErrorEventObj.getErrorResponse()) {
                        case JposConst.JPOS_ER_RETRY:
                           MsgLog.write("(MSR::waitForFlagChange) getErrorResponse() == JposConst.JPOS_ER_RETRY");
                           ErrorEventRetry(QueuedErrorEventObj);
                           break;

                        case JposConst.JPOS_ER_CLEAR:
                           MsgLog.write("(MSR::waitForFlagChange) getErrorResponse() == JposConst.JPOS_ER_CLEAR");
                           // Clearing runs clearInput, which empties the whole queue, and returns
                           // the state to idle.
                           ErrorEventClear(QueuedErrorEventObj);
                           break;

                        case JposConst.JPOS_ER_CONTINUEINPUT:
                           // Ensure that this error should only be valid for input data locus.
                           MsgLog.write("(MSR::waitForFlagChange) getErrorResponse() == JposConst.JPOS_ER_CONTINUEINPUT");
                           // Continue-input is honoured only for an input-data locus; for any
                           // other locus the input is cleared instead.
                           if (QueuedErrorEventObj.getErrorLocus() != JposConst.JPOS_EL_INPUT_DATA) {
                              MsgLog.write("(MSR::waitForFlagChange) getErrorResponse() == JposConst.JPOS_ER_CONTINUEINPUT => invalid clear events");
                              ErrorEventClear(QueuedErrorEventObj);
                           } else {
                              ErrorEventContinueInput(QueuedErrorEventObj);
                           }

                           //Remove the handled event from the queue
                           MsgLog.write("fired Errorevent");
                           eventQueue.removeElementAt(0);
                           // Unlike the other responses, continue-input goes straight to the next
                           // queued entry in the same pass.
                           continue;

                        default:
                           MsgLog.write("(MSR::waitForFlagChange) getErrorResponse(), default case");
                           // Unrecognised responses fall back to recovery chosen by the error
                           // locus.
                           ErrorEventDefault(QueuedErrorEventObj);
                           break;
                        } // End of switch

                        //Remove the handled event from the queue
                        MsgLog.write("fired Errorevent");
                        eventQueue.removeElementAt(0);
                        break;
                     } //end of if
                     else if (deviceEnabled && dataEventEnabled) {
                        // Data entries need both device and data events enabled.
                        MsgLog.write("(MSR::waitForFlagChange) This is an data event!");
                        /*
                         * if none of the condition match then the item has
                         * to be regular event
                         */
                        track1Data = msrDataObject.track1Data;
                        track2Data = msrDataObject.track2Data;
                        track3Data = msrDataObject.track3Data;
                        track4Data = msrDataObject.track4Data;
                        // Decoding uses the properties in force now, not those at swipe time; the
                        // SO_ copies follow, so getters match the event.
                        decodeAndParseTrackData();
                        SO_track1Data = track1Data;
                        SO_track2Data = track2Data;
                        SO_track3Data = track3Data;
                        SO_track4Data = track4Data;
                        dataEventEnabled = false;
                        if (autoDisable) {
                           deviceEnabled = false;
                        }
                        // Fired with the monitor held, so a new swipe waits until this handler
                        // returns.
                        callbackObj.fireDataEvent(new DataEvent(this, status));
                        MsgLog.write("fired dataevent");
                        eventQueue.removeElementAt(0);
                        break;
                     } //end of else if
                  } //end of else..
               } //end of if
               // nothing could be delivered yet: wait for the next change
               break;
            } //end of while
         } catch (Exception EXCEP) {
            // Exceptions from callbacks or queue access are logged and swallowed so the worker
            // keeps running.
            MsgLog.write("Internal Error in CherryMSRService");
         }
         try {
            // a change made while delivering (a handler re-enabling data events) asks for another pass
            if (fFlagChange == false) {
               this.wait();
            }
            // The flag is cleared after waking so the next FlagChange starts a fresh pass.
            fFlagChange = false;
         } catch (InterruptedException EXCEP) {
            System.out.println("2 " + EXCEP);
         }

      } //end of while
      MsgLog.write("(MSR::waitForFlagChange) leaving");
   } //end of waitForFlagChange

   /*
    *   Function name : WriteConfig
    *   Description   : Writes the good-read buzzer setting to the device
    *                   through the service layer
    *   Parameters    : void
    *   Return type   : boolean
    */
   public boolean WriteConfig() {
      // Writes the single good-read buzzer byte; returns true only when the call returns SUCCESS.
      boolean bReturn = false;
      int nReturn = SUCCESS;
      byte[] rgcConfiguration = new byte[1];
      MsgLog.write("(MSR::WriteConfig) entering!");
      rgcConfiguration[0] = m_byBuzzerGoodRead;
      nReturn = SL.writeMSRConfig(m_iDeviceHandle, rgcConfiguration);
      if (nReturn == SUCCESS) {
         bReturn = true;
      }
      MsgLog.write("(MSR::WriteConfig) leaving, bReturn !" + bReturn);
      return bReturn;
   } //end of WriteConfig()

   /**
    * Writing tracks is unsupported in both overloads, matching zero writable tracks; every call
    * throws JPOS_E_ILLEGAL.
    */
   public void writeTracks(byte[][] data, int timeout) throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);

   }

   public void writeTracks(String data, int timeout) throws JposException {
      throw new JposException(JposConst.JPOS_E_ILLEGAL);

   } // End of writeTracks()

   //This inner class extends the service layer's callback 
   protected class CherryKeyboardCallbacks implements CherryEventCallBacks {
      /**
       * Calls KbdDataOccurred on each registered listener, cast to KeyboardListener, while holding
       * the vector's lock.
       */
      public void fireKeyboardEvent() {
         synchronized (dataListeners) {
            for (int indx = 0; indx < dataListeners.size(); indx++) {
               ((KeyboardListener) dataListeners.elementAt(indx)).KbdDataOccurred();
            }
         }
      }

      /**
       * Calls KlkDataOccurred on each registered listener, cast to KeylockListener, under the same
       * lock.
       */
      public void fireKeylockEvent() {
         synchronized (dataListeners) {
            for (int indx = 0; indx < dataListeners.size(); indx++) {
               ((KeylockListener) dataListeners.elementAt(indx)).KlkDataOccurred();
            }
         }
      }

      public void fireMsrEvent() {
         // The size is logged before taking the lock. Each listener's msrDataOccurred runs on this
         // calling thread, so the vector lock is held while each service's monitor is acquired.
         MsgLog.write("fireMsrEvent num of listener = " + dataListeners.size());
         synchronized (dataListeners) {
            for (int indx = 0; indx < dataListeners.size(); indx++) {
               ((MsrListener) dataListeners.elementAt(indx)).msrDataOccurred();
            }
         }
      }

      /**
       * Output completion is ignored; this reader has no output operations.
       */
      public void fireOutputCompleteEvent(int aiOutputId) {

      }

      /**
       * Passes the power state to each listener's powerChangeOccurred, which queues a status event
       * when notification and the device are both enabled.
       */
      public void firePowerEvent(int state) {
         MsgLog.write("CherryMSRService::firePowerEvent");
         synchronized (dataListeners) {
            for (int indx = 0; indx < dataListeners.size(); indx++) {
               ((PowerListener) dataListeners.elementAt(indx)).powerChangeOccurred(state);
            }
         }

      }

      /**
       * Error reports through this callback are ignored; track errors reach the service as
       * error-code bytes in the track buffers.
       */
      public void fireErrorEvent(int iErrorLocus, int iErrorCode, int iExtErrorCode) {

      }

   }

}
