/*
 * Checks that the keyboard service reports power changes as StatusUpdateEvents once PowerNotify is
 * enabled, driven by "POWER 1" and "POWER 0" lines in its device file. Keys still give data after
 * a replug, and a key and a power event held by FreezeEvents come out in the order they happened.
 * After close, the device file must be released.
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSKeyboardService110;

/** 002's keyboard reports power (CapPowerReporting STANDARD). */
class KeyboardPowerTest {
	final Pos pos = new Pos();

	@Test
	void unplugAndReplugGiveStatusEventsAndKeysWorkAfter() throws Exception {
		Path keyboard = Pos.device("keyboard");
		POSKeyboardService110 kbd = pos.open("CherryKeyboard");
		try {
			assertEquals(JposConst.JPOS_PR_STANDARD, kbd.getCapPowerReporting());
			// PowerNotify is set before the device is enabled, and enabling then reports the
			// device online.
			kbd.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			kbd.claim(1000);
			kbd.setDeviceEnabled(true);
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			// plugged already: nothing more is opened
			Pos.append(keyboard, "POWER 1");
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			kbd.setDataEventEnabled(true);
			// a key, then the power event, both held while frozen: both come, in order
			kbd.setFreezeEvents(true);
			Pos.append(keyboard, "1E 00");
			Pos.append(keyboard, "POWER 0");
			// The pause lets the service read both lines while events are still frozen.
			Pos.sleep(300);
			kbd.setFreezeEvents(false);
			pos.next(DataEvent.class);
			assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, pos.next(StatusUpdateEvent.class).getStatus());

			Pos.append(keyboard, "POWER 1");
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, pos.next(StatusUpdateEvent.class).getStatus());
			kbd.setDataEventEnabled(true);
			Pos.append(keyboard, "E04B 05");
			pos.next(DataEvent.class);
			assertEquals(0x101, kbd.getPOSKeyData());
		} finally {
			kbd.close();
		}
		// Opening again with a missing device file configured must fail, which shows that close
		// left nothing open.
		pos.assertDeviceClosed("CherryKeyboard", "devices/keyboard");
	}
}
