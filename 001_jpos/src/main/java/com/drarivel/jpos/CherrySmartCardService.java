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

/**
 * JPOS Service for SmartCard Project
 * 
 */
public class CherrySmartCardService implements SmartCardRWService110, Runnable
{
	/** Version of this service */
	final static int SMARTCARD_VERSION = 1010001;

	/**
	 * The data event used in this Service
	 * 
	 */
	protected static class CherryDataEvent extends jpos.events.DataEvent
	{

		private static final long serialVersionUID = 1L;
		
		/**
		 * @param cherrySmartCardService
		 * @param source
		 * @param aStatus
		 */
		public CherryDataEvent(CherrySmartCardService cherrySmartCardService, Object source, int aStatus)
		{
			super(source, aStatus);
			service = cherrySmartCardService;
		}

		/**
		 * Get the data count
		 * 
		 * @return The data count
		 */
		public int getM_count()
		{
			return m_count;
		}

		/**
		 * Set the data count
		 * 
		 * @param m_count
		 *            The data count
		 */
		public void setM_count(int m_count)
		{
			this.m_count = m_count;
		}

		/**
		 * Get the data
		 * 
		 * @return The data
		 */
		public String getM_Data()
		{
			return m_Data;
		}

		/**
		 * Set the data
		 * 
		 * @param m_Data
		 *            The data
		 */
		public void setM_Data(String m_Data)
		{
			this.m_Data = m_Data;
		}

		/** The data count */
		protected int m_count;

		/** The data to input */
		protected String m_Data;

		/** The owning service */
		private final CherrySmartCardService service;
	};

	/**
	 * Class which is used to catch for the changes of the card
	 * 
	 */
	protected static class CardInfoThread extends Thread
	{

		/**
		 * @param cherrySmartCardService
		 */
		public CardInfoThread(CherrySmartCardService cherrySmartCardService)
		{
			service = cherrySmartCardService;

			// The watcher waits at most 200 ms per status call and pauses 50 ms between calls.
			nTimeout = 200;
			m_State = new com.linuxnet.jpcsc.State[1];
			m_State[0] = new com.linuxnet.jpcsc.State(service.m_szDeviceName);
		}

		/**
		 * This runnable method will just check all the time if there are some
		 * changes at card readers. If there are some changes, the event method
		 * will be called.
		 */
		public void run()
		{
			boolean bTimedOut = false;
			// The loop has no exit condition of its own. While there is no context, it checks
			// again every second.
			while (true)
			{
				if (service.m_Context != null)
				{
					try
					{
						// Returns true when the 200 ms wait ends without a change. Only a real
						// change falls through to the present/absent handling below.
						bTimedOut = service.m_Context.GetStatusChange(nTimeout, m_State);
					} catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							// After a PC/SC error the thread waits one second, so a failing reader
							// is not polled in a tight loop.
							Thread.sleep(1000);
						} catch (InterruptedException e2)
						{ /* NOP */
						}
						continue;
					}

					if (!bTimedOut)
					{
						// The lock on the EventThread object is held here because cardPresent and
						// cardAbsent call notify() on it, and notify() throws
						// IllegalMonitorStateException unless that monitor is held.
						synchronized (service.EventThread)
						{
							MsgLog.write("SCRW -> CardState = " + m_State[0].dwEventState);

							if ((m_State[0].dwEventState & PCSC.STATE_PRESENT) == PCSC.STATE_PRESENT)
								cardPresent();
							else
								cardAbsent();

							// PC/SC reports a change relative to dwCurrentState, so the state just
							// handled becomes the new baseline. Without this copy, every following
							// GetStatusChange would return at once with the same state, and the
							// card events would repeat without end.
							m_State[0].dwCurrentState = m_State[0].dwEventState;
						}
					}
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{ /* NOP */
					}
				} else
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{ /* NOP */
					}
				}
			}
		}

		/**
		 * Method will be called when there is a card present at the card
		 * reader.
		 */
		private void cardPresent()
		{
			// Status events are queued only while the device is enabled. The reconnect below
			// happens either way.
			if ((service.deviceEnabled))
			{
				MsgLog.write("CardInfoThread: Card Present");

				StatusUpdateEvent ev = new StatusUpdateEvent(this, 2); // card present
				service.eventQueue.add(ev);
				service.EventThread.notify();
			}

			try
			{
				// the card taken out before: its connection is let go
				if (service.m_Card != null)
					service.m_Card.Disconnect();
			} catch (Exception e)
			{
				MsgLog.write("CardInfoThread: " + e);
			}

			try
			{
				// The connection is shared and accepts either T0 or T1. A failure is only printed,
				// which leaves m_Card null.
				service.m_Card = service.m_Context.Connect(service.m_szDeviceName, PCSC.SHARE_SHARED, PCSC.PROTOCOL_T0 | PCSC.PROTOCOL_T1);
				DataEvent de = new DataEvent(this, 0);
				synchronized (service.eventQueue)
				{
					service.eventQueue.add(de);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Method will be called when there is no card at the card reader.
		 */
		private void cardAbsent()
		{
			if ((service.deviceEnabled))
			{
				MsgLog.write("CardInfoThread: Card Absent");
				StatusUpdateEvent ev = new StatusUpdateEvent(this, 1); // no card
				service.eventQueue.add(ev);
				service.EventThread.notify();
			}
		}

		/** The timeout. */
		private final int nTimeout;

		/** The smartcard states. */
		private com.linuxnet.jpcsc.State[] m_State;

		/** The owning service. */
		private final CherrySmartCardService service;
	}

	/** The reference counter. */
	private static int iOpenRefCounter = 0;

	/** current claimed state. */
	private static boolean claimed;

	/** Event queue. */
	private Vector eventQueue;

	/** The event callback object. */
	private EventCallbacks callbackObj;

	/** The object to observe the changes of the card reader. */
	private CardInfoThread m_CardInfo;

	/** The pcsc context */
	private Context m_Context;

	/** The card to communicate with */
	private Card m_Card = null;

	/** Set to true by beginInsertion, false by endInsertion. */
	private boolean m_Insertion = false;

	/** Set to true by beginRemoval, false by endRemoval. */
	private boolean m_Removal = false;

	/** The thread that fires the events. */
	private Thread EventThread = null;

	/** The health dialog when health check occurs. */
	private InterActiveHealthDialog iahealthdlg;

	/** Is device open? */
	private boolean opened = false;

	/**
	 * Path to the pcsc library. This property will only be used if property
	 * LibName is set to NULL
	 */
	private String m_szLibPath = "NULL";

	/**
	 * Name of the pcsc library. If you do not set this property, then property
	 * LibPath will be used.
	 */
	private String m_szLibName = "NULL";

	/** Name of the smartcard reader. */
	private String m_szDeviceName = "NULL";

	/** Whether compareFirmwareVersion is supported. */
	private boolean capCompareFirmwareVersion;
	
	/** Power reporting capability of the device. */
	private int capPowerReporting;

	/**
	 * A boolean value indicating whether the device can set and reset
	 * device-level statistics.
	 */
	private boolean capStatisticsReporting;

	/** Whether the updateFirmware method can be used. */
	private boolean capUpdateFirmware;

	/** Whether the updateStatistics method can be used. */
	private boolean capUpdateStatistics;

	/** Data of the health check text. */
	private String checkHealthText;

	/** Number of bytes received from the smart card. */
	private int dataCount;

	/** Data event enabling. */
	private boolean dataEventEnabled;

	/** Device enabling. */
	private boolean deviceEnabled;

	/** The description of the Device Service. */
	private String deviceServiceDescription;

	/** The release of the Device Service. */
	private int deviceServiceVersion = SMARTCARD_VERSION;

	/** freeze events. */
	private boolean freezeEvents;

	/** The interface mode of the selected slot. */
	private int interfaceMode;

	/** The ISO or EMV protocol to use with a chip card on the connected slot. */
	private int isoEmvMode;

	/** Power notification setting. */
	private int powerNotify;

	/** The device's current power state. */
	private int powerState;

	/**
	 * state property of the referenced service instance
	 * 
	 * A UnifiedPOS Service can be in one of the following states: JPOS_S_CLOSED
	 * JPOS_S_IDLE JPOS_S_BUSY JPOS_S_ERROR
	 * 
	 * A device in the JPOS_S_CLOSED state is closed. A device in the
	 * JPOS_S_IDLE state can be claimed or released. A device in the
	 * JPOS_S_BUSY state performs an asynchronous method for the current
	 * instance. A device in the JPOS_S_ERROR state is: faulted, offline, or off
	 * power.
	 */
	private int state;

	/** Output ID */
	private int outputID;

	/** This property returns a human-readable text description of the
	 * Physical Device. */
	private String physicalDeviceDescription;

	/** This property returns a human-readable name of the
	 * Physical Device. */
	private String physicalDeviceName;

	// Smart card specific properties
	/** A boolean value indicating whether the device can report smart card errors to the application. */
	private boolean capCardErrorDetection;

	/** The interface modes supported by the device slot. */
	private int capInterfaceMode;

	/** The supported ISO / EMV modes. */
	private int capIsoEmvMode;

	/** The capability of the device to sense whether a card is present. */
	private int capSCPresentSensor;

	/** The number of card reader's slots. */
	private int capSCSlots;

	/** The transmission protocols supported by the device slot. */
	private int capTransmissionProtocol;

	/** The state of the smart card present sensor for the selected slot. */
	private int SCPresentSensor;

	/**
	 * This property returns a boolean value that indicates whether a smart card
	 * transaction is currently in progress.
	 */
	private boolean transactionInProgress;

	/** The transmission protocol of the selected slot. */
	private int transmissionProtocol;

	/** The selected slot. */
	private int SCSlot;

	/** Data returned by readData. */
	private String m_ReadData = "";

	/**
	 * Creates the service from its configuration entry and loads the PCSC
	 * library.
	 * 
	 * @param matchEntry
	 */
	public CherrySmartCardService(JposEntry matchEntry) throws JposException
	{
		try
		{
			outputID = 0;

			if (matchEntry.hasPropertyWithName("Debug"))
			{
				MsgLog.write("Property Debug Found");
				String tempStr = (String) matchEntry.getPropertyValue("Debug");
				MsgLog.write("Debug = " + tempStr);

				// Only "true", in any case, enables debugging. Any other value leaves
				// MsgLog.fDebug as it was.
				if (tempStr.equalsIgnoreCase("true"))
				{
					MsgLog.fDebug = true;
					MsgLog.write("Debug is enabled");
				}
			}

			if (matchEntry.hasPropertyWithName("LibPath"))
			{
				MsgLog.write("Property LibPath Found");
				m_szLibPath = (String) matchEntry.getPropertyValue("LibPath");
				MsgLog.write("LibPath = " + m_szLibPath);
			}

			if (matchEntry.hasPropertyWithName("LibName"))
			{
				MsgLog.write("Property LibName Found");
				m_szLibName = (String) matchEntry.getPropertyValue("LibName");
				MsgLog.write("LibName = " + m_szLibName);
			}

			if (matchEntry.hasPropertyWithName("DeviceName"))
			{
				MsgLog.write("Property DeviceName Found");
				m_szDeviceName = (String) matchEntry.getPropertyValue("DeviceName");
				MsgLog.write("m_szDeviceName = " + m_szDeviceName);
			}
			eventQueue = new Vector();

			if (0 == iOpenRefCounter)
			{
				/* Initialization of some class-related stuff */
			}

			/* create the interactive health check dialog */
			iahealthdlg = new InterActiveHealthDialog();
			iahealthdlg.updateTextArea("Interactive Health Dialog:");
			iahealthdlg.updateTextArea("==============");

			/* Load PCSC library */

			if (m_szLibName.equalsIgnoreCase("NULL") == true)
			{
				MsgLog.write("Loading library " + m_szLibPath);
				// When LibName is "NULL", LibPath must be a full file path. Otherwise
				// System.loadLibrary maps the name to the platform's file name. A library that
				// cannot be loaded raises an Error, which the catch below does not turn into a
				// JposException.
				System.load(m_szLibPath);
			} else
			{
				MsgLog.write("Loading library " + m_szLibName);
				System.loadLibrary(m_szLibName);
				MsgLog.write("Library loaded" + m_szLibName);
			}

			/* Create new PCSC context */
			m_Context = new Context();

		} catch (Exception e)
		{
			MsgLog.write("Exception in ctor of CherryKeylockService" + e);
			// Any exception during setup, including a property value that is not a String, ends
			// here as JPOS_E_NOSERVICE.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "SmartCard service could not be created", e);
		}
	}

	/**
	 * Waits up to nTimeout milliseconds for a card to be inserted. A negative
	 * timeout waits forever.
	 */
	public void beginInsertion(int nTimeout) throws JposException
	{
		MsgLog.write("beginInsertion " + "nTimeOut=" + nTimeout);
		State state = null;

		// Check open, claimed and enable state
		if (!(opened & claimed & deviceEnabled))
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "not opened / claimed / enabled");
		}

		if (nTimeout < 0)
		{
			nTimeout = PCSC.INFINITE;
		}

		if (m_Insertion == false)
		{
			// The flag is set before the wait so that a second call during the wait fails with
			// JPOS_E_BUSY.
			m_Insertion = true;

			try
			{
				state = m_Context.WaitForCard(m_szDeviceName, nTimeout);
			} catch (Exception e)
			{
				m_Insertion = false;
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "PCSC Error");
			}

			// Whether or not the card is reported present, insertion mode stays on, and
			// endInsertion must be called to leave it.
			if (state != null)
			{
				if ((state.dwEventState & PCSC.STATE_PRESENT) != 0)
				{
					return;
				} else
				{
					return;
				}
			} else
			{
				m_Insertion = false;
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout");
			}
		} else
		{
			throw new JposException(JposConst.JPOS_E_BUSY, "Already in insertion mode");
		}
	}

	/**
	 * Blocks until the card has been removed or the timeout expires. A
	 * negative timeout waits forever.
	 */
	public void beginRemoval(int nTimeout) throws JposException
	{
		State[] states;
		boolean bTimeout = false;
		boolean bRemoved = false;
		states = new State[1];
		states[0] = new State(m_szDeviceName);

		if (!(opened & claimed & deviceEnabled))
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "NOT O/C/E");
		}

		if (nTimeout < 0)
		{
			nTimeout = PCSC.INFINITE;
		}

		if (m_Removal == false)
		{
			m_Removal = true;

			// The timeout is applied to each wait, not to the whole call. A change that leaves the
			// card present starts a new full wait.
			do
			{
				try
				{
					bTimeout = m_Context.GetStatusChange(nTimeout, states);
				} catch (Exception e)
				{
					e.printStackTrace();
					m_Removal = false;
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "PCSC Error");
				}
				// Once the card is absent, removal mode stays on until endRemoval is called.
				if ((states[0].dwEventState & PCSC.STATE_PRESENT) == 0)
				{
					bRemoved = true;
					break;
				} else if (bTimeout)
				{
					m_Removal = false;
					throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout");
				}
				// The state just seen becomes the baseline, so the next wait blocks until
				// something changes.
				states[0].dwCurrentState = states[0].dwEventState;
			} while (!bRemoved);
		} else
		{
			throw new JposException(JposConst.JPOS_E_BUSY, "Already in removal mode");
		}
		return;
	}

	// ############################################################################
	// - Implementation of the UnifiedPOS jpos.services.SmartCardRWService110
	// Interface.
	// ############################################################################
	/**
	 * Checks the health of the device. The result of this command is returned
	 * in CheckHealthText.
	 */
	@Override
	public void checkHealth(int level) throws JposException
	{
		if (!(deviceEnabled))
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be enabled before checking health");
		}

		switch (level)
		{
		case JposConst.JPOS_CH_INTERNAL: // Basic Health Check
			checkHealthText = "Internal Hcheck: Successful";
			break;
		case JposConst.JPOS_CH_INTERACTIVE: // Extended Health Check + dialog

			iahealthdlg.setTitle("SmartCard Device Health Check Dialog");
			iahealthdlg.setVisible(true);
			// The result is read from buttonPressed as soon as setVisible returns.
			if (iahealthdlg.buttonPressed.equals("OK"))
				checkHealthText = "Inter Active Hcheck: Successful";
			else
				checkHealthText = "Inter Active Hcheck: Failed";
			break;

		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "the specified level is not supported by device service");
		}

	}

	/**
	 * Obtains exclusive access to the device & card.
	 */
	@Override
	public void claim(int timeout) throws JposException
	{
		MsgLog.write("(CherrySmartCardService::claim) entering!, this=" + this);
		MsgLog.write("(CherrySmartCardService::claim) deviceEnabled = " + deviceEnabled + ", dataEventEnabled = " + dataEventEnabled);
		MsgLog.write("(CherrySmartCardService::claim) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
		MsgLog.write("(CherrySmartCardService::claim) New value for timeout =" + timeout);

		if (!opened)
			throw new JposException(JposConst.JPOS_E_CLOSED, "device not opened");

		if (claimed) // we're already claimed...
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is already claimed");
		}

		if (timeout == JposConst.JPOS_FOREVER)
		{
			while (!claimed)
			{
				try
				{
					String[] szReaders = m_Context.ListReaders();
					for (int i = 0; i < szReaders.length; i++)
					{
						if (szReaders[i].compareToIgnoreCase(m_szDeviceName) == 0)
						{
							claimed = true;
							MsgLog.write("(CherrySmartCardService::claim) Successful");
							MsgLog.write("(CherrySmartCardService::claim) leaving!");
							break;
						}
					}
				} catch (Exception e)
				{
					MsgLog.write("Exeption while PCSC List Readers!");
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Error: Reader not available");
				}

				try
				{
					Thread.sleep(100);
				} catch (Exception e)
				{
				}

			}
		} else if (timeout <= 0 && timeout != JposConst.JPOS_FOREVER && timeout != JposConst.JPOS_SUCCESS)
		{
			// Only timeouts of -2 and below reach this branch. A timeout of 0 skips it and gets
			// exactly one look at the reader list in the loop below.
			if (timeout < JposConst.JPOS_FOREVER)
			{
				MsgLog
						.write("(CherrySmartCardService::claim) we are going to throw an exception, because an invalid time out was specified");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid time out specified");
			}

			MsgLog.write("(CherrySmartCardService::claim) leaving!, this=" + this);
			return;
		}
		// This point is also reached after the JPOS_FOREVER loop. In that case the reader list is
		// read once more and the card thread is started like any other successful claim.
		Date date = new Date();
		long StartTime = date.getTime();
		Date CurDate = new Date();
		long diffTime = 0;
		long CurTime = 0;

		MsgLog.write("StartTime " + StartTime);

		// The reader list is read again and again, with no pause, until the reader appears or the
		// time runs out. For example, a timeout of 1000 keeps trying for about one second.
		do
		{
			try
			{
				String[] szReaders = m_Context.ListReaders();
				for (int i = 0; i < szReaders.length; i++)
				{
					if (szReaders[i].compareToIgnoreCase(m_szDeviceName) == 0)
					{
						claimed = true;
						break;
					}
				}
			} catch (Exception e)
			{
				MsgLog.write("Exeption while PCSC List Readers!");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Error: Reader not available");
			}

			CurDate = new Date();
			CurTime = CurDate.getTime();
			diffTime = CurTime - StartTime;
		} while ((diffTime < timeout) && (!claimed));

		MsgLog.write("CurTime = " + CurTime + " diffTime = " + diffTime);

		if (!claimed)
			throw new JposException(JposConst.JPOS_E_TIMEOUT, "another device has claimed");

		MsgLog.write("(CherrySmartCardService::claim) leaving!");

		try
		{
			// The card watcher starts only after a successful claim. Its constructor builds its
			// reader state from m_szDeviceName.
			m_CardInfo = new CardInfoThread(this);
			m_CardInfo.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/** Has no effect in this service. */
	@Override
	public void clearInput() throws JposException
	{
	}

	/** Has no effect in this service. */
	@Override
	public void clearInputProperties() throws JposException
	{

	}

	@Override
	public void clearOutput() throws JposException
	{

	}

	/** Closes the device. */
	@Override
	public void close() throws JposException
	{
		try
		{
			if (!opened)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device was not opened");

			MsgLog.write("(CherrySmartCardService::close) entering!, this=" + this);
			MsgLog.write("(CherrySmartCardService::close) deviceEnabled = " + deviceEnabled);
			MsgLog.write("(CherrySmartCardService::close) freezeEvents = " + freezeEvents + ", claimed = " + claimed);

			synchronized (this)
			{
				eventQueue.clear();
			}

			if (deviceEnabled)
				deviceEnabled = false;

			state = JposConst.JPOS_S_CLOSED;

			// The card is disconnected through release() before its PC/SC context is released.
			this.release();
			m_Context.ReleaseContext();
			opened = false;
			// This counter is paired with the increment in open. Because it is static, it counts
			// opens across all instances.
			iOpenRefCounter--;
		} catch (JposException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Error at close()", e);
		}
		MsgLog.write("(CherrySmartCardService::close) leaving!, this=" + this);
		return;
	}

	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	/**
	 * Executes a manufacturer/driver-specific IO operation.
	 */
	@Override
	public void directIO(int command, int[] data, Object object) throws JposException
	{
		State[] states = { null };
		boolean timeout = false;

		switch (command)
		{
		case 1: // wait for a reader state change

			states[0] = new State(m_szDeviceName);
			try
			{
				// This waits up to 1000 ms for a change of the configured reader. The result is
				// only logged, and commands other than 1 are ignored.
				timeout = m_Context.GetStatusChange(1000, states);

				if (timeout)
					MsgLog.write("Timeout occured");
			} catch (Exception e)
			{
				MsgLog.write("direct IO Exception " + e.toString());
			}
			break;
		}
	}

	/**
	 * Ends insertion mode and checks that a card is present.
	 */
	@Override
	public void endInsertion() throws JposException
	{
		State state = null;

		if (!m_Insertion)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "not in insertion mode");
		}
		try
		{
			// A timeout of 0 makes this an immediate check of the reader.
			state = m_Context.WaitForCard(m_szDeviceName, 0);
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.toString());
		}

		// Insertion mode ends even if the check below fails.
		m_Insertion = false;

		if (state != null)
		{
			System.out.println(state.toString());
			if ((state.dwEventState & PCSC.STATE_PRESENT) == 0)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "No card inserted");
			}
		} else
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "No card inserted");
		}
	}

	/**
	 * Ends removal mode and checks that no card is present.
	 */
	@Override
	public void endRemoval() throws JposException
	{
		State state = null;

		if (!m_Removal)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "not in removal state");
		}

		try
		{
			state = m_Context.WaitForCard(m_szDeviceName, 0);
		} catch (Exception e)
		{
			System.out.println(e.toString());
		}

		m_Removal = false;

		// A failed WaitForCard leaves state null, and this method then returns without error.
		if (state != null)
		{
			System.out.println("!!!" + state.toString());
			if ((state.dwEventState & PCSC.STATE_PRESENT) != 0)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "Card present");
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			MsgLog.write("(CherrySmartCardService::finalize) entering!, this=" + this);
		} catch (Exception e)
		{
			MsgLog.write("Exception in finalize() " + e);
		}
		MsgLog.write("(CherrySmartCardService::finalize) calling super.finalize()!");
		super.finalize();
		MsgLog.write("(CherrySmartCardService::finalize) leaving!, this=" + this);
	}

	@Override
	public boolean getCapCardErrorDetection() throws JposException
	{
		return capCardErrorDetection;
	}

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		return capCompareFirmwareVersion;
	}

	@Override
	public int getCapInterfaceMode() throws JposException
	{
		return capInterfaceMode;
	}

	@Override
	public int getCapIsoEmvMode() throws JposException
	{
		return capIsoEmvMode;
	}

	@Override
	public int getCapPowerReporting() throws JposException
	{
		return capPowerReporting;
	}

	@Override
	public int getCapSCPresentSensor() throws JposException
	{
		return capSCPresentSensor;
	}

	@Override
	public int getCapSCSlots() throws JposException
	{
		return capSCSlots;
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException
	{
		return capStatisticsReporting;
	}

	@Override
	public int getCapTransmissionProtocol() throws JposException
	{
		return capTransmissionProtocol;
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException
	{
		return capUpdateFirmware;
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException
	{
		return capUpdateStatistics;
	}

	@Override
	public String getCheckHealthText() throws JposException
	{
		return checkHealthText;
	}

	@Override
	public boolean getClaimed() throws JposException
	{
		return claimed;
	}

	@Override
	public int getDataCount() throws JposException
	{
		return dataCount;
	}

	@Override
	public boolean getDataEventEnabled() throws JposException
	{
		return dataEventEnabled;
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
	public boolean getFreezeEvents() throws JposException
	{
		return freezeEvents;
	}

	@Override
	public int getInterfaceMode() throws JposException
	{
		return interfaceMode;
	}

	@Override
	public int getIsoEmvMode() throws JposException
	{
		return isoEmvMode;
	}

	@Override
	public int getOutputID() throws JposException
	{
		return outputID;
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
	public int getPowerNotify() throws JposException
	{
		return powerNotify;
	}

	@Override
	public int getPowerState() throws JposException
	{
		// open sets capPowerReporting to JPOS_PR_NONE, so this returns JPOS_PS_UNKNOWN after every
		// open.
		if (capPowerReporting == JposConst.JPOS_PR_NONE)
		{
			return JposConst.JPOS_PS_UNKNOWN;
		}

		if (powerNotify == JposConst.JPOS_PN_DISABLED)
		{
			return JposConst.JPOS_PS_UNKNOWN;
		}
		if (deviceEnabled == false)
		{
			return JposConst.JPOS_PS_UNKNOWN;

		} else
		{
			powerState = JposConst.JPOS_PS_OFFLINE;
			state = JposConst.JPOS_S_ERROR;
			return powerState;
		}
	}

	@Override
	public int getSCPresentSensor() throws JposException
	{
		return SCPresentSensor;
	}

	@Override
	public int getSCSlot() throws JposException
	{
		return SCSlot;
	}

	@Override
	public int getState() throws JposException
	{
		return state;
	}

	@Override
	public boolean getTransactionInProgress() throws JposException
	{
		return transactionInProgress;
	}

	@Override
	public int getTransmissionProtocol() throws JposException
	{
		return transmissionProtocol;
	}

	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		boolean bIsAvailable = false;

		MsgLog.write("(CherrySmartCardService::open) entering!, this=" + this);
		MsgLog.write("(CherrySmartCardService::open) deviceEnabled = " + deviceEnabled);
		MsgLog.write("(CherrySmartCardService::open) freezeEvents = " + freezeEvents + ", claimed = " + claimed);
		MsgLog.write("(CherrySmartCardService::open) logicalName = " + logicalName);
		MsgLog.write("(CherrySmartCardService::open) iOpenRefCounter = " + iOpenRefCounter);

		if (opened)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "the device was already opened");
		}

		callbackObj = cb;
		try
		{
			// The context must exist before ListReaders below and before any claim or card thread
			// uses it.
			m_Context.EstablishContext(PCSC.SCOPE_USER, null, null);
			opened = true;
		} catch (Exception e)
		{
			MsgLog.write("Error during PCSC Establish Context");
			throw new JposException(4, "Error duing PCSC Establish Context");
		}

		try
		{
			String[] szReaders = m_Context.ListReaders();
			MsgLog.write("List Readers!");
			for (int i = 0; i < szReaders.length; i++)
			{
				MsgLog.write("List Readers " + szReaders[i]);
				if (szReaders[i].compareToIgnoreCase(m_szDeviceName) == 0)
				{
					bIsAvailable = true;
					break;
				}
			}
			if (!bIsAvailable)
			{
				MsgLog.write("no reader found");
				throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Error: Reader not available");
			}
		} catch (Exception e)
		{
			MsgLog.write("Exeption while PCSC List Readers!");
			m_Context.ReleaseContext();
			opened = false;
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Error: Reader not available");
		}
		capCardErrorDetection = false;
		capInterfaceMode = SmartCardRWConst.SC_CMODE_APDU;
		capIsoEmvMode = SmartCardRWConst.SC_CMODE_ISO;
		capSCPresentSensor = 1;
		capSCSlots = 1;
		capTransmissionProtocol = SmartCardRWConst.SC_CTRANS_PROTOCOL_T0 | SmartCardRWConst.SC_CTRANS_PROTOCOL_T1;

		interfaceMode = SmartCardRWConst.SC_MODE_TRANS;
		isoEmvMode = SmartCardRWConst.SC_MODE_ISO;

		SCPresentSensor = 0;
		SCSlot = 1;
		transactionInProgress = false;
		transmissionProtocol = 3;
		capCompareFirmwareVersion = false;
		// No power, statistics or firmware features are reported, and the matching methods reject
		// their calls.
		capPowerReporting = JposConst.JPOS_PR_NONE;
		capStatisticsReporting = false;
		capUpdateFirmware = false;
		capUpdateStatistics = false;
		checkHealthText = "Health Text";
		// the first open: no other instance holds the claim
		if (0 == iOpenRefCounter++)
			claimed = false;
		dataCount = 0;
		deviceEnabled = false;
		freezeEvents = false;
		outputID = 0;
		powerNotify = JposConst.JPOS_PN_DISABLED;
		powerState = JposConst.JPOS_PS_UNKNOWN;
		state = JposConst.JPOS_S_IDLE;
		physicalDeviceDescription = "Cherry SmartCard Reader-Device";
		physicalDeviceName = "SmartCard Reader/Writer";

		state = JposConst.JPOS_S_IDLE;

		deviceServiceDescription = "Cherry JPOS SmartCard Device Service Copyright(c) 2003-2011 Example Corp";
		deviceServiceVersion = SMARTCARD_VERSION;
		physicalDeviceDescription = "Cherry SmartCard Reader/Writer";
		physicalDeviceName = "SmartCard Reader Writer";

		MsgLog.write("(CherrySmartCardService::open) leaving!, this=" + this);

		// The event thread is started only once per instance, and a later open reuses it. As a
		// daemon thread, it does not keep the JVM running.
		if (EventThread == null)
		{
			MsgLog.write("Starting thread: SC EventThread");
			EventThread = new Thread(this);
			EventThread.setDaemon(true);
			EventThread.start();

			EventThread.setPriority(Thread.MIN_PRIORITY);
		}
	}

	/**
	 * Reads data from the device. Action 11 returns the stored read data,
	 * action 13 transmits the APDU given in data[0] and returns the card's
	 * response in data[0] and count[0].
	 */
	@Override
	public void readData(int action, int[] count, String[] data) throws JposException
	{
		if (false == claimed)
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device not claimed");
		}

		if (false == deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device not enabled");
		}

		switch (action)
		{
		case SmartCardRWConst.SC_READ_DATA:
			// Before any CherryDataEvent has been fired, this returns an empty string with a count
			// of 0.
			count[0] = m_ReadData.length();
			data[0] = m_ReadData;

			// Reading the data also disables data events until the application enables them again.
			dataEventEnabled = false;
			return;
		case SmartCardRWConst.SC_READ_PROGRAM:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		case SmartCardRWConst.SC_EXECUTE_AND_READ_DATA:
			try
			{
				// The APDU is carried in data[0] as an ISO-8859-1 string, one char per byte, so a
				// 5-char string gives a 5-byte APDU. Chars above 255 cannot be encoded and become
				// '?'.
				Apdu myApdu = new Apdu(data[0].getBytes("ISO-8859-1"));
				MsgLog.write("Service recieved data: " + data);
				MsgLog.write("Service recieved APDU: " + CherryDataConvert.byte2HexString(data[0].getBytes("ISO-8859-1")));
				if (m_Card != null)
				{
					state = JposConst.JPOS_S_BUSY;
					byte[] rgResponse = m_Card.Transmit(myApdu);
					state = JposConst.JPOS_S_IDLE;
					count[0] = rgResponse.length;
					char[] cData = CherryDataConvert.byte2char(rgResponse);
					data[0] = new String(cData);
					// This is a plain DataEvent, so firing it does not replace the data that
					// SC_READ_DATA returns.
					DataEvent de = new DataEvent(this, 0);
					synchronized (eventQueue)
					{
						eventQueue.add(de);
					}
				} else
					throw new JposException(JposConst.JPOS_E_FAILURE, "No card");
			} catch (Exception e)
			{
				System.out.println("Error at release()");
				System.out.println(e.toString());
				state = JposConst.JPOS_S_IDLE;
				// The "No card" exception thrown above is caught here as well, and reaches the
				// caller as this failure.
				throw new JposException(JposConst.JPOS_E_FAILURE, "Error at execute and read data", e);
			}
			return;
		case SmartCardRWConst.SC_XML_READ_BLOCK_DATA:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		default:
			return;
		}
	}

	/**
	 * Releases the device and disconnects the card.
	 */
	@Override
	public void release() throws JposException
	{
		if (!opened)
			return;

		// When not claimed there is no card thread or connection to end, and the call returns
		// quietly.
		if (!claimed)
			return;

		// a claim with JPOS_FOREVER does not start the card thread
		if (m_CardInfo != null)
			m_CardInfo.stop();

		try
		{
			if (m_Card != null)
				m_Card.Disconnect();
			// claimed is cleared only when there is no card connection or the disconnect succeeds.
			// It is static, so the claim is shared by every instance.
			claimed = false;
		} catch (Exception e)
		{
			System.out.println("Error at release()");
			System.out.println(e.toString());
		}
	}

	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherrySmartCardService::resetStatistics) entering!");

		// * feature is set to false (not supported)
		MsgLog.write("(CherrySmartCardService::resetStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");

	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherrySmartCardService::retrieveStatistics) entering!");

		// * feature is set to false (not supported)
		MsgLog.write("(CherrySmartCardService::retrieveStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");

	}

	/** Enables/Disables the DataEvents of the Device */
	@Override
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		this.dataEventEnabled = dataEventEnabled;
	}

	/** Enables/Disables the device */
	@Override
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		this.deviceEnabled = deviceEnabled;
		MsgLog.write("device enabled = " + this.deviceEnabled);
	}

	/**
	 * Sets the freeze state of event delivery. While frozen, queued events are
	 * not fired.
	 */
	@Override
	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		if (!opened)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device must be opened and enabled");

		if (this.freezeEvents != freezeEvents)
		{
			this.freezeEvents = freezeEvents;
		}

		// Unfreezing wakes the event thread at once. The thread also rescans by itself every 500
		// ms.
		if (!(eventQueue.size() == 0) && freezeEvents == false && deviceEnabled == true && EventThread != null)
		{
			synchronized (EventThread)
			{
				EventThread.notify();
			}
		}
	}

	@Override
	public void setInterfaceMode(int interfaceMode) throws JposException
	{
		this.interfaceMode = interfaceMode;
	}

	@Override
	public void setIsoEmvMode(int isoEmvMode) throws JposException
	{
		this.isoEmvMode = isoEmvMode;
	}

	/** Sets the power notification */
	@Override
	public void setPowerNotify(int powerNotify) throws JposException
	{
		if (deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "device is in enabled state");

		// With capPowerReporting set to JPOS_PR_NONE by open, enabling power notification is
		// always rejected.
		if ((powerNotify == JposConst.JPOS_PN_ENABLED) && (capPowerReporting == JposConst.JPOS_PR_NONE))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"power supply notification is enabled but device does not have power reporting capability");

		this.powerNotify = powerNotify;
	}

	/** Sets the slot */
	@Override
	public void setSCSlot(int slot) throws JposException
	{
		this.SCSlot = slot;
	}

	@Override
	public void updateFirmware(String sFile) throws JposException
	{
		if (false == capUpdateFirmware)
			throw new JposException(JposConst.JPOS_E_ILLEGAL);

		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException
	{
		MsgLog.write("(CherrySmartCardService::updateStatistics) entering!");

		// * feature is set to false (not supported)
		MsgLog.write("(CherrySmartCardService::updateStatistics) THROW EXCEPTION => JPOS_E_ILLEGAL!");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is set to false.");

	}

	/**
	 * The event processing thread. Fires at most one event per pass, then
	 * waits before scanning the queue again.
	 */
	public synchronized void run()
	{
		for (;;)
		{
			// At most one event is fired per pass, after which the thread waits up to 500 ms. For
			// example, three queued status events reach the application over roughly one second.
			for (int n = 0; n < eventQueue.size(); n++)
			{
				boolean canFire = claimed & deviceEnabled & !freezeEvents;

				if (canFire)
				{
					JposEvent jev = (JposEvent) eventQueue.get(n);
					Class cl = jev.getClass();

					// StatusUpdateEvent, OutputCompleteEvent and ErrorEvent are matched by exact
					// class name, so a subclass of them would not be fired. DataEvent is matched
					// with instanceof, so CherryDataEvent is included.
					if (cl.getName().equals("jpos.events.StatusUpdateEvent"))
					{
						callbackObj.fireStatusUpdateEvent((StatusUpdateEvent) jev);
						// Removing at index n is only done right before a break, so the loop never
						// continues over the shifted indices.
						eventQueue.removeElementAt(n);
						break;
					} else if (jev instanceof DataEvent)
					{
						// A data event stays queued while data events are disabled, and the scan
						// moves on to the next entry. The application must enable data events
						// again to receive it.
						if (dataEventEnabled == false)
							continue;
						// The response carried by a CherryDataEvent is stored here so that a later
						// readData with SC_READ_DATA returns it. A plain DataEvent leaves the
						// stored data unchanged.
						if (jev instanceof CherryDataEvent)
							m_ReadData = ((CherryDataEvent) jev).getM_Data();
						// Data events are disabled before each DataEvent is delivered, so each
						// enable lets exactly one data event through.
						dataEventEnabled = false;
						callbackObj.fireDataEvent((DataEvent) jev);
						eventQueue.removeElementAt(n);
						break;
					} else if (cl.getName().equals("jpos.events.OutputCompleteEvent"))
					{
						OutputCompleteEvent oce = (OutputCompleteEvent) jev;

						// OutputCompleteEvent and ErrorEvent are also held back while data events
						// are disabled.
						if (dataEventEnabled == false)
							continue;
						callbackObj.fireOutputCompleteEvent(oce);
						eventQueue.removeElementAt(n);
						break;
					} else if (cl.getName().equals("jpos.events.ErrorEvent"))
					{
						ErrorEvent ee = (ErrorEvent) jev;
						if (dataEventEnabled == false)
							continue;
						callbackObj.fireErrorEvent(ee);
						eventQueue.removeElementAt(n);
						// An error event also disables data events, as a data event would.
						dataEventEnabled = false;
						break;
					}
				}
			}

			try
			{
				this.wait(500);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Writes to the smart card. Action 23 transmits the given APDU and queues
	 * an OutputCompleteEvent and a data event with the response; action 26
	 * resets the card.
	 */
	@Override
	public void writeData(int action, int count, String data) throws JposException
	{
		if (false == claimed)
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device not claimed");

		if (false == deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device not enabled");

		switch (action)
		{
		case SmartCardRWConst.SC_STORE_DATA:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		case SmartCardRWConst.SC_STORE_PROGRAM:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		case SmartCardRWConst.SC_EXECUTE_DATA:
			try
			{
				Apdu myApdu = new Apdu(data.getBytes("ISO-8859-1"));
				MsgLog.write("Service recieved data: " + data);
				MsgLog.write("Service recieved APDU: " + CherryDataConvert.byte2HexString(data.getBytes("ISO-8859-1")));
				state = JposConst.JPOS_S_BUSY;
				byte[] rgResponse = m_Card.Transmit(myApdu);

				// outputID is post-incremented, so the first OutputCompleteEvent after open
				// carries 0. The OutputCompleteEvent is queued ahead of the data event that
				// carries the response.
				OutputCompleteEvent jev = new OutputCompleteEvent(this, outputID++);
				synchronized (eventQueue)
				{
					eventQueue.add(jev);
				}
				state = JposConst.JPOS_S_IDLE;

				CherryDataEvent ev = new CherryDataEvent(this, this, JposConst.JPOS_SUCCESS);
				ev.setM_count(rgResponse.length);
				char[] cData = CherryDataConvert.byte2char(rgResponse);
				ev.setM_Data(new String(cData));

				synchronized (eventQueue)
				{
					eventQueue.add(ev);
				}
			} catch (Exception e)
			{
				// Failures of this action are not thrown to the caller. They show up as an
				// ErrorEvent and the error state. A missing card connection takes the same path
				// through the NullPointerException it raises.
				state = JposConst.JPOS_S_ERROR;

				ErrorEvent jev = new ErrorEvent(this, JposConst.JPOS_E_ILLEGAL, 0, JposConst.JPOS_EL_OUTPUT,
						JposConst.JPOS_ER_CLEAR);

				eventQueue.add(jev);
				MsgLog.write("Fehler bei writeData SC_EXECUTE DATA\n");
				MsgLog.write(e.toString());
				e.printStackTrace();
			}
			break;
		case SmartCardRWConst.SC_XML_BLOCK_DATA:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		case SmartCardRWConst.SC_SECURITY_FUSE:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Implemented");
		case SmartCardRWConst.SC_RESET:
			try
			{
				// The card is reconnected for exclusive use with any protocol and reset. A failure
				// is only logged.
				m_Card.Reconnect(PCSC.SHARE_EXCLUSIVE, PCSC.PROTOCOL_ANY, PCSC.RESET_CARD);
			} catch (Exception e)
			{
				MsgLog.write("Fehler bei writeData SC_RESET\n");
				MsgLog.write(e.toString());
			}
			break;
		default:
			break;
		}
	}
	
	public void deleteInstance() throws JposException
	{
	}
}
