/*
 * Tests the MSR service fed through its device file: each swipe is one appended line of tracks
 * joined by "|", and "!" with a number in a track's place gives an error instead of data. Every
 * test starts with a claimed, enabled reader with data events on. Each DataEvent turns data events
 * off, so the tests enable them again before the next swipe. The tests cover decoded and raw
 * tracks with and without sentinels, parsed bank card fields, error reporting per card and per
 * track, queued swipes with clearInput, and the health check.
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.MSRService110;

/** The magnetic stripe reader, through JCL, the factory, the service and the libkbd stand-in. */
class MsrTest {
	static final String TRACK1 = "B4111111111111111^DOE/JOHN Q.MR^2512101123456";
	static final String TRACK2 = "4111111111111111=2512101123456";
	/**
	 * Track 1 sits between "%" and "?", track 2 between ";" and "?".
	 */
	static final String BANK_CARD = "%" + TRACK1 + "?|;" + TRACK2 + "?";
	final Pos pos = new Pos();
	Path reader;
	MSRService110 msr;

	@BeforeEach
	void openEnabled() throws Exception {
		reader = Pos.device("msr");
		msr = pos.open("CherryMSR");
		msr.claim(1000);
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
	}

	@AfterEach
	void close() {
		// A close that hangs fails the test after five seconds instead of blocking the run.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> msr.close());
	}

	void swipe(String tracks) throws Exception {
		Pos.append(reader, tracks);
	}

	@Test
	void bankCardGivesTracksWithAndWithoutSentinels() throws Exception {
		swipe(BANK_CARD);
		DataEvent e = pos.next(DataEvent.class);
		assertEquals(TRACK1, new String(msr.getTrack1Data()));
		assertEquals(TRACK2, new String(msr.getTrack2Data()));
		// The status holds track 1's length in the low byte and track 2's in the next: 45 | 30 <<
		// 8 = 7725.
		assertEquals(TRACK1.length() | TRACK2.length() << 8, e.getStatus());

		// With sentinels on, each track keeps its start and end characters.
		msr.setTransmitSentinels(true);
		msr.setDataEventEnabled(true);
		swipe(BANK_CARD);
		pos.next(DataEvent.class);
		assertEquals("%" + TRACK1 + "?", new String(msr.getTrack1Data()));
		assertEquals(";" + TRACK2 + "?", new String(msr.getTrack2Data()));
	}

	@Test
	void parsedFieldsAndAServiceCodeEndingTrack2() throws Exception {
		msr.setParseDecodeData(true);
		swipe(BANK_CARD);
		pos.next(DataEvent.class);
		assertEquals("4111111111111111", msr.getAccountNumber());
		assertEquals("2512", msr.getExpirationDate());
		assertEquals("101", msr.getServiceCode());
		assertEquals("DOE", msr.getSurname());
		assertEquals("JOHN", msr.getFirstName());
		assertEquals("Q", msr.getMiddleInitial());
		assertEquals("MR", msr.getTitle());
		// Both tracks end in 123456 after the service code 101, and that remainder comes back as
		// discretionary data.
		assertEquals("123456", new String(msr.getTrack1DiscretionaryData()));
		assertEquals("123456", new String(msr.getTrack2DiscretionaryData()));

		msr.setDataEventEnabled(true);
		// A swipe with only track 2 still yields the account number, expiry and service code.
		swipe("|;5413330089020011=2612201?");
		pos.next(DataEvent.class);
		assertEquals("5413330089020011", msr.getAccountNumber());
		assertEquals("2612", msr.getExpirationDate());
		assertEquals("201", msr.getServiceCode());

		msr.setDataEventEnabled(true);
		// Here track 2 ends after the expiry date, with no service code.
		swipe("|;5413330089020011=2701?");
		pos.next(DataEvent.class);
		assertEquals("2701", msr.getExpirationDate());
	}

	@Test
	void badReadGivesErrorEventThenTheNextSwipeItsData() throws Exception {
		// With per-card reporting, the failed track 2 gives a plain JPOS_E_FAILURE for the whole
		// swipe.
		msr.setErrorReportingType(MSRConst.MSR_ERT_CARD);
		swipe("%" + TRACK1 + "?|!203");
		ErrorEvent e = pos.next(ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		msr.setDataEventEnabled(true);
		swipe(BANK_CARD);
		pos.next(DataEvent.class);
		assertEquals(TRACK2, new String(msr.getTrack2Data()));

		msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
		msr.setDataEventEnabled(true);
		swipe("%" + TRACK1 + "?|!203");
		e = pos.next(ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
		// With per-track reporting, the extended code holds track 2's error in its second byte:
		// 203 << 8 = 51968, with track 1's byte 0.
		assertEquals(203 << 8, e.getErrorCodeExtended());
	}

	@Test
	void rawTrackData() throws Exception {
		// With decoding off, each track byte is its character minus a per-track offset, as raw
		// builds it.
		msr.setDecodeData(false);
		msr.setTransmitSentinels(true);
		swipe("%B1^A/B^2512?|;1=2512?");
		pos.next(DataEvent.class);
		assertArrayEquals(raw("%B1^A/B^2512?", 0x20), msr.getTrack1Data());
		assertArrayEquals(raw(";1=2512?", 0x30), msr.getTrack2Data());
	}

	/**
	 * Subtracts the offset from every character: for track 1, '%' (0x25) minus 0x20 is 0x05; for
	 * track 2, ';' (0x3B) minus 0x30 is 0x0B.
	 */
	static byte[] raw(String track, int offset) {
		byte[] b = new byte[track.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (track.charAt(i) - offset);
		return b;
	}

	@Test
	void swipesQueuedWhileDataEventsOffComeOnePerReEnable() throws Exception {
		msr.setDataEventEnabled(false);
		swipe("|;1111=2512101?");
		swipe("|;2222=2512101?");
		swipe("|;3333=2512101?");
		Pos.sleep(300);
		// All three swipes wait in the queue while data events are off.
		assertEquals(3, msr.getDataCount());
		// Runs inside fireDataEvent, so enabling again during the first event lets the second
		// follow without the test's help.
		pos.handler = e -> {
			try {
				if (new String(msr.getTrack2Data()).startsWith("1111"))
					msr.setDataEventEnabled(true);
			} catch (JposException x) {
				throw new IllegalStateException(x);
			}
		};
		msr.setDataEventEnabled(true);
		pos.next(DataEvent.class);
		pos.next(DataEvent.class);
		assertEquals("2222=2512101", new String(msr.getTrack2Data()));
		// The handler did not enable again after 2222, so the third swipe waits.
		pos.none(300);
		msr.setDataEventEnabled(true);
		pos.next(DataEvent.class);
		assertEquals("3333=2512101", new String(msr.getTrack2Data()));

		msr.setDataEventEnabled(false);
		swipe("|;4444=2512101?");
		Pos.sleep(300);
		// clearInput drops the queued swipe, so turning data events on afterward delivers nothing.
		msr.clearInput();
		assertEquals(0, msr.getDataCount());
		msr.setDataEventEnabled(true);
		pos.none(300);
	}

	@Test
	void checkHealthInternalAndInteractive() throws Exception {
		msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Successful", msr.getCheckHealthText());
		// A helper thread presses OK in the interactive dialog that checkHealth waits on.
		Pos.pressOkWhenShown();
		msr.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Inter Active Hcheck: Successful", msr.getCheckHealthText());
	}
}
