/*
 * A serializable holder keeps magnetic stripe bytes as boxed Integers together with their count;
 * its serialization hooks only log and rethrow I/O failures around the default mechanism.
 */
package com.drarivel.jpos;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MSRData implements Serializable
{
	public Integer data[];
	public Integer size;

	/**
	 * Leaves data and size null.
	 */
	public MSRData()
    {
	}
    private void writeObject(ObjectOutputStream out) throws IOException
	{
		try
        {
			out.defaultWriteObject();
		}

		catch(IOException IOE)
        {
			System.out.println("MSRData:writeObject: " + IOE.toString());
			throw IOE;
		}
	}

	private void readObject(ObjectInputStream in)
					throws IOException, ClassNotFoundException
    {
		try
        {
			in.defaultReadObject();
		}

		catch(IOException IOE)
        {
			System.out.println("MSRData:writeObject: " + IOE.toString());
			throw IOE;
		}
	}

    public MSRData(int ArrSize)
    {
		data = new Integer[ArrSize];
		size = Integer.valueOf(ArrSize);

	}
    // Constructor that receives the passed byte array

    public MSRData(int ArrSize, byte intArr[])
    {
        data = new Integer[ArrSize];
		size = Integer.valueOf(ArrSize);

        for   (int jj = 0; jj < ArrSize; jj++)
        {
         // Bytes are sign-extended, so 0xFF is stored as -1; intArr must hold at least ArrSize
         // entries or this throws ArrayIndexOutOfBoundsException.
         data[jj] = Integer.valueOf(intArr[jj]);
        }
	}

}
