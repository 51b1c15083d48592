package com.drarivel.jpos;

import jpos.JposConst;

/**
 * ServiceLayer
 * This class holds all the JNI calls for all the jpos interfaces with the native library
 */
public class ServiceLayer implements Runnable
{
	/**
	 * class member variable declarations
	 */
	private int m_iDeviceHandle;
	private static final int SUCCESS = 0;
	private static final int FAILED = -1;

	/**
	 * This equals the length of upperCaseSet and lowerCaseSet, which hold 47 characters each.
	 */
	private final int CHAR_MAP_ARRAY_SIZE = 47;
	private final int KEYPAD_CHAR_SIZE = 14;

	/**
	 * The field is static, so there is one polling thread for the whole JVM; only the first
	 * ServiceLayer constructed starts it, and later instances never start another.
	 */
	private static Thread pollThread = null;
	/**
	 * These are static as well, so each constructor call overwrites the library name and path kept
	 * by earlier instances.
	 */
	static private String m_szLibPath;
	static private String m_szLibName;

	private CherryEventCallBacks kbdCallBackObj;
	private CherryEventCallBacks klkCallBackObj;
	private CherryEventCallBacks msrCallBackObj;
	private CherryEventCallBacks tiCallBackObj;

	private final byte invalidByte = (byte) 0xFF;
	/**
	 * Each "Up" code here is its "Down" code plus 0x80, for example enterDown 0x1C and enterUp
	 * 0x9C.
	 */
	private final byte enterDown = (byte) 0x1C;
	private final byte enterUp = (byte) 0x9C;
	private final byte spaceDown = (byte) 0x39;
	private final byte spaceUp = (byte) 0xB9;
	private final byte tabDown = (byte) 0x0F;
	private final byte tabUp = (byte) 0x8F;
	private final byte shiftDown = (byte) 0x2A;
	private final byte shiftUp = (byte) 0xAA;

	/**
	 * PowerNotification compares its DeviceType argument against these values; DEVICE_UNKNOWN and
	 * DEVICE_BARCODE have no case there, so such notifications are only logged.
	 */
	private final int DEVICE_UNKNOWN = 0;
	private final int DEVICE_POSKBD = 1;
	private final int DEVICE_KLK = 2;
	private final int DEVICE_MSR = 3;
	private final int DEVICE_BARCODE = 4;
	private final int DEVICE_TI = 5;

	// the keys of the character map, in scan code order: shifted, and not
	private char upperCaseSet[] = "!@#$%^&*()_+QWERTYUIOP{}ASDFGHJKL:\"~|ZXCVBNM<>?".toCharArray();
	private char lowerCaseSet[] = "1234567890-=qwertyuiop[]asdfghjkl;'`\\zxcvbnm,./".toCharArray();
	private byte makeCodes[];
	private byte breakCodes[];
	private byte keyPadMakeCodes[];
	private byte keyPadBreakCodes[];
	private char keyPadChars[];

	/**
	 * getBytes uses the platform default charset; every character in these sets is ASCII, which
	 * keeps byte i aligned with char i of the matching set.
	 */
	private byte upperAsciiCodes[] = new String(upperCaseSet).getBytes();
	private byte lowerAsciiCodes[] = new String(lowerCaseSet).getBytes();
	private byte keypadAsciiCodes[];

	/*********************************************************************************/
	/** Requests the keyboard connected to the given port.
	 * </p>
	 * <p>
	 * <b>Syntax:</b>            int openKeyBoard(String ) <br>
	 * <p>
	 * <b>Param.:</b> [IN]      String , port
	 * <p>
	 * <b>Return:</b> int               returns the Device Handle
	 */
	native public int openKeyBoard(String port);

	/*********************************************************************************/
	/** Releases the Keyboard.
	 * </p>
	 * <p>
	 * <b>Syntax:</b>            void closeKeyBoard(int) <br>
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <p>
	 * <b>Return:</b> void               returns nothing
	 */
	native public void closeKeyBoard(int devHandle);

	/*********************************************************************************/
	/** Enables the Keyboard.
	 * </p>
	 * <p>
	 * <b>Syntax:</b>            int enablekeyBoard(int) <br>
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <p>
	 * <b>Return:</b> int               returns Success or Failure of the Function call
	 */
	native public int enablekeyBoard(int devHandle);

	/*********************************************************************************/
	/** Disables the Keyboard.
	 * </p>
	 * <p>
	 * <b>Syntax:</b>            int disableKeyBoard(int) <br>
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <p>
	 * <b>Return:</b> int               returns Success or failure of the function call
	 */
	native public int disableKeyBoard(int devHandle);

	/********************************************************************************/
	/** clears all the data in the keyboard’s internal buffer.
	 * </p>
	 * <p>
	 * <b>Syntax:</b>            void clearKeyBoardInput(int ) <br>
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <p>
	 * <b>Return:</b> void               returns nothing
	 */
	native public void clearKeyBoardInput (int devHandle);

	/*****************************************************************************/
	/** Claims the keyboard for use by this object.
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <p>
	 * <b>Return:</b> int               result of the function call
	 */
	native public int claimKeyboard(int iHandle);

	/****************************************************************************/
	/** This releases the keyboard so that other applications can gain
	 * access to this device.
	 * <p>
	 * <b>Return:</b> int               result of the function call
	 */
	native public int releaseKeyboard(int iHandle);

	/*****************************************************************************/
	/** Writes the keyboard configuration.
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 */
    native public int writeKeyboardConfig(int iHandle);

	/*****************************************************************************/
	/** Assigns values to Keypad keys.<br>
	 * <b>Syntax:</b>            int setposkey(int, int[]) <br>
	 * <p>
	 * <b>Param.:</b> [IN]           int       , Device handle
	 * <b>Param.:</b> [IN]           int[] updatedCodesArray
	 */
	native public int setposkey(int iHandle, int[] updatedCodesArray);


    /********************************************************************************/
    /** Gets the data from the keyboard.
     * </p>
     * <p>
     * <b>Syntax:</b>            int[] getKbdData(int ) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> int[]               keyboard data
     */
    native public int[] getKbdData(int handle);

    /*********************************************************************************/
    /** Requests the MSR connected to the given port.
     * </p>
     * <p>
     * <b>Syntax:</b>            int openMSR(String ) <br>
     * <p>
     * <b>Param.:</b> [IN]      String , port
     * <p>
     * <b>Return:</b> int               returns the Device Handle
     */
    native public int openMSR(String port);

    /********************************************************************************/
    /** Releases the MSR.
     * </p>
     * <p>
     * <b>Syntax:</b>            void closeMSR(int) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> void               returns nothing
     */
    native public void closeMSR (int hMSR);

    /********************************************************************************/
    /** Enables the MSR.
     * </p>
     * <p>
     * <b>Syntax:</b>            int enableMSR(int) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> int               returns Success or Failure of the Function call
     */
    native public int enableMSR (int hMSR);

    /********************************************************************************/
    /** Disables the MSR.
     * </p>
     * <p>
     * <b>Syntax:</b>            int disableMSR(int) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> int               returns Success or failure of the function call
     */
    native public int disableMSR(int hMSR);

    /*******************************************************************************/
    /** clears all the data in the MSR’s internal buffer.
     * </p>
     * <p>
     * <b>Syntax:</b>            void clearMSRInput(int ) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> void               returns nothing
     */
    native public void clearMSRInput (int hMSR);

    /**********************************************************************************/
    /** Claims the MSR for use by this object.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> int               result of the function call
     */
    native public int claimMSR(int iHandle);

    /***********************************************************************************/
    /** This releases the MSR so that other applications can gain
     * access to this device.
     * <p>
     * <b>Return:</b> int               result of the function call
     */
    native public int releaseMSR(int iHandle);

    /************************************************************************************/
    /** Writes the MSR configuration.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <b>Param.:</b> [IN]           byte[]    , configuration
     */
    native public int writeMSRConfig(int iHandle, byte[] JposConstants);

    native public int getMSRPowerState(int iHandle);

    native public void setDecodeMSRData(int iHandle, int loPend);


    native public byte[] getMsrTrack1Data (int hMSR);

    native public byte[] getMsrTrack2Data (int hMSR);

    native public byte[] getMsrTrack3Data (int hMSR);

    native public byte[] getMsrTrack4Data (int hMSR);

    /**********************************************************************************/
    /**  Connects to the keylock on the given port.
     * <p>
     * <b>Param.:</b> [IN]      String , port
     * <p>
     * @return the Device Handle
     */
    native public int openKeyLock(String port);

    /***********************************************************************************/
    /**  Disconnects the device given, which must have been returned by openKeyLock.
     */
    native public int closeKeyLock (int hKLK);

    /***********************************************************************************/
    /** This enables the device referenced by the handle that was returned
     * by a prior openKeyLock.
     */
    native public int enableKeylock (int hKLK);

    /***********************************************************************************/
    /** This disables the device referenced by the handle that was returned
     * by a prior openKeyLock.
     */
    native public int disableKeylock ( int hKLK);

    /***********************************************************************************/
    /** Writes the keylock configuration.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <b>Param.:</b> [IN]           byte[]    , configuration
     */
    native public int writeKeylockConfig (int hKLK,byte[] JPOSConstants);

    native public int getKeylockPowerState(int hKLK);

    native public int getKeyLockPosition (int hKLK);

    native public int getPositionCount(int hKLK);

    /**********************************************************************************/
    /** Gets Data from the keylock.
     * <p>
     * <b>Syntax:</b>            byte[] getKeyLockData(int ) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> byte[]               keylock data
     */
    native public byte[] getKeyLockData (int hKLK);

    /**********************************************************************************/
    /** Requests the ToneIndicator connected to the given port.
     * </p>
     * <p>
     * <b>Syntax:</b>            int openToneIndicator(String ) <br>
     * <p>
     * <b>Param.:</b> [IN]      String , port
     * <p>
     * <b>Return:</b> int               returns the Device Handle
     */
    native public int openToneIndicator(String port);


    /*****************************************************************************/
    /** Releases the ToneIndicator.
     * </p>
     * <p>
     * <b>Syntax:</b>            void closeToneIndicator(int) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> void               returns nothing
     */
    native public void closeToneIndicator (int hToneIndicator);


    /***********************************************************************************/
    /** Enables the device, allowing requests from the Application.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     */
    native public int enableToneIndicator (int hToneIndicator);

    /**********************************************************************************/
    /** Disables the device, preventing future requests
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     */
    native public int disableToneIndicator (int hToneIndicator);

    /********************************************************************************/
    /** clears all the data in the ToneIndicator’s internal buffer.
     * </p>
     * <p>
     * <b>Syntax:</b>            void clearToneIndicatorOutput(int ) <br>
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     * <p>
     * <b>Return:</b> void               returns nothing
     */
    native public void clearToneIndicatorOutput (int hToneIndicator);

    /**********************************************************************************/
    /** Claims the ToneIndicator for use by this object.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     */
    native public int claimToneIndicator(  int hToneIndicator ) ;


    /**********************************************************************************/
    /** Releases the ToneIndicator.
     * <p>
     * <b>Param.:</b> [IN]           int       , Device handle
     */
    native public int releaseToneIndicator(  int hToneIndicator );


    /*************************************************************************************
     * <b>AddToneInidicatorSequence()</b><br>
     *********************************************************************************************/
    /** This call adds a tone sequence to the output of a Tone Indicator.
     *
     * @param byFrequency the frequency, in Hertz, of the tone
     * @param byDuration the duration, in milliseconds, of the tone
     * @param byRepeat the number of times the tone is repeated
     * @param byVolume the volume, as a percent, of the tone
     * @param byInterToneDelay the duration, in milliseconds, of the delay between tones
     *
     * @return jint - Device Specific Status Code
     */
    native public int AddToneInidicatorSequence(int hToneIndicator , int byFrequency, int byDuration, int byRepeat, int byVolume, int byInterToneDelay, int outputId, int iUseDefaultSound);

    /*************************************************************************************
     * <b>getToneIndicatorOutputId()</b><br>
     *********************************************************************************************/
    /** This call returns a tone indicator output id to be used
     * for receiving status messages about device events.
     * @return jint - Id of output
     */
    native public int getToneIndicatorOutputId( int hToneIndicator );

    //=============================================================================
    /********************************************************************************/
    /**  Runs the native polling loop; called from the poll thread
     */
    native public void startPolling();


    /********************************************************************************/
    /**  Stops the native polling loop
     */
    native public void stopPolling();

    /********************************************************************************/
    /**  Retrieve jni project version
     */
    native public byte[] getVersion();

    /**
     * ServiceLayer constructor
     * @param libName ---the name of the library, if already in java.path, or "NULL" to load libPath
     * @param libPath ----the full path of the library, used when libName is "NULL"
     */
    public ServiceLayer (String libName, String libPath)
    {
    	MsgLog.write("(ServiceLayer::ServiceLayer)");

        try
        {
           MsgLog.write("(ServiceLayer::ServiceLayer) libPath == " + libPath);
           MsgLog.write("(ServiceLayer::ServiceLayer) libName == " + libName);

           m_szLibName = libName;
           m_szLibPath = libPath;

           // A libName of "NULL", in any letter case, selects System.load with the full file path;
           // any other name goes to System.loadLibrary, which takes a bare name and searches
           // java.library.path. A null libName throws here and is wrapped below.
           if (m_szLibName.equalsIgnoreCase("NULL"))
           {
             MsgLog.write("(ServiceLayer::ServiceLayer) Loading library " + m_szLibPath);
             System.load(m_szLibPath);
           }
           else
           {
             MsgLog.write("(ServiceLayer::ServiceLayer) Loading library " + m_szLibName);
             System.loadLibrary(m_szLibName);
           }

           // The library must report a version of exactly 3 or 4 bytes, otherwise construction
           // fails. The bytes are printed as signed numbers, so {1, 2, 3} logs "1.2.3".
           byte VersionArray[] = getVersion();
		   if (3 != VersionArray.length && 4 != VersionArray.length)
           {
             throw new Exception("Incorrect version of libkbd, Nr. of versionBytes = " + VersionArray.length);
           }  
		   if (3 == VersionArray.length)
		   {
	        MsgLog.write("(ServiceLayer::ServiceLayer) Version of Java Native Interface = " + VersionArray[0] + "." + VersionArray[1] + "." + VersionArray[2]);
           }
		   else
		   {
	        MsgLog.write("(ServiceLayer::ServiceLayer) Version of Java Native Interface = " + VersionArray[0] + "." + VersionArray[1] + "." + VersionArray[2] + "." + VersionArray[3]);
           }
       // Only the first constructor call gets here with a null pollThread; its run() calls
       // startPolling on that first instance. The thread is a daemon so it does not keep the JVM
       // running at exit, and yield only gives it a chance to start before the constructor
       // returns.
       if (pollThread == null )
       {
		   MsgLog.write("(ServiceLayer::ServiceLayer) Starting thread");
           pollThread = new Thread (this);
           pollThread.setDaemon (true);
           pollThread.start ();
           Thread.yield ();
       }
        }

        catch (Exception ex)
        {
            // Only Exceptions are wrapped into IllegalStateException; an UnsatisfiedLinkError from
            // loading the library is an Error and passes through this catch unchanged.
            System.out.println ("ServiceLayer: " + ex);
            throw new IllegalStateException("ServiceLayer: " + ex, ex);
        }
        MsgLog.write("(ServiceLayer::ServiceLayer) leaving");
    }

    public void stop ()
    {
		MsgLog.write("(ServiceLayer::stop) entering");

		MsgLog.write("(ServiceLayer::stop) leaving");
    }

    //-------------------------------------------------------------------------------
    /** Gets an array of interpreted character data from the array of
    *         position independant hex codes.
    *
    *         @param codes Input buffer of byte position indepenant hex codes from
    *         an raw data array.
    *         @return char[] array
    *
    */
    public char[] getAsciiCharsFromCodes (byte codes[])
    {
		// codes must not be null, since its length is read before the try. Codes that getChar maps
		// to 0 are dropped, so the result can be shorter than the input: {'a', 0x01, 'B'} gives
		// {'a', 'B'}.
		int i=0;
		int count=0;
		int codesLength=codes.length;
		char[] tempChars = new char[codesLength];
		char[] retChars = new char[0];
		char tempChar;

		try
		{
			if (codes.length == 0)
				return new char[0];
			else
			{
				for (i = 0; i < codesLength; i++)
				{
					tempChar = getChar (codes[i]);
					if (tempChar != 0)
						tempChars[count++]=tempChar;
				}
				// Only the first count entries of tempChars were filled, so just those are copied.
				retChars = new char[count];
				for (i = 0; i < count; i++)
				{
					retChars[i] = tempChars[i];
				}
			}
		}
		catch(Exception e){System.out.println("In getAsciiCharsFromCodes():"+e); throw new IllegalStateException(e);};
		return retChars;
    }

    //-------------------------------------------------------------------------------
    /** Returns the character represented by the byte location-indepenant code,
    *            looked up in the upper case and lower case code tables, or
    *            space and tab.
    *
    *            @param hexcode the position-independant code to be interpreted, from
    *            the raw data array.
    *            @return char, or 0 if the code is unknown
    */
    public char getChar (byte hexcode)
    {
		// hexcode is compared with the ASCII byte of each character, so it is a character code
		// rather than a keyboard scan code. The first match wins, and at each index the upper set
		// is checked before the lower one.
		int hexCodesLength=upperAsciiCodes.length;

		for (int i = 0; i < hexCodesLength; i++)
		{
			if (hexcode == upperAsciiCodes[i])
			{
				return upperCaseSet[i];
			}
			else if (hexcode == lowerAsciiCodes[i])
			{
				return lowerCaseSet[i];
			}
		}
			
		// Space and tab are in neither set, so they are checked after the loop. Any other
		// unmatched code, including 0, gives 0, which getAsciiCharsFromCodes treats as "no
		// character".
		if (hexcode == ' ' )
		{
			return ' ';
		}
		if (hexcode == '\t' )
		{
			return '\t';
		}
		// If nothing has been found yet, just return 0
		return 0;
    }

    public void run ()
    {
       startPolling ();
    }

    protected void finalize () throws  Throwable
    {
			// An exception from this first log line is caught and logged, so super.finalize still
			// runs.
			try
			{
				MsgLog.write("(ServiceLayer::finalize) entering!, this=" + this);
			}
			catch (Exception e)
			{
				MsgLog.write("(ServiceLayer::finalize) Exception in finalize() " + e);
			}
      
			MsgLog.write("(ServiceLayer::finalize) calling super.finalize()!");
			super.finalize ();
			MsgLog.write("(ServiceLayer::finalize) leaving!, this=" + this);
    }

    /**
     * Each setter must be called before its device can report events, because the matching
     * ...Occurred method, tiNotification and PowerNotification use the stored object directly and
     * a missing one throws NullPointerException.
     */
    public void setKeyboardCallBackObject(CherryEventCallBacks kbdCallBackObj)
    {
      this.kbdCallBackObj = kbdCallBackObj;
    }

    public void setKeylockCallBackObject(CherryEventCallBacks klkCallBackObj)
    {
      this.klkCallBackObj = klkCallBackObj;
    }

    public void setMsrCallBackObject(CherryEventCallBacks msrCallBackObj)
    {
      this.msrCallBackObj = msrCallBackObj;
    }

    public void setToneIndicatorCallBackObject(CherryEventCallBacks tiCallBackObj)
    {
      this.tiCallBackObj = tiCallBackObj;
    }

	//=============================================================================
	/***************************************************************************************
		* <b>kbdDataOccurred()</b><br>
		*
		* This function is a callback event called from the JNI; it passes the
		* keyboard data event on to the callback object
		* @params -none
		*
		*
		* @return void
		******************************************************************************/
	public void kbdDataOccurred()
	{
		MsgLog.write("(ServiceLayer::kbdDataOccurred)");
		
		// Now send this to a callback object					
        kbdCallBackObj.fireKeyboardEvent();
	}

	//=============================================================================
	/***************************************************************************************
		* <b>klkDataOccurred()</b><br>
		*
		* This function is a callback event called from the JNI; it passes the
		* keylock data event on to the callback object
		* @params -none
		*
		*
		* @return void
		******************************************************************************/
	public void klkDataOccurred()
	{
		MsgLog.write("(ServiceLayer::klkDataOccurred)");

		// Now send this to a callback object
		klkCallBackObj.fireKeylockEvent();
	}

	//=============================================================================
	/***************************************************************************************
		* <b>msrDataOccurred()</b><br>
		*
		* This function is a callback event called from the JNI; it passes the
		* MSR data event on to the callback object
		* @params -none
		*
		*
		* @return void
		******************************************************************************/
	public void msrDataOccurred()
	{
		MsgLog.write("(ServiceLayer::msrDataOccurred)");

		// Now send this to a callback object
		msrCallBackObj.fireMsrEvent ();
	}

	//=============================================================================
	/***************************************************************************************
		* <b>tiNotification()</b><br>
		*
		* This function is a callback event called from the JNI when the
		* output data has been sent to the hardware or has failed
		* @param aiEventType 0 on completion, otherwise an error
		* @param aiOutputId id of the output
		*
		* @return void
		******************************************************************************/
	public void tiNotification(int aiEventType, int aiOutputId)
	{
		MsgLog.write("(ServiceLayer::tiNotification)");

		// Any event type other than 0 is reported as JPOS_E_ILLEGAL on output with extended code
		// 0; the output id is not passed on in that case.
		if (aiEventType == 0)
		{
			// Now send this to a callback object
			tiCallBackObj.fireOutputCompleteEvent (aiOutputId);
		}
		else
			tiCallBackObj.fireErrorEvent (JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_E_ILLEGAL, 0);
	}

	//=============================================================================
	/***************************************************************************************
		* <b>PowerNotification()</b><br>
		*
		* This function is a callback event called from the JNI when a device
		* is added or removed; it fires a power event on the device's callback object
		* @param bAdd 1 when added, 0 when removed
		* @param DeviceType the type of the device
		*
		* @return void
		******************************************************************************/
	public void PowerNotification(int bAdd, int DeviceType)
	{
		// Only keyboard and MSR get a name in the log line; keylock and tone indicator log an
		// empty name but still fire events below.
		String str,st="";
		if (DeviceType == DEVICE_POSKBD)
			str = "POSKeyboard";
		else if (DeviceType == DEVICE_MSR)
			str = "MSR";
		else
			str = "";
		if (bAdd == 1)
			st = "Add";
		else if (bAdd == 0)
			st = "Remove";

		MsgLog.write("(ServiceLayer::PowerNotification("+st+", "+str+"))");
		// Only bAdd 0 means removal. 1 and any other value take the else branch and report
		// JPOS_PS_ONLINE, although the log shows "Add" only for 1.
		if (bAdd == 0)
		{
			// Device types without a case here fire no event.
			switch (DeviceType)
			{
				case DEVICE_POSKBD:
					kbdCallBackObj.firePowerEvent(JposConst.JPOS_PS_OFF_OFFLINE);
				break;
				case DEVICE_KLK:
					klkCallBackObj.firePowerEvent(JposConst.JPOS_PS_OFF_OFFLINE);
				break;
				case DEVICE_MSR:
					msrCallBackObj.firePowerEvent(JposConst.JPOS_PS_OFF_OFFLINE);
				break;
				case DEVICE_TI:
					tiCallBackObj.firePowerEvent (JposConst.JPOS_PS_OFF_OFFLINE);
				break;
			}
		}
		else
		{
			switch (DeviceType)
			{
				case DEVICE_POSKBD:
					kbdCallBackObj.firePowerEvent(JposConst.JPOS_PS_ONLINE);
						break;
				case DEVICE_KLK:
					klkCallBackObj.firePowerEvent(JposConst.JPOS_PS_ONLINE);
				break;
				case DEVICE_MSR:
					msrCallBackObj.firePowerEvent(JposConst.JPOS_PS_ONLINE);
				break;
				case DEVICE_TI:
					tiCallBackObj.firePowerEvent (JposConst.JPOS_PS_ONLINE);
				break;
			}
		}
	}

    public int getDeviceHandle(){
      return m_iDeviceHandle;
    }

}
