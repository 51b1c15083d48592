/*
 * A static logger formats semicolon-delimited records and appends each as one line to a log file,
 * but only while the public fDebug flag is true. The entry methods build the record text and hand
 * it to write(String, String), which adds a timestamp prefix and opens, appends to and closes the
 * file on every call. The file name is a static field, so the logPath constructor changes it for
 * every caller.
 */
package com.drarivel.jpos;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgLog 
{
	protected static String defaultLogFile = "ChySOAPKeyb.log";

	// Log Levels
	public static final int LOG_INFO	= ( 1 << 0);
	public static final int LOG_WARN	= ( 1 << 1); 
	public static final int LOG_APDU	= ( 1 << 2);	
	public static final int LOG_DETAIL	= ( 1 << 3);
	public static final int LOG_DATACONVERT	= ( 1 << 8);
	public static final int LOG_FUNCTION = ( 1 << 15);

	public static final String delimiter	= ";";
	
	public MsgLog()
	{	
	}
	
	public MsgLog(String logPath)
	{
		defaultLogFile = logPath;
	}
	
	public static boolean fDebug = false; 		// Debug flag
	
	// new entry with PID + TID
	public static  void createEntry( int nLogLevel, String Module, String LogText, int nError, int PID, int TID, String Filename, int nLine )
	{
			String s;		
			s = Integer.toString( nLogLevel) + delimiter +
				getDate() + delimiter +
				Module + delimiter +
				LogText + delimiter +
				nError + delimiter + 
				PID + delimiter +
				TID + delimiter +
				Filename + delimiter +
				nLine;
			
			pwrite(s);
	}
	
	// new entry with only log level and text
		public static void createSimpleEntry( int nLogLevel, String Text) {
			String s;
			s = Integer.toString( nLogLevel) + delimiter + 
				getDate() + delimiter +
				delimiter +
				Text + delimiter +
				delimiter + 
				delimiter +
				delimiter +
				delimiter;		
				pwrite(s);
			
		}
		

		public static void createFunctionLog(
				String sFunction,
				boolean entering ) {
			String Text = "";
			
			if( entering)
				Text = "(" + sFunction + ") entering";
			else
				Text = "(" + sFunction + ") leaving";
			String s;
			s = Integer.toString( MsgLog.LOG_FUNCTION) + delimiter + 
				getDate() + delimiter +
				delimiter +
				Text + delimiter +
				delimiter + 
				delimiter +
				delimiter +
				delimiter;		
				pwrite(s);		
		}
		
	
	public static void write(String s) {
		// Three leading and five trailing delimiters place s in the fourth of nine columns,
		// matching LogText in createEntry.
		String log = ";;;"+s+";"+";"+";"+";"+";";
		write(defaultLogFile, log );
	}
	private static void pwrite(String s)
	{
		write(defaultLogFile, s);
	}
		
	public static void write(String f, String s)
	{
		// With fDebug false, nothing is written and no exception can arise.
		if( fDebug) {
			try {
				Date now = new Date();
				// The pattern holds only minutes, seconds and milliseconds, so stamps repeat every
				// hour.
				DateFormat df = new SimpleDateFormat("mm:ss:SS ");
				String 	currentTime = df.format(now);
				try (FileWriter aWriter = new FileWriter(f, true)) {
					aWriter.write(currentTime + "| javac | " + s + System.getProperty("line.separator"));
				  	aWriter.flush();
				}
				}
			catch( Exception e ) {
				// Any failure, such as an unwritable path, is printed and swallowed, so logging
				// never throws to the caller.
				System.out.println( "Exception: " + e);
		  	}
		}
	}
	
	private static String getDate()
	{
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("mm:ss:SS ");
		return df.format(now);
	}
}
