/*
 * Parses the magnetic-stripe tracks of an AAMVA driver-license card and returns the parsed values
 * by property name. parseTrack sends each track to a parser for that track. Each parser splits the
 * text by delimiters or fixed byte offsets and stores each piece through a protected setter. The
 * setter logs the value and may check its characters or reject it when empty, throwing an
 * Exception built from one of the parseException messages. The parsed values live in protected
 * fields that the parsers, getProperty and clearProperties all share. isType accepts a card only
 * when the track 1 jurisdiction code and the track 2 issuer number together match one entry of
 * StatesAndProvinces.
 */
package com.drarivel.jpos;

import java.util.StringTokenizer;

public class ReadableAAMVAMSRCard extends ReadableMSRCard
{

  /**
   * Registers the card type and the comma-separated list of property names. Every name in the list
   * is a key that getProperty answers, so adding a property means changing both places.
   */
  public ReadableAAMVAMSRCard()
  {
    MsgLog.write("(ReadableAAMVAMSRCard::ReadableAAMVAMSRCard)");
    String propList = 
      "Address,"   +  
      "BirthDate," +  
      "City,"      +    
      "Class,"     +    
      "Endorsements,"+
      "ExpirationDate," +
      "EyeColor,"    +
      "FirstName,"   +
      "Gender,"      +
      "HairColor,"   +
      "Height,"      + 
      "LicenseNumber," +
      "PostalCode,"    +
      "Restrictions,"  +
      "State," +
      "Suffix," +
      "Surname," +
      "Weight";
      
    setCardType("AAMVA");
    setPropertyList(propList);
  }

  /* Track 1: state code (2 chars), city, family name parts separated by '$',
     and address, with fields separated by '^'.
     Track 2: IIN (6 digits) and license number, '=', expiration date (YYMM),
     birth date (CCYYMMDD) and license number overflow.
     Track 3: fixed-position fields followed by discretionary data. */
  protected String aamva_t12_state                    = "";
  /**
   * The following fields are written only through the setters below, so their contents have passed
   * the setters' character and emptiness checks.
   */
  protected String aamva_t13_city                     = "";
  protected String aamva_t14_surname                  = "";
  protected String aamva_t15_firstName                = "";
  protected String aamva_t16_suffix                   = "";
  protected String aamva_t17_address                  = "";
  /**
   * Parsed from the first six digits of track 2, for example 636014 from "6360141234567". Six
   * digits always fit in an int.
   */
  protected int aamva_t22_iin_code                    = 0;
  /**
   * Holds the digits after the issuer number on track 2, with any overflow digits from after the
   * '=' appended.
   */
  protected String aamva_t23_dlid                     = "";
  protected String aamva_t24_expirationDate_YYMM      = "";
  protected String aamva_t25_birthDate_CCYYMMDD       = "";
  /**
   * These two fields have no initializer, so they start at the int default of 0, the same value
   * clearProperties gives them.
   */
  protected int aamva_t32_msr_ver;
  protected int aamva_t33_secur_ver;
  protected String aamva_t34_postalCode               = "";

  /**
   * The track 3 fields are cut from fixed positions, so each can be at most as long as its slot:
   * 2, 10, 4, 1, 3, 3, 3 and 3 characters in this order.
   */
  protected String aamva_t35_classification           = "";
  protected String aamva_t36_restrictions             = "";
  protected String aamva_t37_endorsements             = "";
  protected String aamva_t38_gender                   = "";
  protected String aamva_t39_height                   = "";
  protected String aamva_t310_weight                  = "";
  protected String aamva_t311_hairColor               = "";
  protected String aamva_t312_eyecolor                = "";

  /**
   * Calls the superclass first, then resets every AAMVA field. If the next read skips a track,
   * that track's fields stay empty or zero instead of keeping the previous card's values.
   */
  public void clearProperties()
  {
    super.clearProperties();
    MsgLog.write("(ReadableAAMVAMSRCard::clearProperties)");
    aamva_t12_state              = "";
    aamva_t13_city               = "";
    aamva_t14_surname            = "";
    aamva_t15_firstName          = "";
    aamva_t16_suffix             = "";
    
    aamva_t17_address            = "";
    aamva_t22_iin_code           = 0;  
    aamva_t23_dlid               = "";
    aamva_t24_expirationDate_YYMM= "";
    aamva_t25_birthDate_CCYYMMDD = "";
    aamva_t32_msr_ver            = 0;
    aamva_t33_secur_ver          = 0;
    aamva_t34_postalCode         = "";

    aamva_t35_classification     = "";
    aamva_t36_restrictions       = "";
    aamva_t37_endorsements       = "";
    aamva_t38_gender             = "";
    aamva_t39_height             = "";
    aamva_t310_weight            = "";
    aamva_t311_hairColor         = "";
    aamva_t312_eyecolor          = "";
  }  

  /** @param decoded if false, the sentinel values are shifted down by the raw
      track encoding offset before they are discarded.
  */
  public byte[]  removeSentinels(byte[] trackData, int trackNum, boolean decoded) throws Exception
  {
    // Tracks 1 and 3 share the '%' start sentinel, and tracks 2 and 4 share ';'. All four end with
    // '?'.
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::removeSentinels)")
                 .append(" (byte[] trackData, trackNum = ")
                 .append(trackNum)
                 .append(", decoded = ")
                 .append(decoded)
                 .append(")").toString());
    int offset = 0;
    switch (trackNum)
    {
      case 1:
        // With offset 32 the sentinels passed on become '%' (37) - 32 = 5 and '?' (63) - 32 = 31.
        if(!decoded) offset = 32;  
        return DiscardSentinels(trackData,(char)('%'-offset),(char)('?'-offset));
      case 2:
        // With offset 48 the sentinels passed on become ';' (59) - 48 = 11 and '?' (63) - 48 = 15.
        if(!decoded) offset = 48;
        return DiscardSentinels(trackData,(char)(';'-offset),(char)('?'-offset));
      case 3:
        if(!decoded) offset = 32;  
        return DiscardSentinels(trackData,(char)('%'-offset),(char)('?'-offset));
      case 4:
        if(!decoded) offset = 48;
        return DiscardSentinels(trackData,(char)(';'-offset),(char)('?'-offset));
      // Any track number outside 1 to 4 yields an empty array instead of an exception, unlike
      // parseTrack.
      default:
        return new byte[0];
    }
  }

  /**
   * The parseException constants are the message texts of the Exceptions thrown by the parsers and
   * setters. Some callers append the failing index and value to them.
   */
  public final String parseException_T1_1 = "ReadableAAMVAMSRCard.parseTrack(Exception 1): trackData is null.";
  public final String parseException_T1_2 = "ReadableAAMVAMSRCard.parseTrack(Exception 2): Track 1 has illegal count of characters.";
  /**
   * This message begins with the platform line separator, so it starts on a new line when appended
   * to other text.
   */
  public final String parseException_T1_3 = new StringBuffer().append(System.getProperty("line.separator")).append("ReadableAAMVACardFormat.parseTrack(Exception 3): Track 1 has invalid characters.").toString();
  public final String parseException_T1_4 = "ReadableAAMVAMSRCard.parseTrack(Exception 4): Track 1: State or Province cannot be parsed.";
  public final String parseException_T1_5 = "ReadableAAMVAMSRCard.parseTrack(Exception 5): Track 1: City cannot be parsed.";
  public final String parseException_T1_6 = "ReadableAAMVAMSRCard.parseTrack(Exception 6): Track 1: City is empty";
  public final String parseException_T1_7 = "ReadableAAMVAMSRCard.parseTrack(Exception 7): Track 1: Address is empty";
  public final String parseException_T1_8 = "ReadableAAMVAMSRCard.parseTrack(Exception 8): Track 1: Name is empty";
  public final String parseException_T2_9 = "ReadableAAMVAMSRCard.parseTrack(Exception 9): Track 2 has illegal count of characters.";
  public final String parseException_T2_10 ="ReadableAAMVAMSRCard.parseTrack(Exception 10): Track 2 has invalid characters.";
  public final String parseException_T3_11 ="ReadableAAMVAMSRCard.parseTrack(Exception 11): Track 3 has illegal count of characters.";
  public final String parseException_T3_12 ="ReadableAAMVAMSRCard.track3TestForAllowableCharacters(Exception 12): Track 3 has invalid characters.";
  public final String parseException_T3_13 ="ReadableAAMVAMSRCard.parseTrack(Exception 13): Track 3: Postal Code is empty.";
  public final String parseException_T3_14 ="ReadableAAMVAMSRCard.parseTrack(Exception 14): Track 3: Classification is empty.";
  public final String parseException_T3_15 ="ReadableAAMVAMSRCard.setGender(Exception 15): Track 3 gender is invalid character.";

  /**
   * A null array is rejected, while an empty array returns with no field changed. Track numbers 1
   * to 4 go to their own parser, and any other number throws.
   */
  public void parseTrack(byte[] trackData, int trackNum) throws Exception {
    if(null == trackData)
    {
      throw new Exception(parseException_T1_1);
    }

    MsgLog.write(
      new StringBuffer().append("(ReadableAAMVAMSRCard::parseTrack)")
                  .append("(byte[")
                  .append(trackData.length)
                  .append("] trackData, trackNum=")
                  .append(trackNum)
                  .append(")").toString());
    if( 0 == trackData.length) return;
    else if( 1 == trackNum)
    {
      parseTrack1(trackData);
    }
    else if( 2 == trackNum)
    {
      parseTrack2(trackData);
    }
    else if( 3 == trackNum)
    {
      parseTrack3(trackData);
    }
    else if( 4 == trackNum)
    {
      parseTrack4(trackData);
    }
    else
    {
      throw new Exception(new StringBuffer().append("(ReadableAAMVAMSRCard::parseTrack) Invalid track number:")
                                            .append(trackNum)
                                            .toString());
    }

    return;
  }

  /**
   * The track is split on '^'. The first token holds the 2-character state followed by the city.
   * The name and address come either from the tokens that follow or, when a token runs long, from
   * fixed widths inside it.
   */
  protected void parseTrack1(byte[] trackData) throws Exception
  {
    MsgLog.write("(ReadableAAMVAMSRCard::parseTrack1)");
    // new String(byte[]) decodes with the platform default charset, so the bytes are expected to
    // be plain ASCII.
    String trk = new String(trackData);
    if(trk.length() > 79)
    {
      throw new Exception(parseException_T1_2);
    }
    StringTokenizer st = new StringTokenizer(trk, "^");

    // StringTokenizer skips empty tokens and throws NoSuchElementException when none remain, so a
    // track with no text besides '^' fails here.
    String s = st.nextToken();
    // Fewer than 2 characters leaves no state code. Exactly 2 means a state with no city, and each
    // case gets its own exception.
    if(s.length() < 2)
    {
       throw new Exception(parseException_T1_4);
    }
    else if(s.length() == 2)
    {
      throw new Exception(parseException_T1_5);
    }
    else
    {
      setState(s.substring(0, 2));
      // A first token longer than 15 characters is treated as fixed width. City is characters 2 to
      // 14 and the rest of the token becomes the name field. For example, a 20-character token
      // gives a 13-character city slot and a 5-character remainder.
      if(s.length() > 15)
      {
        setCity(advancedTrim(s.substring(2,15)));
        s = s.substring(15);
      }
      else
      {
        setCity(advancedTrim(s.substring(2)));
        // For shorter tokens the city ends at the '^', and the next token is the name field.
        s = st.nextToken();
      }
    }
    
    // A name field over 35 characters also carries the address: characters from 35 on are the
    // address and the first 35 are the name. Otherwise the address is the next '^' token.
    if(s.length() > 35)
    {
      setAddress(advancedTrim(s.substring(35)));
      s = advancedTrim(s.substring(0,35));
    }
    else
    {
      setAddress(advancedTrim(st.nextToken()));
    }
    if(null != s && s.length() == 0)
    {
      throw new Exception(parseException_T1_8);
    }

    // name parts are separated by '$': surname, first name, suffix
    StringTokenizer stok = new StringTokenizer(s, "$");
    // These resets must come before the loop, because the loop picks its target by which field is
    // still empty.
    setSurname("");
    setFirstName("");
    setSuffix("");
    while(stok.hasMoreTokens())
    {
      String ss = stok.nextToken();

      if(null != aamva_t14_surname && aamva_t14_surname.length() == 0)
      {
        setSurname(ss);
      }
      else if(null != aamva_t15_firstName && aamva_t15_firstName.length() == 0)
      {
        setFirstName(ss);
      }
      else if(null != aamva_t16_suffix && aamva_t16_suffix.length() == 0)
      {
        setSuffix(ss);
      }
    }
  }

  /**
   * The track is split at '='. The first half holds the issuer number and license number. The
   * second half holds expiration YYMM, birth date CCYYMMDD and optional license overflow. A track
   * with no '=' makes the second nextToken throw NoSuchElementException.
   */
  protected void parseTrack2(byte[] trackData) throws Exception
  {
    MsgLog.write("(ReadableAAMVAMSRCard::parseTrack2)");
    String s = new String(trackData);

    StringTokenizer stok = new StringTokenizer(s, "=");
    String first_half = stok.nextToken();
    String second_half = stok.nextToken();

    // Any length beyond the 12 date digits counts as overflow, so 13 to 17 characters give 1 to 5
    // overflow digits.
    boolean dlid_has_overflow = (second_half.length() > 12);
    // The first half must be at least 7 characters (six issuer digits plus one license digit) and
    // at most 19. The second half must be 12 to 17 characters.
    if (first_half.length() > 19 || first_half.length() < 7 ||
        second_half.length() < 12 || second_half.length() > 17)
    {
        throw new Exception(parseException_T2_9);
    }
    // Both halves must pass allDigits before any field is set, so a failure here leaves the track
    // 2 fields unchanged.
    if (allDigits(first_half) && allDigits(second_half))
    {
      setIIN_code(Integer.parseInt(first_half.substring(0,6)));
      setDLID(first_half.substring(6));
      if (dlid_has_overflow)
      {
        // Example: first half "6360141234567" and second half "25121980010189". This gives IIN
        // 636014, license "123456789", expiration "2512" and birth date "19800101".
        setDLID(new StringBuffer().append(aamva_t23_dlid)
                                  .append(second_half.substring(12))
                                  .toString() );
      }
      setExpirationDate_YYMM(second_half.substring(0,4));
      setBirthDate_CCYYMMDD(second_half.substring(4,12));
    }
    else
    {
      throw new Exception(parseException_T2_10);
    }
  }

  /**
   * Track 3 is read by fixed byte offsets: version digits at 0 and 1, postal code 2-12, class
   * 13-14, restrictions 15-24, endorsements 25-28, gender 29, height 30-32, weight 33-35, hair
   * 36-38, eye 39-41. Bytes from 42 on are discretionary.
   */
  protected void parseTrack3(byte[] trackData) throws Exception
  {
    MsgLog.write("(ReadableAAMVAMSRCard::parseTrack3)");
    // 42 is the end of the last fixed field, so shorter tracks would make the substring reads
    // below run past the array.
    if (trackData.length < 42)
    {
      throw new Exception(parseException_T3_11);
    }
    // Subtracting '0' turns an ASCII digit byte into its value, for example '3' (51) - '0' (48) =
    // 3. These bytes are not checked, so other characters give other numbers.
    setMsr_ver(trackData[0] - '0');
    setSecurity_ver(trackData[1] - '0');
    setPostalCode(advancedTrim(new String(trackData, 2, 11)));
    setClassification(advancedTrim(new String(trackData, 13, 2)));
    setRestrictions(advancedTrim(new String(trackData, 15, 10)));
    setEndorsements(advancedTrim(new String(trackData, 25, 4)));
    // The setters run in byte order, and each one can throw. Fields before the first failing one
    // keep their new values.
    setGender(advancedTrim(new String(trackData, 29, 1)));
    setHeight(advancedTrim(new String(trackData, 30, 3)));
    setWeight(advancedTrim(new String(trackData, 33, 3)));
    setHairColor(advancedTrim(new String(trackData, 36, 3)));
    setEyecolor(advancedTrim(new String(trackData, 39, 3)));

    // The remaining bytes are copied into the discretionary array, which is empty when the track
    // is exactly 42 bytes long.
    track3_discretionaryData = new byte[trackData.length - 42];
    System.arraycopy(trackData, 42, track3_discretionaryData, 0, trackData.length - 42);
  }

  /**
   * Looks up a stored value by one of the names registered in the constructor. The match is exact
   * and case-sensitive, and any other name throws. A null prop fails with a NullPointerException
   * at the first equals call.
   */
  public String getProperty(String prop) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::getProperty(")
                                   .append(prop)
                                   .append("))")
                                   .toString());
    if (prop.equals("Address"))         return aamva_t17_address;
    if (prop.equals("BirthDate"))       return aamva_t25_birthDate_CCYYMMDD;  
    if (prop.equals("City"))            return aamva_t13_city;
    if (prop.equals("Class"))           return aamva_t35_classification;
    if (prop.equals("Endorsements"))    return aamva_t37_endorsements;
    if (prop.equals("ExpirationDate"))  return aamva_t24_expirationDate_YYMM;
    if (prop.equals("EyeColor"))        return aamva_t312_eyecolor;
    if (prop.equals("FirstName"))       return aamva_t15_firstName;
    if (prop.equals("Gender"))          return aamva_t38_gender;
    if (prop.equals("HairColor"))       return aamva_t311_hairColor;
    if (prop.equals("Height"))          return aamva_t39_height;
    if (prop.equals("LicenseNumber"))   return aamva_t23_dlid;
    if (prop.equals("PostalCode"))      return aamva_t34_postalCode;
    if (prop.equals("Restrictions"))    return aamva_t36_restrictions;
    // State is the only property returned as a new String copy. Every other property returns the
    // field's own reference.
    if (prop.equals("State"))           return new String(aamva_t12_state);
    if (prop.equals("Suffix"))          return aamva_t16_suffix;
    if (prop.equals("Surname"))         return aamva_t14_surname;
    if (prop.equals("Weight"))          return aamva_t310_weight;

    throw new Exception("Invalid AAMVA Property: "+prop);
  }
  
  /**
   * t1 and t2 are the raw track 1 and track 2 bytes. The method returns true only when their state
   * code and six-digit issuer number form one pair in StatesAndProvinces.
   */
  public boolean isType(byte[] t1, byte[] t2, byte[] t3, byte[] t4) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::isType)")
                 .append(" t1.length=")
                 .append(t1.length)
                 .append(", t2.length=")
                 .append(t2.length)
                 .append(", t3.length=")
                 .append(t3.length)
                 .toString());
    boolean success = false;

    // Track 1 needs more than 3 bytes and track 2 more than 7, enough for the substrings below
    // even when the sentinels are present.
    if (t1.length <= 3 || t2.length <= 7) return success;

    String stateProvince;
    int   numcode; 

    // skip the start sentinels when both tracks still carry them
    if (t1[0] == '%' && t1[t1.length - 1] == '?'
        && t2[0] == ';' && t2[t2.length - 1] == '?')
    {
      // Example: t1 "%CA...?" and t2 ";636014...?" give "CA" and 636014, which matches the
      // California entry. Integer.parseInt throws NumberFormatException if those six characters
      // are not digits.
      stateProvince = new String(t1).substring(1,3);
      numcode = Integer.parseInt(new String(t2).substring(1,7));
    }
    else
    {
      // Without both sentinel pairs, the tracks are read from index 0. Tracks that only partly
      // keep their sentinels land in this branch too.
      stateProvince = new String(t1).substring(0,2);
      numcode = Integer.parseInt(new String(t2).substring(0,6));
    }

    // Linear search. A state code that appears with a different issuer number does not match.
    for (int i = 0; i < StatesAndProvinces.length; i++)
    {
      if (StatesAndProvinces[i].two_letter_code.equals(stateProvince) &&
          StatesAndProvinces[i].numeric_code == numcode)
      {
        success = true;
        break;
      }
    }
    return success;
  }

  /**
   * The getters for the three int fields are the only way the shown code returns them, since
   * getProperty has no key for them.
   */
  public int getAamva_t22_iin_code()
  {
    return aamva_t22_iin_code;
  }

  public int getAamva_t32_msr_ver()
  {
    return aamva_t32_msr_ver;
  }

  public int getAamva_t33_secur_ver()
  {
    return aamva_t33_secur_ver;
  }

  /**
   * State is stored without any character or emptiness check. parseTrack1 always passes exactly
   * two characters.
   */
  protected void setState(String aamvaT12State) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setState) (")
                 .append(aamvaT12State)
                 .append(")")
                 .toString());
    aamva_t12_state = aamvaT12State;
  }

  /**
   * The character check runs before the emptiness check. An empty string passes the character
   * check and is then rejected with the City is empty message.
   */
  protected void setCity(String aamvaT13City) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setCity) (")
                 .append(aamvaT13City)
                 .append(")")
                 .toString());
    aamva_t13_city = aamvaT13City;
    track1TestForAllowableCharacters(aamva_t13_city);

    if(null != aamva_t13_city && aamva_t13_city.length() == 0){
      throw new Exception(parseException_T1_6);
    }
  }

  /**
   * The name setters only check characters. An empty value is accepted, which is how parseTrack1
   * resets the name parts.
   */
  protected void setSurname(String aamvaT14Surname) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setSurname) (")
                 .append(aamvaT14Surname)
                 .append(")")
                 .toString());
    aamva_t14_surname = aamvaT14Surname;
    track1TestForAllowableCharacters(aamva_t14_surname);

  }

  protected void setFirstName(String aamvaT15FirstName) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setFirstName) (")
                 .append(aamvaT15FirstName)
                 .append(")")
                 .toString());
    aamva_t15_firstName = aamvaT15FirstName;
    track1TestForAllowableCharacters(aamva_t15_firstName);

  }

  protected void setSuffix(String aamvaT16Suffix) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setSuffix) (")
                 .append(aamvaT16Suffix)
                 .append(")")
                 .toString());
    aamva_t16_suffix = aamvaT16Suffix;
    track1TestForAllowableCharacters(aamva_t16_suffix);

  }

  /**
   * The address is checked only for emptiness, not for allowed characters.
   */
  protected void setAddress(String aamvaT17Address) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setAddress) (")
                 .append(aamvaT17Address)
                 .append(")")
                 .toString());
    aamva_t17_address = aamvaT17Address;
    if(null != aamva_t17_address && aamva_t17_address.length() == 0){
      throw new Exception(parseException_T1_7);
    }
  }

  /**
   * The IIN, license, dates and version setters store their argument without checks, so validation
   * for them happens in the track parsers.
   */
  protected void setIIN_code(int aamvaT22IinCode) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setIIN_code) (")
                 .append(aamvaT22IinCode)
                 .append(")")
                 .toString());
    aamva_t22_iin_code = aamvaT22IinCode;
 
  }

  protected void setDLID(String aamvaT23Dlid) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setDLID) (")
                 .append(aamvaT23Dlid)
                 .append(")")
                 .toString());
    aamva_t23_dlid = aamvaT23Dlid;
  }

  protected void setExpirationDate_YYMM(String aamvaT24ExpirationDateYYMM) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setExpirationDate_YYMM) (")
                 .append(aamvaT24ExpirationDateYYMM)
                 .append(")")
                 .toString());
    aamva_t24_expirationDate_YYMM = aamvaT24ExpirationDateYYMM;

  }

  protected void setBirthDate_CCYYMMDD(String aamvaT25BirthDateCCYYMMDD) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setBirthDate_CCYYMMDD) (")
                 .append(aamvaT25BirthDateCCYYMMDD)
                 .append(")")
                 .toString());
    aamva_t25_birthDate_CCYYMMDD = aamvaT25BirthDateCCYYMMDD;

  }

  protected void setMsr_ver(int aamvaT32MsrVer) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setMsr_ver) (")
                 .append(aamvaT32MsrVer)
                 .append(")")
                 .toString());
    aamva_t32_msr_ver = aamvaT32MsrVer;
  }

  protected void setSecurity_ver(int aamvaT33SecurVer) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setSecurity_ver) (")
                 .append(aamvaT33SecurVer)
                 .append(")")
                 .toString());
    aamva_t33_secur_ver = aamvaT33SecurVer;
  }

  /**
   * Named flags passed to track3TestForAllowableCharacters to show which character classes a field
   * allows. Every call allows spaces.
   */
  private final boolean ALLOW_A_Z     = true;  
  private final boolean ALLOW_0_9     = true;  
  private final boolean ALLOW_SP      = true;  
  private final boolean DISALLOW_A_Z  = false; 
  private final boolean DISALLOW_0_9  = false; 

  /**
   * Unlike the other track 3 setters, postal code and classification reject an empty value before
   * their characters are checked.
   */
  protected void setPostalCode(String aamvaT34PostalCode) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setPostalCode) (")
                 .append(aamvaT34PostalCode)
                 .append(")")
                 .toString());
    aamva_t34_postalCode = aamvaT34PostalCode;
    if(null != aamva_t34_postalCode && aamva_t34_postalCode.length() == 0){
      throw new Exception(parseException_T3_13);
    }
    track3TestForAllowableCharacters( aamva_t34_postalCode,ALLOW_A_Z, ALLOW_0_9, ALLOW_SP);

  }

  protected void setClassification(String aamvaT35Classification) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setClassification) (")
                 .append(aamvaT35Classification)
                 .append(")")
                 .toString());
    aamva_t35_classification = aamvaT35Classification;
    if(null != aamva_t35_classification && aamva_t35_classification.length() == 0){
      throw new Exception(parseException_T3_14);
    }
    track3TestForAllowableCharacters( aamva_t35_classification,ALLOW_A_Z, ALLOW_0_9, ALLOW_SP);
  }

  protected void setRestrictions(String aamvaT36Restrictions) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setRestrictions) (")
                 .append(aamvaT36Restrictions)
                 .append(")")
                 .toString());
    aamva_t36_restrictions = aamvaT36Restrictions;
    track3TestForAllowableCharacters( aamva_t36_restrictions,ALLOW_A_Z,ALLOW_0_9,ALLOW_SP);
  }

  protected void setEndorsements(String aamvaT37Endorsements) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setEndorsements) (")
                 .append(aamvaT37Endorsements)
                 .append(")")
                 .toString());
    aamva_t37_endorsements = aamvaT37Endorsements;
    track3TestForAllowableCharacters( aamva_t37_endorsements,ALLOW_A_Z,ALLOW_0_9,ALLOW_SP);
  }

  /**
   * Only "1", "2", "M" or "F" are accepted after advancedTrim. A blank gender byte that trims to
   * "" is rejected, and the bad value is appended to the message.
   */
  protected void setGender(String aamvaT38Gender) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setGender) (")
                 .append(aamvaT38Gender)
                 .append(")")
                 .toString());
    aamva_t38_gender = aamvaT38Gender;
    if( !aamva_t38_gender.equals("1") &&
        !aamva_t38_gender.equals("2") &&
        !aamva_t38_gender.equals("M") &&
        !aamva_t38_gender.equals("F") )
    {
      throw new Exception (new StringBuffer().append(parseException_T3_15)
                                             .append(": ")
                                             .append(aamvaT38Gender)
                                             .toString());
    }
  }

  /**
   * Height and weight allow only digits and spaces. Hair and eye color allow only uppercase
   * letters and spaces.
   */
  protected void setHeight(String aamvaT39Height) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setHeight) (")
                 .append(aamvaT39Height)
                 .append(")")
                 .toString());
    aamva_t39_height = aamvaT39Height;
    track3TestForAllowableCharacters( aamva_t39_height,DISALLOW_A_Z,ALLOW_0_9,ALLOW_SP);
  }

  protected void setWeight(String aamvaT310Weight) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setWeight) (")
                 .append(aamvaT310Weight)
                 .append(")")
                 .toString());
    aamva_t310_weight = aamvaT310Weight;
    track3TestForAllowableCharacters( aamva_t310_weight,DISALLOW_A_Z,ALLOW_0_9,ALLOW_SP);
  }

  protected void setHairColor(String aamvaT311HairColor) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setHairColor) (")
                 .append(aamvaT311HairColor)
                 .append(")")
                 .toString());
    aamva_t311_hairColor = aamvaT311HairColor;
    track3TestForAllowableCharacters( aamva_t311_hairColor,ALLOW_A_Z,DISALLOW_0_9,ALLOW_SP);
  }

  protected void setEyecolor(String aamvaT312Eyecolor) throws Exception
  {
    MsgLog.write(new StringBuffer().append("(ReadableAAMVAMSRCard::setEyecolor) (")
                 .append(aamvaT312Eyecolor)
                 .append(")")
                 .toString());
    aamva_t312_eyecolor = aamvaT312Eyecolor;
    track3TestForAllowableCharacters( aamva_t312_eyecolor,ALLOW_A_Z,DISALLOW_0_9,ALLOW_SP);
  }

  /**
   * Each character must belong to one of the enabled classes. Character.isUpperCase and
   * isSpaceChar follow Unicode, so non-ASCII capitals and non-breaking spaces pass, but a tab does
   * not. The method returns true or throws, and an empty value always passes. For example, "BR0"
   * with digits disallowed throws with index [2].
   */
  public boolean track3TestForAllowableCharacters(String value,
                                                  boolean test_A_Z,
                                                  boolean test_0_9,
                                                  boolean test_SP) throws Exception
  {
    MsgLog.write("(ReadableAAMVAMSRCard::track3TestForAllowableCharacters)");
    boolean success = true;
    for(int i = 0; i < value.length(); i++){
      if( !( (test_A_Z && Character.isUpperCase(value.charAt(i)))
             || (test_0_9 && Character.isDigit(value.charAt(i)))
             || (test_SP  && Character.isSpaceChar(value.charAt(i)))
           ) )
      {
          String s = new StringBuffer()
             .append(parseException_T3_12)
             .append("[").append(i).append("]") 
             .append("\"").append(value).append("\"")
              .toString();
          throw new Exception (s);
      }
    }
    return success;
  }

  /**
   * Track 1 text may contain only uppercase letters, period, hyphen, apostrophe and the ASCII
   * space. For example, "O'NEIL" passes, while "Smith" throws with index [1].
   */
  public boolean track1TestForAllowableCharacters(String value)
         throws Exception
  {
    MsgLog.write("(ReadableAAMVAMSRCard::track1TestForAllowableCharacters)");
    boolean success = true;

    for(int i = 0; i < value.length(); i++){
      if(!(
            Character.isUpperCase(value.charAt(i))
            || (value.charAt(i) =='.')
            || (value.charAt(i) =='-')
            || (value.charAt(i) =='\'')
            || (value.charAt(i) ==' ')
      ))
      {
        throw new Exception (
              new StringBuffer()
              .append(parseException_T1_3)
              .append("[").append(i).append("]") 
              .append("\"").append(value).append("\"")
              .toString());
      }
    }
    return success;
  }

  /**
   * An inner class, so each instance belongs to one enclosing card object. Each entry pairs a
   * two-letter code with a numeric issuer code, and isType compares both together.
   */
  class AAMVA_IIN
  {
    protected String two_letter_code; // state or province
    protected String location;        // full description of the location
    protected int    numeric_code;    // issuer identification number

    public AAMVA_IIN(String tlc, String loc, int nc)
    {
      two_letter_code = tlc;
      location = loc;
      numeric_code = nc;
    }
  }

  /**
   * The table is an instance field, so every card object builds its own copy. isType reads it in
   * order and stops at the first match.
   */
  AAMVA_IIN[] StatesAndProvinces = 
  {
    new AAMVA_IIN("PE","Prince Edward Island", 604426),
    new AAMVA_IIN("AS","American Samoa",       604427),  
    new AAMVA_IIN("QC","Quebec",               604428),  
    new AAMVA_IIN("VA","Virginia",             636000),  
    new AAMVA_IIN("NY","New York",             636001),  
    new AAMVA_IIN("MA","Massachusetts",        636002),  
    new AAMVA_IIN("MD","Maryland",             636003),  
    new AAMVA_IIN("NC","North Carolina",       636004),  
    new AAMVA_IIN("SC","South Carolina",       636005),  
    new AAMVA_IIN("CT","Connecticut",          636006),  
    new AAMVA_IIN("LA","Louisiana",            636007),  
    new AAMVA_IIN("MT","Montana",              636008),  
    new AAMVA_IIN("NM","New Mexico",           636009),  
    new AAMVA_IIN("FL","Florida",              636010),  
    new AAMVA_IIN("DE","Delaware",             636011),  
    new AAMVA_IIN("ON","Ontario",              636012),  
    new AAMVA_IIN("NS","Nova Scotia",          636013),  
    new AAMVA_IIN("CA","California",           636014),  
    new AAMVA_IIN("TX","Texas",                636015),  
    new AAMVA_IIN("NF","Newfoundland",         636016),  
    new AAMVA_IIN("NB","New Brunswick",        636017),  
    new AAMVA_IIN("IA","Iowa",                 636018),  
    new AAMVA_IIN("GU","Guam",                 636019),  
    new AAMVA_IIN("CO","Colorado",             636020),  
    new AAMVA_IIN("AR","Arkansas",             636021),  
    new AAMVA_IIN("KS","Kansas",               636022),  
    new AAMVA_IIN("OH","Ohio",                 636023),  
    new AAMVA_IIN("VT","Vermont",              636024),  
    new AAMVA_IIN("PA","Pennsylvania",         636025),  
    new AAMVA_IIN("AZ","Arizona",              636026),  
    new AAMVA_IIN("DS","State Dept (USA)",     636027),  
    new AAMVA_IIN("BC","British Columbia",     636028),  
    new AAMVA_IIN("OR","Oregon",               636029),  
    new AAMVA_IIN("MO","Missouri",             636030),  
    new AAMVA_IIN("WI","Wisconsin",            636031),  
    new AAMVA_IIN("MI","Michigan",             636032),  
    new AAMVA_IIN("AL","Alabama",              636033),  
    new AAMVA_IIN("ND","North Dakota",         636034),  
    new AAMVA_IIN("IL","Illinois",             636035),  
    new AAMVA_IIN("NJ","New Jersey",           636036),  
    new AAMVA_IIN("IN","Indiana",              636037),  
    new AAMVA_IIN("MN","Minnesota",            636038),  
    new AAMVA_IIN("NH","New Hampshire",        636039),  
    new AAMVA_IIN("UT","Utah",                 636040),  
    new AAMVA_IIN("ME","Maine",                636041),  
    new AAMVA_IIN("SD","South Dakota",         636042),  
    new AAMVA_IIN("DC","District of Columbia", 636043),  
    new AAMVA_IIN("SK","Saskatchewan",         636044),  
    new AAMVA_IIN("WA","Washington",           636045),  
    new AAMVA_IIN("KY","Kentucky",             636046),  
    new AAMVA_IIN("HI","Hawaii",               636047),  
    new AAMVA_IIN("MB","Manitoba",             636048),  
    new AAMVA_IIN("NV","Nevada",               636049),  
    new AAMVA_IIN("ID","Idaho",                636050),  
    new AAMVA_IIN("MS","Mississippi",          636051),  
    new AAMVA_IIN("RI","Rhode Island",         636052),  
    new AAMVA_IIN("TN","Tennessee",            636053),  
    new AAMVA_IIN("NE","Nebraska",             636054),  
    new AAMVA_IIN("GA","Georgia",              636055),  
    new AAMVA_IIN("CU","Coahuila",             636056),  
    new AAMVA_IIN("HL","Hidalgo ",             636057),
    new AAMVA_IIN("OK","Oklahoma",             636058),  
    new AAMVA_IIN("AK","Alaska",               636059),  
    new AAMVA_IIN("WY","Wyoming",              636060),  
    new AAMVA_IIN("WV","West Virginia",        636061),  
    new AAMVA_IIN("VI","US Virgin Islands",    636062)
  };
}
