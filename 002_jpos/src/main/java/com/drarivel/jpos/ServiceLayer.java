/*
 * Wraps a native library that drives a POS keyboard, keylock, magnetic stripe reader and tone
 * indicator, and turns events reported into it into calls on per-device callback objects. The
 * constructor loads the library, checks its version and starts one shared daemon thread whose run
 * method enters the native polling loop. The setters must register each device's callback before
 * that device's event or power method is called, since none of those methods check for null. A
 * small helper also maps raw bytes to printable characters through two parallel 47-entry tables.
 */
package com.drarivel.jpos;

import jpos.JposConst;

public class ServiceLayer implements Runnable {

	private int m_iDeviceHandle;

	private static final int SUCCESS = 0, FAILED = -1;

//------------------------------------------------------
// constans for makecode of alphabets and numbers
//-------------------------------------------------------
	private final int CHAR_MAP_ARRAY_SIZE = 47, KEYPAD_CHAR_SIZE = 14;
	/**
	 * Static, so one polling thread serves every instance in the JVM; the first instance
	 * constructed becomes the thread's Runnable.
	 */
	private static Thread pollThread;
	/**
	 * Static, so each new instance overwrites the names logged and used by the last one.
	 */
	private static String m_szLibPath, m_szLibName;
	private CherryEventCallBacks kbdCallBackObj, klkCallBackObj, msrCallBackObj, tiCallBackObj;

	private final byte invalidByte = (byte) 0xFF;
	private final byte enterDown = (byte) 0x1C;
	private final byte enterUp = (byte) 0x9C;
	private final byte spaceDown = (byte) 0x39;
	private final byte spaceUp = (byte) 0xB9;
	private final byte tabDown = (byte) 0x0F;
	private final byte tabUp = (byte) 0x8F;
	private final byte shiftDown = (byte) 0x2A;
	private final byte shiftUp = (byte) 0xAA;
	private final int DEVICE_UNKNOWN = 0, DEVICE_POSKBD = 1, DEVICE_KLK = 2, DEVICE_MSR = 3, DEVICE_BARCODE = 4,
			DEVICE_TI = 5;

	// the keys of the character map, in scan code order: shifted, and not
	private char[] upperCaseSet = "!@#$%^&*()_+QWERTYUIOP{}ASDFGHJKL:\"~|ZXCVBNM<>?".toCharArray(),
			lowerCaseSet = "1234567890-=qwertyuiop[]asdfghjkl;'`\\zxcvbnm,./".toCharArray();
	private byte[] makeCodes, breakCodes, keyPadMakeCodes, keyPadBreakCodes;
	private char[] keyPadChars;
	/**
	 * Built from the character sets with the platform default charset; every character is ASCII,
	 * so each gives exactly one byte and index i here matches index i in its char array.
	 */
	private byte[] upperAsciiCodes = new String(upperCaseSet).getBytes(),
			lowerAsciiCodes = new String(lowerCaseSet).getBytes(), keypadAsciiCodes;

	public native int openKeyBoard(String path);

	public native void closeKeyBoard(int deviceHandle);

	public native int enablekeyBoard(int deviceHandle);

	public native int disableKeyBoard(int deviceHandle);

	public native void clearKeyBoardInput(int deviceHandle);

	public native int claimKeyboard(int deviceHandle);

	public native int releaseKeyboard(int deviceHandle);

	public native int writeKeyboardConfig(int deviceHandle);

	public native int setposkey(int deviceHandle, int[] status);

	public native int[] getKbdData(int deviceHandle);

	public native int openMSR(String path);

	public native void closeMSR(int deviceHandle);

	public native int enableMSR(int deviceHandle);

	public native int disableMSR(int deviceHandle);

	public native void clearMSRInput(int deviceHandle);

	public native int claimMSR(int deviceHandle);

	public native int releaseMSR(int deviceHandle);

	public native int writeMSRConfig(int deviceHandle, byte[] data);

	public native int getMSRPowerState(int deviceHandle);

	public native void setDecodeMSRData(int deviceHandle, int status);

	public native byte[] getMsrTrack1Data(int deviceHandle);

	public native byte[] getMsrTrack2Data(int deviceHandle);

	public native byte[] getMsrTrack3Data(int deviceHandle);

	public native byte[] getMsrTrack4Data(int deviceHandle);

	public native int openKeyLock(String path);

	public native int closeKeyLock(int deviceHandle);

	public native int enableKeylock(int deviceHandle);

	public native int disableKeylock(int deviceHandle);

	public native int writeKeylockConfig(int deviceHandle, byte[] data);

	public native int getKeylockPowerState(int deviceHandle);

	public native int getKeyLockPosition(int deviceHandle);

	public native int getPositionCount(int deviceHandle);

	public native byte[] getKeyLockData(int deviceHandle);

	public native int openToneIndicator(String path);

	public native void closeToneIndicator(int deviceHandle);

	public native int enableToneIndicator(int deviceHandle);

	public native int disableToneIndicator(int deviceHandle);

	public native void clearToneIndicatorOutput(int deviceHandle);

	public native int claimToneIndicator(int deviceHandle);

	public native int releaseToneIndicator(int deviceHandle);

	public native int AddToneInidicatorSequence(int deviceHandle, int noOfToneSequences, int frequency,
			int initDelay, int toneDuration, int InterToneDelay,
			int iterationCount, int interDelayCount);

	public native int getToneIndicatorOutputId(int deviceHandle);

	public native void startPolling();

	public native void stopPolling();

//Function to get the version of the dll
	public native byte[] getVersion();

	/**
	 * A libName of "NULL", in any case, means load by absolute path; otherwise the name is
	 * resolved through the library search path. A null libName throws NullPointerException, which
	 * is caught and rethrown as IllegalStateException. An UnsatisfiedLinkError from either load
	 * call is an Error, not an Exception, so it escapes the catch unwrapped.
	 */
	public ServiceLayer(String libName, String libPath) {
		MsgLog.write(">> ServiceLayer()");

		try {
			MsgLog.write("libPath == " + libPath);
			MsgLog.write("libName == " + libName);

			m_szLibName = libName;
			m_szLibPath = libPath;
			if (m_szLibName.equalsIgnoreCase("NULL")) {
				MsgLog.write("Loading library " + m_szLibPath);
				System.load(m_szLibPath);
			} else {
				MsgLog.write("Loading library " + m_szLibName);
				System.loadLibrary(m_szLibName);
			}
			// The first native call, so it also proves the library bound; the version must be
			// exactly 3 or 4 bytes, each logged as a signed number.
			byte versionBytes[] = getVersion();

			if ((versionBytes.length != 3) && (versionBytes.length != 4)) {
				throw new Exception("Incorrect version of libkbd, Nr. of versionBytes = " + versionBytes.length);
			} else {
				if (3 == versionBytes.length){
					MsgLog.write("Version of Java Native Interface = " + versionBytes[0] + "." + versionBytes[1] + "." + versionBytes[2]);
				}else{
					MsgLog.write("Version of Java Native Interface = " + versionBytes[0] + "." + versionBytes[1] + "." + versionBytes[2] + "." + versionBytes[3]);
				}
			}


			// Only the first successful construction starts the thread; daemon status keeps the
			// polling loop from holding the JVM open.
			if (pollThread == null) {
				MsgLog.write("Starting thread");
				pollThread = new Thread(this);
				pollThread.setDaemon(true);
				pollThread.start();
				Thread.yield();
			}
		} catch (Exception e) {
			System.out.println("ServiceLayer: " + e);
			throw new IllegalStateException("ServiceLayer: " + e, e);
		}
		MsgLog.write("<< ServiceLayer()");
	} // service layer ends

	/**
	 * Only logs; it neither calls stopPolling nor touches the polling thread.
	 */
	public void stop() {
		MsgLog.write("(ServiceLayer::stop) entering");
		MsgLog.write("(ServiceLayer::stop) leaving");
	}

	/**
	 * Despite the parameter name, each byte is read as a character code and passed through
	 * getChar; bytes that give char 0 are dropped and the survivors are compacted into an exactly
	 * sized array. For example {0x61, 0x01, 0x20} gives ['a', ' ']. A null array throws
	 * NullPointerException before the try block, so it is not wrapped.
	 */
	public char[] getAsciiCharsFromCodes(byte makeCodes[]) {
		int codesLength;
		int i = 0, count = 0;
		codesLength = makeCodes.length;
		char tempChars[] = new char[codesLength];
		char retChars[] = new char[0];

		try {
			if (makeCodes.length == 0)// empty array passed
			{
				return new char[0];
			}
			for (i = 0; i < codesLength; i++) {
				char tempChar = getChar(makeCodes[i]);
				if (tempChar != (char) 0) {
					tempChars[count++] = tempChar;
				}
			}
			retChars = new char[count];
			for (i = 0; i < count; i++) {
				retChars[i] = tempChars[i];
			}
		} catch (Exception e) {
			System.out.println("In getAsciiCharsFromCodes():" + e);
			throw new IllegalStateException(e);
		}
		return retChars;
	} // end of getAsciiCharsFromCodes

	/**
	 * Scans both tables at the same index; the two sets share no character, so checking upper
	 * first never hides a lower match. For example 0x41 matches 'A' at index 12 of upperAsciiCodes
	 * and returns 'A'. The lower table is indexed with the upper table's length, which is safe
	 * because both hold 47 entries.
	 */
	public char getChar(byte hexcode) {
		int hexCodesLength = upperAsciiCodes.length;
		for (int i = 0; i < hexCodesLength; i++) {
			if (hexcode == upperAsciiCodes[i]) {
				return upperCaseSet[i];
			} else if (hexcode == lowerAsciiCodes[i]) {
				return lowerCaseSet[i];
			}
		}
		if (hexcode == ' ')
			return ' ';
		if (hexcode == '\t')
			return '\t';

		// Char 0 is the "not mapped" result, so a real zero byte cannot be told apart from an
		// unmapped one.
		return (char) 0;
	} // end of getChar()

	/**
	 * Runs on the polling thread and returns only when the native startPolling call returns.
	 */
	public void run() {
		startPolling();

	} //end of run()

	protected void finalize() throws Throwable {
		try {
			MsgLog.write("(ServiceLayer::finalize) entering!, this=" + this);
		} catch (Exception e) {
			MsgLog.write("(ServiceLayer::finalize) Exception in finalize() " + e);
		}
		MsgLog.write("(ServiceLayer::finalize) calling super.finalize()!");
		super.finalize();
		MsgLog.write("(ServiceLayer::finalize) leaving!, this=" + this);
	}

	public void setKeyboardCallBackObject(CherryEventCallBacks kbdObj) {
		kbdCallBackObj = kbdObj;
	}

	public void setKeylockCallBackObject(CherryEventCallBacks klkObj) {
		klkCallBackObj = klkObj;
	}

	public void setMsrCallBackObject(CherryEventCallBacks msrObj) {
		msrCallBackObj = msrObj;
	}

	public void setToneIndicatorCallBackObject(CherryEventCallBacks tiObj) {
		tiCallBackObj = tiObj;
	}

	/**
	 * Throws NullPointerException if setKeyboardCallBackObject has not been called; the same rule
	 * holds for the keylock and MSR methods below.
	 */
	public void kbdDataOccurred() {
		MsgLog.write("ServiceLayer():kbdDataOccurred");

		kbdCallBackObj.fireKeyboardEvent();
	}

	public void klkDataOccurred() {
		MsgLog.write("ServiceLayer():klkDataOccurred");

		klkCallBackObj.fireKeylockEvent();
	}

	public void msrDataOccurred() {
		MsgLog.write("ServiceLayer():msrDataOccurred");

		msrCallBackObj.fireMsrEvent();
	}

	/**
	 * Event type 0 reports completion of the given output id; any other value raises one fixed
	 * output error and discards outputId.
	 */
	public void tiNotification(int iEventType, int outputId) {
		MsgLog.write("ServiceLayer():tiNotification");

		if (iEventType == 0) {
			//event - output completed
			tiCallBackObj.fireOutputCompleteEvent(outputId);
		} else {
			//event - error
			tiCallBackObj.fireErrorEvent(JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_E_ILLEGAL, 0);
		}
	}

	/**
	 * bAdd 0 sends an offline power event and any other value sends online. DeviceType is matched
	 * against the DEVICE_ constants; DEVICE_BARCODE, DEVICE_UNKNOWN and any unlisted value fire
	 * nothing.
	 */
	public void PowerNotification(int bAdd, int DeviceType) {
		MsgLog.write("ServiceLayer:PowerNotification(" + bAdd + ", " + DeviceType + ")");

		if (bAdd == 0) {
			switch (DeviceType) {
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
					tiCallBackObj.firePowerEvent(JposConst.JPOS_PS_OFF_OFFLINE);
					break;
				case DEVICE_UNKNOWN:
					break;
			}
		} else {
			switch (DeviceType) {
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
					tiCallBackObj.firePowerEvent(JposConst.JPOS_PS_ONLINE);
					break;
				case DEVICE_UNKNOWN:
					break;
			}
		}
	}

	public int getDeviceHandle() {
		return m_iDeviceHandle;
	}
}
