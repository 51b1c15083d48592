/*
 * Static file logger that appends semicolon-separated records to a shared log file, but only while
 * fDebug is true; otherwise every write returns at once. createEntry, createSimpleEntry and
 * createFunctionLog build records from a level, a time stamp and fixed fields, then pass them to
 * write(String, String), which adds another stamp, a fixed tag and the thread name. The file path
 * is static, so constructing MsgLog with a name redirects all later entries.
 */
package com.drarivel.jpos;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgLog
{

	protected static String defaultLogFile = "ChySOAPKeyb.log";
	public static final int LOG_INFO  = 0x00000001;		// log info
	public static final int LOG_WARN  = 0x00000002;		// log warnings
	public static final int LOG_APDU  = 0x00000004;		// log, APDU	
	public static final int LOG_DETAIL = 0x00000008;	// log detail information
	public static final int LOG_DATACONVERT  = 0x00000100;// log Data Convert
	public static final int LOG_FUNCTION  = 0x00008000;// Function Log	
	public static final String delimiter = ";";		// delimiter string for tabular view
	
	public MsgLog(){}
	
	public MsgLog(String file)
	{
		defaultLogFile = file;
	}

	public static boolean fDebug = false;
	
	public static void createEntry(int nLogLevel, String Module, String LogText, int nError, int PID, int TID, String Filename, int nLine)
	{ 
		// Nine fields in order: level, time, module, text, error, process id, thread id, file name
		// and line number.
		String s = 	"" + nLogLevel + ";" +
					getDate() + ";" +
					Module + ";" +
					LogText + ";" +
					nError + ";" +
					PID + ";" +
					TID + ";" +
					Filename + ";" +
					nLine;
		pwrite(s);
	}

	public static void createSimpleEntry(int nLogLevel, String Text)
	{		
		// Keeps the nine-column layout of createEntry with only level, time and text filled in.
		String s = 	"" + nLogLevel + ";" +
					getDate() + ";" +
					";" +
					Text + ";" +
					";" +
					";" +
					";" +
					";";
		pwrite(s);
	}

	public static void createFunctionLog(String sFunction, boolean entering)
	{
		String Text = "";
		if ( entering )
		{
			Text = "("+ sFunction + ") entering";
		}
		else
		{
			Text = "("+ sFunction + ") leaving";
		}

		// Always logged at LOG_FUNCTION (32768), whatever the caller's level.
		String s = 	"" + LOG_FUNCTION + ";" +
					getDate() + ";" +
					";" +
					Text + ";" +
					";" +
					";" +
					";" +
					";";
		pwrite(s);
	}
		
	public static synchronized void write(String s)
	{
		// Three leading and five trailing empty fields pad the bare text into the same nine
		// columns.
		String log = 	";;;" + 
						s + ";" +
						";" +
						";" +
						";" +
						";";
		write(defaultLogFile, log);
	}
	
	private synchronized static void pwrite(String s)
	{
		write(defaultLogFile, s);		
	}
	
	public synchronized static void write(String f, String s)
	{
		if (!fDebug)
			return;
		try 
		{ 
			Date now = new Date();
			// New formatter per call; "mm" is minutes and "SS" milliseconds, so the stamp has no
			// hour or date.
			DateFormat df = new SimpleDateFormat("mm:ss:SS ");
			String currentTime = df.format(now);

			// Opened in append mode for each record and closed by try-with-resources; any failure
			// is printed to the console and not rethrown.
			try (FileWriter aWriter = new FileWriter(f, true))
			{
				aWriter.write(currentTime+"| javac | "+Thread.currentThread().getName()+" "+s+System.getProperty("line.separator"));
				aWriter.flush();
			}
	
		}
		catch (Exception e) { System.out.println("Exception: " + e); }
	}

	private static String getDate()
	{
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("mm:ss:SS ");
		return df.format(now);
	}

}
