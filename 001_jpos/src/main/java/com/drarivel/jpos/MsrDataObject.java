/*
 * Holds private copies of four MSR track byte arrays and optionally an ErrorEvent; only the
 * constructor taking the event marks the object as an error event, and GetErrorEventObj returns
 * null for objects built without one.
 */
package com.drarivel.jpos;

import jpos.events.ErrorEvent;

public class MsrDataObject
{
	
	byte[] track1Data;
	byte[] track2Data;
	byte[] track3Data;
	byte[] track4Data;

	private ErrorEvent ErrorEventObj;
	private boolean bErrorEvent = false;

	public MsrDataObject(byte[] track1 , byte[] track2,byte[] track3 , byte[] track4, ErrorEvent aErrorEventObj)
	{
		// Flag is set even when the passed event is null.
		bErrorEvent = true;
		ErrorEventObj = aErrorEventObj;
		DistributeTrackData(track1, track2, track3, track4);

	}

	public MsrDataObject(byte[] track1 , byte[] track2,byte[] track3 , byte[] track4)
	{
		DistributeTrackData(track1, track2, track3, track4);
	}

	private void DistributeTrackData(byte[] track1 , byte[] track2,byte[] track3 , byte[] track4)
	{
		// Copies keep later changes to the caller's arrays out of this object; every track must be
		// non-null, though an empty array is accepted.
		track1Data = new byte[track1.length];
		track2Data = new byte[track2.length];
		track3Data = new byte[track3.length];
		track4Data = new byte[track4.length];
		System.arraycopy(track1,0,track1Data,0,track1.length);
		System.arraycopy(track2,0,track2Data,0,track2.length);
		System.arraycopy(track3,0,track3Data,0,track3.length);
		System.arraycopy(track4,0,track4Data,0,track4.length);
	}
	
	public boolean IsErrorEvent()
	{
		return bErrorEvent;
	}

	public ErrorEvent GetErrorEventObj()
	{
		return ErrorEventObj;
	}
}
