/*
 * Implements a JavaPOS magnetic stripe reader service on top of a native service layer that is
 * loaded when the service is constructed. Swipe notifications arrive from the native layer through
 * the inner callback class, which calls msrDataOccurred on every registered listener; each opened
 * service registers itself. msrDataOccurred reads the selected tracks, splits off each track's
 * leading error byte and queues a data or error object in eventQueue. FlagChange then wakes the
 * daemon thread started by the constructor, which runs waitForFlagChange and fires queued status,
 * error and data events through the application's EventCallbacks, detecting the card type and
 * parsing fields just before each data or extended error event. The service layer, device handle,
 * listener list and open reference counter are static, so all instances share one native device,
 * and callers must open, claim and enable in that order before data is accepted.
 */
package com.drarivel.jpos;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * Serves both as the JavaPOS MSR service and as the listener for the native swipe and power
 * callbacks, and its run method is the body of the delivery thread.
 */
public class CherryMSRService implements MSRService113, MsrListener, PowerListener, Runnable{

	/**
	 * Counts open instances in the process. Only the first open calls SL.openMSR, and only a close
	 * that finds the count at 1 calls SL.closeMSR. Power loss decrements it and power return
	 * increments it again.
	 */
	private static int iOpenRefCounter = 0;
	/**
	 * Native service layer. It is loaded by a constructor that runs while no instance is open and
	 * is reused by instances built later.
	 */
	private static ServiceLayer SL = null;
	/**
	 * Listeners fed by the native callbacks, guarded by synchronizing on the vector itself; each
	 * service adds itself in open and removes itself in close.
	 */
	private static Vector dataListeners = new Vector();
	/**
	 * Handle returned by SL.openMSR, positive on success. It is shared by every instance, passed
	 * to each native call and reset to 0 when the last instance closes.
	 */
	private static int m_iDeviceHandle = 0;
	/**
	 * Service version in the JavaPOS form major*1000000 + minor*1000 + build, so 1013000 reads as
	 * 1.13.0; it is only written to the log.
	 */
	private final int MSR_VERSION = 1013000;
	/**
	 * Track error byte that keeps msrDataOccurred from producing an extended per-track error; if
	 * any track reports it, the error stays a plain JPOS_E_FAILURE.
	 */
	private final int OPOS_E_GENERAL = 115;
	/**
	 * Name handed to SL.openMSR in open and on power return; taken from the DeviceName entry
	 * property.
	 */
	private String m_szDeviceName = "NULL";
	/**
	 * The single configuration byte WriteConfig sends to the device; the BuzzerGoodRead entry
	 * property overrides it.
	 */
	private byte m_byBuzzerGoodRead = 0x64;
	/**
	 * Set only around the fireErrorEvent call in the delivery loop; while it is true,
	 * msrDataOccurred queues its error without calling FlagChange.
	 */
	private boolean m_bErrorEventActive = false;
	/**
	 * Delivery thread for this instance; its run method stays in waitForFlagChange until stop is
	 * called.
	 */
	private Thread msrThread;

	/**
	 * Receives the native layer's event callbacks and fans each one out to the shared listener
	 * list; an instance is registered with SL only when the layer is first loaded.
	 */
	protected class CherryKeyboardCallbacks implements CherryEventCallBacks {
	
		public void fireKeyboardEvent(){
		
			// notify all those listening for data...
			//
			synchronized( dataListeners ){
				
				// Every registered element is cast to KeyboardListener here, so any element of
				// another type makes the cast throw ClassCastException.
				for( int indx= 0; indx< dataListeners.size(); indx++ )
					((KeyboardListener)dataListeners.elementAt(indx)).KbdDataOccurred();		
			}
		}
		
		@Override
		public void fireKeylockEvent() {
			
			// notify all those listening for data...
			//
			synchronized( dataListeners ){
				
				// Same fan-out as the keyboard event, but each element is cast to KeylockListener.
				for( int indx= 0; indx< dataListeners.size(); indx++ )
					((KeylockListener)dataListeners.elementAt(indx)).KlkDataOccurred();		
			}
		}
	
		/**
		 * Called by the native layer for a swipe. No track data comes with the call; each
		 * listener's msrDataOccurred fetches the tracks from SL itself.
		 */
		public void fireMsrEvent(){
			
			MsgLog.write("(CherryMSRService::CherryKeyboardCallbacks::fireMsrEvent) num of listener = " + dataListeners.size());
			
			// notify all those listening for data...
			//
			synchronized( dataListeners ){
				
				// The vector stays locked while listeners run, so addMsrListener and
				// removeMsrListener wait until all listeners return. A service's msrDataOccurred
				// also waits while that service's delivery thread is outside wait().
				for( int indx= 0; indx< dataListeners.size(); indx++ )
					((MsrListener)dataListeners.elementAt(indx)).msrDataOccurred();		
			}		
		}		
	
		/**
		 * Output-complete and error callbacks from the native layer are accepted and ignored.
		 */
		@Override
		public void fireOutputCompleteEvent(int aiOutputId) {
			
		}
	
		/**
		 * Passes the native power code to each listener's powerChangeOccurred, which compares it
		 * with the JposConst status-update codes.
		 */
		public void firePowerEvent(int state) {
			
			MsgLog.write("(CherryMSRService::CherryKeyboardCallbacks::firePowerEvent)");
			
			// notify all those listening for data...
			//
			synchronized( dataListeners ){
				
				for( int indx= 0; indx< dataListeners.size(); indx++ )
					((PowerListener)dataListeners.elementAt(indx)).powerChangeOccurred(state);		
			}		
		}
	
		@Override
		public void fireErrorEvent(int aiError, int aiErrorCode, int aiErrorCodeExtended) {
			
			
		}
	}
	
	/**
	 * Reads settings from the JavaPOS registry entry, loads the native layer if no instance is
	 * open, starts the delivery thread and builds the card handler map. Any exception inside the
	 * try becomes JPOS_E_NOSERVICE. initializeMSRMap runs after the try because it fills the map
	 * created inside it.
	 */
	public CherryMSRService(JposEntry matchEntry) throws JposException {

		try{
		
			MsgLog.write("(CherryMSRService::CherryMSRService) entering");
		
			//checking the Debug property
			if( matchEntry.hasPropertyWithName("Debug") ){
			
				MsgLog.write("(CherryMSRService::CherryMSRService) Property Debug Found");
			
				// Only a value equal to "true", ignoring case, turns on MsgLog debugging; a value
				// that is not a String makes the cast throw, which fails construction with
				// JPOS_E_NOSERVICE.
				String tempStr = (String)matchEntry.getPropertyValue("Debug");
				MsgLog.write("(CherryMSRService::CherryMSRService) Debug = "+tempStr);
			
				if ( tempStr.equalsIgnoreCase("true") ){
					MsgLog.fDebug = true;
					MsgLog.write("(CherryMSRService::CherryMSRService) Debug is enabled");
				}			
			}
			
			MsgLog.write("(CherryMSRService::CherryMSRService) Version = " + MSR_VERSION);
			
			//checking the LibPath property
			if( matchEntry.hasPropertyWithName( "LibPath" ) ){
			
				MsgLog.write("(CherryMSRService::CherryMSRService) Property LibPath Found");
				// LibPath and LibName default to the string "NULL". Their field initializers run
				// before this constructor body even though the fields are declared near the end of
				// the class.
				m_szLibPath = (String)matchEntry.getPropertyValue( "LibPath" );
			
				MsgLog.write("(CherryMSRService::CherryMSRService) LibPath = " + m_szLibPath);
			}
			
			//checking the LibName property
			if( matchEntry.hasPropertyWithName( "LibName" ) ){
			
				MsgLog.write("(CherryMSRService::CherryMSRService) Property LibName Found");
				m_szLibName = (String)matchEntry.getPropertyValue( "LibName" );
			
				MsgLog.write("(CherryMSRService::CherryMSRService) LibName = " + m_szLibName);
			}
			
			//checking the DeviceName property
			if( matchEntry.hasPropertyWithName( "DeviceName" ) ){
			
				MsgLog.write("(CherryMSRService::CherryMSRService) Property DeviceName Found");
				m_szDeviceName = (String)matchEntry.getPropertyValue( "DeviceName" );
			
				MsgLog.write("(CherryMSRService::CherryMSRService) m_szDeviceName = " + m_szDeviceName);
			}
			
			//checking the CardType property
			if( matchEntry.hasPropertyWithName( "CardType" ) ){
			
				MsgLog.write("(CherryMSRService::CherryMSRService) Preset CardType Found");
				// A preset card type makes determineCardType take that handler without testing the
				// track data.
				m_szPresetCardType = (String)matchEntry.getPropertyValue( "CardType" );
			
				MsgLog.write("(CherryMSRService::CherryMSRService) CardType = " + m_szPresetCardType);
			}
			
			//checking the m_szBuzzerGoodRead property
			try{
			
				if( matchEntry.hasPropertyWithName( "BuzzerGoodRead" ) ){
				
					MsgLog.write("(CherryMSRService::CherryMSRService) Property BuzzerGoodRead Found");
					String m_szBuzzerGoodRead  = (String)matchEntry.getPropertyValue( "BuzzerGoodRead" );
				
					MsgLog.write("(CherryMSRService::CherryMSRService) m_szBuzzerGoodRead = " + m_szBuzzerGoodRead );
					
					// The value is parsed as a short and narrowed to its low byte, so "300"
					// becomes 44. A non-numeric value is only logged, and the default byte stays.
					m_byBuzzerGoodRead =  Short.valueOf(m_szBuzzerGoodRead).byteValue();
				}
			}catch (Exception e){
				MsgLog.write("(CherryMSRService::CherryMSRService) EXCEPTION when reading m_szBuzzerGoodRead!!");
			}
			
			// Created per instance. It holds MsrDataObject and StatusUpdateEvent entries until the
			// delivery thread fires them.
			eventQueue = new Vector();
			
			// iOpenRefCounter rises only in open, so an instance built while another is open
			// reuses the loaded layer and its callback registration.
			if( 0 == iOpenRefCounter )
			{
				// create the service layer with the path to library .so or .dll
				//
				SL = LibraryLoader.getService(m_szLibName, m_szLibPath);
	
				// register for events from the MSR
				SL.setMsrCallBackObject(new CherryKeyboardCallbacks());
			}
			
			// The delivery thread calls isVisible on this dialog for each data entry, so a dialog
			// must exist before any data can be delivered.
			iahealthdlg = new InterActiveHealthDialog();
			iahealthdlg.updateTextArea("MSR CheckHealthTest:"); 
			
			// the Thread that delivers queued events
			//
			if(msrThread == null){
				
				MsgLog.write("(CherryMSRService::CherryMSRService) Starting thread");
				// msrThread starts out null in every new instance, so each instance runs its own
				// thread. As a daemon thread it does not keep the JVM alive.
				msrThread = new Thread(this);
				msrThread.setDaemon ( true );
				msrThread.start ();
				// The yield gives the new thread a chance to run before its priority is lowered.
				Thread.yield ();
				msrThread.setPriority ( Thread.MIN_PRIORITY );
			}		
			
			// Must exist before initializeMSRMap, below, fills it.
			readableMsrCardMap = new HashMap();
			
			MsgLog.write("(CherryMSRService::CherryMSRService) CherryMSRService() returns");
		}catch(Exception e){
			MsgLog.write("(CherryMSRService::CherryMSRService) Exception in CherryMSRService() "+e);
			// The original exception is kept as the cause so the underlying failure reaches the
			// caller.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "MSR service could not be created", e);
		}
		
		initializeMSRMap();
		
		MsgLog.write("(CherryMSRService::CherryMSRService) leaving");
	}
	
	/**
	 * There is no duplicate check, so a listener added twice is notified twice;
	 * Vector.removeElement removes one occurrence per call.
	 */
	public void addMsrListener(MsrListener l){
		
		synchronized( dataListeners ){
			dataListeners.addElement(l);			
		}		
	}

	/**
	 * Both supported levels require the device to be claimed and enabled. The outcome is stored
	 * only in checkHealthText, and any other level throws JPOS_E_ILLEGAL.
	 */
	public void checkHealth(int level) throws JposException {

		MsgLog.write("(CherryMSRService::checkHealth) entering");
		
		if( (claimed && deviceEnabled) ){
			switch(level){
				case JposConst.JPOS_CH_INTERNAL:
				{
					//no test devices connected to this device
					checkHealthText = "Internal Hcheck: Successful";
					break;
				}
				
				case JposConst.JPOS_CH_INTERACTIVE:
				{
					// isHealthCheck lets the delivery thread write to the dialog while it is
					// shown; the flag is cleared once setVisible returns.
					isHealthCheck = true;
					
					iahealthdlg = new InterActiveHealthDialog();
					
					iahealthdlg.setTitle("MSR Health Check Dialog");
					
					// The dialog shows a dump of the queue taken before it opens.
					String eq = getEventQueueString();
					
					iahealthdlg.updateTextArea(eq); 
					
					iahealthdlg.setVisible(true);
					
					isHealthCheck = false;
					
					// The result depends only on the button text; anything other than "OK" counts
					// as a failure.
					if ( iahealthdlg.buttonPressed.equals("OK") ){
						checkHealthText = "Inter Active Hcheck: Successful";
					} else {
						checkHealthText = "Inter Active Hcheck: Failed";
					}
					
					break;
				}
				
				default:
				{
					throw new JposException(JposConst.JPOS_E_ILLEGAL , "the specified level is not supported by device service");
				}
			}
			
			MsgLog.write("(CherryMSRService::checkHealth) leaving");
		}
		else
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL , "device must be claimed and enabled before checking health");
		}
	}

	/**
	 * Polls SL.claimMSR every 10 ms until it returns SUCCESS (0). JPOS_FOREVER waits without
	 * limit, and a timeout of zero or more retries until that many milliseconds have passed. Any
	 * other negative value throws JPOS_E_ILLEGAL.
	 */
	public void claim(int timeout) throws JposException{
		
		MsgLog.write("(CherryMSRService::claim) entering");
		
		MsgLog.write("(CherryMSRService::claim) New value for timeout =" + timeout);
		
		if( !opened){
			throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");
		}
		if ( claimed ){
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is already claimed");
		}
		
		// If the native layer never grants the claim, this loop never ends; an interrupted sleep
		// is caught and the polling goes on.
		if(timeout==JposConst.JPOS_FOREVER){
		
			while (SL.claimMSR(m_iDeviceHandle) != SUCCESS) {
	
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			
			claimed = true;
			// Sends the current decode mode to the native layer again now that the device is held.
			setDecodeData( this.decodeData );
			MsgLog.write("(CherryMSRService::claim) Successful");
			MsgLog.write("(CherryMSRService::claim) leaving");
			return;
		}
		
		// Example: a timeout of 25 tries at about 0, 10 and 20 ms and stops once 25 ms or more
		// have passed. A timeout of 0 tries exactly once, because the test sits at the end of the
		// loop.
		if(timeout==0 || timeout > 0)
		{
			Date date = new Date(); // current time
			long StartTime = date.getTime(); // convert to milliseconds
			Date CurDate = new Date();
			long diffTime = 0;
			long CurTime = 0;
			
			MsgLog.write("(CherryMSRService::claim) StartTime " + StartTime);
			
			do {
				if (SL.claimMSR(m_iDeviceHandle) == SUCCESS) { // success
					claimed = true;
					
					setDecodeData( this.decodeData );
											
					MsgLog.write("(CherryMSRService::claim) claimMSR Sucessful");
					MsgLog.write("(CherryMSRService::claim) leaving");
					return;
				}

				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				CurDate = new Date(); // current time
				CurTime = CurDate.getTime(); // convert to milliseconds
				diffTime = CurTime - StartTime;
			} while (diffTime < timeout);
			
			MsgLog.write("(CherryMSRService::claim) "+ "CurTime = "+CurTime+" diffTime = "+diffTime );
			
			if(claimed == false)
			{
				String reason = " claim failed!";
				// Only the message changes when power is off or offline; the error code stays
				// JPOS_E_TIMEOUT.
				if( powerState == JposConst.JPOS_PS_OFF_OFFLINE )
					reason = "MSR powerState = JPOS_PS_OFF_OFFLINE";
				
				throw new JposException(JposConst.JPOS_E_TIMEOUT, reason );
			}
		}
		
		else if( timeout < JposConst.JPOS_FOREVER )
		{
			MsgLog.write("(CherryMSRService::claim) we are going to throw an exception, because an invalid time out was specified");
			throw new JposException(JposConst.JPOS_E_ILLEGAL , "Invalid time out specified");
		}
		
		MsgLog.write("(CherryMSRService::claim) leaving");
	}

	/**
	 * Empties both the service queue and the native input buffer and returns the state to idle.
	 * This matters because msrDataOccurred ignores swipes in the error state.
	 */
	public void clearInput() throws JposException {

		MsgLog.write("(CherryMSRService::clearInput) entering");
		
		if ( !claimed ){
			throw new JposException(JposConst.JPOS_E_ILLEGAL , "must claim device before clearing input");
		}
		
		eventQueue.clear();
		
		MsgLog.write("(CherryMSRService::clearInput) eventQueue.size()=" + eventQueue.size());
		
		SL.clearMSRInput(m_iDeviceHandle);
		
		state = JposConst.JPOS_S_IDLE;
		
		MsgLog.write("(CherryMSRService::clearInput) leaving");
	}

	/**
	 * Requires a claim and leaves the queued events untouched.
	 */
	public void clearInputProperties() throws JposException {
		
		//clearInputProperties clears only the data properties of the device;
		//queued data is cleared with clearInput.
		
		if ( !claimed ){
			throw new JposException(JposConst.JPOS_E_ILLEGAL , "must claim device before clearing input");
		}
		
		clearCardInputProperties();
		clearTrackData();
	}
	
	/**
	 * Clears the current handler's parsed fields, the four track arrays, the card type and the
	 * property list. The getters then return empty values until the next data or extended error
	 * event.
	 */
	private void clearTrackData(){
		
		if( cardTypeIsSet() ){	
			((ReadableMSRCard)readableMsrCardMap.get( cardType )).clearProperties();
		}
		
		track1Data = new byte[] {};
		track2Data = new byte[] {};
		track3Data = new byte[] {};
		track4Data = new byte[] {};
		cardType ="";
		cardPropertyList = "";
		
		MsgLog.write("(CherryMSRService::clearInputProperties) leaving");
	}

	/**
	 * Clears the enabled flags first. If the native release fails, claimed is cleared and
	 * JPOS_E_FAILURE is thrown before the instance is marked closed, so opened stays true.
	 */
	public void close() throws JposException {

		MsgLog.write("(CherryMSRService::close) entering");
		deviceEnabled = false;
		dataEventEnabled = false;
		if (claimed){

			if ( 0 != SL.releaseMSR(m_iDeviceHandle) ){
				
				MsgLog.write("(CherryMSRService::close) we are going to throw an exception, because we were not able to release the device!");
				claimed = false;
				throw new JposException(JposConst.JPOS_E_FAILURE, "Failed to release the device MSR");
			}else
				MsgLog.write("(CherryMSRService::close) SL.releaseMSR() == SUCCESS");
			claimed = false;
		}

		state = JposConst.JPOS_S_CLOSED;
		opened = false;
		
		// Unregisters this instance, so native swipe and power callbacks no longer reach it.
		removeMsrListener( this );
		
		MsgLog.write("(CherryMSRService::close) called removeMsrListener(this);");
		
		//tell service to remove card reader
		//
		MsgLog.write("(CherryMSRService::close) iOpenRefCounter == " + iOpenRefCounter);
		
		// Only the last open instance closes the native device and resets the shared handle;
		// earlier closers just drop their reference.
		if( 1 == iOpenRefCounter ){
		
			MsgLog.write("(CherryMSRService::close) remove MSR from service layer");
			SL.closeMSR(m_iDeviceHandle);
			
			m_iDeviceHandle = 0;
		}			
		
		// The guard keeps the shared counter from going below zero.
		if( iOpenRefCounter > 0 )
			--iOpenRefCounter;

		// Stops this instance's delivery thread; anything still queued is discarded on the next
		// line.
		this.stop();
		
		eventQueue.removeAllElements();
		
		MsgLog.write("(CherryMSRService::close) leaving");
	}

	/**
	 * Throws JPOS_E_ILLEGAL on every path; the capability check only chooses the message.
	 */
	public void compareFirmwareVersion(String firmwareFileName,
			int[] firmwareVersion) throws JposException {
	
		//Support for this method is required if the CapUpdateFirmware property is true.
		
		if(!capUpdateFirmware)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware is false.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}
	
	/**
	 * Called only after determineCardType has found a handler. It applies tracksToRead, sentinel
	 * removal and parsing through that handler to the current track fields. Each track has its own
	 * try, so a failure on one track is logged and the other tracks are still handled.
	 */
	private void decodeAndParseTrackData(){
		
		MsgLog.write("(CherryMSRService::decodeAndParseTrackData) entering");
		MsgLog.write("(CherryMSRService::decodeAndParseTrackData) decodeData="+decodeData+":parseDecodeData="+parseDecodeData+":transmitSentinels"+transmitSentinels);
		
		clearCardInputProperties();
		
		try{
			// rmc is the handler for the type determineCardType chose; the outer catch covers
			// anything that escapes the per-track blocks.
			ReadableMSRCard rmc = ((ReadableMSRCard)readableMsrCardMap.get( cardType ));
		
			//tracks that are not read are cleared; the others have their sentinels
			//removed (unless transmitted) and are parsed if parseDecodeData is set
			if( (tracksToRead & MSRConst.MSR_TR_1) == 0 ){
				// A track left out of the tracksToRead bitmask is reported as empty, even if data
				// was read for it.
				track1Data = new byte[] {} ;
			}
			else
			{
				try{
				
					// Without transmitted sentinels, the stored track is replaced by its stripped
					// form and parsed. With them, the stored track keeps its sentinels and only a
					// stripped copy is parsed. Tracks 2 to 4 below follow the same rule.
					if( false == transmitSentinels )
					{
						track1Data = rmc.removeSentinels( track1Data, 1, decodeData);
						if(parseDecodeData)
							rmc.parseTrack( track1Data, 1 );
					}else{
						if(parseDecodeData)
							rmc.parseTrack(rmc.removeSentinels( track1Data, 1, decodeData), 1 );
					}
				}catch(Exception e){
					MsgLog.write("(CherryMSRService::decodeAndParseTrackData) exception = " + e.getMessage());
					System.out.println(e);
				}
			}
			
			if( (tracksToRead & MSRConst.MSR_TR_2 ) == 0 )
				track2Data = new byte[] {};
			else
			{
				try{
					
					if( false == transmitSentinels )
					{
						track2Data = rmc.removeSentinels(track2Data, 2, decodeData);
						
						if(parseDecodeData)
							rmc.parseTrack( track2Data, 2 );
					}else{
						
						if(parseDecodeData)
							rmc.parseTrack(rmc.removeSentinels(track2Data, 2, decodeData), 2 );
					}
				}catch(Exception e){
					MsgLog.write("(CherryMSRService::decodeAndParseTrackData) exception = " + e.getMessage());
					System.out.println(e);
				}
			}
			
			if( ( tracksToRead & MSRConst.MSR_TR_3 ) == 0 )
				track3Data = new byte[] {};
			else
			{
				try{
					if( false == transmitSentinels )
					{				
						track3Data = rmc.removeSentinels(track3Data, 3, decodeData);
						
						if(parseDecodeData)
							rmc.parseTrack( track3Data, 3 );
						
					}else{
						if(parseDecodeData)
							rmc.parseTrack(rmc.removeSentinels(track3Data, 3, decodeData), 3 );
					}
				}catch(Exception e){
					MsgLog.write("(CherryMSRService::decodeAndParseTrackData) exception = " + e.getMessage());
					System.out.println(e);
				}
			}
			
			if( ( tracksToRead & MSRConst.MSR_TR_4 ) == 0 )
				track4Data = new byte[] {};
			else
			{
				try{
					if( false == transmitSentinels )
					{				
						track4Data = rmc.removeSentinels(track4Data, 4, decodeData);
						
						if(parseDecodeData)
							rmc.parseTrack( track4Data, 4 );
						
					}else{
						
						if(parseDecodeData)
							rmc.parseTrack(rmc.removeSentinels(track4Data, 4, decodeData), 4 );
					}
				}catch(Exception e){
					MsgLog.write("(CherryMSRService::decodeAndParseTrackData) exception = " + e.getMessage());
					System.out.println(e);
				}
			}				
		}catch (Exception e){
			
			MsgLog.write("(CherryMSRService::decodeAndParseTrackData) exception = " + e.getMessage());
			System.out.println(e);
		}
		
		MsgLog.write("(CherryMSRService::decodeAndParseTrackData) leaving");		
	}
	
	/**
	 * Does nothing; native resources are released in close.
	 */
	public void deleteInstance() throws JposException {
		
		//this is entirely up to the device service
	}

	/**
	 * Every directIO command is refused.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO not supported.");
	}

	/**
	 * Carries out the JPOS_ER_CLEAR response. It removes every MsrDataObject, data or error, and
	 * any DataEvent from the queue, keeps the StatusUpdateEvents, and returns the state to idle so
	 * new swipes are accepted.
	 */
	private void ErrorResponseClear()
	{
		MsgLog.write("(CherryMSRService::ErrorResponseClear) eventQueue.size() = " + eventQueue.size());
		
	    // An explicit Iterator lets it.remove delete entries while walking the Vector without
	    // skipping any.
	    Iterator it = eventQueue.iterator();
	    
	    for( ; it.hasNext(); ){
	    	Object obj = it.next();
	    	if( (obj instanceof MsrDataObject) ||  (obj instanceof DataEvent)){
	    		it.remove();
	    	}
	    }
	          
		MsgLog.write("(CherryMSRService::ErrorResponseClear) after removing MsrDataObjects and DataEvents eventQueue.size() = " + eventQueue.size());
		
		state = JposConst.JPOS_S_IDLE;
		MsgLog.write("(CherryMSRService::ErrorResponseClear) setting state = " + getStateString(state) );
	}

	
	/**
	 * Nothing is done for continue-input; queued data stays in place for a later delivery pass.
	 */
	private void ErrorEventContinueInput( ErrorEvent errorevent ){
		
		MsgLog.write("(CherryMSRService::ErrorEventContinueInput) entering");
		
		MsgLog.write("(CherryMSRService::ErrorEventContinueInput) leaving");
	}
	
	/**
	 * Chooses an action from the error locus for responses the delivery loop has no case for:
	 * output errors are retried, input errors clear the queue, and input-data errors continue.
	 */
	private void ErrorEventDefault(ErrorEvent Event)
	{		
		MsgLog.write("(CherryMSRService::ErrorEventDefault) entering");
	
		MsgLog.write("(CherryMSRService::ErrorEventDefault) getErrorLocus() = " + getErrorLocusString( Event.getErrorLocus() ));
	
		//This is the default method to handle error events generated by the Service.
		
		switch( Event.getErrorLocus() ){
		
			case JposConst.JPOS_EL_OUTPUT:
				ErrorEventRetry(Event);
				break;
				
			case JposConst.JPOS_EL_INPUT:
				ErrorResponseClear();
				break;
			
			case JposConst.JPOS_EL_INPUT_DATA:
				ErrorEventContinueInput(Event);
				break;
				
			default:
				MsgLog.write("(CherryMSRService::ErrorEventDefault) getErrorLocus() default case");
				break;
		}
		
		MsgLog.write("(CherryMSRService::ErrorEventDefault) leaving");
	}
	
	/**
	 * Retry only leaves the error state; no native call is made.
	 */
	private void ErrorEventRetry(ErrorEvent Event)
	{
		state = JposConst.JPOS_S_IDLE; 
		
		return;
	}
	
	/**
	 * Only logs before handing over to Object.finalize; no native resource is released here.
	 */
	protected void finalize() throws Throwable
	{
		try{
		
			MsgLog.write("(CherryMSRService::finalize) entering");

		}catch(Exception e){
			MsgLog.write("(CherryMSRService::finalize) Exception in finalize() "+e);
		}
		
		MsgLog.write("(CherryMSRService::finalize) calling super.finalize()");
		super.finalize();
		
		MsgLog.write("(CherryMSRService::finalize) leaving" );
	}
	
	/**
	 * Sets the flag and wakes the delivery thread. Because it is synchronized, it waits while a
	 * delivery pass holds the monitor, so it cannot set the flag between the thread clearing it
	 * and calling wait.
	 */
	private synchronized void FlagChange(){
	
		fFlagChange = true;
	
		try{
			notifyAll ();
			
		}catch(IllegalMonitorStateException e){
			MsgLog.write("(CherryMSRService::FlagChange) WARNING: IllegalMonitorStateException");
		}
	}
	
	
	/**
	 * The property getters pass a one-element array to retrieveCardProperty as an out parameter
	 * and turn any failure into an empty string. The logged account number first goes through
	 * shieldAccountNumber.
	 */
	public String getAccountNumber() throws JposException {

		String [] result = new String[1];
		
		try{
			retrieveCardProperty("AccountNumber", result);
		}catch( Exception ex ){
			result[0] = "";
		}
		
		MsgLog.write("(CherryMSRService::getAccountNumber) accountNumber=" + ReadableBANKMSRCard.shieldAccountNumber(result[0]) );
		
		return result[0];
	}

	public boolean getAutoDisable() throws JposException {

		return this.autoDisable;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		
		return this.capCompareFirmwareVersion;
	}
	
	/**
	 * Same value as getCapCompareFirmwareVersion, without the checked exception.
	 */
	public boolean GetCapCompareFirmwareVersion() {

		return this.capCompareFirmwareVersion;
	}
	
	public boolean getCapISO() throws JposException {

		return this.capISO;
	}

	public boolean getCapJISOne() throws JposException {
		
		return this.capJISOne;
	}

	public boolean getCapJISTwo() throws JposException {
	
		return this.capJISTwo;
	}

	public int getCapPowerReporting() throws JposException {

		return capPowerReporting;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		
		return this.capStatisticsReporting;
	}

	public boolean getCapTransmitSentinels() throws JposException {
		
		return this.capTransmitSentinels;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		
		return this.capUpdateFirmware;
	}
	
	public boolean GetCapUpdateFirmware() {
		
		return this.capUpdateFirmware;
	}
	
	public boolean getCapUpdateStatistics() throws JposException {
	
		return this.capUpdateStatistics;
	}

	/**
	 * open sets this to MSR_TR_NONE, which also makes writeTracks refuse every call.
	 */
	public int getCapWritableTracks() throws JposException {
		
		return capWriteableTracks;
	}

	public String getCheckHealthText() throws JposException {
		
		return this.checkHealthText;
	}

	public boolean getClaimed() throws JposException {
		
		return this.claimed;
	}

	/**
	 * Counts queued MsrDataObjects that carry no error, leaving out StatusUpdateEvents and error
	 * entries. Example: a queue of [data, error, status, data] gives 2.
	 */
	public int getDataCount() throws JposException {

		int numDataEvents = 0;
		
		if( eventQueue != null )
			for (Enumeration en = eventQueue.elements(); en.hasMoreElements();) {
			
				Object o = en.nextElement();
				if (o instanceof MsrDataObject) {
					MsrDataObject mdo = (MsrDataObject) o;
					if(!mdo.IsErrorEvent())
						numDataEvents++;
				}
			}
		
		MsgLog.write("(CherryMSRService::CherryMSRService) getDataCount() returning:" + numDataEvents);
		
		return numDataEvents;
	}

	public boolean getDataEventEnabled() throws JposException {
		
		return dataEventEnabled;
	}

	public boolean getDecodeData() throws JposException {

		return decodeData;
	}

	public boolean getDeviceEnabled() throws JposException {

		return deviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
	
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {

		return deviceServiceVersion;
	}

	public int getEncodingMaxLength() {
		
		return encodingMaxLength;
	}

	public int getErrorReportingType() throws JposException {
		
		return errorReportingType;
	}

	/**
	 * Like the other card property getters, this returns an empty string when parsing is off, no
	 * card type was found or the handler fails.
	 */
	public String getExpirationDate() throws JposException {
		
		String [] result = new String[1];
		
		try{

			retrieveCardProperty("ExpirationDate", result);
		}catch( Exception ex ){
			result[0] = "";
		}
		
		return result[0];
	}

	public String getFirstName() throws JposException {
		
		String [] result = new String[1];
		
		try{

			retrieveCardProperty( "FirstName", result );
		}catch( Exception ex ){
			result[0] = "";
		}
		
		return result[0];
	}

	public boolean getFreezeEvents() throws JposException {
	
		return this.freezeEvents;
	}

	public String getMiddleInitial() throws JposException {

		String [] result = new String[1];
		
		try{

			retrieveCardProperty( "MiddleInitial", result );
		}catch( Exception ex ){
			result[0] = "";
		}
		
		return result[0];
	}

	public boolean getParseDecodeData() throws JposException {
	
		return this.parseDecodeData;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		
		return physicalDeviceName;
	}
	
	public int getPowerNotify() throws JposException {
		
		return powerNotify;
	}

	/**
	 * Reports JPOS_PS_UNKNOWN unless the device has power reporting, notification is enabled and
	 * the device is enabled. Otherwise it returns the state last set by setDeviceEnabled or
	 * powerChangeOccurred.
	 */
	public int getPowerState() throws JposException {

		int ps;
		
		if(capPowerReporting == JposConst.JPOS_PR_NONE || powerNotify == JposConst.JPOS_PN_DISABLED
				|| deviceEnabled == false)
		{
			ps = JposConst.JPOS_PS_UNKNOWN;
		}
		else 
		{
			ps = powerState;
		}
		
		MsgLog.write("(CherryMSRService::getPowerState) returning " + getPowerStateString(ps));
		MsgLog.write("(CherryMSRService::getPowerState) actual powerState = " + getPowerStateString(powerState));
		
		return ps;
	}

	public String getServiceCode() throws JposException {
		
		String [] result = new String[1];
		
		try{

			retrieveCardProperty("ServiceCode", result);
		}catch( Exception ex ){
			
			result[0] = "";
		}
		
		return result[0];
	}

	public int getState() throws JposException {
		
		return state;
	}

	public String getSuffix() throws JposException {

		String [] result = new String[1];
		
		try{

			retrieveCardProperty( "Suffix", result );
		}catch( Exception ex ){
			
			result[0] = "";
		}
		
		return result[0];		
	}
	
	public String getSurname() throws JposException {
		
		String [] result = new String[1];
		
		try{

			retrieveCardProperty("Surname", result);
		}catch( Exception ex ){
			
			result[0] = "";
		}
		
		return result[0];		
	}

	public String getTitle() throws JposException {
		
		String [] result = new String[1];
		
		try{

			retrieveCardProperty( "Title", result );
		}catch( Exception ex ){
			
			result[0] = "";
		}
		
		return result[0];
	}

	public byte[] getTrack1Data() throws JposException {
	
		return track1Data;
	}

	/**
	 * The discretionary data comes from the handler for the detected card type; with no type
	 * detected, the result is an empty array.
	 */
	public byte[] getTrack1DiscretionaryData() throws JposException {

		MsgLog.write("(CherryMSRService::getTrack1DiscretionaryData)");
		
		if( !cardTypeIsSet() ){
			MsgLog.write("(CherryMSRService::getTrack1DiscretionaryData) cardType.length() == 0");
			return new byte[] {};
		}
		
		return ((ReadableMSRCard)readableMsrCardMap.get( cardType )).getTrack1_discretionaryData();
	}

	public byte[] getTrack2Data() throws JposException {
		
		return track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException {
		
		MsgLog.write("(CherryMSRService::getTrack2DiscretionaryData)");
		
		if( !cardTypeIsSet() ){
			MsgLog.write("(CherryMSRService::getTrack2DiscretionaryData) cardType.length() == 0");
			return new byte[] {};
		}
		
		return ((ReadableMSRCard)readableMsrCardMap.get( cardType )).getTrack2_discretionaryData();
	}


	public byte[] getTrack3Data() throws JposException {
		
		return track3Data;
	}

	public byte[] getTrack4Data() throws JposException {
		
		return track4Data;
	}

	public int getTracksToRead() throws JposException {
		
		return tracksToRead;
	}

	public int getTracksToWrite() {
	
		return tracksToWrite;
	}

	public boolean getTransmitSentinels() throws JposException {
		
		return this.transmitSentinels;
	}
	
	/**
	 * Resets only the parsed fields kept by the current handler; the track arrays are left as they
	 * are.
	 */
	private void clearCardInputProperties()
	{
		if( cardTypeIsSet() ){	
			((ReadableMSRCard)readableMsrCardMap.get(cardType )).clearProperties();
		}
	}
	
	/**
	 * Every registered listener receives native power changes here. A change counts only when it
	 * differs from the current powerState; for example, a POWER_ONLINE notice while already ONLINE
	 * does nothing.
	 */
	public void powerChangeOccurred(int change){
	
		boolean poweringUp = (change == JposConst.JPOS_SUE_POWER_ONLINE) && 
						    (powerState != JposConst.JPOS_PS_ONLINE);
		boolean poweringDown = (change == JposConst.JPOS_SUE_POWER_OFF_OFFLINE) && 
		    				   (powerState != JposConst.JPOS_PS_OFF_OFFLINE);

		MsgLog.write("(CherryMSRService::powerChangeOccurred) poweringUp = " + poweringUp + " poweringDown = " + poweringDown);

		if (opened) {

			try {

				if (poweringUp) {
					
					// When power returns, the native device is reopened, its new handle goes into
					// the shared static, and one open reference is added. A claim held before the
					// outage is requested again.
					int nRetVal = SL.openMSR(m_szDeviceName);

					if (nRetVal > 0) {
					
						//successfully opened
						//
						m_iDeviceHandle = nRetVal;
						
						iOpenRefCounter++;

						MsgLog.write("(CherryMSRService::powerChangeOccurred) incrementing iOpenRefCounter to "+ iOpenRefCounter);

						if (claimed) {
							SL.claimMSR(m_iDeviceHandle);
						}
						powerState = JposConst.JPOS_PS_ONLINE;
						MsgLog.write("(CherryMSRService::powerChangeOccurred) powerState set to JPOS_PS_ONLINE.");

					} else {
						MsgLog.write("(CherryMSRService::powerChangeOccurred) SL.openMSR() != SUCCESS, returned "+ nRetVal);
						// Thrown only to reach the catch below, which logs it; powerState then
						// stays as it was.
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to openMSR!");
					}

				} else if (poweringDown) {

					// Power loss releases, clears and closes the native device and drops one open
					// reference. The claimed flag stays set, so power return can claim again.
					if (claimed) {
						SL.releaseMSR(m_iDeviceHandle);
					}

					SL.clearMSRInput(m_iDeviceHandle);
					SL.closeMSR(m_iDeviceHandle);

					iOpenRefCounter--;

					powerState = JposConst.JPOS_PS_OFF_OFFLINE;

					MsgLog.write("(CherryMSRService::powerChangeOccurred) deccrementing iOpenRefCounter to "+ iOpenRefCounter);
					MsgLog.write("(CherryMSRService::powerChangeOccurred) powerState set to JPOS_PS_OFF_OFFLINE");
				}
			} catch (JposException e) {
				MsgLog.write("(CherryMSRService::powerChangeOccurred)" + e.getMessage());
			}
		}

		// A status event is queued only for a real transition on an enabled device with
		// notification on; FlagChange then wakes the thread to fire it.
		if ((poweringUp || poweringDown) && deviceEnabled
				&& powerNotify == JposConst.JPOS_PN_ENABLED) {
			StatusUpdateEvent e = new StatusUpdateEvent(this, change);
			eventQueue.addElement(e);
			FlagChange();
		}

		MsgLog.write("(CherryMSRService::powerChangeOccurred) leaving");
	}

	/**
	 * Synchronized on the service, so it waits while the delivery thread is outside wait(). A
	 * swipe is dropped when the device is disabled or in the error state.
	 */
	public synchronized void msrDataOccurred() {
		
		MsgLog.write("(CherryMSRService::msrDataOccurred) entering");
		
		try{
			MsgLog.write("(CherryMSRService::msrDataOccurred) state = " + getStateString(state));

			if (deviceEnabled && state != JposConst.JPOS_S_ERROR) {
												
				int track1ErrorState = 0;
				int track2ErrorState = 0;
				int track3ErrorState = 0;
				int track4ErrorState = 0;
				
				// The per-track states are still 0 at this point, so this is the packed value for
				// four successful tracks, which is 0.
				int jposSuccessInt = ( (0xFF & track4ErrorState) << 24) |
									( (0xFF & track3ErrorState) << 16) |
									( (0xFF & track2ErrorState) << 8) |
									  (0xFF & track1ErrorState);

				byte[] trackDataTemp = {}; //temp var used to separate track error, and track actual data
				
				byte[] t1DataTemp = {};
				byte[] t2DataTemp = {};
				byte[] t3DataTemp = {};
				byte[] t4DataTemp = {};
				
				// the first byte of each track buffer is the track error state, the rest is the track data
				if( (tracksToRead & MSRConst.MSR_TR_1) != 0 ){
										
					// A nonzero error byte leaves t1DataTemp empty, and a buffer holding only the
					// error byte means success with no data. A track not selected in tracksToRead
					// is not read and counts as success.
					trackDataTemp = SL.getMsrTrack1Data(m_iDeviceHandle);
					
	  				if (trackDataTemp.length > 0) {
	  					track1ErrorState = trackDataTemp[0];
	  				
	 					if (track1ErrorState == JposConst.JPOS_SUCCESS){
	 						
	 						if( trackDataTemp.length > 1 ){
		 						t1DataTemp = new byte[trackDataTemp.length - 1];
		 						System.arraycopy(trackDataTemp, 1,t1DataTemp, 0, t1DataTemp.length);
	 						}
	 					}
	  				}
				}
				
				if( (tracksToRead & MSRConst.MSR_TR_2) != 0 ){
						
					trackDataTemp  = SL.getMsrTrack2Data(m_iDeviceHandle);
					
	  				if (trackDataTemp.length > 0) {
	  					track2ErrorState = trackDataTemp[0];
	  				
	 					if (track2ErrorState == JposConst.JPOS_SUCCESS){
	 					
	 						if( trackDataTemp.length > 1 ){
		 						t2DataTemp = new byte[trackDataTemp.length - 1];
		 						System.arraycopy(trackDataTemp, 1,t2DataTemp, 0, t2DataTemp.length);
	 						}
	 					}
	  				}
				}
				
				if( (tracksToRead & MSRConst.MSR_TR_3) != 0 ){
										
					trackDataTemp = SL.getMsrTrack3Data(m_iDeviceHandle);

					
	  				if (trackDataTemp.length > 0) {
	  					track3ErrorState = trackDataTemp[0];
	  				
	 					if (track3ErrorState == JposConst.JPOS_SUCCESS){
	 						
	 						if( trackDataTemp.length > 1 ){
		 						t3DataTemp = new byte[trackDataTemp.length - 1];
		 						System.arraycopy(trackDataTemp, 1,t3DataTemp, 0, t3DataTemp.length);
	 						}
	 					}
	  				}
				}
				
				if( (tracksToRead & MSRConst.MSR_TR_4) != 0 ){
										
					trackDataTemp = SL.getMsrTrack4Data(m_iDeviceHandle);
					
	  				if (trackDataTemp.length > 0) {
	  					track4ErrorState = trackDataTemp[0];
	  				
	 					if (track4ErrorState == JposConst.JPOS_SUCCESS){
	 					
	 						if( trackDataTemp.length > 1 ){
		 						t4DataTemp = new byte[trackDataTemp.length - 1];
		 						System.arraycopy(trackDataTemp, 1,t4DataTemp, 0, t4DataTemp.length);
	 						}
	 					}
	  				}
				}
				
				// Packs the four error bytes into one int, track 1 in the low byte. For example,
				// track 2 at 3 with the other tracks at 0 gives 0x300. The 0xFF mask stops a
				// negative byte from filling the other slots with sign bits.
				int errorInt = ( (0xFF & track4ErrorState) << 24) |
								( (0xFF & track3ErrorState) << 16) |
								( (0xFF & track2ErrorState) << 8) |
								  (0xFF & track1ErrorState);
				
				MsgLog.write("(CherryMSRService::msrDataOccurred)  errorInt=0x" + Integer.toString(errorInt, 16) + "(TrackErrorStates)");	
				
 				if (errorInt != jposSuccessInt) {
					
 					// with track error reporting the extended error code holds the per-track error states
 					state = JposConst.JPOS_S_ERROR;
 					
 					// Defaults to a card-level failure whose response is to clear. The extended
 					// form is chosen only under track reporting, and only when no track shows
 					// OPOS_E_GENERAL.
 					int ErrorCode =  JposConst.JPOS_E_FAILURE;
					int ErrorCodeExtended = 0;
					int ErrorLocus = JposConst.JPOS_EL_INPUT;
					int ErrorResponse = JposConst.JPOS_ER_CLEAR;
					
					if(  MSRConst.MSR_ERT_TRACK == errorReportingType &&
					    (track4ErrorState != OPOS_E_GENERAL && track3ErrorState != OPOS_E_GENERAL &&
						 track2ErrorState != OPOS_E_GENERAL && track1ErrorState != OPOS_E_GENERAL))
					{
						ErrorCode = JposConst.JPOS_E_EXTENDED;
						ErrorCodeExtended = errorInt;
					}
 
					ErrorEvent errorEventObj = new ErrorEvent(this, ErrorCode, ErrorCodeExtended, ErrorLocus,ErrorResponse);
									
 					// The tracks that did read successfully travel with the error, so an extended
 					// error can still expose them.
 					MsrDataObject msrDataObject = new MsrDataObject(t1DataTemp, t2DataTemp, t3DataTemp, t4DataTemp, errorEventObj);
	
					eventQueue.addElement(msrDataObject);			
					
					// With track reporting and good data already queued, a second copy that asks
					// to continue input goes to the head of the queue, ahead of the older data.
					// The clearing copy stays at the tail.
					if (getDataCount() > 0  && MSRConst.MSR_ERT_TRACK == errorReportingType ){
						ErrorLocus = JposConst.JPOS_EL_INPUT_DATA;
						ErrorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
						errorEventObj =  new ErrorEvent(this, ErrorCode, ErrorCodeExtended, ErrorLocus,ErrorResponse);
						msrDataObject = new MsrDataObject(t1DataTemp, t2DataTemp, t3DataTemp, t4DataTemp, errorEventObj);
						
						eventQueue.insertElementAt(msrDataObject, 0);
					}

					// Skipped while an error event is being fired, so a re-entrant call only
					// queues its entry.
					if (false == m_bErrorEventActive)
						FlagChange();
						
				} else { //no tracking errors
				
					//queue DataEvent
					//
					MsrDataObject msrDataObject = new MsrDataObject(t1DataTemp, t2DataTemp, t3DataTemp, t4DataTemp);
					eventQueue.addElement(msrDataObject);

					// AutoDisable only clears the flag, so later swipes are ignored until the
					// device is enabled again.
					if (autoDisable){
						deviceEnabled = false;
					}
					
					FlagChange();
				}
			}
		}catch(Exception e){
			
			MsgLog.write("(CherryMSRService::msrDataOccurred) CAUGHT EXCEPTION" + newln + e.getMessage());
			System.out.println("In CherryMSRService's msrDataOccurred():" + newln + e.getMessage() + newln);
			e.printStackTrace();
		}
		
		MsgLog.write("(CherryMSRService::msrDataOccurred) leaving");
	}

	/**
	 * Only the first open across instances opens the native device; later opens share its handle.
	 * Every open then resets all properties to their defaults, overwriting any values set earlier.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		MsgLog.write("(CherryMSRService::open) entering");
		
		int retVal = 0;

		if (opened) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened");
		
		}else{
		
			if( 0 == iOpenRefCounter )
			{
				retVal = SL.openMSR(m_szDeviceName);
				
				MsgLog.write("(CherryMSRService::open) retval="+retVal);
				
				if( retVal <= 0 ){
					
					// -14 gets its own message; any other result of 0 or less gets the generic
					// one.
					if( -14 == retVal){
						MsgLog.write("(CherryMSRService::open) we are going to throw an exception. Failed: Device not found"+iOpenRefCounter);
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed: Device not found");
					}
					
					MsgLog.write("(CherryMSRService::open) we are going to throw an exception. Failed: Failed to establish connection!"+iOpenRefCounter);
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to establish connection");
				}
				
				m_iDeviceHandle = retVal;
				
				MsgLog.write("(CherryMSRService::open) successfully opened service layer for MSR" + iOpenRefCounter);
				MsgLog.write("(CherryMSRService::open) m_iDeviceHandle = " + m_iDeviceHandle);
				
				opened = true;
				
				iOpenRefCounter++;
				
				addMsrListener( this );
				
				// The configuration byte is written only when the native device is first opened.
				WriteConfig();
			}
			else
			{
				opened = true;
				iOpenRefCounter++;	
				
				addMsrListener( this );
			}
		}
		
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "Acme JPOS MSR Device Service Copyright(c) 2003-2011 Example Devices Inc.";
		freezeEvents = false;
		physicalDeviceDescription = "Acme MSR-Device (AP-Keyboard)";
		physicalDeviceName = "MSR";
		state = JposConst.JPOS_S_IDLE;

		// Power reporting is offered only when the OS name starts with "Windows". This also
		// decides whether setPowerNotify accepts JPOS_PN_ENABLED.
		if( System.getProperty("os.name").startsWith("Windows"))
			capPowerReporting = JposConst.JPOS_PR_STANDARD;  //standard for Windows OS
		else
			capPowerReporting = JposConst.JPOS_PR_NONE;  //none for other OS
				
		powerState = JposConst.JPOS_PS_UNKNOWN;
		capStatisticsReporting = false;
		capUpdateStatistics = false;
		capCompareFirmwareVersion = false;
		capUpdateFirmware = false;
		capWriteableTracks = MSRConst.MSR_TR_NONE;
		
		autoDisable = false;
		dataEventEnabled = false;
		powerNotify = JposConst.JPOS_PN_DISABLED;
		capISO = true;
		capJISOne = true;
		capJISTwo = false;
		capTransmitSentinels = true;
		// Sends decode mode to the native layer with the current handle, before any claim.
		setDecodeData(true);
		parseDecodeData = true;
		errorReportingType = MSRConst.MSR_ERT_CARD;
		tracksToRead = MSRConst.MSR_TR_1_2_3_4;
		transmitSentinels = false;
		// The delivery thread fires every event through this callback object.
		callbackObj = cb;
		encodingMaxLength = 0;
		tracksToWrite = MSRConst.MSR_TR_NONE;
		
		//clear track data
		clearCardInputProperties();
		
		capDataEncryption = MSRConst.MSR_DE_NONE;
		dataEncryptionAlgorithm = MSRConst.MSR_DE_NONE;
		capDeviceAuthentication = 0;
		capTrackDataMasking = false;
		cardPropertyList = "";
		cardType = "";
		
		MsgLog.write("(CherryMSRService::open) leaving");
	}
	
	/**
	 * Needs the device open and claimed. On native success it drops queued events and native
	 * input, then clears enabled and claimed. On failure nothing changes and JPOS_E_FAILURE is
	 * thrown.
	 */
	public void release() throws JposException{
		
		MsgLog.write("(CherryMSRService::release) entering");
		
		if ( ! opened )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device not open");
		
		if ( ! claimed ) 
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device was not claimed");
		
		int iReturn =  SL.releaseMSR(m_iDeviceHandle);
		
		if ( 0 == iReturn ){
		
			MsgLog.write("(CherryMSRService::release) release was successful");
			
			eventQueue.removeAllElements();
			
			SL.clearMSRInput(m_iDeviceHandle);
			
			deviceEnabled = false;
			claimed = false;
			
			MsgLog.write("(CherryMSRService::release) Set deviceEnabled = false, claimed = false");
			MsgLog.write("(CherryMSRService::release) leaving");
			
		}else
			throw new JposException(JposConst.JPOS_E_FAILURE, "device could not be released");
	}
	
	public void removeMsrListener(MsrListener l){
		
		synchronized( dataListeners ){
			dataListeners.removeElement(l);			
		}		
	}	
		
	/**
	 * Each statistics method throws JPOS_E_ILLEGAL; the capability checks only choose the message.
	 */
	public void resetStatistics(String statisticsBuffer) throws JposException {

		if(!capStatisticsReporting)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false.");
		
		if(!capUpdateStatistics)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics is false.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}

	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {
		
		if(!capStatisticsReporting)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}

	/**
	 * The delivery thread does nothing but this one call, which returns only after stop has been
	 * called and the current pass is done.
	 */
	public void run() {

		waitForFlagChange ();
		
		MsgLog.write("(CherryMSRService::run)");
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {

		this.autoDisable = autoDisable;
	}

	/**
	 * Only an actual change is checked against opened. Enabling wakes the delivery thread so data
	 * already queued can be fired.
	 */
	public void setDataEventEnabled(boolean enabled)
			throws JposException {
	
		MsgLog.write("(CherryMSRService::setDataEventEnabled) entering");

		if (enabled != dataEventEnabled) {

			if (!opened) {
				
				MsgLog.write("(CherryMSRService::setDataEventEnabled) device must be opened");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, " device must be opened");
			}

			dataEventEnabled = enabled;
			// The flag is read without the lock. If it is already set, a pass is pending and will
			// see the new value.
			if (!fFlagChange)
				FlagChange();

		}
		
		MsgLog.write("(CherryMSRService::setDataEventEnabled) leaving");
	}

	/**
	 * Stores the mode and sends 1 for decoded or 0 for raw data to the native layer.
	 */
	public void setDecodeData(boolean decodeData) throws JposException {
		
		MsgLog.write("(CherryMSRService::setDecodeData) entering");
		this.decodeData = decodeData;

		final int DECODE_DATA = 1;
		final int RAW_DATA = 0;
		
		if( true == decodeData){
			SL.setDecodeMSRData(m_iDeviceHandle, DECODE_DATA);
			MsgLog.write("(CherryMSRService::setDecodeData) Calling native SL.setDecodeMSRData with decodeData = true");
		}
		else
		{
			SL.setDecodeMSRData(m_iDeviceHandle, RAW_DATA);
			MsgLog.write("(CherryMSRService::setDecodeData) Calling native SL.setDecodeMSRData with decodeData = false");
		}
		
		// parsing is only possible on decoded data
		if( ! decodeData )
		{
			parseDecodeData = false;
			
			MsgLog.write("(CherryMSRService::setDecodeData) setting parseDecodeData = false");
		}	
		
		MsgLog.write("(CherryMSRService::setDecodeData) leaving");
	}

	/**
	 * Needs a claim. Native enable or disable is called only on a real transition, so a repeated
	 * value makes no native call.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		
		MsgLog.write("(CherryMSRService::setDeviceEnabled) entering");
				
		if (!claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be claimed before enabled");
		}
		
		if ((!this.deviceEnabled) && deviceEnabled){
	    	
			SL.enableMSR(m_iDeviceHandle);
	    
		}else if( (this.deviceEnabled) && !deviceEnabled ){
	    	
	    	SL.disableMSR(m_iDeviceHandle);
	    }	
		
		if (this.deviceEnabled != deviceEnabled) {
		
			this.deviceEnabled = deviceEnabled;

			// With notification on, enabling moves an unknown power state to online and queues a
			// status event that carries powerState. Disabling resets the state to unknown and
			// queues no event.
			if ((powerNotify == JposConst.JPOS_PN_ENABLED)
					&& (capPowerReporting != JposConst.JPOS_PR_NONE)) {
				if (deviceEnabled) {
					if (powerState == JposConst.JPOS_PS_UNKNOWN) {
						powerState = JposConst.JPOS_PS_ONLINE;
						MsgLog.write("(CherryMSRService::setDeviceEnabled) Set powerState = JPOS_PS_ONLINE");
					} else if (powerState == JposConst.JPOS_PS_OFF_OFFLINE) {
						MsgLog.write("(CherryMSRService::setDeviceEnabled) powerState is JPOS_PS_OFF_OFFLINE");
					}

					eventQueue.addElement(new StatusUpdateEvent(this,
							powerState));

				} else {
					powerState = JposConst.JPOS_PS_UNKNOWN;
					MsgLog.write("(CherryMSRService::setDeviceEnabled) Set powerState = JPOS_PS_UNKNOWN");
				}
			}
			// Wakes the delivery thread, which fires any status event just queued.
			FlagChange();
		}
		
		MsgLog.write("(CherryMSRService::setDeviceEnabled) leaving");
	}

	/**
	 * Accepts only card and track reporting. Track reporting lets msrDataOccurred place per-track
	 * states in an extended error.
	 */
	public void setErrorReportingType(int errorReportingType)
			throws JposException {
		
		if(errorReportingType != MSRConst.MSR_ERT_CARD && errorReportingType != MSRConst.MSR_ERT_TRACK )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "ErrorReportingType must be MSRConst.MSR_ERT_CARD or MSRConst.MSR_ERT_TRACK" );
		
		this.errorReportingType = errorReportingType;
	}

	/**
	 * Unfreezing wakes the thread, which then fires everything queued while events were frozen.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {

		MsgLog.write("(CherryMSRService::setFreezeEvents) entering");
		
		//set all data and status update events freeze
		if ( !opened )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened ");

		if (this.freezeEvents != freezeEvents) {
			this.freezeEvents = freezeEvents;
			FlagChange();
		}
		
		MsgLog.write("(CherryMSRService::setFreezeEvents) leaving");
	}

	public void setParseDecodeData(boolean parseDecodeData)
			throws JposException {
		
		MsgLog.write("(CherryMSRService::setParseDecodeData) entering");
		
		// parsing requires decoded data, so switch decoding on if necessary
		if( parseDecodeData )
		{
			// Turning parsing off leaves decoding unchanged; turning it on forces decoding on
			// first.
			if(!decodeData)
				setDecodeData( parseDecodeData );
		}
		
		this.parseDecodeData = parseDecodeData;
		
		MsgLog.write("(CherryMSRService::setParseDecodeData) leaving");
	}
	
	/**
	 * Can only change while disabled, and enabling needs power reporting, which open grants only
	 * on Windows.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		
		if (deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is in enabled state");
		
		if (powerNotify == JposConst.JPOS_PN_ENABLED
				&& capPowerReporting == JposConst.JPOS_PR_NONE)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"device does not have power reporting capability");

	    this.powerNotify = powerNotify;
	}

	/**
	 * Accepts any value without checks. The bitmask decides which tracks msrDataOccurred reads and
	 * which decodeAndParseTrackData keeps.
	 */
	public void setTracksToRead(int tracksToRead) throws JposException {
		
		MsgLog.write("(CherryMSRService::setTracksToRead) entering");
		MsgLog.write("(CherryMSRService::setTracksToRead) setTracksToRead = " + getTracksToReadString(tracksToRead));
		
		this.tracksToRead = tracksToRead;
		
		MsgLog.write("(CherryMSRService::setTracksToRead) leaving");
	}

	public void setTracksToWrite(int tracksToWrite) {

		this.tracksToWrite = tracksToWrite;
	}
	
	/**
	 * The value is stored before the capability check, so without the capability it ends up false
	 * and the call still throws.
	 */
	public void setTransmitSentinels(boolean fValue) throws JposException {
	
		transmitSentinels = capTransmitSentinels && fValue;

		if ( !capTransmitSentinels)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapTransmitSentinels is false");		    
	}
	
	// Stops the msr thread.
	public void stop() {
		
		MsgLog.write("(CherryMSRService::stop entering)");
		
		// The thread checks fThreadStop only after wait returns, so FlagChange is needed to wake
		// it; the thread ends once its current pass is done.
		fThreadStop = true;
		FlagChange();
		msrThread = null;
		
		MsgLog.write("(CherryMSRService::stop setting msrThread = null)");
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
		
		//This method is required if the CapUpdateFirmware property is true.
		
		if(!capUpdateFirmware)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware is false.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
		
		//This method is required if the CapUpdateStatistics property is true.
		
		if(!capUpdateStatistics)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics is false.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}
	
	/**
	 * Holds the service's monitor except while inside wait(), so setters and msrDataOccurred wait
	 * during a pass. It first waits for the first FlagChange, then repeats three steps: scan the
	 * queue, clear the flag, wait.
	 */
	private synchronized void waitForFlagChange(){
		
		MsgLog.write("(CherryMSRService::waitForFlagChange) entering");

		if (fThreadStop)
			return;

		while (fFlagChange == false) {
			
			try{
				MsgLog.write("(CherryMSRService::waitForFlagChange) waiting");
				wait ();
				MsgLog.write("(CherryMSRService::waitForFlagChange) awakening");
			}catch(InterruptedException e){
				System.out.println(e);
			}
		}
			
		while (!fThreadStop) {
			
			try {
				
				// Each pass scans the whole queue from the start, and entries that cannot be
				// delivered yet stay for a later pass. Nothing is fired unless the device is
				// claimed and events are not frozen.
				for (int n = 0; n < eventQueue.size(); n++) {
					
					if ((claimed) && (!freezeEvents)) {

						StatusUpdateEvent se;
						Object jev = eventQueue.get(n);

						if (jev instanceof StatusUpdateEvent) {

							se = (StatusUpdateEvent) jev;
							MsgLog.write("(CherryMSRService::waitForFlagChange) removing eventQueue["+ n + "]");
					    	// n-- keeps the index on the entry that slid into the removed slot.
					    	eventQueue.removeElementAt(n--);
						    MsgLog.write("(CherryMSRService::waitForFlagChange) eventQueue.size=" + eventQueue.size());
						    				    
						    callbackObj.fireStatusUpdateEvent(se);
						    MsgLog.write("(CherryMSRService::waitForFlagChange) fired StatusUpdateEvent");

						    
						} else if (jev instanceof MsrDataObject) {
							
							ErrorEvent QueuedErrorEventObj;
							MsrDataObject msrDataObject = (MsrDataObject) jev;
							
							MsgLog.write("(CherryMSRService::waitForFlagChange) "
											+ "t1.length=" + msrDataObject.track1Data.length
											+ ", t2.length=" + msrDataObject.track2Data.length
											+ ", t3.length=" + msrDataObject.track3Data.length);

							// Writes a line to the health dialog when a data entry is reached
							// while the interactive check is showing.
							if(iahealthdlg.isVisible() && isHealthCheck)
								iahealthdlg.updateTextArea("MSR queued data released");

							// Error entries, like data entries, are held back while data events
							// are disabled.
							if ( msrDataObject.IsErrorEvent() && dataEventEnabled ) {
									
						    	MsgLog.write("(CherryMSRService::waitForFlagChange) This is an ErrorEvent");
						    	
						    	QueuedErrorEventObj = msrDataObject.GetErrorEventObj(); // grab the error from the QueuedEvent
						      
						    	// check outstanding data to see if we have any data to report from the queued error
						    	
						    	if( JposConst.JPOS_E_EXTENDED == QueuedErrorEventObj.getErrorCode() ) //error is a track reporting error
						    	{
						    		MsgLog.write("(CherryMSRService::waitForFlagChange) JPOS_E_EXTENDED is set");
						    		
						    		// For an extended error, the partial track data becomes
						    		// current and is decoded, so the application can read what
						    		// succeeded during the error event.
						    		track1Data	= msrDataObject.track1Data;
						    		track2Data	= msrDataObject.track2Data;
						    		track3Data	= msrDataObject.track3Data;
						    		track4Data	= msrDataObject.track4Data;
						    		
									if( determineCardType() ){
										decodeAndParseTrackData();
									}									
						    	}
						    	
						    	m_bErrorEventActive = true;
						    	
						    	// A clearing error stays queued so that ErrorResponseClear, below,
						    	// removes it together with the data; any other response removes it
						    	// now.
						    	if ( QueuedErrorEventObj.getErrorResponse() != JposConst.JPOS_ER_CLEAR){
									MsgLog.write("(CherryMSRService::waitForFlagChange) removing eventQueue["+ n + "]");
									eventQueue.removeElementAt(n--);
									MsgLog.write("(CherryMSRService::waitForFlagChange) eventQueue.size=" + eventQueue.size());
						    	}
						    	
						    	// The application may change the response on the event object
						    	// during this call, and the switch below acts on the response as
						    	// it stands afterward.
						    	callbackObj.fireErrorEvent(QueuedErrorEventObj);
						    	MsgLog.write("(CherryMSRService::waitForFlagChange) fired ErrorEvent");
						    	
						    	m_bErrorEventActive = false;
						      
						    	MsgLog.write("(CherryMSRService::waitForFlagChange) ErrorLocus = " + getErrorLocusString( QueuedErrorEventObj.getErrorLocus() ));
						    	MsgLog.write("(CherryMSRService::waitForFlagChange) ErrorResponse = " + getErrorResponseString( QueuedErrorEventObj.getErrorResponse() ));
						    
						    	switch ( QueuedErrorEventObj.getErrorResponse() ){
						    	
						    		case JposConst.JPOS_ER_RETRY:
						    			{
						    				ErrorEventRetry( QueuedErrorEventObj );
						    				break;
						    			}
		  
				      	            case JposConst.JPOS_ER_CLEAR:
		    	    		                {
		    	    		                	ErrorResponseClear( );
	    	                    	    		break;
	    	                    	    	}
	
	    	                		case JposConst.JPOS_ER_CONTINUEINPUT:
	    	                    	   		{
	    	                		    		// Continue-input is honoured only for an input-data
	    	                		    		// error; any other locus clears the queue, as for
	    	                		    		// JPOS_ER_CLEAR.
	    	                		    		if ( JposConst.JPOS_EL_INPUT_DATA != QueuedErrorEventObj.getErrorLocus() ){
	    		                        			ErrorResponseClear( );
	    		                        			break;
	    	                    		    	}
	    	                		    		ErrorEventContinueInput( QueuedErrorEventObj );
	    	                       	 			break;
	    	                    			}

		      	          			default:
        				                	{
                    				    		ErrorEventDefault( QueuedErrorEventObj );
                                			}                                                            
				    	    		}
														
							} else if (dataEventEnabled) {

								MsgLog.write("(CherryMSRService::waitForFlagChange) This is a DataEvent");

								// The data object's tracks become the current track properties
								// before the card type is detected and parsed.
								track1Data	= msrDataObject.track1Data;
								track2Data	= msrDataObject.track2Data;
								track3Data	= msrDataObject.track3Data;
								track4Data	= msrDataObject.track4Data;
								
								if( determineCardType() ){
									decodeAndParseTrackData();
								}

								// Cleared before firing, so only one data event goes out until the
								// application enables data events again.
								dataEventEnabled = false;
								
								// Packs the four track lengths, measured after decoding, into the
								// status with track 1 in the low byte. For example, lengths of 76
								// and 37 on tracks 1 and 2 give 0x254C. A length above 255 keeps
								// only its low byte.
								int status = ( (0xFF & track4Data.length ) << 24) |
											 ( (0xFF & track3Data.length ) << 16) |
											 ( (0xFF & track2Data.length ) << 8 ) |
											 ( (0xFF & track1Data.length ) );

								MsgLog.write("(CherryMSRService::waitForFlagChange) status = TrackLengths = 0x"
												+ Integer.toString(status,16));

								MsgLog.write("(CherryMSRService::waitForFlagChange) removing eventQueue["+ n + "]");
								eventQueue.removeElementAt(n--);
								MsgLog.write("(CherryMSRService::waitForFlagChange) eventQueue.size=" + eventQueue.size() );

								callbackObj.fireDataEvent(new DataEvent(this,status));
								MsgLog.write("(CherryMSRService::waitForFlagChange) fired DataEvent");
								
							}

						}
					}
				}			
			} catch( Exception EXCEP ){
				// An exception ends the pass but not the thread, and any entries still queued are
				// tried again on the next wake-up.
				MsgLog.write("(CherryMSRService::waitForFlagChange) Exception in Loop!");
				MsgLog.write( EXCEP.getMessage() );
			}
			
			// Cleared while the monitor is held, so a FlagChange that arrived during the pass runs
			// after this and is not lost.
			fFlagChange = false;
			
			try{
				MsgLog.write("(CherryMSRService::waitForFlagChange) waiting");
				// Spurious wake-ups only cause an extra pass, since every pass rescans the queue.
				wait ();
				MsgLog.write("(CherryMSRService::waitForFlagChange) awakening");
			}catch(InterruptedException e){
				System.out.println ( "2 "+e );
			}
		}
		
		MsgLog.write("(CherryMSRService::waitForFlagChange) leaving");
	}

	/**
	 * Sends the Cherry MSR configuration data to the device. The data
	 * contains the buzzer configuration for a good read.
	 * 
	 * @return true if data was sent successfully, false if not
	 */
	
	public boolean WriteConfig(){
		
		boolean bReturn = false;
		int nReturn = 0;
		byte[] rgcConfiguration = new byte[1];
		
		MsgLog.write("(CherryMSRService::WriteConfig) entering");
		
		rgcConfiguration[0] = m_byBuzzerGoodRead;
		
		nReturn = SL.writeMSRConfig(m_iDeviceHandle, rgcConfiguration);
		
		// The native layer returns 0 when the configuration is accepted.
		if(nReturn == 0)
			bReturn = true;
		
		MsgLog.write("(CherryMSRService::WriteConfig) leaving, bReturn !" + bReturn);
		
		return bReturn;
	}
	
	//Members used for card type, encryption and authentication support
	private final String capCardAuthentication = "";
	private int capDataEncryption = MSRConst.MSR_DE_NONE;
	private int capDeviceAuthentication = 0;
	
	private boolean capTrackDataMasking;
	private String cardPropertyList = "";
	/**
	 * Type chosen by determineCardType and used as the key into readableMsrCardMap; empty means no
	 * handler matched.
	 */
	private String cardType = "";
	/**
	 * Comma-separated types of every handler, built in initializeMSRMap.
	 */
	private String cardTypeList = "";
	private int dataEncryptionAlgorithm = MSRConst.MSR_DE_NONE;
	
	/**
	 * Maps each handler's card type string to its ReadableMSRCard instance.
	 */
	private Map readableMsrCardMap;
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public String getCapCardAuthentication() throws JposException {
		
		//The CardAuthentication capability property is not supported by this version of the Device Service.
		return "";
	}
	
	public int getCapDataEncryption() throws JposException {

		return capDataEncryption;
	}
	
	public int getCapDeviceAuthentication() throws JposException {
		
		return capDeviceAuthentication;
	}
	
	public boolean getCapTrackDataMasking() throws JposException {
		
		return capTrackDataMasking;
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getAdditionalSecurityInformation() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getAdditionalSecurityInformation()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getCardAuthenticationData() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getCardAuthenticationData()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public int getCardAuthenticationDataLength() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getCardAuthenticationDataLength()");
	}

	public String getCardPropertyList() throws JposException {
		
		//this property lists the properties that were successfully decoded
		return cardPropertyList;
	}
	
	public String getCardType() throws JposException {

		//this property lists the type of card successfully decoded
		return cardType;
	}
	
	public String getCardTypeList() throws JposException {
		
		//this property lists the types of cards that can be decoded
		return cardTypeList;
	}
	
	/**
	 * Can only be read while the device is disabled; otherwise it throws JPOS_E_ILLEGAL.
	 */
	public int getDataEncryptionAlgorithm() throws JposException {

		if(deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot getDataEncryptionAlgorithm while device is enabled");

		return dataEncryptionAlgorithm;
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public boolean getDeviceAuthenticated() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getDeviceAuthenticated()");
	}

	public int getDeviceAuthenticationProtocol() throws JposException {
		
		//Device authentication is not supported by this version of the Device Service.
		return 0;
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getTrack1EncryptedData() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack1EncryptedData()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public int getTrack1EncryptedDataLength() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack1EncryptedDataLength()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getTrack2EncryptedData() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack2EncryptedData()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public int getTrack2EncryptedDataLength() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack2EncryptedDataLength()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getTrack3EncryptedData() throws JposException {

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack3EncryptedData()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public int getTrack3EncryptedDataLength() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack3EncryptedDataLength()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public byte[] getTrack4EncryptedData() throws JposException {

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack4EncryptedData()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public int getTrack4EncryptedDataLength() throws JposException {

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getTrack4EncryptedDataLength()");
	}
	
	//Method is required due to interface; however in this current version of the Device Service this method will not be supported
	public String getWriteCardType() throws JposException {

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.getWriteCardType()");
	}
	
	public void setWriteCardType(String cardType) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}	
	
	/**
	 * The algorithm value itself is not checked. It is refused only when capDataEncryption is 1 or
	 * the device is enabled.
	 */
	public void setDataEncryptionAlgorithm(int encryptAlgorithm) throws JposException {
		
		if(capDataEncryption == 1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported Operation CherryMSRService.setDataEncryptionAlgorithm()");
		
		if(deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot set DataEncryptionAlgorithm while device is enabled");
		
		dataEncryptionAlgorithm = encryptAlgorithm;
	}
	
	/**
	 * Returns the named field from the current handler when parsing is on and a type was detected;
	 * otherwise it returns an empty string. A handler failure becomes JPOS_E_ILLEGAL, which the
	 * property getters turn into an empty string.
	 */
	public void retrieveCardProperty(String name, String [] value) throws JposException {

		MsgLog.write("(CherryMSRService::retrieveCardProperty)");

		if( (this.parseDecodeData) && (!cardType.equals("") && cardType != null) ){
	
			try{
				value[0] = ((ReadableMSRCard)readableMsrCardMap.get(cardType)).getProperty(name);
				
				if ( name.equals("AccountNumber") )
					MsgLog.write("(CherryMSRService::retrieveCardProperty) " + name + " = " + ReadableBANKMSRCard.shieldAccountNumber(value[0]));
				else
					MsgLog.write("(CherryMSRService::retrieveCardProperty) " + name + " = " + value[0]);
				
			}catch( Exception e){
				throw new JposException( JposConst.JPOS_E_ILLEGAL, e.getMessage());
			}
		}else{
			value[0] = "";
		}
	}	
	
	/**
	 * The three authentication methods throw JPOS_E_ILLEGAL on every path; the capability check
	 * only chooses the message.
	 */
	public void authenticateDevice (byte [] response) throws JposException {
		
		//This method is required if the CapDeviceAuthentication property is not MSR_DA_NOT_SUPPORTED
		
		if (capDeviceAuthentication == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication == MSR_DA_NOT_SUPPORTED.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}
	
	public void deauthenticateDevice (byte[] response) throws JposException {
		
		//This method is required if the CapDeviceAuthentication property is not MSR_DA_NOT_SUPPORTED
		
		if (capDeviceAuthentication == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication == MSR_DA_NOT_SUPPORTED.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}
	
	public void retrieveDeviceAuthenticationData(byte[] challenge) throws JposException {
		
		//Support for this method is required if the CapDeviceAuthentication property is not MSR_DA_NOT_SUPPORTED
		
		if (capDeviceAuthentication == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication == MSR_DA_NOT_SUPPORTED.");
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException {
		// Passes on the first challenge, or null for a null or empty array.
		retrieveDeviceAuthenticationData(challenge == null || challenge.length == 0 ? null : challenge[0]);
	}
	
	public void updateKey(String key, String keyName)
			throws JposException {
		
		throw new JposException( JposConst.JPOS_E_ILLEGAL);
		
	}
	private String m_szLibPath = "NULL";
	private String m_szLibName = "NULL";
	/**
	 * Set by stop; ends the delivery loop after its current pass.
	 */
	private boolean fThreadStop = false;
	/**
	 * Set by FlagChange and cleared by the delivery thread just before it waits.
	 */
	private boolean fFlagChange = false;
	
	private String newln = System.getProperty( "line.separator" );	
	
	/**
	 * CardType property from the registry entry; empty means the type is detected from the data.
	 */
	private String m_szPresetCardType = "";
	
	/**
	 * Registers one handler per supported card type and builds cardTypeList in the same order, so
	 * handler types X and Y give "X,Y". A second handler with the same type would replace the
	 * first in the map but still be listed twice.
	 */
	private void initializeMSRMap(){
	
		ReadableMSRCard[] msrCards;
		
		MsgLog.write("(CherryMSRService::initializeMSRMap)");
		
		msrCards = new ReadableMSRCard[]{new ReadableBANKMSRCard(), new ReadableAAMVAMSRCard()};
		
		for(int i = 0; i < msrCards.length; i++){
		 
			readableMsrCardMap.put(msrCards[i].getCardType(), msrCards[i]);
			
			cardTypeList += msrCards[i].getCardType();
			
			if(i != msrCards.length - 1){
				cardTypeList += ",";
			}
		}
		
		MsgLog.write("(CherryMSRService::initializeMSRMap) Initialized cardTypeList: \"" + cardTypeList + "\".");
	}
	
	/**
	 * Resets the card type and property list, then picks a handler. It uses the preset type if one
	 * is configured and present; otherwise it takes the first handler whose isType accepts the
	 * tracks. Handler exceptions become JPOS_E_FAILURE.
	 */
	public boolean determineCardType() throws JposException{
		
		MsgLog.write("(CherryMSRService::determineCardType)" + " track1Data.length=" + track1Data.length
				+ ", track2Data.length=" + track2Data.length
				+ ", track3Data.length=" + track3Data.length);
		
		boolean cardTypeDetermined = false;
		
		cardType = "";
		cardPropertyList = "";
		
		Iterator it = readableMsrCardMap.values().iterator();
		
		if( m_szPresetCardType.length() > 0 ){
			
			while(it.hasNext()){
				ReadableMSRCard mc = (ReadableMSRCard)it.next();
				// Each handler's parsed fields are cleared as it is visited, so fields from an
				// earlier card do not carry over.
				mc.clearProperties();
				
				try{
					if(mc.getCardType().compareTo( m_szPresetCardType ) == 0){
						
						cardType = m_szPresetCardType;
						
						if(parseDecodeData)
							cardPropertyList = mc.getPropertyList();
						
						cardTypeDetermined = true;	
						break;
					}
				}catch (Exception e){
					
					throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
				}
			}
		}

		if( !cardTypeDetermined ){
			
			// The copies keep the shift below from changing the stored track data.
			byte[] t1 = new byte[track1Data.length];
			byte[] t2 = new byte[track2Data.length];
			byte[] t3 = new byte[track3Data.length];
			byte[] t4 = new byte[track4Data.length];
			
			MsgLog.write("(CherryMSRService::determineCardType) t1.length=" + t1.length
					+ ", t2.length=" + t2.length
					+ ", t3.length=" + t3.length);
			
			System.arraycopy(track1Data, 0, t1, 0, track1Data.length);
			System.arraycopy(track2Data, 0, t2, 0, track2Data.length);
			System.arraycopy(track3Data, 0, t3, 0, track3Data.length);
			System.arraycopy(track4Data, 0, t4, 0, track4Data.length);
			
			// raw data is shifted into the printable character range before type detection
			if( false == decodeData ){
				
				MsgLog.write("(CherryMSRService::determineCardType) decodeData is false, so adding 0x20 to t1 and t3 values, adding 0x30 to t2 values " );
				
					// Byte addition wraps, so 0x70 + 0x20 gives 0x90, which is negative as a Java
					// byte. Track 4 is passed on unshifted.
					for(int i = 0; i < t1.length; i++)
						t1[i] += 0x20;
					for(int i = 0; i < t2.length; i++)
						t2[i] += 0x30;
					for(int i = 0; i < t3.length; i++)
						t3[i] += 0x20; 
			}			
			
			it = readableMsrCardMap.values().iterator();
			
			// HashMap iteration order is unspecified, so when more than one handler accepts the
			// data, the one chosen is not fixed by registration order.
			while(it.hasNext()){
				ReadableMSRCard mc = (ReadableMSRCard)it.next();
				mc.clearProperties();
				
				try{
					if(mc.isType(t1, t2, t3, t4)){
						cardType = mc.getCardType();
						
						if(parseDecodeData){
							cardPropertyList = mc.getPropertyList();
						}
						
						cardTypeDetermined = true;
						break;
					}
				}
				catch (Exception e){
					
					throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
				}
			}
			
			MsgLog.write("(CherryMSRService::determineCardType) cardType: \"" + cardType + "\".");
			
			// unknown card type: strip the sentinels here
			if(!cardTypeDetermined && !transmitSentinels){
				
				// With no handler found and no transmitted sentinels, the first and last byte are
				// dropped from each track longer than two bytes. For example, 40 bytes become the
				// 38 bytes at indexes 1 to 38, and shorter tracks stay as read.
				if(track1Data.length > 2){
				
					t1 = new byte[track1Data.length - 2];
					System.arraycopy(track1Data, 1, t1, 0, t1.length);
				
					track1Data = t1;
				}
				if(track2Data.length > 2)
				{
					t2 = new byte[track2Data.length - 2];
					System.arraycopy(track2Data, 1, t2, 0, t2.length);
					track2Data = t2;
				}
				if(track3Data.length > 2){
					
					t3 = new byte[track3Data.length - 2];
					System.arraycopy(track3Data, 1, t3, 0, t3.length);
					track3Data = t3;
				}
				
				if(track4Data.length > 2){
					
					t4 = new byte[track4Data.length - 2];
					System.arraycopy(track4Data, 1, t4, 0, t4.length);
					track4Data = t4;
				}
			}
		}
		
		return cardTypeDetermined;
	}	
	
	/**
	 * A non-empty cardType counts as set when it appears anywhere in cardTypeList, matched as a
	 * substring.
	 */
	private boolean cardTypeIsSet(){
	      
		boolean ret = false;
		
		if(cardType == null || cardType.length() != 0)
		{
			if(cardTypeList.indexOf(cardType) > -1){
				ret = true;
			}
		}
		
		MsgLog.write("(CherryMSRService::cardTypeIsSet) returning " + ret);
		
		return ret;
	}		
	
	public void writeTracks(byte[][] data, int timeout) throws JposException {
		
		if( capWriteableTracks == MSRConst.MSR_TR_NONE )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapWriteableTracks == MSR_TR_NONE");
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	/**
	 * Codes not listed give an empty string.
	 */
	public String getPowerStateString(int ps){
		
		String ret = "";
		
		switch(ps){
		
			case JposConst.JPOS_PS_UNKNOWN:
				ret = "JPOS_PS_UNKNOWN";
				break;
			case JposConst.JPOS_PS_ONLINE:
				ret = "JPOS_PS_ONLINE";
				break;
			case JposConst.JPOS_PS_OFF:
				ret = "JPOS_PS_OFF";
				break;
			case JposConst.JPOS_PS_OFFLINE:
				ret = "JPOS_PS_OFFLINE";
				break;
			case JposConst.JPOS_PS_OFF_OFFLINE:
				ret = "JPOS_PS_OFF_OFFLINE";
				break;
		}
		
		return ret;
	}
	
	public String getTracksToReadString(int ttr){
		
		String ret = "";
		
		// The index equals the tracksToRead bitmask, with track 1 = 1, track 2 = 2, track 3 = 4
		// and track 4 = 8, so 5 gives "MSR_TR_1_3". Values outside 0 to 15 give an empty string.
		String[] trackStrings = {
					"MSR_TR_NONE",
					"MSR_TR_1",
				    "MSR_TR_2",
				    "MSR_TR_1_2",
				    "MSR_TR_3",
				    "MSR_TR_1_3",
				    "MSR_TR_2_3",
				    "MSR_TR_1_2_3",
				    "MSR_TR_4",
				    "MSR_TR_1_4",
				    "MSR_TR_2_4",
				    "MSR_TR_1_2_4",
				    "MSR_TR_3_4",
				    "MSR_TR_1_3_4",
				    "MSR_TR_2_3_4",
				    "MSR_TR_1_2_3_4"
		};
		
		if(ttr >= 0 && ttr < 16){
			ret = trackStrings[ttr];
		}
		
		return ret;
	}
	
	public String getStateString(int s){
		String ret = "";
		
		// The index matches the JavaPOS state codes, CLOSED = 1 through ERROR = 4, with index 0
		// unused.
		String[] JPOSStates =	{
					"",
					"JPOS_S_CLOSED",
					"JPOS_S_IDLE",
					"JPOS_S_BUSY",
					"JPOS_S_ERROR"
		};
		
		if( s >= JposConst.JPOS_S_CLOSED &&  s <= JposConst.JPOS_S_ERROR){
			ret = JPOSStates[state];
		}
		
		return ret;
	}
	
	public String getErrorString(int ec){
	
		String ret = "";
		
		String[] JPOS_Errors =	{
				"JPOS_SUCCESS",
				"JPOS_E_CLOSED",
				"JPOS_E_CLAIMED",
				"JPOS_E_NOTCLAIMED",
				"JPOS_E_NOSERVICE",
				"JPOS_E_DISABLED",
				"JPOS_E_ILLEGAL",
				"JPOS_E_NOHARDWARE",
				"JPOS_E_OFFLINE",
				"JPOS_E_NOEXIST",
				"JPOS_E_EXISTS",
				"JPOS_E_FAILURE",
				"JPOS_E_TIMEOUT",
				"JPOS_E_BUSY",
				"JPOS_E_EXTENDED",
				"JPOS_E_DEPRECATED"
				};
		
		// Error codes start at JposConst.JPOSERR (100), so 106 maps to index 6, "JPOS_E_ILLEGAL".
		// Anything outside the 16 names gives "JPOS_E_FAILURE".
		int n = ec - JposConst.JPOSERR;
		
		if( n >= 0 && n < 16)
			ret = JPOS_Errors[ec-JposConst.JPOSERR];
		else
			ret = "JPOS_E_FAILURE";
		
		return ret;
	}

	public String getErrorExString(int ecx){

		String ecx_str = "";

		if(ecx == JposConst.JPOS_ESTATS_ERROR)
			ecx_str = "JPOS_ESTATS_ERROR";
		else if( ecx == JposConst.JPOS_EFIRMWARE_BAD_FILE )
			ecx_str = "JPOS_EFIRMWARE_BAD_FILE";
		else if( ecx == JposConst.JPOS_ESTATS_DEPENDENCY )
			ecx_str = "JPOS_ESTATS_DEPENDENCY";

		return ecx_str;
	}

	/**
	 * Names a single per-track error byte taken from an extended error code; values not listed
	 * print as JPOS_E_FAILURE.
	 */
	public String getTrackErrorString(int el){
		
		String ret = "";
		
		switch(el){
			case JposConst.JPOS_SUCCESS:
				ret = "JPOS_SUCCESS"; 
				break;
			case JposConst.JPOS_E_FAILURE:
				ret = "JPOS_E_FAILURE"; 
				break;
			case MSRConst.JPOS_EMSR_START:
				ret = "JPOS_EMSR_START";
				break;
			case MSRConst.JPOS_EMSR_END:
				ret = "JPOS_EMSR_END"; 
				break;
			case MSRConst.JPOS_EMSR_PARITY:
				ret = "JPOS_EMSR_PARITY"; 
				break;
			case MSRConst.JPOS_EMSR_LRC:
				ret = "JPOS_EMSR_LRC"; 
				break;
			default:
				ret = "JPOS_E_FAILURE";
				break;
		}
		
		return ret;
	}
	
	public String getErrorLocusString(int el){
		
		String el_str = "";

		if(el == JposConst.JPOS_EL_OUTPUT)
			el_str = "JPOS_EL_OUTPUT";
		else if( el == JposConst.JPOS_EL_INPUT )
			el_str = "JPOS_EL_INPUT";
		else if( el == JposConst.JPOS_EL_INPUT_DATA)
			el_str = "JPOS_EL_INPUT_DATA";
		
		return el_str;
	}

	public String getErrorResponseString( int er )
	{
		String er_str = "";

		if( er == JposConst.JPOS_ER_RETRY)
			er_str = "JPOS_ER_RETRY";
		else if( er == JposConst.JPOS_ER_CLEAR )
			er_str = "JPOS_ER_CLEAR";
		else if( er == JposConst.JPOS_ER_CONTINUEINPUT )
			er_str = "JPOS_ER_CONTINUEINPUT";

		return er_str;
	}
	
	public String getStatusUpdateEventString(int sue)
	{
		String sue_str = "";

		if( sue == JposConst.JPOS_SUE_POWER_ONLINE)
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
		else if( sue == JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN)
			sue_str = "JPOS_SUE_UF_FAILED_DEV_UNKNOWN";
		else if( sue == JposConst.JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED )
			sue_str = "JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED";

		return sue_str;
	}
	
	// builds a readable dump of the event queue for the interactive health check
	private String getEventQueueString(){
		
		// Used only by checkHealth. Decoded tracks are shown as text and raw tracks as hex bytes,
		// and each entry is numbered by its queue position.
		StringBuffer buffer = new StringBuffer(1024);
		
		buffer.append("Contents of current EventQueue" + newln);
		buffer.append("EventQueue size:" + eventQueue.size() + newln);
		
		Iterator it = eventQueue.iterator();
		int i = 0;
		
		while(it.hasNext()){
			
			Object obj = it.next();
			
			if(obj instanceof MsrDataObject){
				
				MsrDataObject mdo = (MsrDataObject)obj;
				
				if(mdo.IsErrorEvent()){
					
					ErrorEvent ee = mdo.GetErrorEventObj();
					
					buffer.append("Event " + i + ".) ErrorEvent" + newln);
					buffer.append("     ErrorCode:" + getErrorString(ee.getErrorCode()) + newln);
					buffer.append("     ErrorLocus:" + getErrorLocusString(ee.getErrorLocus()) + newln);
					buffer.append("     ErrorResponse: " + getErrorResponseString(ee.getErrorResponse()) + newln);
					buffer.append("     ExtendedErrorCode: 0x" + Integer.toHexString(ee.getErrorCodeExtended()) + newln);
					
					if(ee.getErrorCode() == JposConst.JPOS_E_EXTENDED){
						
						// one error state byte per track
						int error = ee.getErrorCodeExtended();
						int e1 = error & 0xFF;
						int e2 = (error & 0xFF00) >> 8;
						int e3 = (error & 0xFF0000) >> 16;
						// The unsigned shift keeps the top byte between 0 and 255. For example,
						// 0x300 splits into track 1 = 0, track 2 = 3, and 0 for tracks 3 and 4.
						int e4 = (error & 0xFF000000) >>> 24;
						
						buffer.append("      Track 1 Error = " + e1 + ": " + getTrackErrorString(e1) + newln);
						buffer.append("      Track 2 Error = " + e2 + ": " + getTrackErrorString(e2) + newln);
						buffer.append("      Track 3 Error = " + e3 + ": " + getTrackErrorString(e3) + newln);
						buffer.append("      Track 4 Error = " + e4 + ": " + getTrackErrorString(e4) + newln);
					}
				}
				else{
					buffer.append("Event " + i + ".) DataEvent" + newln);
				}
				
				String t = "";
				
				if(mdo.track1Data.length > 0){
					if(decodeData)
						t = new String(mdo.track1Data);
					else
						t = convertToHex(mdo.track1Data);
					
					buffer.append("    Track 1[" + mdo.track1Data.length + "]{" + t + "}" + newln);
				}
				if(mdo.track2Data.length > 0){
					if(decodeData)
						t = new String(mdo.track2Data);
					else
						t = convertToHex(mdo.track2Data);
					
					buffer.append("    Track 2[" + mdo.track2Data.length + "]{" + t + "}" + newln);
				}
				if(mdo.track3Data.length > 0){
					if(decodeData)
						t = new String(mdo.track3Data);
					else
						t = convertToHex(mdo.track3Data);
					
					buffer.append("    Track 3[" + mdo.track3Data.length + "]{" + t + "}" + newln);
				}
				if(mdo.track4Data.length > 0){
					if(decodeData)
						t = new String(mdo.track4Data);
					else
						t = convertToHex(mdo.track4Data);
					
					buffer.append("    Track 4[" + mdo.track4Data.length + "]{" + t + "}" + newln);
				}
			}
			else if(obj instanceof StatusUpdateEvent){
				
				String info = "";
				
				if(freezeEvents)
					info = "(FreezeEvents == true)";
				
				StatusUpdateEvent sue = (StatusUpdateEvent)obj;
				
				buffer.append("Event " + i + ".) StatusUpdateEvent - " + info + newln);
				buffer.append("     " + getStatusUpdateEventString(sue.getStatus()) + newln);
			}
			
			i++;
		}
		
		return buffer.toString();
	}
	
	/**
	 * Each byte becomes a space and two uppercase hex digits, so {0x0A, 0xFF} gives " 0A FF"; an
	 * empty array gives an empty string.
	 */
	public static String convertToHex(byte[] bytes){
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < bytes.length; i++){
			
			String s = Integer.toHexString(bytes[i] & 0xFF);
			
			if(s.length() == 1)
				sb.append(" 0" + s);
			else
				sb.append(" " + s);
		}
		
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Pending MsrDataObject and StatusUpdateEvent entries. The callback and setter threads append
	 * to it and the delivery thread drains it.
	 */
	private Vector eventQueue;
	
	private boolean opened = false;
	private boolean isHealthCheck = false;
	/**
	 * Value the native claim call returns on success.
	 */
	private final int SUCCESS = 0;
	private String checkHealthText;
	private boolean claimed;
	private boolean deviceEnabled;
	private String deviceServiceDescription;
	/**
	 * Same encoded version as MSR_VERSION; this is what getDeviceServiceVersion returns.
	 */
	private int deviceServiceVersion = 1013000;
	private boolean freezeEvents;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	/**
	 * JavaPOS state. A failed swipe sets it to error, and the clear and retry paths set it back to
	 * idle.
	 */
	private int state;
	private int capPowerReporting;
	private boolean capUpdateStatistics;
	private boolean capStatisticsReporting;
	private boolean capCompareFirmwareVersion; 
	private boolean capUpdateFirmware;
	private int capWriteableTracks;
	private boolean autoDisable;
	private boolean dataEventEnabled;
	private int powerNotify;
	private int powerState;
	private boolean capISO;
	private boolean capJISOne;
	private boolean capJISTwo;
	private boolean capTransmitSentinels;
	private boolean decodeData;
	private boolean parseDecodeData;
	private int errorReportingType;
	/**
	 * Current track properties. The delivery thread replaces them from each delivered data object
	 * and then decodes them in place.
	 */
	private byte[] track1Data = {};
	private byte[] track2Data = {};
	private byte[] track3Data = {};
	private byte[] track4Data = {};
	private int encodingMaxLength;
	private int tracksToWrite;
	private int tracksToRead;
	private boolean transmitSentinels;
	private EventCallbacks callbackObj;
	private InterActiveHealthDialog iahealthdlg;
}
