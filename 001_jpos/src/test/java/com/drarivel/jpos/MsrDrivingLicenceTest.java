/*
 * Swipes two driving licences through the MSR's device file with parsing on. It checks that the
 * service calls each one AAMVA, answers the named card properties of the first and refuses an
 * unknown property name. Each swipe is one appended line with its tracks joined by "|".
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.services.MSRService113;

/** 001's MSR tells a driving licence (AAMVA) from a bank card and answers its properties. */
class MsrDrivingLicenceTest {
	final Pos pos = new Pos();

	@Test
	void aamvaLicenceAndItsProperties() throws Exception {
		Path reader = Pos.device("msr");
		MSRService113 msr = pos.open("CherryMSR");
		try {
			msr.claim(1000);
			msr.setDeviceEnabled(true);
			msr.setParseDecodeData(true);
			msr.setDataEventEnabled(true);
			// Track 2 holds the 636014 prefix followed by the licence number 1234567, and after
			// "=2612" the birth date 19900101; track 3 carries the postal code 95814.
			Pos.append(reader, "%CASACRAMENTO^DOE$JOHN^123 MAIN ST^?"
					+ "|;6360141234567=261219900101?"
					+ "|%1095814      C               1510180BROBLU?");
			pos.next(DataEvent.class);
			assertEquals("AAMVA", msr.getCardType());
			String[][] expected = { { "LicenseNumber", "1234567" }, { "BirthDate", "19900101" },
					{ "Address", "123 MAIN ST" }, { "City", "SACRAMENTO" }, { "State", "CA" },
					{ "PostalCode", "95814" }, { "Gender", "1" }, { "Height", "510" } };
			// Each property is read into a one-element array, and its name labels the assertion if
			// it fails.
			for (String[] property : expected) {
				String[] value = new String[1];
				msr.retrieveCardProperty(property[0], value);
				assertEquals(property[1], value[0], property[0]);
			}
			// a Wisconsin licence (WI, 636031)
			msr.setDataEventEnabled(true);
			// The closing "|" leaves track 3 empty.
			Pos.append(reader, "%WIMADISON^ROE$JANE^1 STATE ST^?|;6360317654321=281019850202?|");
			pos.next(DataEvent.class);
			assertEquals("AAMVA", msr.getCardType());
			JposException e = assertThrows(JposException.class, () -> msr.retrieveCardProperty("ShoeSize", new String[1]));
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		} finally {
			msr.close();
		}
	}
}
