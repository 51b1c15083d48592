package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboardConst;
import jpos.services.POSKeyboardService110;

/** The POS keys, through JCL, the factory, the service, ServiceLayer and the libkbd stand-in. */
class KeyboardTest {
	static final String NAME = "CherryKeyboard";
	final Pos pos = new Pos();
	Path keyboard;
	POSKeyboardService110 kbd;

	@BeforeEach
	void setUp() throws Exception {
		keyboard = Pos.device("keyboard");
	}

	@AfterEach
	void tearDown() throws Exception {
		if (kbd != null)
			kbd.close();
		Pos.setProperty(NAME, "CapKeyUp", "true");
		Pos.setProperty(NAME, "DeviceName", "devices/keyboard");
		Pos.setProperty(NAME, "StdKey1", "0,1E,0,0,0,0,0,41");
	}

	void openEnabled() throws JposException {
		kbd = pos.open(NAME);
		kbd.claim(1000);
		kbd.setDeviceEnabled(true);
		kbd.setDataEventEnabled(true);
	}

	@Test
	void keyPressGivesDataEventWithPosKeyData() throws Exception {
		openEnabled();
		Pos.append(keyboard, "E04B 05");
		pos.next(jpos.events.DataEvent.class);
		assertEquals(0x101, kbd.getPOSKeyData());
		assertEquals(POSKeyboardConst.KBD_KET_KEYDOWN, kbd.getPOSKeyEventType());
	}

	@Test
	void keyUpDeliveredOnlyWhenCapKeyUp() throws Exception {
		openEnabled();
		kbd.setEventTypes(POSKeyboardConst.KBD_ET_DOWN_UP);
		Pos.append(keyboard, "1E 00");
		Pos.append(keyboard, "1E 00 up");
		pos.next(jpos.events.DataEvent.class);
		assertEquals(POSKeyboardConst.KBD_KET_KEYDOWN, kbd.getPOSKeyEventType());
		kbd.setDataEventEnabled(true);
		pos.next(jpos.events.DataEvent.class);
		assertEquals(0x41, kbd.getPOSKeyData());
		assertEquals(POSKeyboardConst.KBD_KET_KEYUP, kbd.getPOSKeyEventType());
		kbd.close();

		Pos.setProperty(NAME, "CapKeyUp", "false");
		openEnabled();
		JposException e = assertThrows(JposException.class, () -> kbd.setEventTypes(POSKeyboardConst.KBD_ET_DOWN_UP));
		assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
	}

	@Test
	void frozenKeysComeInOrderAfterUnfreezingAndClearInputDropsThem() throws Exception {
		openEnabled();
		kbd.setFreezeEvents(true);
		Pos.append(keyboard, "1E 00");
		Pos.append(keyboard, "30 00");
		pos.none(500);
		kbd.setFreezeEvents(false);
		pos.next(jpos.events.DataEvent.class);
		assertEquals(0x41, kbd.getPOSKeyData());
		kbd.setDataEventEnabled(true);
		pos.next(jpos.events.DataEvent.class);
		assertEquals(0x42, kbd.getPOSKeyData());

		kbd.setDataEventEnabled(true);
		kbd.setFreezeEvents(true);
		Pos.append(keyboard, "1E 00");
		Pos.sleep(300);
		kbd.clearInput();
		assertEquals(0, kbd.getDataCount());
		kbd.setFreezeEvents(false);
		pos.none(500);
	}

	@Test
	void checkHealthInternalAndInteractive() throws Exception {
		openEnabled();
		kbd.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Successful", kbd.getCheckHealthText());
		Pos.pressOkWhenShown();
		kbd.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Inter Active Hcheck: Successful", kbd.getCheckHealthText());
	}

	@Test
	void missingDeviceFileFailsOpenAndLeavesNothingOpen() throws Exception {
		Pos.setProperty(NAME, "DeviceName", "devices/none");
		assertThrows(JposException.class, () -> pos.open(NAME));
		Pos.setProperty(NAME, "DeviceName", "devices/keyboard");
		openEnabled();
		Pos.append(keyboard, "1E 00");
		pos.next(jpos.events.DataEvent.class);
		assertEquals(0x41, kbd.getPOSKeyData());
	}

	@Test
	void invalidKeyConfigurationFailsTheServiceAndNotTheApplication() {
		Pos.setProperty(NAME, "StdKey1", "0,1E,0,0,0,0,0,XY");
		assertThrows(JposException.class, () -> pos.open(NAME));
	}

	@Test
	void serviceLayerTranslatesCodesToCharacters() {
		ServiceLayer layer = LibraryLoader.getService("kbd", "NULL");
		assertEquals("aZ 1?", new String(layer.getAsciiCharsFromCodes("aZ \u00011?".getBytes())));
	}

	@Test
	void debugWritesTheLogFile() throws Exception {
		Path log = Paths.get("ChySOAPKeyb.log");
		Files.deleteIfExists(log);
		Pos.setProperty(NAME, "Debug", "true");
		openEnabled();
		assertTrue(Files.size(log) > 0, "no log written");
	}
}
