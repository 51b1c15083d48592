/*
 * This object holds private copies of four track byte arrays, optionally with a JavaPOS
 * ErrorEvent. Both constructors copy the tracks through DistributeTrackData. The constructor that
 * takes an ErrorEvent also sets the flag that IsErrorEvent reports; the other leaves the flag
 * false and the event null.
 */
package com.drarivel.jpos;

import jpos.events.ErrorEvent;

public class MsrDataObject
{
	int indx;
	int track1Length;
	int track2Length;
	int track3Length;
	int track4Length;
	int minLength;
	byte track1Data[];
	byte track2Data[];
	byte track3Data[];
	byte track4Data[];
	private ErrorEvent ErrorEventObj;
	private boolean bErrorEvent = false;

	
   	public  MsrDataObject(byte track1[], byte track2[], byte track3[], byte track4[], ErrorEvent aErrorEventObj)
    {
        bErrorEvent = true;
        ErrorEventObj = aErrorEventObj;
        DistributeTrackData(track1, track2, track3, track4);        
    }
		
	public  MsrDataObject(byte track1[], byte track2[], byte track3[], byte track4[])
    {
        DistributeTrackData(track1, track2, track3, track4);                
    }

    private void DistributeTrackData(byte track1[], byte track2[], byte track3[], byte track4[])
    {
                // A null track throws NullPointerException here, so absent tracks must be passed
                // as empty arrays.
                track1Length = track1.length;
                track2Length = track2.length;
                track3Length = track3.length;
                track4Length = track4.length;

                track1Data = new byte[track1Length];
                track2Data = new byte[track2Length];
                track3Data = new byte[track3Length];
                track4Data = new byte[track4Length];

                // minLength starts at 0 and only bounds the shared loop, because each tail loop
                // copies its array from minLength to its own length. For example, lengths 3,5,2,4
                // give minLength 3 and then 2, so indices 0–1 are copied together and the rest of
                // each array is copied afterwards.
                if (track1Length <= track2Length)
                {
                    minLength = track1Length;
                }

                if ( minLength > track3Length )
                {
                    minLength = track3Length;
                }

                if ( minLength > track4Length )
                {
                    minLength = track4Length;
                }

                for (indx = 0; indx < minLength;  indx++)
                {
                    track1Data[indx] = track1[indx];
                    track2Data[indx] = track2[indx];
                    track3Data[indx] = track3[indx];
                    track4Data[indx] = track4[indx];
                }

                for (indx=minLength; indx<track1Length; indx++ )
                {
                      track1Data[indx] = track1[indx];
                }

                for (indx=minLength; indx<track2Length; indx++)
                {
                      track2Data[indx] = track2[indx];
                }

                for (indx=minLength; indx<track3Length; indx++)
                {
                     track3Data[indx] = track3[indx];
                }

                for (indx=minLength; indx<track4Length; indx++)
                {
                     track4Data[indx] = track4[indx];
                }

    }
	
	public boolean IsErrorEvent()
	{
		return ( bErrorEvent);
	}

	/**
	 * Returns null for objects built without an event.
	 */
	public ErrorEvent GetErrorEventObj() { return (ErrorEventObj); }

}
