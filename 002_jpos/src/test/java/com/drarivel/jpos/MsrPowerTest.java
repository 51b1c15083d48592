/*
 * Checks power reporting on the MSR. There is an online event on enabling and on each "POWER 1"
 * line, even when the reader is already plugged, and an offline event on "POWER 0". A swipe after
 * replugging still gives a DataEvent with its track.
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MSRService110;

/** 002's MSR reports power (CapPowerReporting STANDARD). */
class MsrPowerTest {
	final Pos pos = new Pos();

	@Test
	void unplugAndReplugGiveStatusEventsAndSwipesWorkAfter() throws Exception {
		Path reader = Pos.device("msr");
		MSRService110 msr = pos.open("CherryMSR");
		try {
			assertEquals(JposConst.JPOS_PR_STANDARD, msr.getCapPowerReporting());
			msr.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			msr.claim(1000);
			msr.setDeviceEnabled(true);
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			msr.setDataEventEnabled(true);
			// plugged already: nothing more is opened
			Pos.append(reader, "POWER 1");
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			Pos.append(reader, "POWER 0");
			assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, pos.next(StatusUpdateEvent.class).getStatus());
			Pos.append(reader, "POWER 1");
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			// The leading "|" leaves track 1 empty, and the track 2 data comes back without its
			// sentinels.
			Pos.append(reader, "|;4111111111111111=2512101?");
			pos.next(DataEvent.class);
			assertEquals("4111111111111111=2512101", new String(msr.getTrack2Data()));
		} finally {
			msr.close();
		}
		// A failing open with a missing device file shows that close released the reader.
		pos.assertDeviceClosed("CherryMSR", "devices/msr");
	}
}
