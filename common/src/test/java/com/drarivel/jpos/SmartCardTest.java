package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.drarivel.jpos.stubs.VirtualCard;

import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWConst;
import jpos.events.DataEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.SmartCardRWService110;

/**
 * The smart card reader, through JCL, the factory, the service, the jpcsc stand-in, pcscd with
 * vsmartcard's virtual reader, and the card stand-in.
 */
class SmartCardTest {
	static final String NAME = "CherrySmartCard";
	/** CLA 80 INS 10, data 81 9F FF, Le 00: bytes above 0x7F */
	static final String APDU = "\u0080\u0010\u0000\u0000\u0003\u0081\u009F\u00FF\u0000";
	static final String ANSWER = "\u0081\u009F\u00FF\u0090\u0000";
	final Pos pos = new Pos();
	SmartCardRWService110 sc;
	VirtualCard card;

	@AfterEach
	void tearDown() throws Exception {
		if (card != null)
			card.remove();
		if (sc != null)
			sc.close();
		Pos.setProperty(NAME, "DeviceName", "Virtual PCD 00 00");
	}

	void openEnabled(int claimTimeout) throws Exception {
		sc = pos.open(NAME);
		sc.claim(claimTimeout);
		sc.setDeviceEnabled(true);
		sc.setDataEventEnabled(true);
		// what the reader said when it was first asked (the card of a test before, or none) is not
		// the tests' concern: the service fires at most one event each half second
		while (pos.events.poll(1200, TimeUnit.MILLISECONDS) != null) {
		}
		sc.setDataEventEnabled(true);
	}

	void insert() throws Exception {
		card = new VirtualCard(VirtualCard.DEFAULT_HOST, VirtualCard.DEFAULT_PORT);
	}

	void remove() throws Exception {
		card.remove();
		card = null;
	}

	@Test
	void cardInAndOutGiveStatusAndDataEvents() throws Exception {
		openEnabled(1000);
		insert();
		assertEquals(SmartCardRWConst.SC_SUE_CARD_PRESENT, pos.next(StatusUpdateEvent.class).getStatus());
		pos.next(DataEvent.class);
		// the insertion's DataEvent carries no read data
		int[] count = { -1 };
		String[] data = new String[1];
		sc.readData(SmartCardRWConst.SC_READ_DATA, count, data);
		assertEquals("", data[0]);
		assertEquals(0, count[0]);
		remove();
		assertEquals(SmartCardRWConst.SC_SUE_NO_CARD, pos.next(StatusUpdateEvent.class).getStatus());
	}

	@Test
	void beginInsertionWaitsForTheCardAndTimesOutAgainAndAgain() throws Exception {
		openEnabled(1000);
		for (int i = 0; i < 2; i++) {
			JposException e = assertThrows(JposException.class, () -> sc.beginInsertion(300));
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
		Thread inserter = Pos.later(300, this::insert);
		sc.beginInsertion(5000);
		sc.endInsertion();
		inserter.join();
	}

	@Test
	void executeDataGivesOutputCompleteAndDataEventThenReadData() throws Exception {
		openEnabled(1000);
		insert();
		pos.next(StatusUpdateEvent.class);
		pos.next(DataEvent.class);
		sc.setDataEventEnabled(true);
		sc.writeData(SmartCardRWConst.SC_EXECUTE_DATA, APDU.length(), APDU);
		pos.next(OutputCompleteEvent.class);
		pos.next(DataEvent.class);
		int[] count = new int[1];
		String[] data = new String[1];
		sc.readData(SmartCardRWConst.SC_READ_DATA, count, data);
		assertEquals(ANSWER, data[0]);
		assertEquals(ANSWER.length(), count[0]);
	}

	String executeAndRead() throws JposException {
		int[] count = new int[1];
		String[] data = { APDU };
		sc.readData(SmartCardRWConst.SC_EXECUTE_AND_READ_DATA, count, data);
		assertEquals(data[0].length(), count[0]);
		return data[0];
	}

	@Test
	void executeAndReadAnswersDirectlyAlsoAfterClaimForever() throws Exception {
		openEnabled(JposConst.JPOS_FOREVER);
		JposException e = assertThrows(JposException.class, this::executeAndRead, "no card, yet an answer");
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		insert();
		pos.next(StatusUpdateEvent.class);
		assertEquals(ANSWER, executeAndRead());
	}

	@Test
	void resetThenTheNextExchangeWorks() throws Exception {
		openEnabled(1000);
		insert();
		pos.next(StatusUpdateEvent.class);
		sc.writeData(SmartCardRWConst.SC_RESET, 0, "");
		assertEquals(ANSWER, executeAndRead());
	}

	@Test
	void beginRemovalReturnsWhenTheCardIsTakenOut() throws Exception {
		openEnabled(1000);
		insert();
		pos.next(StatusUpdateEvent.class);
		Thread remover = Pos.later(300, this::remove);
		sc.beginRemoval(5000);
		sc.endRemoval();
		remover.join();
	}

	@Test
	void noSuchReaderFailsOpenWithNoHardwareEachTime() throws Exception {
		Pos.setProperty(NAME, "DeviceName", "No Such Reader 00 00");
		SmartCardRWService110 reader = Pos.service(NAME);
		for (int i = 0; i < 2; i++) {
			JposException e = assertThrows(JposException.class, () -> reader.open(NAME, pos));
			assertEquals(JposConst.JPOS_E_NOHARDWARE, e.getErrorCode());
		}
	}

	@Test
	void checkHealthInternalAndInteractive() throws Exception {
		openEnabled(1000);
		sc.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Hcheck: Successful", sc.getCheckHealthText());
		Pos.pressOkWhenShown();
		sc.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Inter Active Hcheck: Successful", sc.getCheckHealthText());
	}
}
