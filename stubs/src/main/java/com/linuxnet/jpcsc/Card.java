/*
 * Stand-in for com.linuxnet.jpcsc.Card (see PCSC.java): a connection to the card in a reader.
 */
package com.linuxnet.jpcsc;

import java.nio.ByteBuffer;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class Card {
	private final CardTerminal terminal;
	private javax.smartcardio.Card card;

	Card(CardTerminal terminal) throws CardException {
		this.terminal = terminal;
		card = terminal.connect("*");
	}

	/** @return the card's response data followed by SW1 SW2 */
	public byte[] Transmit(Apdu apdu) {
		// the raw transmit: CommandAPDU would refuse some APDUs that PC/SC passes through
		ByteBuffer response = ByteBuffer.allocate(65538);
		try {
			int n = card.getBasicChannel().transmit(ByteBuffer.wrap(apdu.bytes), response);
			byte[] result = new byte[n];
			response.flip();
			response.get(result);
			return result;
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	public void Disconnect() {
		try {
			card.disconnect(false);
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Resets the card; this object goes on working with the new connection. */
	public void Reconnect(int share, int protocol, int init) {
		try {
			card.disconnect(init == PCSC.RESET_CARD);
			card = terminal.connect("*");
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}
}
