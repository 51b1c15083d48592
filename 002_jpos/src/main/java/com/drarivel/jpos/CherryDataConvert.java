package com.drarivel.jpos;

public class CherryDataConvert {
	/**
	 * Method that converts a Hex String to byte array.
	 */
	public static byte[] HexString2Byte( String sHexString) {	
		int nLen;	
		// Two hex digits make one byte, so "0aff" gives {0x0a, 0xff}.
		nLen = (int)Math.ceil(sHexString.length()/2);	
		byte[] bRet = new byte[nLen];
		
		for( int n = 0; n < sHexString.length(); n+=2) {
			String sPart;	
			sPart = sHexString.substring(n, n+2);
			int iTemp = Integer.parseInt(sPart, 16);
			// The cast keeps the low 8 bits, so "ff" is stored as -1.
			bRet[n/2] = (byte) iTemp; 
		}	
		return bRet;
	}

	
	
	/**
	 * Method that converts a char array to Hex String. Each byte is separated by space.
	 */
	public static String char2HexString( char[] c) {	
		String sRet = "";
		String sAdd = "";
		
		for( int n = 0; n < c.length; n++) {
			String chr;
			
			chr = Integer.toString(c[n]) ;
			// Logs each char's decimal value, but only while MsgLog.fDebug is true.
			MsgLog.createEntry( MsgLog.LOG_DATACONVERT, "CherryDataConvert", chr, 0,0,0, "CherryDataConvert.java", 0);
			// Only the low 8 bits of each char are shown.
			sAdd = Integer.toHexString(c[n] & 0xFF);
			if ( sAdd.length() == 1) {
				sAdd = "0" + sAdd;
			}
			// Every byte, the last included, is followed by a space: {0x0a} gives "0a ".
			sRet = sRet + sAdd + " ";	
		}
		return sRet;
	}
	
	/**
	 * Method that converts a byte array to Hex String. Each byte is separated by space.
	 */
	public static String byte2HexString( byte[] b) {	
		String sRet = "";
		String sAdd = "";
		
		for( int n = 0; n < b.length; n++) {
			sAdd = Integer.toHexString(b[n] & 0xFF);
			if ( sAdd.length() == 1) {
				sAdd = "0" + sAdd;
			}
			sRet = sRet + sAdd + " ";	
		}
		return sRet;
	}
	
	public static char[] byte2char( byte[] b){
		// converts a byte array to char array
		char[] c = new char[b.length];

		for ( int n = 0; n < b.length; n++) {
			// The mask keeps 0xFF as char 255 instead of sign-extending it to 0xFFFF.
			c[n] = (char) (b[n] & 0xFF);
		}
		
		return c;
	}
}
