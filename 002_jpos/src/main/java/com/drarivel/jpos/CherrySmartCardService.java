/*
 * Implements a JavaPOS SmartCardRW device service over a PC/SC context from the jpcsc library. The
 * constructor reads configuration entries and loads the native library, and open establishes the
 * context, checks that the configured reader is listed and starts a daemon event thread running
 * run. claim waits for the reader to be listed and starts a CardInfoThread, which connects to
 * inserted cards and queues status and data events into the shared eventQueue. writeData and
 * readData send APDUs to the connected card and queue the results, and run hands queued events to
 * the EventCallbacks given to open. The expected call order is open, claim,
 * setDeviceEnabled(true), then the insertion, removal and data methods.
 */
package com.drarivel.jpos;

import com.linuxnet.jpcsc.Apdu;
import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import java.util.Date;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.SmartCardRWService110;

public class CherrySmartCardService 
	implements	SmartCardRWService110,
				Runnable 
{


	/**
	 * Reported both as the device service version and as the device control version; open assigns
	 * it to both fields again.
	 */
	static final int SMARTCARD_VERSION 	= 1010001;
	
	/**
	 * DataEvent that also carries the card's response as text plus its byte count. writeData
	 * queues one per transmitted APDU, and run copies its m_Data into m_ReadData before firing it,
	 * so a later readData with SC_READ_DATA can return that text.
	 */
	protected class CherryDataEvent extends DataEvent 
	{
		private static final long serialVersionUID = 1L;
		protected String m_Data;
    	protected int m_count;
    	
    	public CherryDataEvent( Object source, int status )
    	{
    		super( source,status );
    	}

		public int getM_count() {
			return m_count;
		}

		public void setM_count(int m_count) {
			this.m_count = m_count;
		}

		public String getM_Data() {
			return m_Data;
		}

		public void setM_Data(String m_Data) {
			this.m_Data = m_Data;
		}    	
    }
    
    /**
     * Watches the configured reader for card insertion and removal by repeated GetStatusChange
     * calls on the service's context. claim creates and starts one after the reader is found, and
     * release stops it; it runs until stopped. The reader name is read when the thread object is
     * built, so DeviceName must already be set.
     */
    protected class CardInfoThread extends Thread
    {
    	/**
    	 * Milliseconds passed to each GetStatusChange call, so with the 50 ms pause below a pass
    	 * takes at most about 250 ms when nothing changes.
    	 */
    	private final int nTimeout = 200;
    	
    	/**
    	 * GetStatusChange takes an array of reader states; one entry is enough for the single
    	 * configured reader.
    	 */
    	private com.linuxnet.jpcsc.State[] m_State = new com.linuxnet.jpcsc.State[1];

    	public CardInfoThread()
    	{
    		m_State[0] = new com.linuxnet.jpcsc.State( m_szDeviceName );
    	}

    	/**
    	 * Each pass waits for a change in the card state and, on a change, calls cardPresent or
    	 * cardAbsent while holding EventThread's monitor.
    	 */
    	@Override
    	public void run()
		{
    		boolean bTimedOut = false;
    		while( true )
    		{
    			// While no context exists the thread only sleeps a second and checks again.
    			if( m_Context != null )
    			{
    				// As used here, a true result means the wait timed out with no state change,
    				// and false means the event state in m_State[0] differs from its current
    				// state.
    				try	{ bTimedOut = m_Context.GetStatusChange( nTimeout, m_State ); }
    				catch (Exception e) 
    				{
    					// A PC/SC error does not end the thread; it logs, waits one second and
    					// polls again.
    					e.printStackTrace();
    					try { Thread.sleep( 1000 ); } catch (InterruptedException e1){}
    					continue;
    				}

	    			if( bTimedOut == false )
	    			{
	    				// cardPresent and cardAbsent call EventThread.notify(), which throws
	    				// IllegalMonitorStateException unless the caller holds that object's
	    				// monitor, so both are called inside this block.
	    				synchronized( EventThread )
	    				{
	    					MsgLog.write( "SCRW -> CardState = " + m_State[0].dwEventState );
	    					// Only the PRESENT bit decides the branch; any event state without it,
	    					// including an empty or unavailable reader, is handled as card absent.
	    					if( ( m_State[0].dwEventState & PCSC.STATE_PRESENT ) == PCSC.STATE_PRESENT )
	    						cardPresent();
	    					else
	    						cardAbsent();
	    					
	    					// Copying the event state into the current state makes the next
	    					// GetStatusChange wait for a further change instead of reporting the
	    					// same one again at once.
	    					m_State[0].dwCurrentState = m_State[0].dwEventState;
	    				}
	    			}

	    			try { Thread.sleep( 50 ); } catch( InterruptedException e ){}
    			}
    			else
    			{
    				try { Thread.sleep( 1000 ); }
    				catch( InterruptedException e ){}
    			}
    		}
		}
    	
    	/**
    	 * When the device is enabled, queues SC_SUE_CARD_PRESENT and wakes the event thread; in
    	 * every case it then replaces m_Card with a new connection and queues a plain DataEvent.
    	 */
    	private void cardPresent()
    	{
    		if( deviceEnabled )
    		{
	        	MsgLog.write( "CardInfoThread: Card Present" );
	        	StatusUpdateEvent ev = new StatusUpdateEvent( this, SmartCardRWConst.SC_SUE_CARD_PRESENT );
	        	eventQueue.add( ev );
	        	EventThread.notify();
    		}
        	
        	// the card taken out before: its connection is let go
        	try { if( m_Card != null ) m_Card.Disconnect(); }
        	catch (Exception e) { MsgLog.write( "CardInfoThread: " + e ); }

        	try
        	{
        		// Shared mode lets other PC/SC clients use the reader too, and either T=0 or T=1
        		// is accepted. readData and writeData transmit through the m_Card set here; if
        		// Connect throws, the error is only printed.
        		m_Card = m_Context.Connect( m_szDeviceName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_T0 | PCSC.PROTOCOL_T1 );
        		// This DataEvent has no payload and is queued whether or not the device is
        		// enabled; run fires it only once dataEventEnabled is true, and it leaves
        		// m_ReadData unchanged because it is not a CherryDataEvent.
        		DataEvent de = new DataEvent( this, 0 );
        		synchronized( eventQueue )
        		{
        			eventQueue.add( de );
        		}
        	}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
    	}
    	
    	/**
    	 * Only queues SC_SUE_NO_CARD when the device is enabled; m_Card is not disconnected here
    	 * but on the next cardPresent or on release.
    	 */
    	private void cardAbsent()
    	{
    		if( deviceEnabled )
    		{
	        	MsgLog.write( "CardInfoThread: Card Absent" );
	        	StatusUpdateEvent ev = new StatusUpdateEvent( this, SmartCardRWConst.SC_SUE_NO_CARD );
	    		eventQueue.add( ev );
	        	EventThread.notify();
    		}
	        	
    	}
    }
	
	/**
	 * Counts open instances of this class: open increments it, close decrements it, and the shared
	 * claim flag is reset only by the open that finds it at zero.
	 */
	private static int iOpenRefCounter = 0;
	/**
	 * Static, so the claim is shared by every instance in the JVM; while any instance holds it,
	 * claim on another instance fails with JPOS_E_CLAIMED.
	 */
	private static boolean claimed = false;
	/**
	 * Filled by the watcher thread, readData and writeData and drained by run; Vector's own
	 * methods are synchronized, so single add and remove calls do not need the extra locks.
	 */
	private Vector<JposEvent> eventQueue;
	/**
	 * Set by open; run is the only user and fires every event through it.
	 */
	private EventCallbacks callbackObj;
	private CardInfoThread m_CardInfo;
	private Context m_Context;
	private Card m_Card = null;
	/**
	 * True from a beginInsertion that found a card until endInsertion; a second beginInsertion
	 * meanwhile fails with JPOS_E_BUSY.
	 */
	private boolean m_Insertion = false;
	/**
	 * True from a beginRemoval that saw the card leave until endRemoval; a second beginRemoval
	 * meanwhile fails with JPOS_E_BUSY.
	 */
	private boolean m_Removal = false;
	/**
	 * Created once per instance in open and never replaced; its object also serves as the monitor
	 * for notify calls from the watcher and setFreezeEvents.
	 */
	private Thread EventThread = null;
	private InterActiveHealthDialog iahealthdlg;	
	private boolean opened = false;
	/**
	 * The literal "NULL" marks a property that was not configured; the constructor checks LibName
	 * against it to choose how the native library is loaded.
	 */
	private String m_szLibPath = new String( "NULL" );
	private String m_szLibName = new String( "NULL" );
	/**
	 * Must match a name returned by ListReaders, compared ignoring case, for open and claim to
	 * succeed.
	 */
	private String m_szDeviceName = new String( "NULL" );
	
	//capabilities
	private boolean	capCompareFirmwareVersion;
	private int	capPowerReporting;
	private boolean	capStatisticsReporting;
	private boolean	capUpdateFirmware;
	private boolean	capUpdateStatistics;
	
	//common properties
	private String	checkHealthText;
	private int		dataCount;
	private boolean	dataEventEnabled;
	private boolean	deviceEnabled;
	private String	deviceServiceDescription;
	private int		deviceServiceVersion = SMARTCARD_VERSION;
	private boolean	freezeEvents;
	private int		outputID;
	private int		powerNotify;
	private int		powerState;
	private int		state;
	private String	physicalDeviceDescription;
	private String	physicalDeviceName;
	private String	deviceControlDescription;
	private int		deviceControlVersion;
	
	//capability properties
	private boolean	capCardErrorDetection;
	private int		capInterfaceMode;
	private int		capIsoEmvMode;
	private int		capSCPresentSensor;
	private int		capSCSlots;
	private int		capTransmissionProtocol;
	
	//other properties
	private int		interfaceMode;
	private int		isoEmvMode;
	private int		SCPresentSensor;
	private int		SCSlot;
	/**
	 * Response text from the last CherryDataEvent fired by run; readData with SC_READ_DATA returns
	 * it, and it stays empty until the first one is delivered.
	 */
	private String	m_ReadData = "";
	private boolean transactionInProgress; 
	private int		transmissionProtocol;
	
	/**
	 * Reads the Debug, LibPath, LibName and DeviceName entries, builds the event queue and health
	 * dialog, loads the native library and creates a PC/SC context that open establishes later. An
	 * Exception on any of these steps is rethrown as JPOS_E_NOSERVICE.
	 */
	public CherrySmartCardService(JposEntry matchEntry) throws JposException
	{
		String tempStr;
		try
		{
			outputID = 0;

            //is Debug on?
            if (matchEntry.hasPropertyWithName("Debug"))
            {
            	MsgLog.write("Property Debug Found");
            	
            	// The value is cast to String; a value of another type throws ClassCastException,
            	// which ends up as JPOS_E_NOSERVICE below.
            	tempStr = (String)matchEntry.getPropertyValue("Debug");
            	MsgLog.write("Debug = " + tempStr);
                // Only "true" in any letter case switches debug logging on; any other value leaves
                // the flag as it was.
                if (tempStr.equalsIgnoreCase("true"))
                {
                    com.drarivel.jpos.MsgLog.fDebug = true;
                    MsgLog.write("Debug is enabled");
                }
            }

            //get the lib path
            if (matchEntry.hasPropertyWithName("LibPath"))
            {
            	MsgLog.write("Property LibPath Found");
            	m_szLibPath = (String)matchEntry.getPropertyValue("LibPath");
            	MsgLog.write("LibPath = " + m_szLibPath);
            }

            //get the lib Name
            if (matchEntry.hasPropertyWithName("LibName"))
            {
            	MsgLog.write("Property LibName Found");
            	m_szLibName = (String)matchEntry.getPropertyValue("LibName");
            	MsgLog.write("LibName = " + m_szLibName);
            }
            
            //get the device name
            if (matchEntry.hasPropertyWithName("DeviceName"))
            {
            	MsgLog.write("Property DeviceName Found");
            	m_szDeviceName = (String)matchEntry.getPropertyValue("DeviceName");
            	MsgLog.write("m_szDeviceName = " + m_szDeviceName);
            }

            eventQueue = new Vector<JposEvent>();
            iahealthdlg = new InterActiveHealthDialog();
    		iahealthdlg.updateTextArea( "Interactive Health Dialog:" );
    		iahealthdlg.updateTextArea( "==============" );
    		
            // With LibName unset, System.load needs the full file path from LibPath; otherwise
            // System.loadLibrary maps the short name to the platform's library file name and
            // searches java.library.path.
            if (m_szLibName.equalsIgnoreCase("NULL"))
            {
            	MsgLog.write("Loading library " + m_szLibPath);
            	System.load(m_szLibPath);
            }
            else
            {
            	MsgLog.write("Loading library " + m_szLibName);
            	System.loadLibrary(m_szLibName);
            	MsgLog.write("Library loaded" + m_szLibName);
            }
            
            // Only the object is created here; EstablishContext runs in open, so PC/SC calls need
            // open to have succeeded first.
            m_Context = new com.linuxnet.jpcsc.Context();
		}
		catch (Exception e)
		{
			MsgLog.write("Exception in ctor of CherryKeylockService" + e);
			throw new JposException( JposConst.JPOS_E_NOSERVICE, "SmartCard service could not be created", e );
		}
		
	}
    
	//Implementation of the SmartCartRW Interface

	public void beginInsertion(int nTimeout) throws JposException 
	{
		MsgLog.write( "beginInsertion nTimeOut=" + nTimeout );
		State state = null;
		// All three flags must be true; the single & still evaluates each, which is harmless for
		// plain booleans.
		if( !( opened & claimed & deviceEnabled ) )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "not opened / claimed / enabled" );
		
		// Any negative timeout becomes an unlimited wait, so -1 and -5 behave the same.
		if( nTimeout < 0 )
			nTimeout = PCSC.INFINITE;
		
		if( !m_Insertion )
		{
			m_Insertion = true;
			
			// Blocks the caller for up to nTimeout ms. As used here a null State means no card
			// arrived in time; m_Insertion is cleared on both failure paths so beginInsertion can
			// be called again.
			try { state = m_Context.WaitForCard( m_szDeviceName, nTimeout ); }
			catch(Exception e) { m_Insertion = false; throw new JposException( JposConst.JPOS_E_ILLEGAL, "PCSC Error" ); }
			
			if( state == null )
			{
				m_Insertion = false;
				throw new JposException( JposConst.JPOS_E_TIMEOUT, "Timeout" );
			}

		}
		else
			throw new JposException( JposConst.JPOS_E_BUSY, "Already in insertion mode" );
	}

	
	//blocking!
	public void beginRemoval(int nTimeout) throws JposException 
	{
		// Built fresh on each call; the loop below then copies each event state into the current
		// state so every following call waits for a new change.
		State[] states = new State[1];
		states[0] = new State( m_szDeviceName );
		boolean bTimeout = false;
		boolean bRemoved = false;
		
		//synchronous!!
		if( !( opened & claimed & deviceEnabled ) )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "NOT O/C/E" );
		
		// As in beginInsertion, any negative timeout means wait without limit.
		if( nTimeout < 0 )
			nTimeout = PCSC.INFINITE;
		
		if( !m_Removal )
		{
			m_Removal = true;
		
			// bRemoved is never set, so the loop ends only through the return or one of the
			// exceptions below.
			do
			{
				
				try { bTimeout = m_Context.GetStatusChange( nTimeout, states ); }
				catch (Exception e) 
				{
					e.printStackTrace();
					m_Removal = false;
					throw new JposException( JposConst.JPOS_E_ILLEGAL, "PCSC Error" );
				}
				
				// Card gone: returns with m_Removal still true, so endRemoval is expected next.
				if( ( states[0].dwEventState & PCSC.STATE_PRESENT ) == 0 )
				{
					return;
				}
				else if( bTimeout )
				{
					// The timeout error is raised only when the card is still present after the
					// wait.
					m_Removal = false;
					throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout" );
				}
				else
				{
					// The card is still present but something else changed, so the new state
					// becomes the baseline and the loop waits again with the full timeout.
					states[0].dwCurrentState = states[0].dwEventState;
				}
						
			} while( !bRemoved );
		}
		else
			throw new JposException( JposConst.JPOS_E_BUSY, "Already in removal mode" );
	}


	public void checkHealth(int level) throws JposException 
	{
		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be enabled before checking health");
		}

		// Only the internal and interactive levels are handled; the external level and any other
		// value throw JPOS_E_ILLEGAL.
		switch (level)
		{
		// The internal check reports success without talking to the reader.
		case JposConst.JPOS_CH_INTERNAL:
			this.checkHealthText = "Internal Hcheck: Successful";
			break;
        case JposConst.JPOS_CH_INTERACTIVE:
        	//open the interactive check dialog
            iahealthdlg.setTitle( "SmartCard Device Health Check Dialog" );
	   		// The result is read from the dialog's buttonPressed right after setVisible: "OK"
	   		// gives the success text, and any other value gives the failure text.
	   		iahealthdlg.setVisible(true);

	   		if(iahealthdlg.buttonPressed.equals("OK"))
				this.checkHealthText = "Inter Active Hcheck: Successful";
			else
				this.checkHealthText = "Inter Active Hcheck: Failed";
			break;		
          default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"the specified level is not supported by device service");
		}
	}


	public void claim(int timeout) throws JposException 
	{
        MsgLog.write("(CherrySmartCardService::claim) entering!, this=" + this);
        MsgLog.write("(CherrySmartCardService::claim) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
        MsgLog.write("(CherrySmartCardService::claim) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
        MsgLog.write("(CherrySmartCardService::claim) New value for timeout =" + timeout);
        
        // The claim is static, so this instance's open is checked first and then whether any
        // instance already holds the claim.
        if (this.opened == false)
        {
        	throw new JposException(JposConst.JPOS_E_CLOSED,"device not opened");
        }
        
        if (claimed)
        {
           throw new JposException(JposConst.JPOS_E_CLAIMED,"Device is already claimed");
        }
        
        //Check if timeout is equal to -1. If it is set, we have to block.
        if (timeout == JposConst.JPOS_FOREVER)
        {
        	// Poll until the reader shows up
			while (!claimed)
			{
				// Reached only for JPOS_FOREVER: polls the reader list every 100 ms until
				// DeviceName appears. Afterwards execution falls through to the timed loop below,
				// which exits after one pass because claimed is already true, and then starts the
				// watcher.
				try
				{
			        String[] szReaders = m_Context.ListReaders();
			        for( int i = 0; i < szReaders.length; i++ )
			        {
			        	if( szReaders[i].compareToIgnoreCase( m_szDeviceName ) == 0 )
			        	{
			        		claimed = true;
			        		MsgLog.write("(CherrySmartCardService::claim) Successful");
		      				MsgLog.write("(CherrySmartCardService::claim) leaving!");
					
		      				// Leaves only the for loop; the enclosing while ends because claimed
		      				// is now true.
		      				break;
			        	}
			        }
				}
				catch (Exception e) 
				{
					MsgLog.write("Exeption while PCSC List Readers!");
					throw new JposException( JposConst.JPOS_E_ILLEGAL, "Error: Reader not available" );
				}
	        	
				// Wait a little bit before checking again
				try {	Thread.sleep(100); } 
				catch (Exception e) { }
			}
        }
        
        //Negative time outs other than -1 are invalid
        else if (timeout <= 0 && timeout != 0)
        {
        	// JPOS_FOREVER is handled above, so only values below -1 arrive here, and they are
        	// rejected.
        	if (timeout < -1)
        	{
        		MsgLog.write("(CherrySmartCardService::claim) we are going to throw an exception, because an invalid time out was specified");
				throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid time out specified");
        	}
        	
        	MsgLog.write("(CherrySmartCardService::claim) leaving!, this=" + this);
        	return;
        }
        
		/********* Time out is equal or greater zero. **************************/

        Date date = new Date();
        // The timed loop runs at least once, so a timeout of 0 checks the reader list exactly
        // once. With a timeout of 300 it keeps listing readers without pausing until one matches
        // or 300 ms have passed since this start time.
        long StartTime = date.getTime();
        
        Date CurDate = new Date();
        long diffTime = 0;
        
        long CurTime = 0;
        
        MsgLog.write("StartTime " + StartTime);
        do 
		{
			try	
			{
				String[] szReaders = m_Context.ListReaders();
		        for( int i = 0; i < szReaders.length; i++ )
		        {
		        	if( szReaders[i].compareToIgnoreCase( m_szDeviceName ) == 0 )
		        	{
		        		claimed = true;
		        		break;
		        	}
		        }

			}
			catch (Exception e) 
			{
				MsgLog.write("Exeption while PCSC List Readers!");
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Error: Reader not available" );
			}

			// Get the current time
			CurDate = new Date();
			CurTime = CurDate.getTime();
			// Calculate the difference between the commands received
			// time and the current time
			diffTime = CurTime - StartTime;

		} while (!(diffTime >= timeout || claimed));
		
		// The loop ends when diffTime >= timeout or the reader was found; for example, no match
		// after 310 ms with a timeout of 300 leaves claimed false.
		MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);
		
		//Check if the device was claimed. 
		 if( claimed == false)
		 {
			// The reader never showed up in the list within the timeout, so the claim fails with
			// JPOS_E_TIMEOUT.
			throw new JposException(JposConst.JPOS_E_TIMEOUT,"another device has claimed");
		 }
		  
		 MsgLog.write("(CherrySmartCardService::claim) leaving!");
		 try
		 {
			// Each successful claim starts a new watcher thread; release stops it again.
			m_CardInfo = new CardInfoThread();
			m_CardInfo.start();
		 }
		 catch( Exception e ) { e.printStackTrace(); }

	}

	/**
	 * Does nothing; already queued events stay in eventQueue.
	 */
	public void clearInput() throws JposException 
	{
	}

	public void clearInputProperties() throws JposException 
	{
	}

	public void clearOutput() throws JposException 
	{
	}

	public void close() throws JposException
	{
		try
        {
			// Thrown here and passed on unchanged by the JposException handler below; any other
			// Exception becomes JPOS_E_FAILURE.
			if ( opened == false)
     	    {
     	       throw new JposException(JposConst.JPOS_E_ILLEGAL,"Device was not opened");
     	    }
			
			MsgLog.write("(CherrySmartCardService::close) entering!, this=" + this);
            MsgLog.write("(CherrySmartCardService::close) deviceEnabled = " + deviceEnabled);
            MsgLog.write("(CherrySmartCardService::close) freezeEvents = " + freezeEvents + ", claimed = " + claimed);

        	synchronized (this)
			{
				// Queued events are dropped, so nothing still pending reaches the callbacks after
				// close.
				eventQueue.clear();
			}
			if (deviceEnabled)
			{
				deviceEnabled = false;
			}
	        // The dialog is disposed here, but iahealthdlg still refers to it.
	        iahealthdlg.dispose();

			this.state = JposConst.JPOS_S_CLOSED;
			// release stops the watcher, disconnects the card and drops the claim if this instance
			// is open and claimed; only then is the PC/SC context released.
			this.release();
			m_Context.ReleaseContext();
			opened = false;
			// Lets the next open that finds the counter back at zero reset the shared claim flag.
			iOpenRefCounter--;
       }
       catch (JposException e)
       {
       	throw e;
       }
       catch (Exception e)
       {
       	throw new JposException( JposConst.JPOS_E_FAILURE, "Error at close()", e );
       }
       MsgLog.write("(CherrySmartCardService::close) leaving!, this=" + this);
	}

	public void compareFirmwareVersion(String fileName, int[] result)throws JposException 
	{
		// Firmware comparison is not supported; the call always fails.
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	public void directIO(int command, int[] data, Object object)
			throws JposException 
	{
		// Only command 0x01 does anything: one GetStatusChange on a fresh reader state with a
		// one-second timeout, whose result is only logged. data and object are left untouched, and
		// other commands return silently.
		switch( command )
		{
			case 0x01:
			{
				State[] states = new State[1];
				states[0] = new State( m_szDeviceName );
				boolean bTimeout = false;
				try	
				{
					bTimeout = m_Context.GetStatusChange( 1000, states );
					if( bTimeout )
						MsgLog.write( "Timeout occured" );
				}
				catch (Exception e) 
				{
					MsgLog.write( "direct IO Exception " + e.toString() );
				}
			}
		}
	}

	public void endInsertion() throws JposException 
	{
		State state = null;
		// Only valid after a successful beginInsertion.
		if (!m_Insertion )
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "not in insertion mode" );
		
		try
		{
			// A timeout of 0 only samples the reader's present state without waiting.
			state = m_Context.WaitForCard( m_szDeviceName, 0 );
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println( e.toString() );
		}
		
		// The flag is cleared before the result is checked, so insertion mode ends even when the
		// call below throws.
		m_Insertion = false;
		
		
		
		// A null state, from a timeout or an error, counts as no card, just like a state without
		// the PRESENT bit.
		if( state != null )
		{
			System.out.println( state.toString() );

			if( ( state.dwEventState & PCSC.STATE_PRESENT ) == 0 )
				throw new JposException( JposConst.JPOS_E_FAILURE, "No card inserted" );
		}
		else
				throw new JposException( JposConst.JPOS_E_FAILURE, "No card inserted" );
	}

	public void endRemoval() throws JposException 
	{
		State state = null;
		// Only valid after beginRemoval has seen the card leave.
		if (!m_Removal )
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "not in removal state" );
		
		try
		{
			state = m_Context.WaitForCard( m_szDeviceName, 0 );
		}
		catch (Exception e) 
		{
			System.out.println( e.toString() );
		}
		
		// Removal mode ends before the check, so a failure here still allows a new beginRemoval.
		m_Removal = false;
		// A null state passes without an exception; only a card that is present again makes the
		// call fail.
		if( state != null )
		{
			System.out.println( "!!!" + state.toString() );
			if( ( state.dwEventState & PCSC.STATE_PRESENT ) != 0 )
				throw new JposException( JposConst.JPOS_E_FAILURE, "Card present" );
		}
	}

	/**
	 * Only logs and then calls Object.finalize; it releases nothing.
	 */
	protected void finalize() throws java.lang.Throwable
	{
		try
        {
			MsgLog.write("(CherrySmartCardService::finalize) entering!, this=" + this);
        }
        catch (Exception e)
        {
        	MsgLog.write("Exception in finalize() " + e);
        }
        
        MsgLog.write("(CherrySmartCardService::finalize) calling super.finalize()!");
        super.finalize();
        MsgLog.write("(CherrySmartCardService::finalize) leaving!, this=" + this);
	}

	public boolean getCapCardErrorDetection() throws JposException 
	{
		return this.capCardErrorDetection;
	}
	

	public boolean getCapCompareFirmwareVersion() throws JposException 
	{
		return this.capCompareFirmwareVersion;
	}

	public int getCapInterfaceMode() throws JposException {
		return this.capInterfaceMode;
	}
		

	public int getCapIsoEmvMode() throws JposException 
	{
		return this.capIsoEmvMode;
	}

	public int getCapPowerReporting() throws JposException 
	{
		return this.capPowerReporting;
	}

	public int getCapSCPresentSensor() throws JposException 
	{
		return this.capSCPresentSensor;
	}

	public int getCapSCSlots() throws JposException 
	{
		return this.capSCSlots;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		return this.capStatisticsReporting;
	}	


	public int getCapTransmissionProtocol() throws JposException 
	{
		return this.capTransmissionProtocol;
	}

	public boolean getCapUpdateFirmware() throws JposException 
	{
		return this.capUpdateFirmware;
	}

	public boolean getCapUpdateStatistics() throws JposException 
	{
		return this.capUpdateStatistics;
	}
	
	public String getCheckHealthText() throws JposException 
	{
		return this.checkHealthText;
	}

	public boolean getClaimed() throws JposException 
	{
		return claimed;
	}

	public int getDataCount() throws JposException 
	{
		return this.dataCount;
	}

	public boolean getDataEventEnabled() throws JposException 
	{
		return this.dataEventEnabled;
	}

	public boolean getDeviceEnabled() throws JposException
	{
		return this.deviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException 
	{
		return this.deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException 
	{
		
		return this.deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException 
	{
		return this.freezeEvents;
	}	

	public int getInterfaceMode() throws JposException {
		return this.interfaceMode;
	}
	
	public int getIsoEmvMode() throws JposException 
	{
		return this.isoEmvMode;
	}

	public int getOutputID() throws JposException 
	{
		return this.outputID;
	}

	public String getPhysicalDeviceDescription() throws JposException 
	{
		return this.physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException 
	{
		return this.physicalDeviceName;
	}

	public int getPowerNotify() throws JposException 
	{
		return this.powerNotify;
	}

	public int getPowerState() throws JposException 
	{
		// All three guards return JPOS_PS_UNKNOWN. open sets capPowerReporting to JPOS_PR_NONE and
		// no shown code changes it, so after open the first guard decides the result.
		if (this.capPowerReporting == JposConst.JPOS_PR_NONE)
		{
			 return JposConst.JPOS_PS_UNKNOWN;
		}
		
		if (this.powerNotify == JposConst.JPOS_PN_DISABLED)
		{
			 return JposConst.JPOS_PS_UNKNOWN;
		}
		
		if (!this.deviceEnabled)
        {
           return JposConst.JPOS_PS_UNKNOWN;
        }
        
		// Reached only when the guards all pass: it reports offline and also sets the device state
		// to JPOS_S_ERROR as a side effect.
		this.powerState = JposConst.JPOS_PS_OFFLINE;
		this.state = JposConst.JPOS_S_ERROR;

		return this.powerState;
	}

	public int getSCPresentSensor() throws JposException 
	{
		return SCPresentSensor;
	}

	public int getSCSlot() throws JposException 
	{
		return SCSlot;
	}

	public int getState() throws JposException 
	{
		return this.state;
	}
	
	public boolean getTransactionInProgress() throws JposException 
	{
		return this.transactionInProgress;
	}

	public int getTransmissionProtocol() throws JposException 
	{
		return this.transmissionProtocol;
	}

	public void open(String logicalName, EventCallbacks cb)
			throws JposException 
	{
		boolean bIsAvailable = false;
		
        MsgLog.write("(CherrySmartCardService::open) entering!, this=" + this);
        MsgLog.write("(CherrySmartCardService::open) deviceEnabled = " + deviceEnabled);
        MsgLog.write("(CherrySmartCardService::open) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
       	MsgLog.write("(CherrySmartCardService::open) logicalName = " + logicalName);
        MsgLog.write("(CherrySmartCardService::open) iOpenRefCounter = " + iOpenRefCounter);


		// A second open on the same instance is rejected; another instance can still be opened.
		if(opened)
        {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL,"the device was already opened");
        }
        
        // Stored before the context is set up; the callbacks are kept even if open fails
        // afterwards.
        callbackObj = cb;
        
        try
        {
        	// PC/SC user scope; on failure opened stays false and the call fails with code 4.
        	m_Context.EstablishContext( PCSC.SCOPE_USER, null, null );
        	opened = true;
        }
        catch (Exception e) 
        {
        	MsgLog.write("Error during PCSC Establish Context" );
			throw new JposException( 4, "Error duing PCSC Establish Context" );
		}
        
        //Check if device is available
        try
        {
	        String[] szReaders = m_Context.ListReaders();
	        MsgLog.write( "List Readers!" );
	        for( int i = 0; i < szReaders.length; i++ )
	        {
	        	MsgLog.write( "List Readers " + szReaders[i] );
	        	// The reader names are compared with DeviceName ignoring case, so "Reader 0"
	        	// matches "READER 0".
	        	if( szReaders[i].compareToIgnoreCase( m_szDeviceName ) == 0 )
	        	{
	        		bIsAvailable = true;
	        		break;
	        	}
	        }
	        
	        // This JposException is thrown inside the try and caught by the Exception handler
	        // below, so both a missing reader and a ListReaders error release the context, reset
	        // opened and report JPOS_E_NOHARDWARE.
	        if( !bIsAvailable )
	        {
	        	MsgLog.write( "no reader found" );
	        	throw new JposException( JposConst.JPOS_E_NOHARDWARE, "Error: Reader not available" );
	        }
        }
        catch (Exception e) 
        {
        	MsgLog.write("Exeption while PCSC List Readers!" );
        	m_Context.ReleaseContext();
        	opened = false;
			throw new JposException( JposConst.JPOS_E_NOHARDWARE, "Error: Reader not available" );
		}
        

	    // Every successful open resets capabilities and properties to these fixed values,
	    // discarding whatever an earlier session set.
	    this.capCardErrorDetection = false;
	    this.capInterfaceMode = SmartCardRWConst.SC_CMODE_APDU;
	    this.capIsoEmvMode = SmartCardRWConst.SC_CMODE_ISO;
	    this.capSCPresentSensor = 1;
	    this.capSCSlots = 1;
	    this.capTransmissionProtocol = SmartCardRWConst.SC_CTRANS_PROTOCOL_T0 | SmartCardRWConst.SC_CTRANS_PROTOCOL_T1;
	  
	    this.interfaceMode = SmartCardRWConst.SC_MODE_TRANS;
	    this.isoEmvMode = SmartCardRWConst.SC_MODE_ISO;
	    this.SCPresentSensor = 0;
	    this.SCSlot = 1;
	    this.transactionInProgress = false;
	    this.transmissionProtocol = 3;
	    
	    this.capCompareFirmwareVersion = false;
	    this.capPowerReporting = JposConst.JPOS_PR_NONE;
	    this.capStatisticsReporting = false;
	    this.capUpdateFirmware = false;
	    this.capUpdateStatistics = false;
	    // In the reset below, the counter is read before it is incremented: at 0 the shared claim
	    // flag is cleared and the counter becomes 1, and a second open sees 1 and leaves the claim
	    // as it is.
	    this.checkHealthText = "Health Text";
	    // the first open: no other instance holds the claim
	    if (iOpenRefCounter++ == 0)
	    	claimed = false;
	    this.dataCount = 0;
	    this.deviceEnabled = false;
	    this.freezeEvents = false;
	    this.outputID = 0;
	    this.powerNotify = JposConst.JPOS_PN_DISABLED;
	    this.powerState = JposConst.JPOS_PS_UNKNOWN;
	    this.state = JposConst.JPOS_S_IDLE;
	    this.physicalDeviceDescription = "Acme SmartCard Reader-Device";
	    this.physicalDeviceName = "SmartCard Reader/Writer";
	    this.state = JposConst.JPOS_S_IDLE;
	    this.deviceControlDescription = "JPos SmartCard Reader/Writer Compatible Control (c) 2007 Acme Corp";
	    this.deviceControlVersion = SMARTCARD_VERSION;
	    this.deviceServiceDescription = "Acme JPOS SmartCard Device Service Copyright(c) Sample Industries";
	    this.deviceServiceVersion = SMARTCARD_VERSION;
	    this.physicalDeviceDescription = "Acme SmartCard Reader/Writer";
	    this.physicalDeviceName = "SmartCard Reader Writer";
        
        MsgLog.write( "(CherrySmartCardService::open) leaving!, this=" + this);
        
        // The event thread is started once per instance and reused after close and a new open.
        if( EventThread == null )
        {
        	MsgLog.write( "Starting thread: SC EventThread" );
        	EventThread = new Thread( this );
        	// A daemon thread does not keep the JVM alive once all other threads end.
        	EventThread.setDaemon(true);
        	EventThread.start();
    		// The lower priority is set after start, so the thread may already be running at
    		// normal priority for a moment.
    		EventThread.setPriority( Thread.MIN_PRIORITY );
        }
	}

	public void readData(int action, int[] count, String[] data) throws JposException 
	{
		// The shared claim is checked before the enable state.
		if( !claimed )
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device not claimed" );
		if( !deviceEnabled )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Device not enabled" );
		
		switch( action )
		{
			// Returns the text of the last delivered CherryDataEvent and its length in chars, and
			// also turns dataEventEnabled off.
			case SmartCardRWConst.SC_READ_DATA: 
				count[0] = m_ReadData.length();
				data[0] = m_ReadData; 
				dataEventEnabled = false;
				break;
			case SmartCardRWConst.SC_READ_PROGRAM: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
			// data[0] holds the APDU as one char per byte under ISO-8859-1, so a 5-char string
			// becomes a 5-byte APDU. The response bytes are turned back into a string through
			// CherryDataConvert.byte2char, and count[0] gets the byte length.
			case SmartCardRWConst.SC_EXECUTE_AND_READ_DATA: 
			try
			{
				Apdu myApdu = new Apdu( data[0].getBytes( "ISO-8859-1" ) );
				MsgLog.write( "Service recieved data: " + data[0] );
				MsgLog.write( "Service recieved APDU: " +  CherryDataConvert.byte2HexString( data[0].getBytes( "ISO-8859-1" ) ) );
		        if( m_Card != null )
		        {
		        	// state is BUSY only during Transmit; the handler below sets it back to IDLE
		        	// if Transmit throws.
		        	state = JposConst.JPOS_S_BUSY;
		        	byte[] rgResponse = m_Card.Transmit( myApdu );
		        	state = JposConst.JPOS_S_IDLE;
	            
		        	count[0] = rgResponse.length;
		        	char[] cData = CherryDataConvert.byte2char( rgResponse );
					data[0] = new String( cData );
					// Queues a payload-free DataEvent; the response goes back directly through
					// data[0], not through m_ReadData.
					DataEvent de = new DataEvent( this, 0 );
		        	synchronized( eventQueue ) { eventQueue.add( de ); }
		        }
		        else
		        	throw new JposException( JposConst.JPOS_E_FAILURE, "No card" );
		        

			}
			catch (Exception e) 
			{
				// Every failure, including the "No card" case thrown just above, ends up here and
				// is wrapped into JPOS_E_FAILURE.
				System.out.println( "Error at release()" );
				System.out.println( e.toString() );
				state = JposConst.JPOS_S_IDLE;
				throw new JposException( JposConst.JPOS_E_FAILURE, "Error at execute and read data", e );
			}
			break;
			
			case SmartCardRWConst.SC_XML_READ_BLOCK_DATA: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
			// Action codes without a case return silently.
			default : return;
		}

	}

	public void release() throws JposException 
	{
		// Does nothing unless this instance is open and some instance holds the shared claim.
		if( !opened ) return;
        
		if (claimed == false)
        {
			return;
        }
		
		// Thread.stop ends the watcher wherever it is, so a cardPresent running at that moment may
		// not finish.
		if( m_CardInfo != null ) m_CardInfo.stop();
		
		
        try
        {
        	// claimed is cleared only after Disconnect succeeds; if Disconnect throws, the error
        	// is printed and the claim stays set.
        	if( m_Card != null ) m_Card.Disconnect();
			claimed = false;
        }
        catch (Exception e) 
        {
        	System.out.println( "Error at release()" );
			System.out.println( e.toString() );
		}
        
        
	}

	/**
	 * Statistics are not supported, so the call always fails.
	 */
	public void resetStatistics(String statisticsBuffer) throws JposException 
	{
	      MsgLog.write("(CherrySmartCardService::resetStatistics) entering!");
	      //statistics are not supported
	      MsgLog.write("(CherrySmartCardService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
	      throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException 
	{
		  MsgLog.write("(CherrySmartCardService::retrieveStatistics) entering!");
		  //statistics are not supported
		  MsgLog.write("(CherrySmartCardService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		  throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}

	/**
	 * Stored without any checks; data, output-complete and error events that are already queued
	 * are picked up by run's next pass.
	 */
	public void setDataEventEnabled(boolean enabled) throws JposException 
	{
		this.dataEventEnabled = enabled;
	}


	/**
	 * Stored without checking open or claim state and without waking the event thread; queued
	 * events go out on run's next pass.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException 
	{
		this.deviceEnabled = deviceEnabled;
		MsgLog.write("device enabled = " + deviceEnabled);
	}
	

	
	public void setFreezeEvents(boolean freezeEvents) throws JposException 
	{
		// Only requires the device to be open; unlike the message says, the enable state is not
		// checked.
		if (this.opened == false)
        {
           throw new JposException(JposConst.JPOS_E_ILLEGAL,"device must be opened and enabled");
        }
        
        if (this.freezeEvents != freezeEvents)
        {
           this.freezeEvents = freezeEvents;
        }

        // When events are waiting and events are being unfrozen on an enabled device, the event
        // thread's monitor is notified; run also rechecks the queue on its own every 500 ms.
        if (eventQueue.size() != 0 && freezeEvents == false &&
            deviceEnabled && EventThread != null)
        {
        	synchronized( EventThread )
        	{
        		EventThread.notify();
        	}
     	}

        return;
	}
	
	public void setInterfaceMode(int mode) throws JposException 
	{
		interfaceMode = mode;
	}
	
	public void setIsoEmvMode(int mode) throws JposException 
	{
		this.isoEmvMode = mode;
	}
	
	public void setPowerNotify(int powerNotify) throws JposException 
	{
		// Power notification can only be changed while the device is disabled.
		if (deviceEnabled)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"device is in enabled state");
        }
		else
		{
	           //set the Powernotification property
	           if(powerNotify == JposConst.JPOS_PN_ENABLED && this.capPowerReporting == JposConst.JPOS_PR_NONE)
	           {
	                // Asking for notifications is rejected while capPowerReporting is NONE, which
	                // open always sets; disabling is always accepted.
	                throw new JposException(JposConst.JPOS_E_ILLEGAL,"power supply notification is enabled but device does not have power reporting capability");
	           }
	           else
	           {
	                this.powerNotify = powerNotify;
	           }
		}

	}
	
	/**
	 * Stored without range checks even though open reports a single slot.
	 */
	public void setSCSlot(int slot) throws JposException 
	{
		SCSlot = slot;
	}
	
	public void updateFirmware(String sFile) throws JposException 
	{
		// Both branches throw, so firmware updates are never possible.
		if (!this.capUpdateFirmware)
       {
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
       }   
		else
       {
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
       }
		
	}
	
	/**
	 * Statistics are not supported, so the call always fails.
	 */
	public void updateStatistics(String statisticsBuffer) throws JposException 
	{
		 MsgLog.write("(CherrySmartCardService::updateStatistics) entering!");
		 //statistics are not supported
		 MsgLog.write("(CherrySmartCardService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		 throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");
	}
	

  /************Implementation of the Runnable Interface *******************/
            
	/**
	* Used to handle event notification
	*/
	 public synchronized void run()
     {
		 // Event loop of the thread started by open. Each pass scans eventQueue from the front and
		 // fires at most one event, then waits; events that may not be delivered yet stay queued
		 // in order. Status updates need only claimed, enabled and unfrozen; data, output-complete
		 // and error events also need dataEventEnabled. Example: with [DataEvent,
		 // StatusUpdateEvent] queued and data events off, index 0 is skipped and the status update
		 // at index 1 is fired and removed.
		 JposEvent jev;
	     Class cl;
	     	
	        // The method is synchronized on this, so the wait(500) at the end of each pass gives
	        // up the monitor for up to 500 ms, and the loop never ends on its own.
	        for (;;)
	        {    	        	
	            // if events are queued, fire the first one that may be delivered
	            int n = 0;
	    	    while (n < eventQueue.size())
	      	    {
	        		// While the device is not claimed, not enabled, or events are frozen, every
	        		// entry is skipped and nothing is fired.
	        		if (claimed  & deviceEnabled & !freezeEvents)
	       			{
	        	    	jev = eventQueue.get( n );
	        	        cl = ((Object)jev).getClass();
	        	            
	           	        // Status, output-complete and error events are matched by simple class
	           	        // name; data events use instanceof so CherryDataEvent is included.
	           	        if(cl.getSimpleName().equals("StatusUpdateEvent"))
	           	        {
	           	        	callbackObj.fireStatusUpdateEvent( ( StatusUpdateEvent )jev );
	                        // After firing, the event is removed and the scan stops until the next
	                        // pass.
	                        eventQueue.removeElementAt(n);
	                        break;
	           	        }
	           	        else if(jev instanceof DataEvent)
	           	        {
	           	        	// Left in the queue until the application sets dataEventEnabled again.
	           	        	if (!dataEventEnabled) { n++; continue; }
	           	        	// Only a CherryDataEvent updates m_ReadData; plain DataEvents from the
	           	        	// watcher and readData leave it as it was.
	           	        	if (jev instanceof CherryDataEvent) m_ReadData = ( (CherryDataEvent)jev ).getM_Data();
	           	        	// Cleared before firing, so each data event needs a new
	           	        	// setDataEventEnabled(true) before the next one can go out.
	           	        	dataEventEnabled = false;
	           	        	callbackObj.fireDataEvent( ( DataEvent )jev );
	                        eventQueue.removeElementAt( n );
	                        break;
	           	        }
	           	        else if(cl.getSimpleName().equals("OutputCompleteEvent"))
	           	        {
	           	        	OutputCompleteEvent oce = ( OutputCompleteEvent )jev;
	           	        
	            			// Also gated on dataEventEnabled, but unlike data and error events it
	            			// leaves the flag set.
	            			if (!dataEventEnabled) { n++; continue; }
	            	        	callbackObj.fireOutputCompleteEvent( oce );
	                           	eventQueue.removeElementAt(n);
	                           	break;
	           	        }
	           	        else if( cl.getSimpleName().equals( "ErrorEvent" ) )
	           	        {
	           	        	ErrorEvent ee = ( ErrorEvent )jev;
	            			// An error event is held back until data events are enabled, and turns
	            			// them off again once fired.
	            			if (!dataEventEnabled) { n++; continue; }
	            			callbackObj.fireErrorEvent( ee );
	            			eventQueue.removeElementAt( n );
	            			dataEventEnabled = false;
	            			break;
	           	        }
					}
	           	        
	           	    // Try next event
					n++;
			   	 }
				 
				 //Wait until the next event 
				 try 
				 	{ wait(500); }
				 catch (InterruptedException e)
				 	{
				    }


		}
     }
	 
	 public void writeData(int action, int count, String data) throws JposException 
	 {
			if( !claimed )
				throw new JposException(JposConst.JPOS_E_CLAIMED, "Device not claimed" );
			if( !deviceEnabled )
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Device not enabled" );
			
	 		// SC_EXECUTE_DATA and SC_RESET do work, the other listed actions throw, and any other
	 		// value returns silently because there is no default case.
	 		switch( action )
			{
	 			case SmartCardRWConst.SC_STORE_DATA: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
	 			case SmartCardRWConst.SC_STORE_PROGRAM: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
				case SmartCardRWConst.SC_EXECUTE_DATA: 
				try
				{
					// The string is turned into bytes one char per byte under ISO-8859-1, the same
					// encoding readData uses.
					Apdu myApdu = new Apdu( data.getBytes( "ISO-8859-1" ) );
					MsgLog.write( "Service recieved data: " + data );
					MsgLog.write( "Service recieved APDU: " +  CherryDataConvert.byte2HexString( data.getBytes( "ISO-8859-1" ) ) );
			        {
			        	// state goes back to IDLE only after a successful Transmit; on any failure
			        	// the handler below leaves it at ERROR.
			        	state = JposConst.JPOS_S_BUSY;
			        	byte[] rgResponse = m_Card.Transmit( myApdu );
			        	
			        	// outputID is post-incremented: the first transfer reports ID 0 and leaves
			        	// the counter at 1.
			        	JposEvent jev = new OutputCompleteEvent(this, outputID++);
	                    synchronized(eventQueue) { eventQueue.add(jev); }
						state = JposConst.JPOS_S_IDLE;
		            
						// Queued after the OutputCompleteEvent, so run fires the completion first,
						// and because that does not clear dataEventEnabled, the response can
						// follow on a later pass.
						CherryDataEvent ev = new CherryDataEvent( this, 0 );
			        	ev.setM_count( rgResponse.length );
			        	char[] cData = CherryDataConvert.byte2char( rgResponse );
						ev.setM_Data( new String( cData ) );
			        	synchronized( eventQueue ) { eventQueue.add( ev ); }
			            
			        }
				}
				catch (Exception e) 
				{
					// Failures, including a null m_Card, are not thrown to the caller; an
					// ErrorEvent is queued instead for run to deliver once data events are
					// enabled.
					state = JposConst.JPOS_S_ERROR;
					ErrorEvent jev = new ErrorEvent( this, JposConst.JPOS_E_ILLEGAL, 0, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR );
	        		eventQueue.add( jev );
	        		MsgLog.write( "Fehler bei writeData SC_EXECUTE DATA\n" );
	        		MsgLog.write( e.toString() );
	        		e.printStackTrace();
				}
				break;
				case SmartCardRWConst.SC_XML_BLOCK_DATA: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
				case SmartCardRWConst.SC_SECURITY_FUSE: throw new JposException(JposConst.JPOS_E_ILLEGAL,"Not Implemented" );
				case SmartCardRWConst.SC_RESET: 
				try 
				{
					// Reconnects for exclusive use with any protocol and resets the card; errors
					// are only logged, and the caller gets no exception.
					m_Card.Reconnect( PCSC.SHARE_EXCLUSIVE, PCSC.PROTOCOL_ANY, PCSC.RESET_CARD );
				} 
				catch (Exception e) 
				{
					MsgLog.write( "Fehler bei writeData SC_RESET\n" );
	        		MsgLog.write( e.toString() );
				}
				break;
	 		}
	 }


	/**
	 * Does nothing; cleanup happens in close and release.
	 */
	public void deleteInstance() throws JposException {
	}


	public String getDeviceControlDescription() {
		return this.deviceControlDescription;
	}


	public int getDeviceControlVersion() {
		return this.deviceControlVersion;
	}
	
	
}
