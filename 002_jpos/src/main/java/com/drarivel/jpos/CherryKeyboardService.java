package com.drarivel.jpos;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboardConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService110;

/**
 * <p>Title: CherryKeyboardService</p>
 *
 * <p>Class Description: </p>
 * JavaPOS POSKeyboard device service. The key definitions (StdKey and
 * ChyPosKey properties) are read from the jpos.xml entry of the device
 * and written to the keyboard when the device is opened.
 * Keeping in mind opened -> claimed -> enabled -> released -> closed
 */

public class CherryKeyboardService implements POSKeyboardService110, KeyboardListener,
		Runnable, PowerListener {
	/**
	 * The JavaPOS service version is encoded as major * 1000000 + minor * 1000 + build, so 1008014
	 * reads as 1.8.14.
	 */
	static final int KEYB_VERSION = 1008014;
	static final String STD_KEY_PROPERTY_NAME = "StdKey"; // name of property
														  // name containing
														  // Standard keys

	static final String CHY_POSKEY_PROPERTY_NAME = "ChyPosKey"; // name of
																// property
																// name
																// containing
																// Standard
																// Cherry keys

	static final int KEY_NR_OF_TOKENS = 8; // number of comma separated values
										   // in property
	/**
	  * Inner class implementing the interface for keyboard events so that we
	  * can hand it over to the lower level hardware
	  */
	protected class CherryKeyboardCallbacks implements CherryEventCallBacks {

		// Fire new Keyboard event
		public void fireKeyboardEvent() {
			// Listeners are called while the list lock is held, so adding or removing a listener
			// from another thread waits until every listener has been notified.
			synchronized (dataListeners) {
				for (int indx = 0; indx < dataListeners.size(); indx++) {
					((KeyboardListener) dataListeners.elementAt(indx)).
						KbdDataOccurred();
				}
			}
		}; // fireKeyboardEvent

		// Fire new Keylock event
		public void fireKeylockEvent() {
			synchronized (dataListeners) {
				// Each registered listener is cast to KeylockListener, so a listener that does not
				// implement it throws ClassCastException here.
				for (int indx = 0; indx < dataListeners.size(); indx++) {
					((KeylockListener) dataListeners.elementAt(indx)).
						KlkDataOccurred();
				}
			}
		}; // fireKeylockEvent

		// Fire new Magnetic Stripe Reader (MSR) event
		public void fireMsrEvent() {
			synchronized (dataListeners) {
				for (int indx = 0; indx < dataListeners.size(); indx++) {
					((MsrListener) dataListeners.elementAt(indx)).
						msrDataOccurred();
				}
			}
		}; // fireMsrEvent

		// Fire new power notification event
		public void firePowerEvent(int state) {
			MsgLog.write("CherryKeyboardService::firePowerEvent");
			synchronized (dataListeners) {
				for (int indx = 0; indx < dataListeners.size(); indx++) {
					((PowerListener) dataListeners.elementAt(indx)).
						powerChangeOccurred(state);
				}
			}
		}; // firePowerEvent

		// fireOutputCompleteEvent - not used by the keyboard
		public void fireOutputCompleteEvent(int aiOutputId) {
		}; // fireOutputCompleteEvent

		// fireErrorEvent - not used by the keyboard
		public void fireErrorEvent(int iErrorLocus,
								   int iErrorCode,
								   int iExtErrorCode) {
		}; // fireErrorEvent

	}; // CherryKeyboardCallbacks



	/**
	 * The reference counter, the device handle, the listener list and the service layer are
	 * static, so they are shared by every instance of this service. The first open opens the
	 * keyboard and the last close closes it.
	 */
	private static int iOpenRefCounter = 0; // Reference counter counts how many times
											// open was called
	private static int m_iDeviceHandle = 0;

	private static Vector<KeyboardListener> dataListeners = new Vector<KeyboardListener>();
	private static ServiceLayer SL; // service layer pointer
	boolean m_bE0 = false;
	boolean m_bE1 = false;
	boolean m_bE1_1D = false;
	boolean e1Key = false;
	boolean e0Key = false;

	int e1Count = 0;
	private Thread keyBoardThread;
	private Vector<Object> m_EventQueue;
	private EventCallbacks callbackObj;
	private KeyEventObject keyEventObject;
	private InterActiveHealthDialog iahealthdlg; // interactive healthcheck dialog
	private Vector<PosKey> m_ShortCutTable; // Stores scancodes, positions and flags
											 // read from the jpos.xml
												// configuration file
	private PosKey m_PosKeyObject;
	/**
	 * Indices start at 1, so an index of 0 from the keyboard matches no table entry.
	 */
	private int m_nIndex = 1; // PosKeys are counted up
	private final int SUCCESS = 0; // Error code for success
	private boolean translateKey; // handle incomming key stroke events

	/**
	 * opened belongs to each instance, while the open reference counter is shared by all of them.
	 */
	private boolean opened = false;
	private boolean isHealthCheck = false; // flag for choosing interactive healtchek
	int[] stdKeyValues;
	int[] e0KeyValues;
	int e1KeyValue;
	private int LastKeyData; // data of current key
	private int LastKeyEvent; // type of current key event
	private int MapKeyCount = 0;
	private int AltKey = 100;
	private int ShiftKey = 200;
	private int CtrlKey = 300;

 private String m_szLibPath = "NULL"; // path of library
 private String m_szLibName = "NULL"; // stores the kbd library Name
 private String m_szDeviceName = "NULL"; // stores the kbd device
														 // Name
 private int capPowerReporting;
 private boolean capUpdateStatistics;
 private boolean capStatisticsReporting;
 private boolean capCompareFirmwareVersion;
 private boolean capUpdateFirmware;
 private int powerNotify;
 private boolean deviceEnabled;
 private boolean claimed;
 private int powerState;
 private int eventTypes;
 private boolean capKeyUp = false;
 private boolean autoDisable;
 private boolean dataEventEnabled;
 private int m_nPosKeyData; // data from last key
 private int m_nPosKeyEventType; // event type from last key
 private int m_nSO_PosKeyData; // data from last key
 private int m_nSO_PosKeyEventType; // event type from last key
 private boolean freezeEvents;
 private String checkHealthText;
 private String deviceServiceDescription;
 private int deviceServiceVersion = KEYB_VERSION; // Keyboard Version

  private String physicalDeviceDescription;
 private String physicalDeviceName;
 private int state;

 private boolean fThreadStop = false;
 private boolean fFlagChange = false;

 public CherryKeyboardService(JposEntry matchEntry) throws JposException {
	 super();
	 try {
		 String tempStr = matchEntry.getLogicalName();
		 MsgLog.write("LogicalName = " + tempStr);

		 if (matchEntry.hasPropertyWithName("Debug")) {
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
		 // initialise the key handler,
		 // translateKey is the primary switch if to handle or not


		 translateKey = false;
		 if (matchEntry.hasPropertyWithName("KeyMap")) {
			 MsgLog.write("Property KeyMap Found");
			 tempStr = (String) matchEntry.getPropertyValue("KeyMap");
			 // A value that is not a number fails the constructor with JPOS_E_NOSERVICE.
			 MapKeyCount = Integer.parseInt(tempStr.trim());
			 MsgLog.write("MapKeyCount = " + MapKeyCount);
		 }
		 if (matchEntry.hasPropertyWithName("ALT")) {
			 MsgLog.write("Property ALT Found");
			 tempStr = (String) matchEntry.getPropertyValue("ALT");
			 AltKey = Integer.parseInt(tempStr.trim());
			 MsgLog.write("AltKey = " + AltKey);
		 }
		 if (matchEntry.hasPropertyWithName("CTRL")) {
			 MsgLog.write("Property CTRL Found");
			 tempStr = (String) matchEntry.getPropertyValue("CTRL");
			 CtrlKey = Integer.parseInt(tempStr.trim());
			 MsgLog.write("CtrlKey = " + CtrlKey);
		 }
		 if (matchEntry.hasPropertyWithName("SHIFT")) {
			 MsgLog.write("Property SHIFT Found");
			 tempStr = (String) matchEntry.getPropertyValue("SHIFT");
			 ShiftKey = Integer.parseInt(tempStr.trim());
			 MsgLog.write("ShiftKey = " + ShiftKey);
		 }
				if (matchEntry.hasPropertyWithName("DeviceName")) {
					MsgLog.write("Property DeviceName Found");
					m_szDeviceName = (String) matchEntry.getPropertyValue("DeviceName");
					MsgLog.write("m_szDeviceName = " + m_szDeviceName);
				}
		 if (matchEntry.hasPropertyWithName("CapKeyUp")) {
			 MsgLog.write("Property CapKeyUp Found");
			 tempStr = (String) matchEntry.getPropertyValue("CapKeyUp");
			 if (tempStr.equalsIgnoreCase("true")) {
				 MsgLog.write("CapKeyUp == true");
				 this.capKeyUp = true;
			 } else {
				 MsgLog.write("CapKeyUp == false");
				 this.capKeyUp = false;
			 }
		 }

		 // Both vectors must exist before LoadKeyboardConfiguration fills the table and before the
		 // event thread reads the queue.
		 m_EventQueue = new Vector<Object>();
		 m_ShortCutTable = new Vector<PosKey>();
		 // Load keys from jpos.xml and store them within a ShortCutTable
		 LoadKeyboardConfiguration(matchEntry);

		 // Start the keyboard thread
		 if (keyBoardThread == null) {
				MsgLog.write("Starting keyBoardThread thread");
			 keyBoardThread = new Thread(this);
			 // The event thread is a daemon so that it does not keep the JVM alive. It waits on
			 // this object's monitor until FlagChange or stop wakes it.
			 keyBoardThread.setDaemon(true);
			 keyBoardThread.start();
			 Thread.yield();
			 keyBoardThread.setPriority(Thread.MIN_PRIORITY);
		 }

		 // The service layer and its callback object are created only while no instance holds an
		 // open reference. Later instances reuse the ones already stored in SL.
		 if(iOpenRefCounter==0){
			 SL = LibraryLoader.getService(m_szLibName, m_szLibPath);
			 SL.setKeyboardCallBackObject(new CherryKeyboardCallbacks());
		 }

		 iahealthdlg = new InterActiveHealthDialog();
		 iahealthdlg.updateTextArea("POS Keyboard Key Events:");
		 iahealthdlg.updateTextArea("====================");

	 } catch (Exception e) {
		 MsgLog.write("Exception in ctor of CherryKeyboardService");
		 throw new JposException(JposConst.JPOS_E_NOSERVICE, "Keyboard service could not be created", e);
	 }
 }

  /**
   * This method adds a new Keyboard Listener
   *
   * @param l KeyboardListener object passed
   *
   */
  public void addKeyboardListener(KeyboardListener l) {
	  synchronized(dataListeners) {
		  dataListeners.addElement(l);
	  }
  }; // addKeyboardListener


  /* Interface defs */
  /**
   * Check the health of a device <br>
   * JPOS_CH_INTERNAL - internal test <br>
   * JPOS_CH_INTERACTIVE - interactive (popup screen) <br>
   * @param level JPOS_CH_INTERNAL|JPOS_CH_INTERACTIVE
   * @throws JposException device not claimed and enabled, or level not supported
   *
   */
  public void checkHealth(int level) throws JposException {
	  //perform health-check rule states. We must be claimed and enabled
	  if (!claimed || !deviceEnabled) {
		  throw new JposException(JposConst.JPOS_E_ILLEGAL,
								  "device must be claimed and enabled before checking health");
	  }

	  switch (level) {
		  // Simple internal test
		  case JposConst.JPOS_CH_INTERNAL: { // internal test
			  checkHealthText = "Internal Hcheck: Successful";
			  break;
		  } // case INTERNAL
		  case JposConst.JPOS_CH_INTERACTIVE: {
			  // interactive test with user input.
			  // This test consists of getting
			  // keys that are pressed. This
			  // has to be done from the user
			  // in order to verify all keys work.
			  isHealthCheck = true;
			  iahealthdlg.setTitle("POS Keyboard Health Check Dialog");
			  iahealthdlg.setVisible(true);
			  isHealthCheck = false;
			  if(iahealthdlg.buttonPressed.equals("OK"))
			  {
				  checkHealthText = "Inter Active Hcheck: Successful";
			  }
			  else
			  {
				  checkHealthText = "Inter Active Hcheck: Failed";
			  }
			  break;
		  } // case INTERACTIVE
		  default: {
			  throw new JposException(JposConst.JPOS_E_ILLEGAL,
						  "the specified level is not supported by device service");

		  }
	  } // switch level

  }; // checkHealth

  /**
   * Claim Keyboard device (s. jpos spec sect. 3.2.1). <br>
   *  The claim method attempts to claim the logical device for the application.
   * @param timeout Timeout needs to be -1 for blocking (forever),
   * 0 for a single attempt
   * and a value > 0 for a positive integer timeout value in milliseconds for a
   * specific timeout limit. A timeout below -1 throws an exception.
   * @throws JposException device not opened, already claimed, invalid timeout
   *                      or timeout expired
   *
   */
  public void claim(int timeout) throws JposException  {
	  MsgLog.write("(CherryKeyboardService::claim) entering!, this="+this);
	  MsgLog.write("(CherryKeyboardService::claim) deviceEnabled = "+this.deviceEnabled+", dataEventEnabled = "+this.dataEventEnabled);
	  MsgLog.write("(CherryKeyboardService::claim) freezeEvents = "+this.freezeEvents+", claimed = "+this.claimed);
	  MsgLog.write("(CherryKeyboardService::claim) autoDisable = "+this.autoDisable);
	  MsgLog.write("(CherryKeyboardService::claim) New value for timeout ="+timeout);

	  if(!opened) throw new JposException(JposConst.JPOS_E_ILLEGAL,"device not opened");
	  if( claimed ) throw new JposException(JposConst.JPOS_E_CLAIMED,"Device is already claimed");

	      // JPOS_FOREVER retries without any pause until the service layer returns SUCCESS (0).
	      if (timeout == JposConst.JPOS_FOREVER) {
	          while (SL.claimKeyboard(m_iDeviceHandle) != SUCCESS){
	          	}
	          this.claimed = true;
	          MsgLog.write("(CherryKeyboardService::claim) Successful");
	      } else if (timeout > 0 || timeout==0) {
	          Date date      = new Date();
	          long StartTime = date.getTime();
	          Date  CurDate  = new Date();
	          long  diffTime = 0;
	          long  CurTime  = 0;
	          MsgLog.write("StartTime " + StartTime);

	          // The do-while makes at least one attempt, so a timeout of 0 tries exactly once. A
	          // positive timeout retries without a pause until that many milliseconds have passed.
	          do {

	              if (SL.claimKeyboard(m_iDeviceHandle) == SUCCESS) {
	                  this.claimed = true;
	                  MsgLog.write("(CherryKeyboardService::claim) Successful");
	                  return;
	              }

	              CurDate  = new Date();
	              CurTime  = CurDate.getTime();
	              diffTime = (CurTime - StartTime);
	          } while (diffTime < timeout);

	          MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);

	          if(!claimed){
	              throw new JposException(JposConst.JPOS_E_TIMEOUT,"another device has claimed");
	          }
	      }
	      else if (timeout<-1) {throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid time out specified");}


	  MsgLog.write("(CherryKeyboardService::claim) leaving!");
  }; // claim

  /**
   * Clears all input data from the internal buffers.<p>
   * This method deletes all queued key events and clears the
   * keyboard input of the service layer.
   *
   * @throws JposException device not claimed
   *
   */
  public void clearInput() throws JposException {
	  if(!claimed) throw new JposException(JposConst.JPOS_E_ILLEGAL,"must claim device before clearing input");


	  // The queue stays locked while the service layer input is cleared.
	  synchronized(m_EventQueue) {
	  	for (int n = 0; n< m_EventQueue.size(); n++) {
	  	}
	  	m_EventQueue.removeAllElements();

	  	// Clear Keyboard Input
	  	SL.clearKeyBoardInput(m_iDeviceHandle);

	  }

  }; // clearInput


  /**
   * This method closes the Logical Device.
   * A claimed device is released first; the service layer keyboard is closed
   * when the last open reference is closed. Errors are logged, not thrown.
   *
   * @throws JposException declared by the interface
   */
  public void close() throws JposException {
	  MsgLog.write("(CherryKeyboardService::close) entering!, this="+this);
	  MsgLog.write("(CherryKeyboardService::close) deviceEnabled = "+this.deviceEnabled+", dataEventEnabled = "+this.dataEventEnabled);
	  MsgLog.write("(CherryKeyboardService::close) freezeEvents = "+this.freezeEvents+", claimed = "+this.claimed);
	  MsgLog.write("(CherryKeyboardService::close) autoDisable = "+this.autoDisable);
	try{
	  this.deviceEnabled = false;
	  this.dataEventEnabled = false;

	  if(claimed){
		  // If the release fails, claimed is still cleared, but the exception leaves close early.
		  // The device then stays opened and the reference count is unchanged.
		  if(SL.releaseKeyboard(m_iDeviceHandle)!=SUCCESS){
			  MsgLog.write("(CherryKeyboardService::close) we are going to throw an exception, because we were not able to release the device!"+this.autoDisable);

			  this.claimed = false;
			  throw new JposException(JposConst.JPOS_E_FAILURE,
					  		  "Failed to release the Keyboard");
		  }
		  else
		  {
			  MsgLog.write("SL.releaseKeyboard() == SUCCESS");
		  }
		  this.claimed = false;
	  }


	  iahealthdlg.dispose();
	  state = JposConst.JPOS_S_CLOSED;
	  opened = false;
	  removeKeyboardListener(this);
	  MsgLog.write("(CherryKeyboardService::close) iOpenRefCounter == "+iOpenRefCounter);
	  // Only the last open reference closes the service layer keyboard and resets the shared
	  // handle.
	  if (iOpenRefCounter == 1) {
		  MsgLog.write("(CherryKeyboardService::close) remove Keyboard from service layer!");
		  SL.closeKeyBoard(m_iDeviceHandle);
		  m_iDeviceHandle = 0;
	  }
	  // This guard keeps the counter from going below zero.
	  if (iOpenRefCounter>0) iOpenRefCounter--;

	  // This stops the event thread and wakes it so that it can leave its loop.
	  stop();
	}//end try
    catch(JposException e){
    	throw e;
    }
    catch(Exception e){
    	MsgLog.write("(CherryKeyboardService::close) ERROR => we caught an exception!, this="+this);
    	System.out.println("Exception while closing Kbd" + e);
    }//end catch
    MsgLog.write("(CherryKeyboardService::close) leaving, this="+this);
  }; // close

  /**
   * Comparing the firmware version is not supported.
   * @param firmwareFileName 0-255 character string containing the firmware file name.
   * @param result result of the comparison
   * @throws JposException always (JPOS_E_ILLEGAL)
   *
   */
  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL);
  }; // compareFirmwareVersion

  /**
   * Free all services for the service class instance
   */
  public void deleteInstance() throws JposException {

  }; // deleteInstance

  /**
   * DeleteKeyboardConfiguration.
   */
  public void DeleteKeyboardConfiguration() {
	MsgLog.write("(CherryKeyboardService::DeleteKeyboardConfiguration) entering!");
	MsgLog.write("(CherryKeyboardService::DeleteKeyboardConfiguration) leaving!");
  }; // DeleteKeyboardConfiguration

  /**
   * Direct IO is not supported; this method does nothing.
   * @param command command
   * @param data values
   * @param object additional object
   * @throws JposException declared by the interface
   *
   */
  public void directIO(int command, int[] data, Object object) throws JposException {

  }; // directIO

  /**
   * Called before this service instance is finalized.
   */
  protected void finalize() throws Throwable {
	  try{
		  MsgLog.write("(CherryKeyboardService::finalize) entering!, this="+this);
	  }
	  catch(Exception e)
	  {
		  MsgLog.write("Exception in finalize() "+e);
	  }
	  MsgLog.write("(CherryKeyboardService::finalize) calling super.finalize()!");
	  super.finalize();
	  MsgLog.write("(CherryKeyboardService::finalize) leaving!, this="+this);
  }

  /*** ------------------------------------------------- ***/
  /*** 		POSKeyboard specific methods	           ***/
  /*** ------------------------------------------------- ***/
  synchronized void FlagChange() {
	    // The flag is set under the monitor, and notifyAll wakes the event thread in
	    // waitForFlagChange.
	    this.fFlagChange = true;
	    this.notifyAll();
  }

  /**
   * Get the autoDisable property value.
   * This property indicates whether the logical device disables itself automatically
   * after one Data Event occurred.
   * @return true  -Device disables itself after one Data Event occurred.
   *         false -Device does not disable itself after one Data Event occurred.
   *
   * @throws JposException declared by the interface
   */
  public boolean getAutoDisable() throws JposException {
	return autoDisable;
  }; // getAutoDisable


  /**
   * <P>getCapCompareFirmwareVersion. FALSE <br>
   *
   * @return boolean value
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getCapCompareFirmwareVersion() throws JposException {
	return this.capCompareFirmwareVersion;
  }; // getCapCompareFirmwareVersion

  /**
   * Returns whether or not the key up event is supported.
   *
   * @return flag whether key up is supported or not
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getCapKeyUp() throws JposException {
	return capKeyUp;
  }; // getCapKeyUp

  /**
   * getCapPowerReporting. <br>
   * JPOS_PR_NONE    - no power reporting <br>
   * JPOS_PR_ADVANCED- smart power reporting <br>
   * JPOS_PR_STANDARD- power offline reporting <br>
   *
   * @return the power reporting capability
   *
   * @throws JposException
   *
   */
  public int getCapPowerReporting() throws JposException {
	return capPowerReporting ;
  }; // getCapPowerReporting

  /**
   * getCapStatisticsReporting. <br>
   * has one value by default: FALSE <br>
   *
   * @return flag whether statistics reporting works or not
   *
   * @throws JposException
   *
   */
  public boolean getCapStatisticsReporting() throws JposException {
	return this.capStatisticsReporting;
  }; // getCapStatisticsReporting


  /**
   * getCapUpdateFirmware. <br>
   * <br> FALSE
   *
   * @return flag as to whether update firmware works
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getCapUpdateFirmware() throws JposException {
	return this.capUpdateFirmware;
  }; // getCapUpdateFirmware

  /**
   *
   * getCapUpdateStatistics. <br>
   * has one value: FALSE <br>
   *
   * @return flag whether update statistics works or not
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getCapUpdateStatistics() throws JposException {
	return this.capUpdateStatistics;
  }; // getCapUpdateStatistics

  /**
   * getCheckHealthText. <br>
   *
   * @return the checkHealthText
   */
  public String getCheckHealthText() throws JposException {
	  return this.checkHealthText;
  }; // getCheckHealthText

  /**
   * this method returns if the Device is claimed.
   * if the device was claimed, it gets the value TRUE, otherwise FALSE
   *
   * @return true claimed<br>false not claimed
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getClaimed() throws JposException {
	return claimed;
  }; // getClaimed

  /**
   * get a count of how many Pos Events are in the queue waiting to be sent.
   * To the application
   * @return int of pos events kept in queue
   * @throws JposException
   *
   */
  public int getDataCount() throws JposException {
	  int numEvents =  m_EventQueue == null ? 0 : m_EventQueue.size();

	  return numEvents ;
  }; // getDataCount

  /**
   * this method returns if the this.dataEventEnabled property is true or false.
   * if the device has enabled the data event, it gets the value TRUE, otherwise FALSE
   *
   * @return true if enabled<br>
   *         false if disabled
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getDataEventEnabled() throws JposException {
	    return dataEventEnabled;
  }; // getDataEventEnabled

  /**
   * this method returns if the this.deviceEnabled property is true or false.
   * if the device has enabled the device, it gets the value TRUE, otherwise FALSE
   *
   * @return true if enabled<br>
   *         false if disabled
   *
   * @throws JposException declared by the interface
   *
   */
  public boolean getDeviceEnabled() throws JposException {
	  return deviceEnabled ;
  }; // getDeviceEnabled

  /**
   * GetDeviceServiceDescription
   * @return this Device service Description as it has been set during open.
   * @throws JposException
   *
   */
  public String getDeviceServiceDescription() throws JposException {
	  return deviceServiceDescription;
  }; // getDeviceServiceDescription

  /**
   * getDeviceServiceVersion. <br>
   *@return Version Number from Device Service
   * @throws JposException
   *
   */
  public int getDeviceServiceVersion() throws JposException {
	  return deviceServiceVersion;
  }; // getDeviceServiceVersion

  /**
   * Returns the event types supported.
   * <ol>
   * <li>KBD_ET_DOWN only
   * <li>KBD_ET_DOWN_UP KeyDown and Keyup events.
   * </ol>
   *
   * @return EventTypes supported
   *
   * @throws JposException
   *
   */
  public int getEventTypes() throws JposException {
	  return eventTypes;
  }; // getEventTypes

  /**
   * This method indicates whether the data events are currently
		 * frozen.  If true, key events are queued instead of fired.
   * @return true data events are frozen<br>false data events are
   * not frozen
   * @throws JposException
   *
   */
  public boolean getFreezeEvents() throws JposException {
	return freezeEvents;
  }; // getFreezeEvents

  /**
   * GetPhysicalDeviceDescription
   * @return the physical device description
   * @throws JposException
   *
   */
  public String getPhysicalDeviceDescription() throws JposException {
	return physicalDeviceDescription;
  }; // getPhysicalDeviceDescription

  /**
   * GetPhysicalDeviceName
   * @return get the physical device name
   * @throws JposException
   *
   */
  public String getPhysicalDeviceName() throws JposException {
	  return physicalDeviceName;
  }; // getPhysicalDeviceName

  /**
   * Returns the key data of the last fired key event.
   * @return kbd value
   * @throws JposException
   *
   */
  public int getPOSKeyData() throws JposException {
      // With translateKey false, this returns the key data copied just before the last
      // fireDataEvent.
      if (translateKey){
          return LastKeyData;
      }
	  else{
        return m_nSO_PosKeyData;
	  }//end else
  }; // getPOSKeyData

  /**
  * returns the key event. If translation is turned on, this returns the translation of the
  * key which was last reported in KeyboardListener <br>
  * otherwise it returns the key stroke which was last reported in KeyboardListener. <br>
  * @return KBD_KET_KEYDOWN
  * KBD_KET_KEYUP
  * @throws JposException
  *
  */
  public int getPOSKeyEventType() throws JposException {
      if (translateKey){
          return LastKeyEvent;
      }else{
              return m_nSO_PosKeyEventType;
	  }//end else
  }; // getPOSKeyEventType

  /**
   * getPowerNotify. <br>
   *
   * @return power notify
  *  <br> JPOS_PN_DISABLED - power state changes are not reported
  * <br> JPOS_PN_ENABLED  - power state changes are reported
   *
   * @throws JposException
   *
   */
  public int getPowerNotify() throws JposException {
	  return powerNotify;
  }; // getPowerNotify

  /**
   * getPowerState. <br>
   * JPOS_PS_UNKNOWN when power reporting or notification is off or the
   * device is disabled, otherwise the last reported power state.
   * @return the current state of the device.
   * @throws JposException
   *
   */
  public int getPowerState() throws JposException {
  	// JPOS_PS_UNKNOWN is returned unless power reporting is possible, notification is enabled and
  	// the device is enabled.
  	if (capPowerReporting == JposConst.JPOS_PR_NONE) return JposConst.JPOS_PS_UNKNOWN;
  	if (powerNotify == JposConst.JPOS_PN_DISABLED) return JposConst.JPOS_PS_UNKNOWN;
  	if (deviceEnabled == false) return JposConst.JPOS_PS_UNKNOWN;
  	 return powerState ;
  }; // getPowerState


  /**
   * Get the state information
   * @return the state as defined in the JPOS specification
   * @throws JposException
   *
   */
  public int getState() throws JposException {
	  // Every state other than closed or error is reported as idle.
	  if (state == JposConst.JPOS_S_CLOSED || state == JposConst.JPOS_S_ERROR) return state;
	  return JposConst.JPOS_S_IDLE;
  }; // getState

  /**
   * Reads the key data from the service layer; a set high bit marks a key release.
   *
   * Implement this, to get the keyboard events
   */
  public synchronized void KbdDataOccurred() {
	int nKeyBoardDataLen = 0;
	int nKeyBreak = 0;
	int nKeyIndex = 0;
	int nSize = 0;
	MsgLog.write("(CherryKeyboardService::KbdDataOccurred) entering!");
	try {

		int[] rgnKeyBoardData = SL.getKbdData(m_iDeviceHandle);
		nKeyBoardDataLen = rgnKeyBoardData.length;
		// Only handle the keys while the device is enabled
		if (this.deviceEnabled)
		{
			for (int nI1 = 0; nI1 < nKeyBoardDataLen; nI1++) {
				nKeyIndex = rgnKeyBoardData[nI1];
				MsgLog.write("(CherryKeyboardService::KbdDataOccurred) nKeyIndex = "+nKeyIndex );
				// The service layer marks a key release by setting the sign bit, so nKeyBreak is
				// either 0 or 0x80000000. For example, 0x80000005 is the release of key index 5
				// and 0x00000005 is its press.
				nKeyBreak = nKeyIndex & 0x80000000;
				if (0x80000000 == nKeyBreak) {
					// With KBD_ET_DOWN, releases are dropped here, before any lookup, so they are
					// never fired, queued or shown in the health check dialog.
					if (POSKeyboardConst.KBD_ET_DOWN == eventTypes) {
						continue;
					}
					m_nPosKeyEventType = POSKeyboardConst.KBD_KET_KEYUP;
				}
				else
				{
					m_nPosKeyEventType = POSKeyboardConst.KBD_KET_KEYDOWN;
				}
				// Clearing the release bit leaves the index written to the keyboard by
				// WriteKeyboardConfig. It is matched against PosKey.nIndex, not against a
				// scancode.
				nKeyIndex &= 0x7FFFFFFF;
				// If no table entry has this index, the key is still reported, with PosKeyData 0.
				m_nPosKeyData = 0;

				// To get a PosKeyData, search the index
				// within ShortcutTable, when found, assign
				// PosKeyData to m_PosKeyData
				nSize = m_ShortCutTable.size();
				for (int nI2 = 0; nI2 < nSize; nI2++) {
					PosKey PosKeyObject = (PosKey) m_ShortCutTable.get(nI2);
					if (nKeyIndex == PosKeyObject.nIndex) {
						m_nPosKeyData = PosKeyObject.nPosKeyData;
						break;
					}
				}


				// While the interactive health check runs, keys go only to the dialog and are
				// neither fired nor queued.
				if (iahealthdlg.isVisible() && isHealthCheck) {


					if (0x80000000 == nKeyBreak && POSKeyboardConst.KBD_ET_DOWN_UP == eventTypes) {
						iahealthdlg.updateTextArea(String.valueOf(m_nPosKeyData)+": Key is up");
					} else if (0 == nKeyBreak) {
						iahealthdlg.updateTextArea(String.valueOf(m_nPosKeyData)+": Key is down");
					}
				} else {
			    	// ---------------------------------------------------------------------------------
			    	//  check if we can fire, or we must queue key.
			    	//  freezeEvent has top priority; keys still queued go first
			    	// ---------------------------------------------------------------------------------
					if( dataEventEnabled && !freezeEvents && claimed && m_EventQueue.isEmpty()){
						// A key is fired directly only when the queue is empty, so a fresh key
						// never overtakes keys that are still queued.
						MsgLog.write("(CherryKeyboardService::KbdDataOccurred) Fire Event! m_nPosKeyData = "+m_nPosKeyData+", m_nPosKeyEventType "+ m_nPosKeyEventType);
                        // DataEventEnabled is cleared before firing, so keys arriving before the
                        // application sets it again are queued. They are delivered by the event
                        // thread once setDataEventEnabled calls FlagChange.
                        dataEventEnabled = false;
                        if (this.autoDisable) {
                            this.deviceEnabled = false;
                        }

                        // These are copied before fireDataEvent, so getPOSKeyData and
                        // getPOSKeyEventType called inside the data event handler return this key.
                        m_nSO_PosKeyData  = m_nPosKeyData;
                        m_nSO_PosKeyEventType = m_nPosKeyEventType;

                        callbackObj.fireDataEvent(new DataEvent(this, 0));
					}
					else if(dataEventEnabled && !freezeEvents && !claimed){
                        // Keys that arrive while the device is not claimed, with events enabled
                        // and not frozen, are dropped.
                        MsgLog.write("(CherryKeyboardService::KbdDataOccurred) WARNING, Neither fired event, nor queued event!");
					}
					else{
						MsgLog.write("(CherryKeyboardService::KbdDataOccurred) Queue Event! m_nPosKeyData = "+m_nPosKeyData+", m_nPosKeyEventType "+ m_nPosKeyEventType);
						// The key is queued, and FlagChange wakes the event thread. That thread
						// delivers only while the device is claimed, enabled and not frozen.
						keyEventObject = new KeyEventObject();
						keyEventObject.posKeyData = m_nPosKeyData;
						keyEventObject.posKeyEventType = m_nPosKeyEventType;
						m_EventQueue.addElement(keyEventObject);
						FlagChange();
					}
				}

			}
		}
	} catch (Exception e) {
					MsgLog.write("(CherryKeyboardService::KbdDataOccurred) ERROR => Exception occured!!");
		System.out.println("In CherryKeyboardService's KbdDataOccurred:" + e);
	}
	MsgLog.write("(CherryKeyboardService::KbdDataOccurred) leaving!");
  }; // KbdDataOccurred

  /**
   * LoadKeyboardConfiguration
   * Reads the StdKey and ChyPosKey properties of the entry into the
   * ShortCutTable. A property that cannot be parsed fails the service.
   */
  private void LoadKeyboardConfiguration(JposEntry matchEntry) {
	int nIndex = 0;
	String szToken = " ";
	// The same array is reused for every property. StoreScancodeValues reads the values at once,
	// so nothing keeps a reference to it.
	int[] rgnKeyScancodes = new int[ KEY_NR_OF_TOKENS];
	String szPropertyName = " ";
	String szPropertyValue = " ";
	boolean bIsComplete = true;

	MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) entering!");
	// Delete old keyboard configuration
	DeleteKeyboardConfiguration();

	try {
		Enumeration Enum = matchEntry.getPropertyNames();
		// The first element is taken before hasMoreElements is checked. An entry with no
		// properties therefore throws here, and the exception is rethrown as
		// IllegalArgumentException.
		do {
			szPropertyName = Enum.nextElement().toString();
			// Matching uses startsWith, so StdKey1, ChyPosKey12 and similar names are all loaded,
			// in the order the entry enumerates them.
			if (szPropertyName.startsWith(STD_KEY_PROPERTY_NAME) ||
				szPropertyName.startsWith(CHY_POSKEY_PROPERTY_NAME)) {
				// Fetch the current values associated with
				// StdKey" or "ChyPosKey"
				bIsComplete = true;
				szPropertyValue = (String) matchEntry.getPropertyValue(
						szPropertyName);
				MsgLog.write(szPropertyName+ " = "+szPropertyValue);
				// szPropertyValue is in hex values like 1A,01,1C,00,0C,00,00,01
				StringTokenizer stPropertyToken = new StringTokenizer(
						szPropertyValue, ",");

				// Read in values and store within a ShortCutTable
				for (nIndex = 0; nIndex < KEY_NR_OF_TOKENS; nIndex++) {
					// A property with fewer than eight values is skipped, and values after the
					// eighth are ignored.
					if (stPropertyToken.hasMoreTokens()) {
						szToken = stPropertyToken.nextToken();
						szToken = szToken.trim();
						// Convert token to int
						rgnKeyScancodes[nIndex] = Integer.parseInt(szToken ,
								16);
						MsgLog.write("Token to Int="+rgnKeyScancodes[nIndex]);
					} else {
						bIsComplete = false;
						break;
					} // end if
				} // end for
				if (bIsComplete) {
					// Process new key values
					StoreScancodeValues(rgnKeyScancodes);
				} // end if
			} // end if
		} while (Enum.hasMoreElements());
		// loop until all properties have been read
	} catch (Exception e) {
		e.printStackTrace();
		MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) ERROR => Exception occured!!");
		// Any parse error, such as a token that is not hex, fails the constructor, which reports
		// it as JPOS_E_NOSERVICE.
		throw new IllegalArgumentException("invalid key configuration: " + e, e);}
	MsgLog.write("(CherryKeyboardService::LoadKeyboardConfiguration) leaving!");
  }; // LoadKeyboardConfiguration

  /**
   * This method opens the keyboard i.e., the INIT Proc receives the device handler
   * @param logicalName logical name
   * @param cb call back object
   * @throws JposException already opened or keyboard could not be opened
   *
   */
  public void open(String logicalName, EventCallbacks cb)
	throws JposException {
	int iRetVal=0;

	MsgLog.write("(CherryKeyboardService::open)entering, logicalName="+logicalName);
	MsgLog.write("(CherryKeyboardService::open) entering!, this="+this);
	MsgLog.write("(CherryKeyboardService::open) deviceEnabled = "+this.deviceEnabled+", dataEventEnabled = "+this.dataEventEnabled);
	MsgLog.write("(CherryKeyboardService::open) freezeEvents = "+this.freezeEvents+", claimed = "+this.claimed);
	MsgLog.write("(CherryKeyboardService::open) autoDisable = "+this.autoDisable);
	MsgLog.write("(CherryKeyboardService::open) logicalName = "+logicalName);
	MsgLog.write("(CherryKeyboardService::open) iOpenRefCounter = "+iOpenRefCounter);

	if (opened) {
		System.out.println("Keyboard already open");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened");}
	// Only the first open connects to the keyboard and writes the key definitions. Later opens
	// share the handle that is already stored.
	if(iOpenRefCounter==0){
		MsgLog.write("Attempting to open Kbd");
	    iRetVal = SL.openKeyBoard(m_szDeviceName);
	    // A valid handle is positive, so 0 or a negative value means the keyboard could not be
	    // opened.
	    if(iRetVal<= 0){
	    	MsgLog.write("SL.openKeyBoard() != SUCCESS");
	    	throw new JposException(JposConst.JPOS_E_NOSERVICE,"Failed to establish connection!");
	    }

	   m_iDeviceHandle = iRetVal;
	   MsgLog.write("(CherryKeyboardService::open) successfully opened service layer for Keyboard"+iOpenRefCounter);
	   MsgLog.write("(CherryKeyboardService::open) m_iDeviceHandle = "+m_iDeviceHandle);



	   // Write the key definitions to the keyboard
	   WriteKeyboardConfig();
	   this.opened=true;
	   iOpenRefCounter++;
	   // Registering this service as a listener is what routes the keyboard callbacks to
	   // KbdDataOccurred.
	   addKeyboardListener(this);
	   
	   MsgLog.write("SL.openKeyBoard() == SUCCESS");
	}
	else{
		this.opened=true;
		iOpenRefCounter++;
		addKeyboardListener(this);

	}

	// Every open resets the properties, so eventTypes returns to KBD_ET_DOWN and power
	// notification returns to disabled.
	callbackObj = cb;
	capPowerReporting = JposConst.JPOS_PR_STANDARD;
    capStatisticsReporting = false;
    capUpdateStatistics = false;
    powerNotify = JposConst.JPOS_PN_DISABLED;
    claimed =false;
	deviceEnabled=false;
    powerState = JposConst.JPOS_PS_UNKNOWN;
    eventTypes=POSKeyboardConst.KBD_ET_DOWN;
    autoDisable =false;
    dataEventEnabled=false;
    freezeEvents = false;
    checkHealthText = "";
    deviceServiceDescription = "Cherry JPOS Keyboard Device Service Copyright(c) Example Electronics GmbH";
    physicalDeviceDescription = "Cherry Keyboard-Device (AP-Keyboard)";
    physicalDeviceName = "POS Keyboard";
    capCompareFirmwareVersion =false;
    capUpdateFirmware =false;
    state=JposConst.JPOS_S_IDLE;


		MsgLog.write("(CherryKeyboardService::open)leaving!");
  }; // open

  /**
   * Release the device claimed before. Queued events and keyboard input are
   * cleared and the device is disabled.
   * @throws JposException device not open, not claimed or could not be released
   *
   */
  public void release() throws JposException {
	  MsgLog.write("(CherryKeyboardService::release) entering!, this="+this);
	  MsgLog.write("(CherryKeyboardService::release) deviceEnabled = "+this.deviceEnabled+", dataEventEnabled = "+this.dataEventEnabled);
	  MsgLog.write("(CherryKeyboardService::release) freezeEvents = "+this.freezeEvents+", claimed = "+this.claimed);
	  MsgLog.write("(CherryKeyboardService::release) autoDisable = "+this.autoDisable);
	if(!opened) throw new JposException(JposConst.JPOS_E_ILLEGAL,"device not open");
	if(!claimed) throw new JposException(JposConst.JPOS_E_ILLEGAL,"device was not claimed");
	// The queue and the keyboard input are cleared only after a successful release. A failed
	// release leaves them and the claim as they are.
	if(SL.releaseKeyboard(m_iDeviceHandle)==SUCCESS)
	{
	   m_EventQueue.removeAllElements();
	   SL.clearKeyBoardInput(m_iDeviceHandle);
	   if(deviceEnabled) deviceEnabled = false;
	   if(claimed) claimed = false;
	   MsgLog.write("(CherryKeyboardService::release) leaving!, this="+this);
	}
	else throw new JposException(JposConst.JPOS_E_FAILURE,"device could not be released");
  }; // release

  /**
   *  Remove this Keyboard Listener
   * @param l KeyboardListener object
   *
   */
  public void removeKeyboardListener(KeyboardListener l) {
	  synchronized(dataListeners) {
		  dataListeners.removeElement(l);
	  }
  }; // removeKeyboardListener

  /**
   * <P>resetStatistics. <br>
   * This method is not supported and throws an Exception
   *
   * @param statisticsBuffer not used
   *
   * @throws JposException always
   *
   */
  public void resetStatistics(String statisticsBuffer) throws JposException {
	  MsgLog.write("(CherryKeyboardService::resetStatistics) entering!");
	  MsgLog.write("(CherryKeyboardService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");

  }; // resetStatistics

  /**
   * <P> This method is not supported and throws
   * an exception</P>
   *
   * @param statisticsBuffer not used
   *
   * @throws JposException always
   *
   */
  public void retrieveStatistics(String[] statisticsBuffer) throws
	  JposException {
	  MsgLog.write("(CherryKeyboardService::retrieveStatistics) entering!");
	  MsgLog.write("(CherryKeyboardService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");

  }; // retrieveStatistics

  /**
   * <p>public void run()</p><p>
   * Description: This is the keyboard thread which waits
   * for new events and sends those events if we are claimed etc...
   * </p>
   *
   *
   */
  public void run() {
	  MsgLog.write( "run()" );
	  this.waitForFlagChange();

  }; // run

  /**
   * <p>public void setAutoDisable(boolean autoDisable)</p><p>
   * Description: </p>
   *
   * @param autoDisable
   *              <br>value to be set for AutoDisable
   *
   * @throws JposException declared by the interface
   */
  public void setAutoDisable(boolean autoDisable) throws JposException {
	    this.autoDisable = autoDisable;
  }


  /**
   * <p>public void setDataEventEnabled(boolean value)</p><p>
   * Description: </p>
   * sets if an event should be generated or not. If the device is not opened,
   * claimed and enabled, only a message is logged and the value is set anyway
   * @param enabled
   *              <br>data event on or off
   *
   * @throws JposException declared by the interface
   */
  public void setDataEventEnabled(boolean enabled) throws
	  JposException {
	  if(!opened || !claimed || !deviceEnabled){
		  MsgLog.write("(CherryKeyboardService::setDataEventEnabled) in former versions we threw an exception!");
	  }
	  // The value is set even when the device is not opened, claimed or enabled. FlagChange then
	  // lets the thread deliver queued keys.
	  dataEventEnabled = enabled;
	  // Notify the event thread of the change
	  FlagChange();

  };

  /**
   * <p>public void setDeviceEnabled(boolean deviceEnabled)</p><p>
   * Description: This method sets the whether the device is enabled (Key is on) or disabled (off)
   * </p>
   *
   * @param deviceEnabled
   *              <br>- if the Device has to be disabled or enabled
   *
   * @throws JposException device not claimed
   */
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
	if(!claimed) throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be claimed before enabled");
        // Only a real change notifies the event thread. Setting the same value only logs it.
        if (this.deviceEnabled != deviceEnabled ) {
          this.deviceEnabled = deviceEnabled;
          // POWER_ONLINE is reported only when the device is being enabled, power notification is
          // enabled and the device can report power.
          if(powerNotify==JposConst.JPOS_PN_ENABLED && this.capPowerReporting!=JposConst.JPOS_PR_NONE && deviceEnabled)
            callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
          FlagChange();

        } // if
        else
        {
            MsgLog.write("(CherryKeyboardService::setDeviceEnabled) deviceEnabled is already "+this.deviceEnabled);

        }

  }; // setDeviceEnabled

  /**
   * This method sets the types of events that can be sent to this class.
	 *  Used to select either KBD_ET_DOWN (only down event) or
	 * KBD_ET_DOWN_UP (Up/down events)
   * @param eventTypes int that indicates the type of events that can occur.
   * @throws JposException KBD_ET_DOWN_UP requested while CapKeyUp is false
   *
   */
  public void setEventTypes(int eventTypes) throws JposException {
	//Code for CapKeyUp
	if(!capKeyUp )
	{
		// KBD_ET_DOWN_UP needs CapKeyUp. Any other value is stored unchecked.
		if ( POSKeyboardConst.KBD_ET_DOWN_UP == eventTypes )
		{
			MsgLog.write("(CherryKeyboardService::setEventTypes) EXCEPTION, CapKeyUp is set to FALSE !");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapKeyUp is set to FALSE");
		}
	}//end if capKeyup
	
	this.eventTypes=eventTypes;
  }; // setEventTypes

  /**
   * Turn on/off data event freeze. Use this to enable/disable data events
   * @param freezeEvents true turns off events, false turns them on
   * @throws JposException device not opened
   *
   */
  public void setFreezeEvents(boolean freezeEvents) throws JposException {
	if(!opened) throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be opened");
	if (this.freezeEvents != freezeEvents ) {
        this.freezeEvents = freezeEvents;
        // Notify the event thread of the change
        FlagChange();
    } // if

  }; // setFreezeEvents

  /**
   * setPowerNotify. <br>
   * need to set <br>
   * JPOS_PN_DISABLED - power state changes are not reported <br>
   * JPOS_PN_ENABLED  - power state changes are reported
   *
   * @param powerNotify value to be set
   *
   * @throws JposException device in enabled state or no power reporting capability
   *
   */
  public void setPowerNotify(int powerNotify) throws JposException {
   	// PowerNotify can be changed only while the device is disabled.
   	if(deviceEnabled)throw new JposException(JposConst.JPOS_E_ILLEGAL,"device is in enabled state");
  	if(powerNotify==JposConst.JPOS_PN_ENABLED && capPowerReporting == JposConst.JPOS_PR_NONE) throw new JposException(
							JposConst.JPOS_E_ILLEGAL,
							"power supply notification is enabled but device does not have power reporting capability");
	this.powerNotify = powerNotify;
  }; // setPowerNotify

  /**
   * Stop keyboard
   */
  public void stop() {
  	  MsgLog.write("stop()");
	  // The flag is set first, so the woken thread leaves its loop. FlagChange enters the monitor,
	  // so the thread sees the new value.
	  this.fThreadStop = true;
	  this.FlagChange();
      keyBoardThread = null;
  }

  /**
   * StoreScancodeValues
   * Builds a PosKey from the eight values of one key property and adds it
   * to the ShortCutTable.
   */
  public void StoreScancodeValues(int[] argnScancodeValues) {
	MsgLog.write("(CherryKeyboardService::StoreScancodeValues) entering!");
	MsgLog.write("(CherryKeyboardService::StoreScancodeValues) argnScancodeValues.length="+argnScancodeValues.length);
	// Arrays of any other length are ignored without a message.
	if (KEY_NR_OF_TOKENS == argnScancodeValues.length) {
		m_PosKeyObject = new PosKey();
		// Indices count up from 1 in the order the properties are read, and each one is unique
		// within this instance.
		m_PosKeyObject.nIndex = m_nIndex++;
        m_PosKeyObject.nPrefix = argnScancodeValues[1];
        // A first token of E0 adds 0xE000 to the prefix. For example, E0 followed by 4B gives a
        // prefix of 0xE04B.
        if (0xE0 == argnScancodeValues[0])
        {
            m_PosKeyObject.nPrefix += 0xE000;
        }
        m_PosKeyObject.nPrefixModFlags = 0;
        // The scancode is packed from four tokens, with token 4 in the top byte, then token 5,
        // token 2 and token 3. For example, the tokens 1A,01,1C,00,0C,00,00,01 give 0x0C001C00,
        // prefix 0x01 and PosKeyData 1.
        m_PosKeyObject.nSet1ScanCode = argnScancodeValues[2] << 8;
					m_PosKeyObject.nSet1ScanCode += argnScancodeValues[3];
					m_PosKeyObject.nSet1ScanCode += argnScancodeValues[4] << 24;
					m_PosKeyObject.nSet1ScanCode += argnScancodeValues[5] << 16;
					MsgLog.write("(CherryKeyboardService::StoreScancode) ScancodeValues="+m_PosKeyObject.nSet1ScanCode);
					m_PosKeyObject.nSet1ScanCodeModFlags = argnScancodeValues[6];
					m_PosKeyObject.nPosKeyData = argnScancodeValues[7];
					m_ShortCutTable.addElement(m_PosKeyObject);
				}
	MsgLog.write("(CherryKeyboardService::StoreScancodeValues) leaving!");
				}; // StoreScancodeValues

  /**
   * <p>public void updateFirmware(String firmwareFileName)</p><p>
	 * Description: this route is not implemented as a Firmware cannot
	 * be imported to this device</p>
   * @param firmwareFileName
   *              <br>String - Firmware to be uploaded
   *
   * @throws JposException always (JPOS_E_ILLEGAL)
   */
  public void updateFirmware(String firmwareFileName) throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL);
  }

  /**
   * <p> This method will not be supported on this device and will
	 * throw an exception</P>
   *
   * @param statisticsBuffer     not used
   *
   * @throws JposException  always
   *
   */
  public void  updateStatistics(String statisticsBuffer) throws JposException{
MsgLog.write("(CherryKeyboardService::updateStatistics) entering!");
MsgLog.write("(CherryKeyboardService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");


  };//updateStatistics

  /**
   * Event thread loop. Waits for a flag change and then delivers queued
	 * status update events and queued key events while the device is
	 * claimed, enabled and events are not frozen.
	 */
  synchronized void waitForFlagChange() {
    if( fThreadStop )
    return;

    // The thread does nothing until the first FlagChange.
    while( !fFlagChange ) {
      try {
        this.wait();
      } catch( InterruptedException e ) {
          System.out.println(e);
      }
    }

    while( !fThreadStop ) {
    	try{ 
	    	for ( int n = 0; n < m_EventQueue.size() ; n++ ){
	
	        	MsgLog.write("Keyboard m_Eventueue size: " +m_EventQueue.size());
	
	            // Nothing is delivered or removed unless the device is claimed, enabled and not
	            // frozen. Events then stay queued until the next FlagChange.
	            if( claimed && deviceEnabled && !freezeEvents) {
	
	                Object jev = m_EventQueue.get( n );
	
	                // Only one status event is delivered for each wake-up. The loop then breaks
	                // and waits for the next FlagChange.
	                if( jev instanceof StatusUpdateEvent ) {
	                    callbackObj.fireStatusUpdateEvent( (StatusUpdateEvent) jev  );
	                    MsgLog.write("Keyboard fired Statusupdateevent:" + n );
	                    m_EventQueue.removeElementAt( n );
	                    // We got one, let us break out of loop
	                    break;
	                } // if
	                if( jev instanceof KeyEventObject ) {
	                	if(dataEventEnabled)
	                	{
	                		keyEventObject = (KeyEventObject)jev;
	
	                		// The n-- makes up for the removal, so the loop index stays on the
	                		// element that moved into this slot.
	                		m_EventQueue.removeElementAt( n-- );
	                		// keep the key data to display the key typed in the
	                		// Health Check dialogue
	                		m_nPosKeyData  = keyEventObject.posKeyData;
	                		m_nPosKeyEventType = keyEventObject.posKeyEventType;
	
	                		// This will make LastKeyEvent and LastKeyData persistent
	                		// so getPOSKeyData will then have the right value
	                		LastKeyData = m_nPosKeyData;
	                		LastKeyEvent = m_nPosKeyEventType;
	
	                		if (iahealthdlg.isVisible() && isHealthCheck) {
	                			iahealthdlg.updateTextArea("Key:" + m_nPosKeyData +":typed");
	
	                		}
	                            // As in KbdDataOccurred, at most one key is delivered until the
	                            // application sets DataEventEnabled again.
	                            dataEventEnabled = false;
	                            if (this.autoDisable) {
	                                this.deviceEnabled = false;
	                            }
	
	        					m_nSO_PosKeyData  = m_nPosKeyData;
	        					m_nSO_PosKeyEventType = m_nPosKeyEventType;
	
	                            callbackObj.fireDataEvent(new DataEvent(this, 0));
	                	}//end if(dataEventEnabled)
	                }else {
	                    // Queued objects that are neither status nor key events are dropped.
	                    m_EventQueue.removeElementAt( n );
	                } // if

	            }
			}
    	}//endtry
    	catch(Exception EXCEP){
    		MsgLog.write("Internal Error in CherryKeyboardService");
    	}
		// reset the flag
		this.fFlagChange = false;

		// wait
		try {
			// The whole loop holds this object's monitor, so KbdDataOccurred and the setters that
			// call FlagChange block while queued events are delivered.
			this.wait();
		} catch( InterruptedException e ) {
			System.out.println(""+2+" "+e);
		}
    }
  }

  /**
   * This method writes the keys of the ShortCutTable to the keyboard
   * and then writes the keyboard config.
   *
   * @return boolean pass or fail
   */
  public boolean WriteKeyboardConfig() {
  	boolean bReturn = false;
  	int nResult = 0;
  	int nIndex = 0;
  	int nSize = 0;
  	int[] rgnPosKey = new int[5];
  	PosKey PosKeyObject;

  	MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) entering!");
  	nSize = m_ShortCutTable.size();
  	for (nIndex = 0; nIndex < nSize; nIndex++) {
  		MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) Working on entry "+nIndex);
  		PosKeyObject = (PosKey) m_ShortCutTable.get(nIndex);
  		// The table entry is sent as index, prefix, prefix flags, scancode and scancode flags.
  		// PosKeyData stays in the service and is looked up again by index in KbdDataOccurred.
  		rgnPosKey[0] = PosKeyObject.nIndex;
  		rgnPosKey[1] = PosKeyObject.nPrefix;
  		rgnPosKey[2] = PosKeyObject.nPrefixModFlags;
  		rgnPosKey[3] = PosKeyObject.nSet1ScanCode;
  		rgnPosKey[4] = PosKeyObject.nSet1ScanCodeModFlags;

  		nResult = SL.setposkey(m_iDeviceHandle, rgnPosKey);
  		// A failed key is only logged and the loop goes on. The return value reflects only
  		// writeKeyboardConfig.
  		if (nResult != 0) {
  			/* failed to set posKey */
  			MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) WARNING: SL.setposkey failed, nResult="+nResult);
  		}
  	} /* endfor */
  	nResult = SL.writeKeyboardConfig(m_iDeviceHandle);
  	if (nResult == 0) {
  		bReturn = true;
  	}
  	MsgLog.write("(CherryKeyboardService::WriteKeyboardConfig) leaving, bReturn !"+bReturn);
  	return bReturn;
  }; // WriteKeyboardConfig

// implement this interface to get power events.
  public void powerChangeOccurred(int change) {

    MsgLog.write( "CherryKeyboardService::powerChange: "+Integer.toString(change));
	// --------------------------------------------------------------------------------------------
	// queue a StatusUpdateEvent for the new online or offline state
	// and reopen or close the keyboard on the way
    if(powerNotify==JposConst.JPOS_PN_ENABLED && deviceEnabled) {

      if(change == JposConst.JPOS_SUE_POWER_ONLINE && powerState != JposConst.JPOS_SUE_POWER_ONLINE){
        MsgLog.write( "Changing State to Online");

		//Re-open device: it was closed only if it went offline; after open the power state is unknown
		int nRetVal;
		// The keyboard is reopened only if a state was already known. The first online report
		// after open finds JPOS_PS_UNKNOWN and only records the state.
		nRetVal = powerState != JposConst.JPOS_PS_UNKNOWN ? SL.openKeyBoard( m_szDeviceName ) : 0;

        powerState = JposConst.JPOS_SUE_POWER_ONLINE;

    	if(nRetVal>0){
    		m_iDeviceHandle = nRetVal;
			WriteKeyboardConfig();
			// This increment balances the decrement made when the keyboard went offline.
			iOpenRefCounter++;

			//Re-claim device
			SL.claimKeyboard(m_iDeviceHandle);
			MsgLog.write( "reopend and claimed");
        	}

        StatusUpdateEvent e = new StatusUpdateEvent(this, change);
        // The status event is queued rather than fired, so the event thread delivers it in order
        // with queued keys.
        m_EventQueue.addElement( e );
        FlagChange();

      }
      else if(change == JposConst.JPOS_SUE_POWER_OFF_OFFLINE && powerState != JposConst.JPOS_SUE_POWER_OFF_OFFLINE) {
        MsgLog.write( "Changing State to Offline");
        powerState = JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
        StatusUpdateEvent e = new StatusUpdateEvent(this, change);
        m_EventQueue.addElement( e );
        FlagChange();

		// closing only Keyboard, does not remove service
		SL.clearKeyBoardInput(m_iDeviceHandle);
		SL.closeKeyBoard(m_iDeviceHandle);
		// Only remove keyboard
		iOpenRefCounter--;
    	MsgLog.write("Closed");
      }
    }
    MsgLog.write("(CherryKeyboardService::powerChange) leaving");
  }


}; // CherryKeyboardService
