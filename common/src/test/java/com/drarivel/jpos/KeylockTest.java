/*
 * Drives the keylock through its device file, where each appended number turns the key to that
 * position and "POWER 0" takes it offline. Every test opens and enables a fresh service without a
 * claim and closes it afterward. The tests cover the StatusUpdateEvent carrying the new position,
 * blocking waits for a position, reopening after close, and the health check text.
 */
package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.KeylockService18;
import jpos.services.KeylockService19;

/** The keylock, through JCL, the factory, the service and the libkbd stand-in. */
class KeylockTest {
	final Pos pos = new Pos();
	Path keylock;
	/**
	 * Held as the 1.8 interface; the version test checks for the 1.9 interface separately.
	 */
	KeylockService18 klk;

	@BeforeEach
	void openEnabled() throws Exception {
		keylock = Pos.device("keylock");
		klk = pos.open("CherryKeylock");
		klk.setDeviceEnabled(true);
	}

	@AfterEach
	void close() throws Exception {
		klk.close();
	}

	@Test
	void turningTheKeyGivesStatusUpdateEventAndKeyPosition() throws Exception {
		// a device control casts a service reporting 1.9 or later to KeylockService19
		int version = klk.getDeviceServiceVersion();
		// JavaPOS versions are major*1000000 + minor*1000 + build, so dividing by 1000 gives 1009
		// for 1.9.0; a service reporting 1.9 or later must implement KeylockService19.
		assertTrue(version / 1000 < 1009 || klk instanceof KeylockService19, "reports " + version);
		assertEquals(1, klk.getKeyPosition());
		Pos.append(keylock, "2");
		// The event's status is the new key position.
		assertEquals(2, pos.next(StatusUpdateEvent.class).getStatus());
		assertEquals(2, klk.getKeyPosition());
	}

	@Test
	void waitForKeylockChangeReturnsTimesOutAndRefusesBadPositions() throws Exception {
		// The "3" is written from another thread after 300 ms, while the waitForKeylockChange
		// below blocks for up to 5000 ms.
		Pos.later(300, () -> Pos.append(keylock, "3"));
		klk.waitForKeylockChange(3, 5000);
		assertEquals(3, klk.getKeyPosition());

		// No key turn follows, so waiting 300 ms for position 2 times out.
		JposException e = assertThrows(JposException.class, () -> klk.waitForKeylockChange(2, 300));
		assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		// A position one past the position count is refused as illegal.
		e = assertThrows(JposException.class, () -> klk.waitForKeylockChange(klk.getPositionCount() + 1, 300));
		assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
	}

	@Test
	void closedKeylockOpensAgain() throws Exception {
		klk.close();
		// Reopens the same service object with the same callbacks.
		klk.open("CherryKeylock", pos);
		klk.setDeviceEnabled(true);
		Pos.append(keylock, "2");
		assertEquals(2, pos.next(StatusUpdateEvent.class).getStatus());
	}

	@Test
	void checkHealthInternalPluggedAndUnplugged() throws Exception {
		klk.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Successful", klk.getCheckHealthText());
		Pos.append(keylock, "POWER 0");
		// The pause lets the service read the "POWER 0" line before the check.
		Pos.sleep(300);
		klk.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Keyboard is OFF-LINE", klk.getCheckHealthText());
	}
}
