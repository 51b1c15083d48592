/*
 * Helpers that turn a string of hex digit pairs into bytes, turn bytes or chars into lowercase
 * two-digit hex separated by spaces, and widen bytes to chars; char2HexString also logs each
 * char's decimal code through MsgLog.
 */
package com.drarivel.jpos;

public class CherryDataConvert
{
	public static byte[] HexString2Byte (String s)
	{
  		  int nLen=(int)java.lang.Math.ceil(s.length()/2);
  		byte[] bRet=new byte[nLen];
  		for(int n=0;n<s.length();n+=2)
  		{
   		  String sPart=s.substring(n,n+2);
   		 // Expects pairs of hex digits with no separators, e.g. "0aFF" gives {0x0A, (byte)0xFF}.
   		 int iTemp= Integer.parseInt(sPart,16);
   		 bRet[n/2]= (byte) iTemp;
    	}

  		return bRet;
  }
   
  public static String char2HexString(char[] c)
  {
  		String sRet = "";
   		String sAdd = "";
   			for (int n=0; n < c.length; n++)
   			{
    		String chr = java.lang.Integer.toString(c[n]);
    		MsgLog.createEntry(MsgLog.LOG_DATACONVERT,"CherryDataConvert",chr,0,0,0,"CherryDataConvert.java",0);
    		// Only the low 8 bits are kept; a one-digit result such as "a" is padded to "0a", and
    		// each pair is followed by a space, so {0x0A, 0xFF} becomes "0a ff ".
    		sAdd = java.lang.Integer.toHexString(c[n] & 0xFF);
    		if ( sAdd.length() == 1 ) sAdd = "0" + sAdd;
    				sRet = sRet + sAdd + " ";
   			}
   		return sRet;
  }

	public static String byte2HexString(byte[] b)
  {
  		String sRet = "";
   		String sAdd = "";
   			for (int n=0; n < b.length; n++)
   			{
    		sAdd = java.lang.Integer.toHexString(b[n] & 0xFF);
    		if ( sAdd.length() == 1 ) sAdd = "0" + sAdd;
    				sRet = sRet + sAdd + " ";
   			}
   		return sRet;
  }

	public static char[] byte2char(byte[] b) 
	{
		char [] c = new char[b.length];
		for (int n = 0; n < b.length; n++)
		{
			// Masking makes byte -1 become char 255 rather than 0xFFFF.
			c[n]=(char)(b[n] & 0xFF);
		}
		return c;
	}
}
