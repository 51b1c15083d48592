package com.drarivel.jpos;

/**
 * Base class for all MSRCards. 
 * This class contains the code used across other MSR classes. 
 */
abstract public class ReadableMSRCard {

	/**
	 * The four discretionary data arrays start out empty rather than null, and clearProperties
	 * puts them back to that state, so a card that never parsed a track hands back a zero-length
	 * array.
	 */
	public byte[] track1_discretionaryData = new byte[0];
	public byte[] track2_discretionaryData = new byte[0];
	public byte[] track3_discretionaryData = new byte[0];
	public byte[] track4_discretionaryData = new byte[0];

	private String cardType;
	private String propertyList;

	/**
	 * Resets the discretionary data of all four tracks
	 */
	public void clearProperties() {
		MsgLog.write("(ReadableMSRCard::clearProperties) reset 4 track discretionaryData arrays");
		track1_discretionaryData = new byte[0];
		track2_discretionaryData = new byte[0];
		track3_discretionaryData = new byte[0];
		track4_discretionaryData = new byte[0];
	}

	/**
	 * Base function defined to be Overrided by MSR Card layer
	 * @param byte[] data from getMsr*_data() methods
	 * @param int defined by which track 1 - 4
	 * @param boolean option passed on by the card implementation
	 * @return byte[] stripped of sentinels and trailing characters
	 * @exception Exception
	 */
	abstract public byte[] removeSentinels(byte[] data, int track, boolean flag) throws Exception;

	/**
	 * Wrapper function for removeSentinels(byte[],int,boolean) to pass true
	 * @param byte[] data from getMsr*_data() methods
	 * @param int defined by which track 1 - 4
	 * @return byte[] stripped of sentinels and trailing characters
	 * @exception Exception
	 */
	public byte[] removeSentinels(byte[] data, int track) throws Exception {
		// data must not be null, because its length is read for this log line before the
		// three-argument overload is reached.
		MsgLog.write("(ReadableMSRCard::removeSentinels) from trackData[" +
				+ data.length + "] trackNum:" + track);
		// This always passes true as the flag; a caller that needs false must call the abstract
		// overload directly.
		return removeSentinels(data, track, true);
	}

	abstract public void parseTrack(byte[] data, int track) throws Exception;

	protected void parseTrack1(byte[] data) throws Exception {

	}

	protected void parseTrack2(byte[] data) throws Exception {

	}

	protected void parseTrack3(byte[] data) throws Exception {

	}

	protected void parseTrack4(byte[] data) throws Exception {

	}


	abstract public String getProperty(String retrieveThis) throws Exception;

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String type) {
		MsgLog.write("(ReadableMSRCard::setCardType(" + type + "))");
		cardType = type;
	}

	public String getPropertyList() {
		return propertyList;
	}

	public void setPropertyList(String propertyValue) {
		MsgLog.write("(ReadableMSRCard::setPropertyList" + propertyValue + "))");
		propertyList = propertyValue;
	}

	/**
	 * Checks whether the given track data belongs to this card type
	 * @param byte[] track 1 data
	 * @param byte[] track 2 data
	 * @param byte[] track 3 data
	 * @param byte[] track 4 data
	 * @return boolean
	 * @exception Exception
	 */
	abstract public boolean isType(byte[] track1_Data, byte[] track2_Data, byte[] track3_Data, byte[] track4_Data)
	throws Exception;

	/**
	 * Removes the start and end sentinels from the track data
	 * @param byte[]
	 * @param char - start sentinel
	 * @param char - end sentinel
	 * @return byte[]
	 * @exception Exception if a sentinel does not match
	 */
	public static byte[] DiscardSentinels (byte[] track, char sentinelStart, char sentinelEnd)
	throws Exception {
		MsgLog.write("(ReadableMSRCard::DiscardSentinels) (byte[] trackData, " +
				sentinelStart + ", " +
				sentinelEnd + ")");
		// Input of two bytes or fewer returns this empty array without checking either sentinel,
		// so "%?" and "" both give an empty result and no exception.
		byte[] ret = {};
		if (track.length > 2) {
			// Make sure start character matches sentinelStart
			if (track[0] != (byte)sentinelStart) {
				String msg = "DiscardSentinels error. First char is \'" + (char)track[0] +
				"\' but should be \'" + sentinelStart + "\'.";
				MsgLog.write("(ReadableMSRCard::DiscardSentinels) " + msg);
				throw new Exception(msg);
			}

			if (track[track.length -1] != (byte)sentinelEnd) {
				String msg = "DiscardSentinels error. End char is \'" + (char)track[track.length -1] +
				"\' but should be \'" + sentinelEnd + "\'.";
				MsgLog.write("(ReadableMSRCard::DiscardSentinels) " + msg);
				throw new Exception(msg);
			}

			// Exactly the first and last byte are dropped, so "%AB?" (4 bytes) gives "AB" (2
			// bytes).
			ret = new byte[track.length - 2];
			System.arraycopy(track, 1, ret, 0, (track.length - 2));
		}
		return ret;
	} // DiscardSentinels()


	/**
	 * Removes leading spaces, then all trailing and leading whitespace
	 * @param String 
	 * @return String
	 */
	public String advancedTrim(String szVal) {
		MsgLog.write("(ReadableMSRCard::advancedTrim) ");

		// null comes back as null; any other input ends up the same as szVal.trim(), so "  12 \t"
		// becomes "12".
		if (szVal != null) {
			int i = 0;
			// look for non spaces
			while (i < szVal.length() && szVal.charAt(i) == ' ')
				i++;

			// this will always be 0 unless we had white space before...
			if (i != 0)
				szVal = szVal.substring(i);
		}

		return szVal == null ? null : szVal.trim();
	}


	/**
	 * Checks to see if the String contains only numbers between 0 - 9 by using inRangeInclusive() to check
	 * @param String 
	 * @return boolean
	 */
	public boolean allDigits(String szVal) {
		MsgLog.write("(ReadableMSRCard::allDigits) ");
		// An empty string counts as all digits and returns true, while a null string throws.
		return inRangeInclusive(szVal, '0', '9');
	}

	/**
	 * Checks to see if the String contains only numbers between the passed in high and low values (ie, '0', '9') 
	 * @param String 
	 * @param char - low
	 * @param char - high
	 * @return boolean
	 */
	public boolean inRangeInclusive(String szVal, char lowBound, char highBound) {
		MsgLog.write("(ReadableMSRCard::inRangeInclusive)");
		// Equal bounds count as an invalid range, so a range of a single character always returns
		// false.
		if (lowBound >= highBound)
			return false;

		int i = 0;
		// Every char must lie within the bounds, inclusive; the first one outside ends the scan.
		while (i < szVal.length()) {
			if ((szVal.charAt(i) < lowBound) ||
					(szVal.charAt(i) > highBound))
				return false;
			i++;
		}
		return true;
	}

	public byte[] getTrack1_discretionaryData() {
		return track1_discretionaryData;
	}

	public byte[] getTrack2_discretionaryData() {
		return track2_discretionaryData;
	}

	public byte[] getTrack3_discretionaryData() {
		return track3_discretionaryData;
	}

	public byte[] getTrack4_discretionaryData() {
		return track4_discretionaryData;
	}
	
} // End class ReadableMSRCard
