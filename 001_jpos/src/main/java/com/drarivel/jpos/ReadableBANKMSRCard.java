package com.drarivel.jpos;

import java.util.StringTokenizer;

/*
 *	This class handles the parsing of BANK format MSR card data. It extends the base class
 *	of ReadableMSRCard and includes all logic related to preparsing MSR card data and 
 * 	allows querying of properties corresponding to BANK card fields.
 */
public class ReadableBANKMSRCard extends ReadableMSRCard
{
	// The required BANK properties
	private String bank_t_accountNumber = "";
	private String bank_t_expirationDate = "";
	private String bank_t_firstName = "";
	private String bank_t_middleInitial = "";
	private String bank_t_serviceCode = "";
	private String bank_t_suffix = "";
	private String bank_t_surName = "";
	private String bank_t_title = "";

	/**
	* Constructor that sets the name of card and list of properties
	*/
	public ReadableBANKMSRCard()
	{
 		MsgLog.write("(ReadableBANKMSRCard::ReadableBANKMSRCard)");
		// These names must match the strings tested in getProperty.
		String propList = "AccountNumber,ExpirationDate,FirstName,MiddleInitial,ServiceCode,Suffix,Surname,Title";
		setCardType("BANK");
		setPropertyList(propList) ;
	}
	
	/**
	* Clear all properties to empty values
	*/
	public void clearProperties()
	{
		super.clearProperties();
		MsgLog.write("(ReadableBANKMSRCard::clearProperties)");
		bank_t_accountNumber = "";
		bank_t_expirationDate = "";
		bank_t_firstName = "";
		bank_t_middleInitial = "";
		bank_t_serviceCode = "";
		bank_t_suffix = "";
		bank_t_surName = "";
		bank_t_title = "";
	}
	
	/**
	* Removes the sentinel characters from a given track.
	*/		
	public byte[] removeSentinels(byte[] trackData, int trackNum, boolean decoded)
		throws Exception
	{
 		MsgLog.write("(ReadableBANKMSRCard::removeSentinels)(byte[] trackData, trackNum="+trackNum+" , decoded="+decoded+")");
		// Decoded data uses the given sentinel codes. Undecoded data shifts them down by a
		// per-track offset: the track 1 end code 63 becomes 31, and the track 2 start code 59
		// becomes 11. Any other track number returns the input unchanged.
		int offset = 0; // Sentinels' offset depending on whether the data is decoded.
		switch(trackNum)
		{						
		case 1:
			if (decoded == false)
				offset = 32;
			return DiscardSentinels(trackData, (char)(37-offset), (char)(63-offset));
		case 2:
			if(decoded == false)
				offset =48;
			return DiscardSentinels(trackData, (char)(59-offset), (char)(63-offset));
		}
		// Invalid track num
		return trackData;
	}
	
	/**
	* Decodes the characters in the track data and parses the fields and properties.
	*/
	public void parseTrack(byte[] trackData, int trackNum)
		throws Exception
	{
		// Only the fields found in this track are set, and the rest keep earlier values until
		// clearProperties. Null or empty data returns without changes. Any index overrun while
		// scanning lands in the catch and clears every property.
		if(trackData == null)
		{
			MsgLog.write("(ReadableBANKMSRCard::parseTrack) trackData == null");
			return;
		}
 		MsgLog.write("(ReadableBANKMSRCard::parseTrack)(byte[" + trackData.length + "] trackData, trackNum="+trackNum+")");
		int i;
		int count = 0, indx = 0;
		char[] nameChars = new char[80];
		char[] tempChars = new char[80];
		if (trackData.length == 0)
		{
			MsgLog.write("(ReadableBANKMSRCard::parseTrack) trackData.length == 0");
			return;
		}
		try
		{
			indx = 0;
			int codesLength = trackData.length;
			char[] tempCh = new char[codesLength];
			char[] decodedChars = new char[0];
			char tempChar;
			// Eliminate the 0x00's from the given track data.
			for(i = 0; i < codesLength; i++)
			{
				tempChar = (char)trackData[i];
				if (tempChar != 0)
					tempCh[count++] = tempChar;
			}
			// decodedChars holds exactly count entries, and its length bounds every later check.
			decodedChars = new char[count];
			for(i = 0; i < count; i++)
				decodedChars[i] = tempCh[i];
			String trackString = new String(decodedChars);
			
			MsgLog.write("(ReadableBANKMSRCard::parseTrack) 1");
			switch(trackNum)
			{		
					//First Track
				case 1:
				{
					MsgLog.write("(ReadableBANKMSRCard::parseTrack) 2");
					
					// Without "^" this is no Track 1 data
					if(trackString.indexOf('^') == -1)
					{
						MsgLog.write("(ReadableBANKMSRCard::parseTrack) 3");
						return;
					}
					MsgLog.write("(ReadableBANKMSRCard::parseTrack) 4");
					// Get bank number, skipping the format code.
					count = 0;
					indx = 0;
					indx++;
					// The account number ends at the first '^'. More than 80 characters overruns
					// tempChars, which clears all properties.
					while(decodedChars[indx] != '^')
						tempChars[count++] = decodedChars[indx++];
					bank_t_accountNumber = new String(tempChars, 0, count);
					MsgLog.write("(ReadableBANKMSRCard::parseTrack) 5");
					MsgLog.write("(ReadableBANKMSRCard::parseTrack) Track 1 accountNumber="+shieldAccountNumber(bank_t_accountNumber));
					indx++;
					// If first two digits of bank number are '59',
					// skip additional 3 characters.
					if(tempChars[0] == '5' && tempChars[1] == '9')
						indx += 3;	
					// Get name field
					count = 0;
					// The name ends at the next '^' and is copied into an 80-char buffer.
					while(decodedChars[indx] != '^')
						nameChars[count++] = decodedChars[indx++];
					// This takes the whole buffer, including the unused zero chars. trim() on each
					// token removes them, because it strips every char up to the space code.
					String nameString = new String(nameChars);
					// Example: "LAST/FIRST M.TTL" gives surname LAST, first name FIRST, middle
					// initial M and title TTL.
					StringTokenizer st = new StringTokenizer(nameString, "/");
					if(st.hasMoreTokens())
					{
						bank_t_surName = st.nextToken().trim();
						 // If no other tokens in ID track, there are no forename, initial or title
						if(st.hasMoreTokens())
						{
							String RestOfNameString = st.nextToken().trim();
							st = new StringTokenizer(RestOfNameString, " ");
							// Get forenames
							if(st.hasMoreTokens())
							{
								bank_t_firstName = st.nextToken().trim();
								if(st.hasMoreTokens())
								{
									// Get middle initial and title
									RestOfNameString = st.nextToken().trim();
									st = new StringTokenizer(RestOfNameString, ".");
									if(st.hasMoreTokens())
									{
										bank_t_middleInitial = st.nextToken().trim();
										if(st.hasMoreTokens())
											bank_t_title = st.nextToken().trim();
									}
								} // hasMoreTokens()
							} // hasMoreTokens()
						} // hasMoreTokens()
					} // hasMoreTokens()
					// Skip '^' character
					indx++;
					// Get expiration date
					bank_t_expirationDate = new String(decodedChars, indx, 4);
					// Get service code
					indx += 4;
					// If no more data, we are done.
					if(indx >= decodedChars.length)
						return;
					// Skip '^' character
					if(decodedChars[indx] != '^')
					{
						// A '^' right after the date means there is no service code; otherwise
						// three characters are taken. If the data ends at the date, the method has
						// already returned, and the service code and discretionary data keep their
						// earlier values.
						bank_t_serviceCode = new String(decodedChars, indx, 3);
						indx += 3;
					}
					else
						indx++;
					// Set Suffix property which is not applicable for BANK cards.
					bank_t_suffix = "";
					// The remaining characters are discretionary data. When nothing follows, an
					// empty array is stored rather than null.
					if(indx < decodedChars.length)
					{
						String discretionaryStr = new String(decodedChars, indx, decodedChars.length-indx);
						track1_discretionaryData = discretionaryStr.getBytes();
					}
					else
						track1_discretionaryData = new byte[0];
					return;
				}
				// Second Track
				case 2:
					// If there is "=" and and Track 2 , then it's Track 2 Data 
					if ((trackString.indexOf('=') != -1) || (trackNum != 2))
					{
						MsgLog.write("(ReadableBANKMSRCard::parseTrack) 6");
						// Track 2 has no format code, so the account number starts at index 0 and
						// ends at '='.
						indx = 0;
						count = 0;
						// Get bank number
						while(decodedChars[indx] != '=')
							tempChars[count++] = decodedChars[indx++];
						bank_t_accountNumber = new String(tempChars, 0, count);		
						MsgLog.write("(ReadableBANKMSRCard::parseTrack) Track 2 accountNumber="+shieldAccountNumber(bank_t_accountNumber));
						// Skip '=' character
						indx++;
						// If first two digits of bank number are '59',
						// skip additional 3 characters.
						if(tempChars[0] == '5' && tempChars[1] == '9')
							indx += 3;	
						// Get expiration date
						MsgLog.write("(ReadableBANKMSRCard::parseTrack) 8");
						// Too short for a date: this returns and keeps the account number just
						// set.
						if((indx+4) > decodedChars.length)
							return;
						bank_t_expirationDate = new String(decodedChars, indx, 4);
						// Get service code
						indx += 4;
						MsgLog.write("(ReadableBANKMSRCard::parseTrack) 9");
						// The service code and discretionary data are set only when three
						// characters remain; otherwise they keep their earlier values.
						if((indx+3) <= decodedChars.length)
						{
							bank_t_serviceCode = new String(decodedChars, indx, 3);
							indx += 3;
							if(indx < decodedChars.length)
							{
								String discretionaryStr = new String(decodedChars, indx, decodedChars.length-indx);
								track2_discretionaryData = discretionaryStr.getBytes();
							}
							else
								track2_discretionaryData = new byte[0];
						}
					}
			}
		}
		catch (Exception e)
		{
			// Problem extracting fields from track data.
			MsgLog.write("(ReadableBANKMSRCard::parseTrack) 7");
			clearProperties();
		}
	} // parseTrack
	
	/**
	* Returns a value for the specified property
	*/
	public String getProperty(String prop) throws Exception
	{
		// Names are matched case-sensitively against the constructor's list. Any other name
		// throws.
		MsgLog.write("(ReadableBANKMSRCard::getProperty) (" +prop+")");
		if(prop.equals("AccountNumber"))
				return bank_t_accountNumber;
		if(prop.equals("ExpirationDate"))
				return bank_t_expirationDate;
		if(prop.equals("FirstName"))
				return bank_t_firstName;
		if(prop.equals("MiddleInitial"))
				return bank_t_middleInitial;
		if(prop.equals("ServiceCode"))
				return bank_t_serviceCode;
		if(prop.equals("Suffix"))
				return bank_t_suffix;
		if(prop.equals("Surname"))
				return bank_t_surName;
		if(prop.equals("Title"))
				return bank_t_title;
				
		MsgLog.write("(ReadableBANKMSRCard::getProperty) Invalid BANK Property: "+prop);
		throw new Exception("Invalid BANK Property: "+prop); 
	}


	/**
	 * Accepts three shapes. One is track 1 exactly ";?" with non-empty track 2. Another is empty
	 * track 1 with non-empty track 2. The last is format code 'B' with only digits and spaces
	 * before the first '^'. t1 and t2 must be non-null.
	 */
	public boolean isType(byte[] t1, byte[] t2, byte[] t3, byte[] t4) throws Exception
	{
		MsgLog.write("(ReadableBANKMSRCard::isType) t1.length="+t1.length+", t2.length="+t2.length);
	
		// Discover what type of card this is based on
		// initial card strings.
		boolean success = false;
		String str1 = new String(t1);
	
		if((str1.length() == 2) && (str1.compareTo(";?") == 0) && (t2.length > 0))
			success = true;
		else if((str1.length() == 0) && (t2.length > 0))
			// Have valid track 2 data but no track 1 data.
			success = true;
		else 
		{
			// Strip the sentinels, then check for format code 'B' and a numeric account number.
			int i=0;
			// A leading '%' drops both the first and the last character: "%B1234 5678^X^?" becomes
			// "B1234 5678^X^".
			if((str1.length() != 0) && ('%'==str1.charAt(0)))
				str1 = str1.substring(1,(str1.length()-1));
			
			if((str1.length() != 0) && ('B'==str1.charAt(0)))
			{
				i = str1.indexOf('^');
				if (i != -1)
				{
					str1 = str1.substring(1,i);
					char c = (char)0;
					success = true;
					for(i=0;i<str1.length();i++)
					{
						c = str1.charAt(i);
						if(!Character.isDigit(c))
						{
							if(!Character.isSpaceChar(c))
							{
								success = false;
								break;
							}
						}
					}
				}
			}
		}
		MsgLog.write("(ReadableBANKMSRCard::isType) = "+success);
		return success;

	}	// end isType


	/**
	 * Digits before the last four characters become 'X', and other characters are kept: "1234 5678
	 * 9012" becomes "XXXX XXXX 9012". Null gives "", and fewer than four characters are returned
	 * unchanged.
	 */
	public static String shieldAccountNumber(String accountNumber)
	{
		MsgLog.write("(ReadableBANKMSRCard::shieldAccountNumber)");
		String ac = accountNumber;
		if(ac == null)
			ac = "" ;
		if(ac.length() >= 4)
		{
			char[] acbytes = ac.toCharArray();
			// Mask every digit except the last four.
			for(int i = (acbytes.length - 5); i >= 0; i--)
			{
				if(Character.isDigit(acbytes[i]))
					acbytes[i] = 'X';
			}
			ac = new String(acbytes);
		}
	
		MsgLog.write("(ReadableBANKMSRCard::shieldAccountNumber) returning "+ac);
		return ac;
	}

} // End of ReadableBANKMSRCard class
