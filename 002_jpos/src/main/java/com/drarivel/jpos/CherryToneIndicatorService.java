/*
 * Exposes a tone-indicator device to JavaPOS applications by delegating each hardware action to a
 * native ServiceLayer chosen by configuration, through a device handle shared by every instance. A
 * static open counter makes only the first open call the native open and only the last close call
 * the native close; the claim flag is also static, so a claim held by one instance blocks every
 * other instance. Native callbacks go to an inner callback object, which forwards them to every
 * open instance registered in two static listener lists. Each instance turns those notifications
 * into JavaPOS events in its own queue. A low-priority daemon thread delivers them to the
 * application's EventCallbacks only while the device is claimed, enabled and not frozen.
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
import jpos.services.ToneIndicatorService110;

/*
 * open the service layer by calling: SL.openToneIndicator(m_szDeviceName)
 * claim the service layer by calling SL.claimToneIndicator(m_iDeviceHandle)
 * close the service layer by calling: SL.closeToneIndicator(m_iDeviceHandle)
 * clear the output by calling: SL.clearToneIndicatorOutput(m_iDeviceHandle);
 * */

public class CherryToneIndicatorService implements ToneIndicatorService110,OutputCompleteListener, CherryErrorListener, Runnable
{
	/**
	 * Native service layer, loaded by the first constructor that runs while the open counter is
	 * zero; every later instance reuses it, so it must be set before open() runs.
	 */
	private static ServiceLayer SL = null;
	/**
	 * Every open instance that receives native output-complete notifications; open() adds this
	 * instance and close() removes it, always while holding the Vector's lock, which the callback
	 * fan-out also holds.
	 */
	private static Vector<OutputCompleteListener> OutputCompleteListeners = new Vector<OutputCompleteListener>();
	private static Vector<CherryErrorListener> ErrorListeners = new Vector<CherryErrorListener>();
	/**
	 * Per instance, unlike the counter and the handle: it tells whether this object has been
	 * opened, while iOpenRefCounter counts opens across all instances.
	 */
	private boolean opened = false;
	/**
	 * The literal "NULL" stays in place when the JposEntry lacks LibPath or LibName, and is then
	 * passed as is to LibraryLoader.getService.
	 */
	private String m_szLibPath = "NULL";
	private String m_szLibName = "NULL";
	/**
	 * Holds JposEvent objects queued by the notification handlers until run() delivers them;
	 * delivered or unknown entries are removed, and release() empties it.
	 */
	private Vector<Object> eventQueue;
	/**
	 * Application callbacks given to open(); run() and setDeviceEnabled() use it to fire events,
	 * so those paths expect open() to have run.
	 */
	private EventCallbacks callbackObj;
	/**
	 * Dialog shown by an interactive health check; close() disposes of it.
	 */
	private InterActiveHealthDialog iahealthdlg;
	// STATIC member for keybaord device service 
	// separation between service object and real keyboard device
	// load service layer in ctor, when Reference Counter == 0
	private static int iOpenRefCounter = 0;
	/**
	 * Positive handle returned by the native open; static, so every instance drives the same
	 * device, and it is reset to 0 when the last instance closes.
	 */
	private static int m_iDeviceHandle = 0;
	private String m_szDeviceName = "NULL";
	// thread
	private Thread TIThread;
	/**
	 * Set by stop(); run() checks it only after each wait returns, so the thread can keep running
	 * for up to 500 ms after stop().
	 */
	private boolean fThreadStop = false;	
	// constants
	private final int SUCCESS = 0;
	// JPOS properties
	private int capPowerReporting;
	private boolean capUpdateStatistics;
	private boolean capStatisticsReporting;
	/**
	 * Static, so a claim taken through any instance counts for all of them: claim() on a second
	 * instance fails with JPOS_E_CLAIMED.
	 */
	private static boolean claimed;
	private boolean deviceEnabled;
	private boolean freezeEvents;
	private int powerNotify;
	private int powerState;
	private int state;
	private String deviceServiceDescription;
	private int deviceServiceVersion = 1010000;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	private String checkHealthText;
	
	/**
	 * Tone timing in milliseconds, as JavaPOS ToneIndicator properties define it; sound() and
	 * soundImmediate() pass these values to the native layer on every call.
	 */
	private int m_Tone1Duration = 100;
	private int m_Tone2Duration = 100;
	private int m_InterToneWait = 50;
	/**
	 * Last inter-sound wait and cycle count passed to sound(); run() resubmits them when the
	 * application answers an error event with a retry.
	 */
	private int m_InterSoundWait = 100;
	private int m_Cycles = 1;
	private boolean m_AsyncMode = false;
	/**
	 * Last value read from the native layer by getOutputID(); it is also the id passed with every
	 * tone sequence.
	 */
	private int m_OutputID = 0;
	
	
	/**
	 * Reads configuration from the JposEntry, loads the native layer if no instance is open, and
	 * starts this instance's event thread; any failure becomes JPOS_E_NOSERVICE.
	 */
	public CherryToneIndicatorService(JposEntry matchEntry) throws JposException
	{
		try {
                    // Only the exact text "true" in any case turns on debug logging; any other
                    // value leaves MsgLog.fDebug unchanged.
                    if(matchEntry.hasPropertyWithName("Debug")){
                        MsgLog.write("Property Debug Found");
                        String tempStr = ((String)matchEntry.getPropertyValue("Debug"));
                        MsgLog.write("Debug = " + tempStr);
                        if(tempStr.equalsIgnoreCase("true")){
                            MsgLog.fDebug = true;
                            MsgLog.write("Debug is enabled");
                        } 
                    }
                    if(matchEntry.hasPropertyWithName("LibPath")){
                        MsgLog.write("Property LibPath Found");
                        m_szLibPath = ((String)matchEntry.getPropertyValue("LibPath"));
                        MsgLog.write("LibPath = " + m_szLibPath);
                    } 
                    if(matchEntry.hasPropertyWithName("LibName")){
                        MsgLog.write("Property LibName Found");
                        m_szLibName = ((String)matchEntry.getPropertyValue("LibName"));
                        MsgLog.write("LibName = " + m_szLibName);
                    } 
                    if(matchEntry.hasPropertyWithName("Debug")){
                        MsgLog.write("Property Debug Found");
                        String tempStr = ((String)matchEntry.getPropertyValue("Debug"));
                        MsgLog.write("Debug = " + tempStr);
                        if(tempStr.equalsIgnoreCase("true")){
                            MsgLog.fDebug = true;
                            MsgLog.write("Debug is enabled");
                        } 
                    }
                    if(matchEntry.hasPropertyWithName("DeviceName")){
                        MsgLog.write("Property DeviceName Found");
                        m_szDeviceName = ((String)matchEntry.getPropertyValue("DeviceName"));
                        MsgLog.write("m_szDeviceName = " + m_szDeviceName);
                    } 
                    // The queue is created before the thread starts, because run() reads it at
                    // once.
                    eventQueue = new Vector<Object>();
                    iahealthdlg = new InterActiveHealthDialog();
                    // With the counter at zero, a new layer is loaded and the callback object is
                    // bound to this instance; a constructor run while another instance is open
                    // keeps the existing layer and its callback binding.
                    if(iOpenRefCounter == 0){						
                        // get an instance of the service layer
                        SL = LibraryLoader.getService(m_szLibName,m_szLibPath);
                        // Native callbacks reach this new inner object, so power events go to this
                        // instance's powerChangeOccurred, while output-complete and error
                        // callbacks fan out to every registered listener.
                        SL.setToneIndicatorCallBackObject(new CherryToneIndicatorCallbacks());
                    }
                    // TIThread is a new instance field here, so every constructed object starts
                    // its own daemon thread; the daemon flag keeps it from holding the JVM open.
                    if(TIThread == null){
                        MsgLog.write("Starting thread");
                        TIThread = new Thread(this);
                        TIThread.setDaemon(true);
                        TIThread.start();
                        Thread.yield();
                        // The priority is lowered after start, so event delivery yields to
                        // application threads.
                        TIThread.setPriority(Thread.MIN_PRIORITY);
                    }
		} catch (Exception e){
	        MsgLog.write("Exception in ctor of CherryToneIndicatorService" + e);
	        throw new JposException(JposConst.JPOS_E_NOSERVICE, "ToneIndicator service could not be created", e);
		}
	}
	
	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException 
	{
        int iRetVal = SUCCESS;
        
        MsgLog.write("(CherryToneIndicatorService::open)entering, logicalName=" + logicalName);
        MsgLog.write("(CherryToneIndicatorService::open) entering!, this=" + this);
        MsgLog.write("(CherryToneIndicatorService::open) deviceEnabled = " + deviceEnabled);
        MsgLog.write("(CherryToneIndicatorService::open) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
        MsgLog.write("(CherryToneIndicatorService::open) logicalName = " + logicalName);
        MsgLog.write("(CherryToneIndicatorService::open) iOpenRefCounter = " + iOpenRefCounter);
        
        // A second open on the same object is refused; other instances can still open, because
        // they share the counter.
        if(opened)
        {
            System.out.println("ToneIndicator already open");
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "the device was already opened");
        }
        
        // Only the first open across all instances opens the native device; later opens reuse the
        // stored handle.
        if (iOpenRefCounter == 0){
            MsgLog.write("Attempting to open Kbd");
		    iRetVal = SL.openToneIndicator(m_szDeviceName);
			// The native open returns a handle greater than zero on success; zero or a negative
			// value means failure, and the counter stays unchanged.
			if(!(iRetVal > 0)){
                MsgLog.write("SL.openToneIndicator() != SUCCESS");
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Failed to establish connection!");
			}
			else{
				m_iDeviceHandle = iRetVal;
				MsgLog.write("(CherryToneIndicatorService::open) successfully opened service layer for Keyboard" + iOpenRefCounter);
				MsgLog.write("(CherryToneIndicatorService::open) m_iDeviceHandle = " + m_iDeviceHandle);
				opened = true;
				iOpenRefCounter++;
				// the first open: no other instance holds the claim
				claimed = false;
				MsgLog.write("SL.openToneIndicator() == SUCCESS");
			}
		}
		else{
			// The device is already open through another instance, so this one only counts itself
			// in.
			opened = true;
			iOpenRefCounter++;
		}
		// Registering this instance makes native output-complete and error callbacks reach it as
		// well as any other open instance.
		synchronized (OutputCompleteListeners)
		{
			OutputCompleteListeners.addElement(this);
		}
		synchronized (ErrorListeners)
		{
			ErrorListeners.addElement(this);
		}
		
		callbackObj = cb;
        // Every open resets the JavaPOS properties to these defaults; power reporting is declared
        // STANDARD, which lets setPowerNotify accept JPOS_PN_ENABLED.
        capPowerReporting = JposConst.JPOS_PR_STANDARD;
        capStatisticsReporting = false;
        capUpdateStatistics = false;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        deviceEnabled = false; 
        powerState = JposConst.JPOS_PS_UNKNOWN; 
        freezeEvents = false;
        checkHealthText = "";
        deviceServiceDescription = "Acme JPOS ToneIndicator Device Service Copyright(c) Sample Devices Ltd";
        physicalDeviceDescription = "Acme ToneIndicator-Device (AP-Keyboard)";
        physicalDeviceName = "POS ToneIndicator";
        state = JposConst.JPOS_S_IDLE;
        
        MsgLog.write("(CherryToneIndicatorService::open)leaving!");
	}

	@Override
	public void close() throws JposException 
	{
        
    	MsgLog.write("(CherryToneIndicatorService::close) entering!, this=" + this);
        MsgLog.write("(CherryToneIndicatorService::close) deviceEnabled = " + deviceEnabled);
        MsgLog.write("(CherryToneIndicatorService::close) freezeEvents = " + freezeEvents + ", claimed = " + claimed);            		    
		try
		{
			deviceEnabled = false;
	 		// A claim held through any instance is released here, because the claim flag is
	 		// shared.
	 		if(claimed)
	 		{
				if (SL.releaseToneIndicator(m_iDeviceHandle)!=SUCCESS)
				{
					// When the native release fails, the claim flag is still cleared, and the
					// exception leaves close() before this instance is unregistered or the counter
					// is decremented.
					claimed = false;					
					throw new JposException (JposConst.JPOS_E_FAILURE, "Failed to release the ToneIndicator");
				}
				else
				{
					MsgLog.write("SL.releaseToneIndicator() == SUCCESS");
					claimed = false;					
				}
	 		}
			// Errors while disposing of the dialog are ignored, so close() goes on.
			try{
				iahealthdlg.dispose();
			}catch(Exception e){}
			state = JposConst.JPOS_S_CLOSED;		
			opened = false;
            MsgLog.write("(CherryToneIndicatorService::close) iOpenRefCounter == " + iOpenRefCounter);	
			synchronized (OutputCompleteListeners)
			{
				OutputCompleteListeners.removeElement(this);
			}
			synchronized (ErrorListeners)
			{
				ErrorListeners.removeElement(this);
			}
            // A counter of 1 means this is the last open instance, so the native handle is closed
            // and reset; with more instances open the handle stays in use.
            if (iOpenRefCounter == 1){
                MsgLog.write("(CherryToneIndicatorService::close) remove Keyboard from service layer!");
                SL.closeToneIndicator(m_iDeviceHandle);
                m_iDeviceHandle = 0;
			}
            // The guard keeps the counter from going below zero when close() runs on an instance
            // whose open failed.
            if(iOpenRefCounter > 0){
                iOpenRefCounter--;
            }
            // This instance's event thread ends on its next wake-up.
            stop();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Exceptions other than JposException are only logged, so close() returns normally in
			// that case.
			MsgLog.write("(CherryToneIndicatorService::close) ERROR => we caught an exception!, this=" + this);	
			System.out.println("Exception while closing Kbd" + e);
		}
        
		MsgLog.write("(CherryToneIndicatorService::close) leaving, this=" + this);	
	}
	
	@Override
	public void checkHealth(int level) throws JposException
    {
        
    	// Health checks need an enabled device, which in turn needs a claim.
    	if(!deviceEnabled)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be enabled before checking health");
        }
        // Only internal and interactive levels are supported; an external check or any other level
        // is rejected.
        switch(level)
        {
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "the specified level is not supported by device service");

            case JposConst.JPOS_CH_INTERNAL:
                // The internal check does not touch the device; it only sets the result text.
                checkHealthText = "Internal Hcheck: Successful";
                break;

            case JposConst.JPOS_CH_INTERACTIVE:

                iahealthdlg.setTitle("ToneIndicator Device Health Check Dialog");
                iahealthdlg.setVisible(true);
	            // The result is read from buttonPressed after setVisible returns; any value other
	            // than "OK" counts as a failure.
	            if(iahealthdlg.buttonPressed.equals("OK"))
				{
                  checkHealthText = "Inter Active Hcheck: Successful";
				}  
				else
				{
                  checkHealthText = "Inter Active Hcheck: Failed";
				}
                break;

        }
    	
    }
	
	/**
	 * Only logs; it does not close the device or stop the thread.
	 */
	@Override
	protected void finalize() throws java.lang.Throwable 
	{
		try
		{
			MsgLog.write("(CherryToneIndicatorService::finalize) entering!, this=" + this);	
		}
		catch(Exception e)
		{
			MsgLog.write("Exception in finalize() "+e);
		}
        MsgLog.write("(CherryToneIndicatorService::finalize) calling super.finalize()!");
		super.finalize();
        MsgLog.write("(CherryToneIndicatorService::finalize) leaving!, this=" + this);	
	}
	
	@Override	
	public void claim(int timeout) throws JposException 
	{

    	MsgLog.write("(CherryToneIndicatorService::claim) entering!, this=" + this);	
        MsgLog.write("(CherryToneIndicatorService::claim) deviceEnabled = " + deviceEnabled);
        MsgLog.write("(CherryToneIndicatorService::claim) freezeEvents = " + freezeEvents + ", claimed = " + claimed);            		    
        MsgLog.write("(CherryToneIndicatorService::claim) New value for timeout =" + timeout);
        
        // A claim needs this instance opened and no claim held by any instance.
        if (!opened){
                throw new JposException(JposConst.JPOS_E_CLOSED,"device not opened");
        }
        if (claimed){
                throw new JposException(JposConst.JPOS_E_CLAIMED,"Device is already claimed");
        }
        // With JPOS_FOREVER, the native claim is retried every 10 ms until it succeeds, and there
        // is no time limit.
        if ( timeout == JposConst.JPOS_FOREVER ){
                while ( true ){
                	if ( SL.claimToneIndicator(m_iDeviceHandle) == SUCCESS){
                        claimed = true;
                        break;
                    }
                	try { Thread.sleep(10);} catch(Exception e){}
                }
                MsgLog.write("(ToneIndicator::claim) Successful");
                MsgLog.write("(ToneIndicator::claim) leaving!");
                return;
            }
            // Any other negative timeout is rejected as JPOS_E_ILLEGAL; a timeout of 0 falls
            // through to the timed loop and gets exactly one attempt.
            if ( timeout <= 0 && timeout != 0 ){
                if ( timeout < JposConst.JPOS_FOREVER ){
                	MsgLog.write("(ToneIndicator::claim) we are going to throw an exception, because an invalid time out was specified");
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid time out specified");
                }
            	MsgLog.write("(CherryToneIndicatorService::claim) leaving!, this=" + this);	
        		return;
            }
            
                // Elapsed time is measured in wall-clock milliseconds from Date; for example, a
                // 100 ms timeout allows about ten attempts at 10 ms apart before JPOS_E_TIMEOUT.
                Date date = new Date();
                long StartTime = date.getTime();
                Date CurDate = new Date();
                long CurTime = 0;
                long diffTime = 0;
                
                MsgLog.write("StartTime " + StartTime);
                do{  

                	if ( SL.claimToneIndicator(m_iDeviceHandle) == SUCCESS){
                        claimed = true;
                        MsgLog.write("(ToneIndicator::claim) Successful");
                        MsgLog.write("(ToneIndicator::claim) leaving!");
                        return;
                    }
                	try { Thread.sleep(10);} catch(Exception e){}
                	CurDate = new Date();
                	CurTime = CurDate.getTime();
                	diffTime = CurTime - StartTime;
            	}while ( diffTime < timeout );
                MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);
            	if (!claimed){
            		throw new JposException(JposConst.JPOS_E_TIMEOUT,"another device has claimed");
                }
            MsgLog.write("(ToneIndicator::claim) leaving!");
	}

	@Override
	public void release() throws JposException 
	{
        
    	MsgLog.write("(CherryToneIndicatorService::release) entering!, this=" + this);	
        MsgLog.write("(CherryToneIndicatorService::release) deviceEnabled = " + deviceEnabled);
        MsgLog.write("(CherryToneIndicatorService::release) freezeEvents = " + freezeEvents + ", claimed = " + claimed);            		    
		
    	// Release needs the device open and claimed; both failures are JPOS_E_ILLEGAL.
    	if (!opened){
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"device not open");
        }
        if (!claimed){
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"device was not claimed");
        }
        // Only after a successful native release are pending events dropped and the device
        // disabled; on failure the claim stays set.
        if (SL.releaseToneIndicator(m_iDeviceHandle) == SUCCESS){
        	// the event thread holds this lock while it walks the queue
        	synchronized (this) { eventQueue.removeAllElements(); }
            // Releasing also disables the device, so the application must claim and enable again
            // before sounding.
            if ( deviceEnabled ){
                deviceEnabled = false;
            }
            if ( claimed ){
                claimed = false;
            }
        }else{
        	throw new JposException(JposConst.JPOS_E_FAILURE,"device could not be released");
        }
    	MsgLog.write("(CherryToneIndicatorService::release) leaving!, this=" + this);	
    	
	}

	@Override
	public void directIO(int command, int[] data, Object object)
			throws JposException 
	{
        
    	// DirectIO is not supported; every call fails with JPOS_E_ILLEGAL.
    	throw new JposException(JposConst.JPOS_E_ILLEGAL,"directIO not supported.");
	}

	/**
	 * This service has no input, so clearing input does nothing.
	 */
	public void clearInput() throws JposException 
	{
        
	}

	public void clearInputProperties() throws JposException
	{
	}

	@Override
	public void clearOutput() throws JposException 
	{
        
		try
		{
			// Any exception from the native clear becomes JPOS_E_ILLEGAL; on success the state
			// returns to idle, including after an error.
			SL.clearToneIndicatorOutput(m_iDeviceHandle);
			state = JposConst.JPOS_S_IDLE;
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearOutput");
		}
	}

	@Override
	public String getCheckHealthText() throws JposException 
	{
        
		return checkHealthText;		
	}

	@Override	
	public String getPhysicalDeviceDescription() throws JposException 
	{
        
		return physicalDeviceDescription;	
	}

	@Override
	public String getPhysicalDeviceName() throws JposException 
	{
        
		return physicalDeviceName;
	}

	@Override
	public boolean getFreezeEvents() throws JposException 
	{
        
    	return freezeEvents;
	}

	@Override	
	public void setFreezeEvents(boolean freezeEvents) throws JposException 
	{
        
    	// Freezing only stops run() from delivering; events keep queuing and go out once the
    	// freeze is lifted.
    	if ( !opened ){
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be opened");
        }
        
        if ( this.freezeEvents != freezeEvents ){
            this.freezeEvents = freezeEvents;
        }
        
	}

	@Override
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException 
	{
        
		// Enabling or disabling needs a claim held by any instance.
		if ( !claimed ){
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be claimed before enabled");
        }
        if ( this.deviceEnabled != deviceEnabled ){
          this.deviceEnabled = deviceEnabled; 
          // When power notification is on, enabling fires POWER_ONLINE directly on the caller's
          // thread instead of through the queue.
          if ( powerNotify == JposConst.JPOS_PN_ENABLED 
                 && capPowerReporting != JposConst.JPOS_PR_NONE 
                 && deviceEnabled ){
              callbackObj.fireStatusUpdateEvent(new StatusUpdateEvent(this,JposConst.JPOS_SUE_POWER_ONLINE));
          }
        } else { //already set
        	MsgLog.write("(CherryToneIndicatorService::setDeviceEnabled) deviceEnabled is already " + this.deviceEnabled);
        }
	}

	@Override
	public boolean getClaimed() throws JposException 
	{
        
		return claimed;
	}

	/**
	 * Data events do not apply to a tone indicator; the getter always reports false and the setter
	 * ignores its value.
	 */
	public boolean getDataEventEnabled() throws JposException 
	{
        
		return false;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException 
	{
        
	}

	@Override
	public boolean getDeviceEnabled() throws JposException 
	{
        
		return deviceEnabled;
	}

	@Override
	public String getDeviceServiceDescription() throws JposException 
	{
        
		return deviceServiceDescription;
	}

	@Override
	public int getDeviceServiceVersion() throws JposException 
	{
        
		return deviceServiceVersion;
	}

	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException 
	{
        
        MsgLog.write("(CherryToneIndicatorService::resetStatistics) entering!");
    	MsgLog.write("(CherryToneIndicatorService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException 
	{
        
    	MsgLog.write("(CherryToneIndicatorService::retrieveStatistics) entering!");
    	MsgLog.write("(CherryToneIndicatorService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapStatisticsReporting is set to false.");		
	}

	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException 
	{
    	MsgLog.write("(CherryToneIndicatorService::updateStatistics) entering!");
    	MsgLog.write("(CherryToneIndicatorService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"CapStatisticsReporting is set to false.");		
	}

	@Override
	public int getCapPowerReporting() throws JposException 
	{
        
		return capPowerReporting;
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException 
	{
        
		return capStatisticsReporting;
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException 
	{
        
		return capUpdateStatistics;
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException 
	{
        
		return false;
	}

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException 
	{
        
		return false;
	}

	@Override
	public int getPowerNotify() throws JposException 
	{
        
		return powerNotify;
	}

	@Override
	public void setPowerNotify(int powerNotify) throws JposException 
	{
        
		// Power notification may change only while disabled, and enabling it needs power-reporting
		// capability; values are not checked beyond that.
		if ( deviceEnabled ){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"device is in enabled state");
        }
		
	    if ( powerNotify == JposConst.JPOS_PN_ENABLED 
                   && capPowerReporting == JposConst.JPOS_PR_NONE ){
		    throw new JposException(JposConst.JPOS_E_ILLEGAL, "power spply notification is enabled " +
		    		"but device does not have power reporting capability");
        }
	    this.powerNotify = powerNotify;
    }

	@Override
	public int getPowerState() throws JposException 
	{
        
		// UNKNOWN is returned without asking the device unless reporting is supported,
		// notification is on and the device is enabled.
		if ( capPowerReporting == JposConst.JPOS_PR_NONE ){
            return JposConst.JPOS_PS_UNKNOWN;
        }
        if ( powerNotify == JposConst.JPOS_PN_DISABLED ){
            return JposConst.JPOS_PS_UNKNOWN;
        }
        if ( !deviceEnabled ){
            return JposConst.JPOS_PS_UNKNOWN;
        }
		// The native result decides the state: SUCCESS gives ONLINE, anything else gives OFFLINE
		// and puts the device state in error.
		if (SL.getKeylockPowerState(m_iDeviceHandle) == SUCCESS){                                                
			powerState = JposConst.JPOS_PS_ONLINE;
        }
        else{
        	powerState = JposConst.JPOS_PS_OFFLINE;
            state = JposConst.JPOS_S_ERROR;
        }	 
        return powerState;
	}

	@Override
	public void updateFirmware(String sFile) throws JposException 
	{
        
        throw new JposException( JposConst.JPOS_E_ILLEGAL );
	}

	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException 
	{
        
		throw new JposException( JposConst.JPOS_E_ILLEGAL );
	}

	@Override
	public void deleteInstance()
	{
        
	}


	@Override
	public int getOutputID() throws JposException 
	{
        
        try
        {
        	// If the native call throws, the last known id is returned unchanged.
        	m_OutputID = SL.getToneIndicatorOutputId(m_iDeviceHandle);
        }
        catch (Exception e)
        {
        }

        return m_OutputID;
	}

	@Override
	public boolean getAsyncMode()
			throws JposException 
	{
        
		return m_AsyncMode;
	}

	@Override
	public void setAsyncMode(boolean newVal)
			throws JposException 
	{
        
	    // Async mode is read by sound() only; soundImmediate() always plays synchronously.
	    m_AsyncMode = newVal;
	}

	@Override
	public int getInterToneWait() throws JposException 
	{
		return m_InterToneWait;
	}

	@Override
	public void setInterToneWait(int newVal) throws JposException 
	{
		m_InterToneWait = newVal;		
	}

	@Override
	public int getTone1Duration() throws JposException 
	{
		return m_Tone1Duration;
	}

	@Override
	public void setTone1Duration(int newVal) throws JposException 
	{
		m_Tone1Duration = newVal;
	}

	@Override
	public int getTone2Duration() throws JposException 
	{
		return m_Tone2Duration;
	}

	@Override
	public void setTone2Duration(int newVal) throws JposException 
	{
		m_Tone2Duration = newVal;
	}

	@Override
	public int getTone1Volume() throws JposException 
	{
		// Volume and pitch are not supported, as the capability getters report; getters return 0
		// and setters ignore their values.
		return 0;
	}

	@Override
	public void setTone1Volume(int newVal) throws JposException 
	{
		
	}

	@Override
	public int getTone2Volume() throws JposException 
	{
		return 0;
	}

	@Override
	public void setTone2Volume(int newVal) throws JposException 
	{
		
	}

	@Override
	public int getTone1Pitch() throws JposException 
	{
		return 0;
	}

	@Override
	public void setTone1Pitch(int newVal) throws JposException 
	{
		
	}

	@Override
	public int getTone2Pitch() throws JposException 
	{
		return 0;
	}

	@Override
	public void setTone2Pitch(int newVal) throws JposException 
	{
		
	}

	@Override
	public boolean getCapVolume() throws JposException 
	{
		return false;
	}

	@Override
	public boolean getCapPitch() throws JposException 
	{
		return false;
	}

	@Override
	public int getState() throws JposException 
	{
        return state;
	}

	@Override
	public void soundImmediate() throws JposException
	{
		// Sounding needs an enabled device.
		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device needs to be enabled for soundImmediate.");
		}
		
		try
		{
			// Pending output is cleared first, then one cycle is played in synchronous mode with
			// no inter-sound wait; any native error is ignored.
			SL.clearToneIndicatorOutput(m_iDeviceHandle);
			SL.AddToneInidicatorSequence(m_iDeviceHandle, 0, 1, m_Tone1Duration, m_Tone2Duration, 
										m_InterToneWait, 0, m_OutputID);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void sound(int aiCycles, int aiInterSoundWait)
			throws JposException
	{
		// Sounding needs an enabled device.
		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device needs to be enabled for sound.");
		}
		
		try
		{
			int iAsync = 0;
			
			// Async mode passes flag 1 to the native layer and marks the state busy until an
			// output-complete or error notification resets it.
			if (m_AsyncMode)
			{
				iAsync = 1;
				state = JposConst.JPOS_S_BUSY;
			}
			else{
				// Synchronous mode needs a positive cycle count, so JPOS_FOREVER or 0 is rejected
				// with JPOS_E_ILLEGAL.
				if (aiCycles == JposConst.JPOS_FOREVER || aiCycles <= 0)
					{
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cycles = JPOS_FOREVER and AsyncMode = FALSE");
					}
			}		
			// For example, in async mode with 3 cycles and a 200 ms wait, the defaults give
			// AddToneInidicatorSequence(handle, 1, 3, 100, 100, 50, 200, outputId).
			if (SL.AddToneInidicatorSequence(m_iDeviceHandle, iAsync, aiCycles, m_Tone1Duration, m_Tone2Duration, 
											m_InterToneWait, aiInterSoundWait, m_OutputID) != SUCCESS)
				throw new IllegalStateException("the tone sequence was refused");
			// These are stored only after the native layer accepts the sequence, so a retry
			// replays the last accepted request.
			m_Cycles = aiCycles;
			m_InterSoundWait = aiInterSoundWait;
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// A rejected or failed sequence returns the state to idle and is reported as
			// JPOS_E_FAILURE, with the cause attached.
			state = JposConst.JPOS_S_IDLE;
			throw new JposException(JposConst.JPOS_E_FAILURE, "the tone sequence could not be sounded", e);
		}
	}

	/**
	 * The bridge the native layer calls; only power, output-complete and error callbacks do
	 * anything for a tone indicator.
	 */
	protected class CherryToneIndicatorCallbacks implements CherryEventCallBacks
	{
		public void fireKeyboardEvent()
		{		
		}
		
		public void fireKeylockEvent()
		{		
		}
		
		public void fireMsrEvent()
		{		
		}
		
		public void firePowerEvent(int state)
		{				
			// Power changes go only to the instance whose constructor created this callback
			// object.
			powerChangeOccurred(state);
		}
		
		public void fireOutputCompleteEvent(int aiOutputId)
		{
			MsgLog.write("CherryToneIndicatorCallbacks: fireOutputCompleteEvent()");
			
			// The listener lock is held during the fan-out, so open() and close() on other threads
			// wait until every listener has queued its event.
			synchronized (OutputCompleteListeners)
			{
				for (int indx = 0; indx < OutputCompleteListeners.size(); indx++)
					OutputCompleteListeners.elementAt(indx).OutputCompleteEventOccured(aiOutputId);
			}
		}
		
		public void fireErrorEvent(int iErrorLocus, int iErrorCode, int iExtErrorCode)
		{
            MsgLog.write("CherryToneIndicatorCallbacks: fireErrorEvent()");
			
			synchronized (ErrorListeners)
			{
				// Every open instance is notified; each one decides on its own whether to queue an
				// error event.
				for (int indx = 0; indx < ErrorListeners.size(); indx++)
					((CherryErrorListener)ErrorListeners.elementAt(indx)).ErrorEventOccured();
			}
		}
	}
	

	/**
	 * The monitor is held the whole time except inside wait(), so release() can clear the queue
	 * only between delivery passes.
	 */
	public synchronized void run(){

		MsgLog.write("CherryToneIndicatorService::run");	
		while(fThreadStop == false){
			// at most one known event is delivered per wait cycle
			for (int n = 0 ; n < eventQueue.size(); n++){
				// Events stay queued while the device is unclaimed, disabled or frozen.
				if(claimed & deviceEnabled & !freezeEvents){
                    MsgLog.write("CherryToneIndicatorService::run, events enabled ");
					JposEvent jev = (JposEvent) eventQueue.get(n);
					Class cl = jev.getClass();
    				//find out which Event occurred
    				MsgLog.write("CherryToneIndicatorService::run, events enabled event name = " + cl.getSimpleName());
					// Events are matched by simple class name; each delivered event leaves the
					// queue before the loop breaks, so one known event goes out per wake-up.
					if(cl.getSimpleName().equals("StatusUpdateEvent")){
                        callbackObj.fireStatusUpdateEvent((StatusUpdateEvent) jev);
                        eventQueue.removeElementAt(n);
                        break;
					}
    				else
    				if(cl.getSimpleName().equals("OutputCompleteEvent")){
                        callbackObj.fireOutputCompleteEvent((OutputCompleteEvent) jev);					
                        eventQueue.removeElementAt(n);
                        break;
    				}
    				else
    				if(cl.getSimpleName().equals("ErrorEvent")){
                        callbackObj.fireErrorEvent((ErrorEvent) jev);					
                        eventQueue.removeElementAt(n);
    				    // The application can set the error response in the ErrorEvent; if it
    				    // chose retry, the last accepted sequence is resubmitted in async mode.
    				    if (((ErrorEvent)jev).getErrorResponse() == JposConst.JPOS_ER_RETRY)
	                	{
	                		SL.AddToneInidicatorSequence(m_iDeviceHandle, 1, m_Cycles, m_Tone1Duration, 
										m_Tone2Duration, m_InterToneWait, m_InterSoundWait, m_OutputID);  	                		
	                	}
						// After any delivered error the state returns to idle, so
						// ErrorEventOccured can queue the next error.
						state = JposConst.JPOS_S_IDLE;
						break;
					}
    				else{
						// event unknown => delete it from event queue
						eventQueue.removeElementAt(n);
					}
				}
			}
			// Nothing notifies this monitor, so new events wait up to 500 ms before delivery.
			try{ wait(500);}catch(InterruptedException e){};
		 }
	}
	
	
	/**
	 * Only sets the stop flag and drops the thread reference; it does not interrupt or join the
	 * thread.
	 */
	public void stop(){
		MsgLog.write("stop()");
		fThreadStop = true;
		TIThread = null;
	}

    // power change
    // this is a dynamic change of power state
    // should generate event for the user
    public void powerChangeOccurred(int change){
		MsgLog.write("CherryToneIndicatorService::powerChange: " + change);
        // Power changes matter only when notification is on and the device is enabled; an event
        // that repeats the state already stored queues nothing.
        if((powerNotify == JposConst.JPOS_PN_ENABLED) && (deviceEnabled == true)){
            // we have change, but is a change needed?
            if(change == JposConst.JPOS_SUE_POWER_ONLINE && powerState != JposConst.JPOS_SUE_POWER_ONLINE){
                // all right a change is needed
                // change powerState
				MsgLog.write("Changing State to Online");
				// restart device: it was closed only if it went offline; after open the power state is unknown
				int nRetVal = powerState != JposConst.JPOS_PS_UNKNOWN ? SL.openToneIndicator(m_szDeviceName) : 0;
                // The reopen happens only if powerState is no longer UNKNOWN, as it is right after
                // open; for example, after an OFF_OFFLINE event closed the handle, the next ONLINE
                // reopens, claims and counts in again.
                powerState = JposConst.JPOS_SUE_POWER_ONLINE;
    			// A failed reopen leaves the old handle and the counter unchanged, but the status
    			// event is still queued.
    			if(nRetVal > 0){
                    m_iDeviceHandle = nRetVal;                        
                    iOpenRefCounter ++;
    				SL.claimToneIndicator(m_iDeviceHandle);
    				MsgLog.write("reopend and claimed");
    			}
                StatusUpdateEvent e = new StatusUpdateEvent(this,change);
                eventQueue.addElement(e);
            }
            else if(change == JposConst.JPOS_SUE_POWER_OFF_OFFLINE && powerState != JposConst.JPOS_SUE_POWER_OFF_OFFLINE){
                // all right a change is needed
                // first change powerState
				MsgLog.write("Changing State to Offline");
                // The status event is queued before the handle is closed, and the counter drops so
                // a later reopen can restore it.
                powerState = JposConst.JPOS_SUE_POWER_OFF_OFFLINE;
                StatusUpdateEvent e = new StatusUpdateEvent(this,change);
                eventQueue.addElement(e);
				SL.clearToneIndicatorOutput(m_iDeviceHandle);			
				SL.closeToneIndicator(m_iDeviceHandle);	
                iOpenRefCounter--;
				MsgLog.write("Closed");
            }
        }
    	MsgLog.write("(CherryToneIndicatorService::powerChange) leaving");
    }
	
    /**
     * Called once per open instance for each native completion; only an enabled instance outside
     * the error state queues the event and returns to idle.
     */
    public void OutputCompleteEventOccured(int aiOutputId)
    {
    	MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) entering!, this=" + this);
        try
        {
	        if (deviceEnabled && (state != JposConst.JPOS_S_ERROR))
	        {
	        	OutputCompleteEvent jev = new OutputCompleteEvent(this, aiOutputId);
				eventQueue.addElement(jev);
				state = JposConst.JPOS_S_IDLE;
			}
        }
        catch (Exception e)
        { 
        	MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) Caught an exception, this=" + this);
        	System.out.println("In CherryToneIndicatorService's ToneIndicator::OutputCompleteEventOccurred():" + e);
        }
		MsgLog.write("(ToneIndicator::OutputCompleteEventOccurred) leaving!, this=" + this);
    }
    
    /**
     * Queues at most one error until the state leaves ERROR, which run() does after delivering it
     * or clearOutput() does.
     */
    public void ErrorEventOccured()
    {
    	MsgLog.write("(ToneIndicator::ErrorEventOccurred) entering!, this=" + this);
        try
        {
	        if (deviceEnabled && (state != JposConst.JPOS_S_ERROR))
	        {
				state =JposConst.JPOS_S_ERROR;
				// The event is built with error code JPOS_E_ILLEGAL, extended code 0, output locus
				// and a default response of clear; the application can change that response to
				// retry.
				ErrorEvent jev = new ErrorEvent(this, JposConst.JPOS_E_ILLEGAL, 0, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR);
				eventQueue.addElement(jev);				
	        }			
        }
        catch (Exception e)
        { 
        	MsgLog.write("(ToneIndicator::ErrorEventOccurred) Caught an exception, this=" + this);
        	System.out.println("In CherryToneIndicatorService's ToneIndicator::ErrorEventOccurred():" + e);
        }
		MsgLog.write("(ToneIndicator::ErrorEventOccurred) leaving!, this=" + this);    	
    }
   
}
