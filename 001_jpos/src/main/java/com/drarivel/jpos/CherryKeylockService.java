/*
 * Implements a JavaPOS keylock device service on top of a native service layer loaded through
 * LibraryLoader. The constructor reads settings from the JposEntry, including a map from raw to
 * reported positions, loads the shared service layer and starts a worker thread. Position changes
 * reach KlkDataOccurred through CherryKeyboardCallbacks.fireKeylockEvent. KlkDataOccurred reads
 * the raw bytes, maps each one, and then either fires a StatusUpdateEvent or, while events are
 * frozen, queues it for the worker, which FlagChange wakes to deliver. The service layer object,
 * device handle and open count are static, so all instances share one native connection that the
 * first open creates and the last close releases.
 */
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
 * Acts as its own KeylockListener (registered in the constructor) and as the Runnable of its
 * worker thread. The listener list, the event queue and freezeEvents are used by the service
 * layer's callback thread, the worker thread and the application's thread.
 */
public class CherryKeylockService implements KeylockService18, KeylockListener, Runnable {
	/**
	 * Uses the JavaPOS version encoding major*1000000 + minor*1000 + build, so 1008000 reads as
	 * 1.8.0, matching KeylockService18.
	 */
	static final int KEYLOCK_VERSION = 1008000;
	
	/**
	 * Listeners that CherryKeyboardCallbacks notifies. Every access locks this Vector, so an add
	 * or remove cannot interleave with a notification loop.
	 */
	private Vector dataListeners = new Vector ();
	
	
	/**
	 * Highest raw position that LoadKeylockConfiguration accepts. m_rgnKeylockConf has
	 * MAX_POSITIONS + 1 slots, so index 10 is valid.
	 */
	static final int MAX_POSITIONS = 10;
	/**
	 * Prefix of the JposEntry properties that remap positions, followed by the raw position
	 * number, as in KeylockPosition2.
	 */
	static final String POSITION_PROPERTY_NAME = "KeylockPosition";
	private boolean opened = false; ///< tells if opened( for JPOS )
	private Integer keyPositionObject;
	private EventCallbacks callbackObj;
	/**
	 * Static and shared by every instance. Only a constructor that runs while no instance is open
	 * creates it.
	 */
	private static ServiceLayer SL;
	private Thread keyLockThread;
	private int keyLockDataState;
	private byte[] keyLockData;
	private int keyLockDataLength;
	private InterActiveHealthDialog iahealthdlg;
	private boolean isHealthCheck = false;
	
	private String m_szLibPath  = "NULL";
	private String m_szLibName  = "NULL";
	/**
	 * Counts opened instances. The native device is opened when this goes from 0 to 1 and closed
	 * by the close that finds it at 1.
	 */
	private static int iOpenRefCounter = 0;
	/**
	 * Handle returned by openKeyLock. It is static, so later opens reuse it for every
	 * service-layer call.
	 */
	private static int m_iDeviceHandle = 0;
	private String m_szDeviceName  = "NULL";
	private final int SUCCESS=0;
	private final int ERROR=-1;
	private final int OLD=0;
	private final int NEW=1;

	
	// properties
	
	private int capPowerReporting;
	 private boolean capUpdateStatistics;
	 private boolean capStatisticsReporting;
	 private String checkHealthText;
	 /**
	  * Static and only ever set to false, because claim always throws.
	  */
	 private static boolean claimed; 
	 private boolean deviceEnabled;
	 /**
	  * Volatile because waitForKeylockChange writes it on the caller's thread while
	  * KlkDataOccurred and the worker read it on others. While it is true, positions go to
	  * eventQueue instead of being fired.
	  */
	 private volatile boolean freezeEvents;
	 private int powerNotify;
	 private int powerState;
	 private int state;
	 private String deviceServiceDescription;
	 private int deviceServiceVersion = KEYLOCK_VERSION;
	 private String physicalDeviceDescription;
	 private String physicalDeviceName;
	 /**
	  * Holds the raw value after open and the mapped value after enabling or after an event. It is
	  * volatile so the polling loops in waitForKeylockChange see writes made by the callback
	  * thread.
	  */
	 private volatile int keyPosition;
	 /**
	  * Defaults to 3 and can be overridden by the PositionCount property. Raw values outside
	  * 1..positionCount are ignored.
	  */
	 private int positionCount = 3;
	 
	 /**
	  * Guarded by this object's monitor in FlagChange and waitForFlagChange. fFlagChange wakes the
	  * worker, and fThreadStop ends its loop.
	  */
	 private boolean fThreadStop = false;
	 private boolean fFlagChange = false;
	 
	 /**
	  * Maps a raw position (index 1..10) to the position reported to applications. Configuration
	  * never writes slot 0.
	  */
	 private int[] m_rgnKeylockConf = new int[11];

  ///////////////////////////////////////////////////////////////////////
  //	Constructor
  //////////////////////////////////////////////////////////////////////
  public CherryKeylockService(JposEntry matchEntry) throws JposException {
		// Any failure in here, such as a PositionCount that is not an integer or a failed library
		// load, is rethrown as JPOS_E_NOSERVICE.
		try {

			String tempStr = ""; ///< temporary string

			if (matchEntry.hasPropertyWithName("Debug")) {
				MsgLog.write("Property Debug Found");
				tempStr = (String)matchEntry.getPropertyValue("Debug");
				MsgLog.write("Debug = " + tempStr);

				if (tempStr.equalsIgnoreCase("true")) {
					MsgLog.fDebug = true;
					MsgLog.write("Debug is enabled");
				}
			}

			if (matchEntry.hasPropertyWithName("LibPath")) {
				MsgLog.write("Property LibPath Found");
				m_szLibPath = (String)matchEntry.getPropertyValue("LibPath");
				MsgLog.write("LibPath = " + m_szLibPath);
			}

			if (matchEntry.hasPropertyWithName("LibName")) {
				MsgLog.write("Property LibName Found");
				m_szLibName = (String)matchEntry.getPropertyValue("LibName");
				MsgLog.write("LibName = " + m_szLibName);
			}
			
			if(matchEntry.hasPropertyWithName("PositionCount")){
				MsgLog.write("Property PositionCount Found");
				tempStr = (String)matchEntry.getPropertyValue("PositionCount");
				// The value is trimmed before parsing, so " 4 " gives 4. A non-numeric value
				// throws and aborts construction.
				positionCount = Integer.parseInt(tempStr.trim());
				MsgLog.write("PositionCount = " + positionCount);
				
			}
			
			if(matchEntry.hasPropertyWithName("Debug")){
				MsgLog.write("Property Debug Found");
				tempStr = (String)matchEntry.getPropertyValue("Debug");
				MsgLog.write("Debug = " + tempStr);
				if(tempStr.equalsIgnoreCase("true")){
					MsgLog.fDebug = true;
					MsgLog.write("Debug is enabled");
				}
			}
			
			if (matchEntry.hasPropertyWithName("DeviceName")) {
				MsgLog.write("Property DeviceName Found");
				m_szDeviceName = (String)matchEntry.getPropertyValue("DeviceName");
				MsgLog.write("m_szDeviceName = " + m_szDeviceName);
			}

			// Catches its own exceptions and falls back to the 1:1 map, so a bad KeylockPosition
			// entry never aborts construction.
			LoadKeylockConfiguration(matchEntry);

			// Puts this service in dataListeners, so fireKeylockEvent ends up in its own
			// KlkDataOccurred.
			addKeylockListener(this);
			eventQueue = new Vector();
			// Only a constructor running while nothing is open loads the library and registers
			// callbacks. Otherwise the existing static SL and its callback object are kept.
			if(0 == iOpenRefCounter)
			{
				     
				// Create Service Layer object
				SL = LibraryLoader.getService(m_szLibName, m_szLibPath);
				SL.setKeylockCallBackObject(new CherryKeyboardCallbacks());
			}
			iahealthdlg = new InterActiveHealthDialog();
			iahealthdlg.updateTextArea("Keylock Positions:");
			iahealthdlg.updateTextArea("==============");
			
			// The worker blocks in waitForFlagChange until the first FlagChange, which comes from
			// setFreezeEvents or stop. As a daemon thread it does not keep the JVM alive.
			if( this.keyLockThread == null ){
				MsgLog.write("Starting thread: keyLockThread");
				this.keyLockThread = new Thread(this);
				this.keyLockThread.setDaemon(true);
				this.keyLockThread.start();
				this.keyLockThread.yield();
				this.keyLockThread.setPriority(Thread.MIN_PRIORITY);
					
			
			}
		} catch (Exception e) {
			MsgLog.write("Exception in ctor of CherryKeylockService" + e);
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Keylock service could not be created", e);
		}

  }

	/**
	 * Upcall from VM just before the garbage collector reclaims the object.
	 */
	protected void finalize() throws Throwable
	{
		try 
		{
			MsgLog.write("(CherryKeylockService::finalize)" + " entering!, this=" + this);
		}
		catch (Exception e)
		{
			MsgLog.write("Exception in finalize() " + e);
		}
		MsgLog.write("(CherryKeylockService::finalize)" + " calling super.finalize()!");
		super.finalize();
		MsgLog.write("(CherryKeylockService::finalize)" + " leaving!, this=" + this);
	}
  
	/**
	 * Fills slots 0..MAX_POSITIONS with their own index, so with no overrides raw position 2 is
	 * reported as 2.
	 */
	private void ResetKeylockConfiguration()
	{
		int nIndex = 0;

		for (nIndex = 0; nIndex <= MAX_POSITIONS; nIndex++)
		{
			m_rgnKeylockConf[nIndex] = nIndex;
		}
	}

	/**
	 * Scans every property name. For KeylockPositionN with 1 <= N <= 10 it stores the integer
	 * value in slot N, and other N are ignored. Example: KeylockPosition2 = 3 makes raw position 2
	 * be reported as 3.
	 */
	private void LoadKeylockConfiguration(JposEntry matchEntry)
	{
		int      nPropertyValue	= 0;
		int      nPositionNr		= 0;
		int      nIndex = 0;
		int      nValue = 0;
		String   szPropertyName;
		String   szPropertyValue;
		String   szPositionNr;

		MsgLog.write("(CherryKeylockService::LoadKeylockConfiguration)" + " entering!");

		//
		// Preset keylock configuration with 1:1 
		//

		ResetKeylockConfiguration();

		try
		{
			
			Enumeration propertyNames = matchEntry.getPropertyNames();
				
			// nextElement runs before hasMoreElements is checked, so an entry with no properties
			// throws here and falls back to the reset in the catch.
			do {
				szPropertyName = propertyNames.nextElement().toString();

				if (szPropertyName.startsWith(POSITION_PROPERTY_NAME))
				{
					szPropertyValue = (String)matchEntry.getPropertyValue(szPropertyName);

					MsgLog.write(szPropertyName + " = " + szPropertyValue);

					szPositionNr = szPropertyName.substring(POSITION_PROPERTY_NAME.length());

					MsgLog.write("szPositionNr="+szPositionNr);

					// A suffix that is not an integer, such as KeylockPositionX, or a value that
					// is not an integer throws. The catch then discards every mapping read so far.
					nPositionNr = Integer.parseInt(szPositionNr);

					MsgLog.write("nPositionNr="+nPositionNr);

					nPropertyValue = Integer.parseInt(szPropertyValue);

					MsgLog.write("nPropertyValue="+nPropertyValue);

					if ((0 < nPositionNr) && (nPositionNr <= MAX_POSITIONS))
					{
						m_rgnKeylockConf[nPositionNr] = nPropertyValue;
					}
				}
			} while (propertyNames.hasMoreElements());
		}
		catch (Exception e)
		{
			// Preset keylock configuration with 1:1 position assignment if exception occured

			MsgLog.write("(CherryKeylockService::LoadKeylockConfiguration)" + " ERROR => Exception occured!!");

			// Clears the mappings already stored, so the map is either completely loaded or
			// completely 1:1.
			ResetKeylockConfiguration();
		}

		for (nIndex = 0; nIndex <= MAX_POSITIONS; nIndex++)
		{
			MsgLog.write("m_rgnKeylockConf[" + nIndex + "] = " + m_rgnKeylockConf[nIndex]);
		}

		MsgLog.write("(CherryKeylockService::LoadKeylockConfiguration)" + " leaving!");
	}  
 
	public void addKeylockListener(KeylockListener l) {
		synchronized(dataListeners){
			dataListeners.addElement(l);
		}
	}

	public void removeKeylockListener(KeylockListener l) {
		synchronized(dataListeners){
			dataListeners.removeElement(l);
		}
	}

	/**
	 * Runs on whatever thread calls CherryKeyboardCallbacks.fireKeylockEvent. It fetches all
	 * pending raw bytes and handles them in order, but only while the device is enabled.
	 */
	public void KlkDataOccurred() {
		MsgLog.write("CherryKeylockService: KlkDataOccurred()");
		try {

			keyLockData = SL.getKeyLockData(m_iDeviceHandle);
			keyLockDataLength = keyLockData.length;
			MsgLog.write("keyLockDataLength = " + keyLockDataLength);

			if (deviceEnabled == true) {
				for(int indx = 0; indx < keyLockDataLength; indx++) {
					// keyPosition is written before the freeze check, so waitForKeylockChange sees
					// the new value even while events are frozen.
					keyPosition = keyLockData[indx];
					// The range check uses the raw value and positionCount, and mapping comes
					// after it. Example: with positionCount 3 and KeylockPosition3 = 5, raw 3 is
					// reported as 5, while raw 4 is only logged.
					if((keyPosition >= 1) && (keyPosition <= positionCount)) {
						MsgLog.write("keyPosition value = " + keyPosition);

						// Transformation of keyPosition value
						keyPosition = m_rgnKeylockConf[keyPosition];

						MsgLog.write("keyPosition value after transformation  = " + keyPosition);

						if(iahealthdlg.isVisible()&&(isHealthCheck==true&&((freezeEvents == false)))){
							iahealthdlg.updateTextArea("Keylock position is changed to:"+keyPosition);
						}
						if (freezeEvents == false) {
							callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this,keyPosition));
							MsgLog.write("KlkDataOccurred(): Firing StatusUpdateEvent");

						} else if((freezeEvents == true)) {
							// Queued values are already mapped. The worker fires them after
							// setFreezeEvents(false) wakes it.
							eventQueue.addElement(Integer.valueOf(keyPosition));
						}
					} else {
						MsgLog.write("Incorrect keyPosition value");
					}
				} 
			} else {
				MsgLog.write("CherryKeylockService: KlkDataOccurred() - device is not enabled");
			}
		}
		catch(Exception e) {
			// Exceptions are printed and swallowed, so a failed batch never propagates back into
			// the service layer's callback.
			System.out.println("In CherryKeylockService's KlkDataOccurred():"+e);
		}
	}

	public String getCheckHealthText() throws JposException {
		return checkHealthText;
	}

	public boolean getClaimed() throws JposException{
		return claimed;
	}
	
	public boolean getDeviceEnabled() throws JposException{
		return deviceEnabled;
	}
	/**
	 * On enable, reads the current raw position and maps it the same way KlkDataOccurred does,
	 * using 0 for a value outside 1..positionCount. If the read throws, the device is left
	 * disabled and JPOS_E_FAILURE is raised.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException{
		if(!opened)
			throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");
		try {
			if(deviceEnabled) {
				this.deviceEnabled = deviceEnabled;

				keyPosition = SL.getKeyLockPosition(m_iDeviceHandle);

				if((keyPosition >= 1) && (keyPosition <= positionCount)) {
					MsgLog.write("keyPosition value = " + keyPosition);

					// Transformation of keyPosition value
					keyPosition = m_rgnKeylockConf[keyPosition];
					MsgLog.write("keyPosition value after transformation  = " + keyPosition);
				} else {
					MsgLog.write("Incorrect keyPosition value");
					keyPosition = 0;
				}
				MsgLog.write("(CherryKeylockService::setDeviceEnabled)" + " keyPosition = " + keyPosition);
			} else {
				this.deviceEnabled = deviceEnabled;
			}
		}catch(Exception e) {
			System.out.println("Exception while enable/disable DataEvent Keylock"+e);
			this.deviceEnabled = false;
			throw new JposException(JposConst.JPOS_E_FAILURE, "Keylock could not be enabled", e);
		}
	}
	public String getDeviceServiceDescription() throws JposException{
		return deviceServiceDescription;
	}
	public int getDeviceServiceVersion() throws JposException{
		return deviceServiceVersion;
	}
	
	
	public boolean getFreezeEvents() throws JposException{
		return freezeEvents;
	}
	public void setFreezeEvents(boolean freezeEvents) throws JposException{
		if(!opened)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened and enabled");
		// Only a real change calls FlagChange. On unfreeze, that wakes the worker, which then
		// delivers the positions queued during the freeze.
		if(this.freezeEvents!=freezeEvents)
		{this.freezeEvents = freezeEvents;
		 FlagChange();
		}
	}
	
	public String getPhysicalDeviceDescription() throws JposException{
		return physicalDeviceDescription;
	}
	
	public String getPhysicalDeviceName() throws JposException{
		return physicalDeviceName;
	}
	public int getState() throws JposException{
		return state;
	}

	/**
	 * The keylock is shared, so claim always fails.
	 */
	public void claim(int timeout) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, 
			  "this device can't be claimed");
	}

	/**
	 * Decrements the shared open count, and only the instance that finds it at 1 closes the native
	 * handle. stop() then ends this instance's worker thread. Any exception is wrapped as
	 * JPOS_E_FAILURE.
	 */
	public void close() throws JposException {
		try
		{
			MsgLog.write("(CherryKeylockService::close)" + " entering!, this=" + this);
			MsgLog.write("(CherryKeylockService::close)" + " deviceEnabled = " + deviceEnabled);
			MsgLog.write("(CherryKeylockService::close)" + " freezeEvents = " + freezeEvents + ", claimed = " + claimed);
			MsgLog.write("(CherryKeylockService::close)" + " iOpenRefCounter == " + iOpenRefCounter);
			if(iOpenRefCounter==1)
			{
				MsgLog.write("(CherryKeylockService::close)" + " remove MSR from service layer!");
				SL.closeKeyLock(m_iDeviceHandle);
				m_iDeviceHandle=0;
			}
			if(iOpenRefCounter>0)
				iOpenRefCounter--;
			if (deviceEnabled) {
				deviceEnabled = false;
			}
			state = JposConst.JPOS_S_CLOSED;
			opened = false;
			stop();
		}catch(Exception e)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Keylock could not be closed", e);
		}

		MsgLog.write("(CherryKeylockService::close)" + " leaving!, this=" + this);
	}

	public void checkHealth(int level) throws JposException {
		if (!deviceEnabled )
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
			   "device must be enabled before checking health");

		switch (level) {
			case JposConst.JPOS_CH_INTERNAL:
				// The service layer's power state 0 is treated as online. Any other value fails
				// the check and sets the state to JPOS_S_ERROR.
				if (SL.getKeylockPowerState(m_iDeviceHandle) == 0) {
					checkHealthText = "Internal Hcheck: Successful";
				} else {
					// device power state is off-line
					state = JposConst.JPOS_S_ERROR;
					checkHealthText = "Internal Hcheck: Keyboard is OFF-LINE";
				}
				break;
			case JposConst.JPOS_CH_INTERACTIVE:
				// While isHealthCheck is set and the dialog is visible, KlkDataOccurred and the
				// worker append position changes to it. The result depends on the button recorded
				// in buttonPressed.
				isHealthCheck = true;
				iahealthdlg.setTitle("Keylock Device Health Check Dialog");
				iahealthdlg.setVisible(true);
				isHealthCheck = false;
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
	}

	public void directIO(int command, int[] data, Object object) throws JposException{
	}
	

	/**
	 * The first open in the process opens the native device by DeviceName and stores the handle,
	 * and later opens only raise the shared count. A non-positive return fails with
	 * JPOS_E_NOHARDWARE, and -14 is reported as device not found.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		int retVal = 0;
		MsgLog.write("(CherryKeylockService::open)" + " entering!, this=" + this );
		MsgLog.write("(CherryKeylockService::open)" + " deviceEnabled = " + deviceEnabled);
		MsgLog.write("(CherryKeylockService::open)" + " freezeEvents = " + freezeEvents + ", claimed = " + claimed );
		MsgLog.write("(CherryKeylockService::open)" + " logicalName = " + logicalName);
		MsgLog.write("(CherryKeylockService::open)" + " iOpenRefCounter = " + iOpenRefCounter);

		if (opened) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
			   	 "the device was already opened");
		}

		if (iOpenRefCounter == 0)
		{
			retVal = SL.openKeyLock(m_szDeviceName);
			if (retVal <=0)
			{
				if (-14 == retVal)
				{
					MsgLog.write("(CherryKeylockService::open)" + " we are going to throw an exception. " + "Failed: Device not found" + iOpenRefCounter);
					throw new JposException(JposConst.JPOS_E_NOHARDWARE,"Failed: Device not found");
				}
				else
				{
						MsgLog.write("(CherryKeylockService::open)" + " we are going to throw an exception. " + "Failed: Failed to establish connection!" + iOpenRefCounter);
						throw new JposException(JposConst.JPOS_E_NOHARDWARE,"Failed to establish connection!");
				}

				
			}
			else 
			{
				//successfully opened, increment iOpenRefCounter
				m_iDeviceHandle=retVal;
				MsgLog.write("(CherryKeylockService::open)" + " successfully opened service layer for Keylock, iOpenRefCounter= " + iOpenRefCounter);
				MsgLog.write("(CherryKeylockService::open)" + " m_iDeviceHandle = " + m_iDeviceHandle);
				opened=true;
				iOpenRefCounter++;
			}	
		}
		else 
		{
			//if service layer already open, increment iOpenRefCounter...
			opened=true;
			iOpenRefCounter++;
		}

		callbackObj = cb;
		// This value is raw, not mapped. setDeviceEnabled(true) replaces it with the mapped
		// position.
		keyPosition = SL.getKeyLockPosition(m_iDeviceHandle);
		MsgLog.write("(CherryKeylockService::open)" + " keyPosition = " + keyPosition);
		// Undoes the open. The native device is closed only if this was the sole opener, the count
		// is rolled back, and the call fails with JPOS_E_FAILURE.
		if(keyPosition==-1)
		{
			MsgLog.write("Error in obtaining keyPosition");
			if(iOpenRefCounter==1)
			{
				SL.closeKeyLock(m_iDeviceHandle);
				m_iDeviceHandle=0;
			}
			iOpenRefCounter--;
			opened=false;
			throw new JposException(JposConst.JPOS_E_FAILURE,"Internal Error: keyPosition");
		}

		// Reset on every successful open, so the device starts disabled, unfrozen, idle and
		// without power reporting.
		capPowerReporting = JposConst.JPOS_PR_NONE;
		capStatisticsReporting = false;
		capUpdateStatistics = false;
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		powerNotify = JposConst.JPOS_PN_DISABLED;
		powerState = JposConst.JPOS_PS_UNKNOWN;
		state = JposConst.JPOS_S_IDLE;
		deviceServiceDescription = "Acme JPOS Keylock Device Service Copyright(c) 2003-2011 Acme Devices";
		physicalDeviceDescription = "Acme Keylock-Device (AP-Keyboard)";
		physicalDeviceName = "Keylock";

		MsgLog.write("(CherryKeylockService::open)" + " leaving!, this=" + this );
	}

	/**
	 * The device is never claimed, so release always fails.
	 */
	public void release() throws JposException{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, 
			  	"Keylock is a sharable device");
	
	}

	/**
	 * Not supported.
	 * @param statisticsBuffer Not used.
	 * @throws JposException 
	 */
	public void resetStatistics(String statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherryKeylockService::resetStatistics)" + " entering!");

		// CapStatisticsReporting = false

		MsgLog.write("(CherryKeylockService::resetStatistics)" + " THROW EXCEPTION => JPOS_E_ILLEGAL!");

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	/**
	 * Not supported.
	 * @param statisticsBuffer
	 * @throws JposException
	 */
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherryKeylockService::retrieveStatistics)" + " entering!");

		// CapStatisticsReporting = false
		MsgLog.write("(CherryKeylockService::retrieveStatistics)" + " THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	/**
	 * Not supported.
	 * @param statisticsBuffer
	 * @throws JposException
	 */
	public void updateStatistics(String statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherryKeylockService::updateStatistics)" + " entering!");

		// CapUpdateStatistics = false
		MsgLog.write("(CherryKeylockService::updateStatistics)" + " THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	public int getKeyPosition() throws JposException {
		return keyPosition;
	}
	public int getPositionCount() throws JposException{
		return positionCount;
	}
	
	/**
	 * Blocks the caller by polling keyPosition every 100 ms. timeOut -1 waits forever, a positive
	 * timeOut is a deadline in milliseconds, and 0 returns at once. position 0 waits for any
	 * change, while 1..positionCount waits for that mapped value. Events are frozen during the
	 * wait and the queue is cleared afterwards, so positions seen during the wait are never fired.
	 */
	public void waitForKeylockChange(int position,
		int timeOut) throws JposException {
		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
			  "device must be enabled before executing this method");

		// 1. return immediately on a zero timeout or if the key is already in the requested position,
		if (timeOut == 0) {
			return;
		}// 2. else block the call until the new requested position is matched
		// The comparison uses the mapped keyPosition, so callers must pass reported numbers. A
		// request for 0 while keyPosition is 0 also returns here.
		if (keyPosition == position) {
			return;
		}
		// -1 is the only negative timeout accepted.
		if (timeOut < -1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				  "invalid parameter is specified for time out");

		try {
			if (position == 0) {
				/* Don't know which position the keylock should change..only wait till the keylock current position changes*/
				int currentKeyPosition = keyPosition;
		        if (timeOut== -1) {
		            /* wait indefinitely until the keylock position change event occurs */
		            freezeEvents = true;
		            while(keyPosition == currentKeyPosition) {
		                Thread.sleep(100);
		            }
		            /*successfully position changed*/
		            eventQueue.removeAllElements();
		            freezeEvents = false;
		            return;
		        }
		        else if (timeOut > 0) {
		            /* Wait only for the specified amount of timeOut for events */
		            freezeEvents = true;
		            // TimerThread sleeps timeOut ms and then ends, so its liveness marks the
		            // deadline. For example, timeOut 500 allows about five 100 ms polls.
		            TimerThread waitThread = new TimerThread(this, timeOut);
		            waitThread.start();
		            while(waitThread.isAlive() && currentKeyPosition == keyPosition) {
		                Thread.sleep(100);
		            }
		            if(waitThread.isAlive()&& currentKeyPosition != keyPosition) {
		                // Interrupting ends the timer's sleep early, so it does not outlive the
		                // wait.
		                waitThread.interrupt();
		                eventQueue.removeAllElements();
		                freezeEvents = false;
		                return;
		            } else if(!waitThread.isAlive()) {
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
			// Only nonzero positions reach this point, because every path of the position-0 branch
			// returns or throws. Negative values and values above positionCount are rejected.
			if((position >= 1) && (position <= positionCount)) {
				if(timeOut == -1) {
					/* wait indefinitely until the keylock position change event occurs */
					freezeEvents = true;
					while(keyPosition != position) {
						Thread.sleep(100);
					}
					/*successfully position changed*/
					eventQueue.removeAllElements();
					freezeEvents = false;
					return;
				} else if (timeOut > 0) {
					/* Wait only for the specified amount of timeOut for events */
					freezeEvents = true;
					TimerThread waitThread = new TimerThread(this, timeOut);
					waitThread.start();
					while(waitThread.isAlive() && position != keyPosition) {
						Thread.sleep(100);
					}
					if(waitThread.isAlive()&& position == keyPosition) {
						waitThread.interrupt();
						eventQueue.removeAllElements();
						freezeEvents = false;
						return;
					} else if(!waitThread.isAlive()) {
						if (position != keyPosition) {
							eventQueue.removeAllElements();
							freezeEvents = false;
							throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                    "time out occurred, before changing the keylock position");
						}
						// reached just as the time ran out
						eventQueue.removeAllElements();
						freezeEvents = false;
					}
				}
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
				    "invalid Keylock position is specified");
			}
		} catch(JposException e) {
			throw e;
		} catch(Exception e) {
			// Any other failure, such as an interrupted sleep, is reported as JPOS_E_TIMEOUT.
			throw new JposException(JposConst.JPOS_E_TIMEOUT,
					e.toString());
		}
	}


	
	/**
	 * Sleeps for timeout milliseconds and exits. An interrupt ends the sleep early without an
	 * error, and waitForKeylockChange only checks isAlive.
	 */
	protected static class TimerThread extends Thread{
		
        private int timeout;
        private final CherryKeylockService outer;

        
        public TimerThread(CherryKeylockService outer, int timeout) {
            this.outer = outer;
            this.timeout = timeout;
        }
        
        

		public void run() {
		        try {
		            Thread.sleep(timeout);
		        } catch (InterruptedException INTEXCEP) {
		            }
		}
		
    }
	
        
        
	
	public int getCapPowerReporting() throws JposException {
    return capPowerReporting;
	}
	/**
     * CapStatisticsReporting property
     *
     *boolean      r      .  Y  .
     */
    public boolean getCapStatisticsReporting() throws JposException {
        return capStatisticsReporting;
    }
    /**
     * CapUpdateStatistics property
     *
     *boolean      r      .  Y  .
     */
    public boolean getCapUpdateStatistics() throws JposException {
        return capUpdateStatistics;
    }
    /**
     * PowerNotify property
     *
     *int          rw     .  .  Y
     */
    public int getPowerNotify() throws JposException {
        return powerNotify;
    }

    /**
     * Allowed only while the device is disabled. Because open sets capPowerReporting to
     * JPOS_PR_NONE, a request for JPOS_PN_ENABLED is rejected.
     */
    public void setPowerNotify(int powerNotify) throws JposException {
    	if(deviceEnabled)
    		throw new JposException(JposConst.JPOS_E_ILLEGAL,"device is in enabled state");
    	if(powerNotify==JposConst.JPOS_PN_ENABLED&&capPowerReporting==JposConst.JPOS_PR_NONE)
    		throw new JposException(JposConst.JPOS_E_ILLEGAL,"power spply notification is enabled but device does not have power reporting capability");		
    	this.powerNotify = powerNotify;
    }
 
    /**
     * Returns JPOS_PS_UNKNOWN unless power reporting is possible, notification is enabled and the
     * device is enabled. Only then does it query the service layer, where 0 means online and
     * anything else means offline plus JPOS_S_ERROR.
     */
    public int getPowerState() throws JposException {
    //PowerState property
    //int          r      Y  .  .
        if(capPowerReporting==JposConst.JPOS_PR_NONE)
        	return JposConst.JPOS_PS_UNKNOWN;
        if(powerNotify==JposConst.JPOS_PN_DISABLED)
        	return JposConst.JPOS_PS_UNKNOWN;
        if(!deviceEnabled)
        	return JposConst.JPOS_PS_UNKNOWN;
        if(SL.getKeylockPowerState(m_iDeviceHandle)==0)
        	powerState = JposConst.JPOS_PS_ONLINE;	
        else
        	{powerState = JposConst.JPOS_PS_OFFLINE;
        	 state=JposConst.JPOS_S_ERROR;}
    return powerState;
    }
	
	public void deleteInstance() {
	}
	
	/**
	 * Registered with the service layer by the constructor that loads it. Each fire method
	 * forwards to every object in that instance's dataListeners while holding the Vector's lock.
	 */
	protected class CherryKeyboardCallbacks implements CherryEventCallBacks {

		public void fireKeyboardEvent() {
			synchronized(dataListeners){
				for (int indx = 0; indx < dataListeners.size(); indx++){
					((KeyboardListener) dataListeners.
					 elementAt(indx)).
					 KbdDataOccurred();
				}
			}
			
		}

		/**
		 * Calls KlkDataOccurred on each listener, including the service itself. That work runs
		 * under the dataListeners lock, so add and remove calls wait until it returns.
		 */
		public void fireKeylockEvent() {
			MsgLog.write("CherryKeyboardCallbacks: fireKeylockEvent()");
			synchronized(dataListeners){
				for (int indx = 0; indx < dataListeners.size(); indx++){
					((KeylockListener) dataListeners.
					 elementAt(indx)).
					 KlkDataOccurred();
				}
			}
		}

		public void fireMsrEvent() {
			synchronized(dataListeners){
				for (int indx = 0; indx < dataListeners.size(); indx++){
					((MsrListener) dataListeners.
					 elementAt(indx)).
					 msrDataOccurred();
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
	
	/** A  Vector for storing events temporarily when freezeEvents is set to true 
	 */
	private Vector eventQueue ;
	
	/*Thread Implementation code*/
	
	/**
	 * stop any keylock usage
	 */
	public void stop() 
	{
		// fThreadStop is set before FlagChange, so the woken worker leaves its loop after at most
		// one more drain. The thread reference is then dropped.
		MsgLog.write("stop()");
		fThreadStop = true;
		FlagChange();
		
		keyLockThread = null;
	}

	
	/**
	 * thread run method. it delivers the queued keylock events until the service is stopped
	 */
	public void run()
	{
		// waiting for start
		waitForFlagChange();

		// Reached only after waitForFlagChange returns, which happens once fThreadStop has been
		// set.
		MsgLog.write("run()");
	}
	
	/** method for interrupting wait escape */
	synchronized void FlagChange()
	{
		// Runs under this object's monitor, so the flag write and notifyAll cannot fall between
		// the worker's flag check and its wait.
		fFlagChange = true;
		this.notifyAll();
	}
	
	/** method for thread to get in wait mode */
	synchronized void waitForFlagChange()
	{
		// If stop ran before the thread got here, it returns without waiting.
		if(fThreadStop)
			return;
			
		// The first wait: nothing is delivered until the first FlagChange.
		while(!fFlagChange)
		{
			try
			{
				this.wait();
			}
			catch(InterruptedException e)
			{
				System.out.println(e);
			}
		}

		while(!fThreadStop)
		{
			try
			{
				// Drains queued positions in arrival order while events are unfrozen and the
				// device is enabled. A freeze or disable during the drain leaves the rest queued
				// for the next wake-up.
				while((eventQueue.size() != 0) && (freezeEvents == false) && (deviceEnabled == true))
				{
					keyPositionObject = (Integer)eventQueue.firstElement();
					eventQueue.removeElementAt(0);
					
					// keyPosition follows each delivered event, so getKeyPosition returns the last
					// position fired.
					keyPosition = keyPositionObject;
					
    				if(iahealthdlg.isVisible()&&(isHealthCheck==true))
    				{
    					iahealthdlg.updateTextArea("Keylock position is changed to:" + keyPosition);
    				}
    				callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this, keyPosition));
				};
			}
			catch (Exception EXCEP)
			{
				MsgLog.write("Internal Error in CherryKeylockService");
			}
			
			// Cleared before waiting, so another FlagChange is needed for the next drain. wait
			// releases the monitor, which lets FlagChange get in.
			fFlagChange = false;

			try
			{
				 this.wait();
			}
			catch(InterruptedException e)
			{
				System.out.println("2 " + e);
			}
		}
	}
	
}
