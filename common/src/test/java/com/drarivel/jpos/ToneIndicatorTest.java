/*
 * Exercises the tone indicator end to end. Each test opens and claims the device by its logical
 * name, enables it with fixed tone settings, and then checks two things: the service's answers,
 * and the lines the service writes to the "tone" device file. Appending "POWER 0" or "POWER 1" to
 * that file plays power changes, and pos.next waits for the events that follow.
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ToneIndicatorService110;

/** The tone indicator, through JCL, the factory, the service and the libkbd stand-in. */
class ToneIndicatorTest {
	static final String NAME = "CherryToneIndicator";
	final Pos pos = new Pos();
	Path tone;
	ToneIndicatorService110 ti;

	@BeforeEach
	void open() throws Exception {
		tone = Pos.device("tone");
		ti = pos.open(NAME);
		ti.claim(1000);
	}

	@AfterEach
	void close() throws Exception {
		// Runs after every test, so a test that closes the device itself must reopen it first.
		ti.close();
	}

	/**
	 * The device must be enabled before the tone properties are set; each sound line then carries
	 * 100, 20 and 50.
	 */
	void enable() throws JposException {
		ti.setDeviceEnabled(true);
		ti.setTone1Duration(100);
		ti.setTone2Duration(50);
		ti.setInterToneWait(20);
	}

	@Test
	void synchronousSoundReturnsAfterItsCycles() throws Exception {
		enable();
		long start = System.currentTimeMillis();
		ti.sound(2, 100);
		// A blocking sound of two cycles takes at least 2 × (100 + 20 + 50 + 100) = 540 ms.
		assertTrue(System.currentTimeMillis() - start >= 2 * (100 + 20 + 50 + 100), "returned before sounding");
		assertEquals(Collections.nCopies(2, "TONE 100 20 50 100"), Pos.lines(tone));
	}

	@Test
	void asynchronousSoundCompletesWithItsOutputIdAndClearOutputStopsForever() throws Exception {
		enable();
		ti.setAsyncMode(true);
		ti.sound(1, 0);
		int id = ti.getOutputID();
		assertEquals(0, Pos.lines(tone).size(), "async sound did not return at once");
		assertEquals(id, pos.next(OutputCompleteEvent.class).getOutputID());
		assertEquals(1, Pos.lines(tone).size());

		ti.sound(JposConst.JPOS_FOREVER, 10);
		assertEquals(JposConst.JPOS_S_BUSY, ti.getState());
		// Lets a few 10 ms-spaced cycles sound, so clearOutput has something to stop.
		Pos.sleep(500);
		ti.clearOutput();
		assertEquals(JposConst.JPOS_S_IDLE, ti.getState());
		int sounded = Pos.lines(tone).size();
		pos.none(600);
		assertEquals(sounded, Pos.lines(tone).size(), "still sounding after clearOutput");
	}

	@Test
	void zeroCyclesRefusedAndSoundImmediateSoundsOnce() throws Exception {
		enable();
		JposException e = assertThrows(JposException.class, () -> ti.sound(0, 0));
		assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		ti.soundImmediate();
		assertEquals(Collections.singletonList("TONE 100 20 50 0"), Pos.lines(tone));
	}

	@Test
	void powerStatusUpdateEventsAndCheckHealth() throws Exception {
		// PowerNotify is set before enabling, so enabling itself reports POWER_ONLINE.
		ti.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		enable();
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
		Pos.append(tone, "POWER 0");
		assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, pos.next(StatusUpdateEvent.class).getStatus());
		ti.setAsyncMode(true);
		// Even in async mode, an offline device is refused at once and never goes busy.
		JposException e = assertThrows(JposException.class, () -> ti.sound(1, 0), "sounded unplugged");
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		assertEquals(JposConst.JPOS_S_IDLE, ti.getState());
		Pos.append(tone, "POWER 1");
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());

		ti.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Successful", ti.getCheckHealthText());
		// The OK press is arranged first because interactive checkHealth blocks until it is
		// answered.
		Pos.pressOkWhenShown();
		ti.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Inter Active Hcheck: Successful", ti.getCheckHealthText());
	}

	@Test
	void powerOnlineWhenAlreadyOnlineOpensNothingMoreAndCloseClosesTheDevice() throws Exception {
		ti.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		enable();
		pos.next(StatusUpdateEvent.class);
		Pos.append(tone, "POWER 1");
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
		ti.close();
		pos.assertDeviceClosed(NAME, "devices/tone");
		// Reopens the device so the close after each test has an open instance.
		ti = pos.open(NAME);
	}
}
