/*
 * Stand-in for com.linuxnet.jpcsc.Context (see PCSC.java): a PC/SC context, the readers it lists
 * and the card events it waits for. Failures are unchecked.
 */
package com.linuxnet.jpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class Context {
	private static final long POLL_MS = 50;

	private CardTerminals terminals;

	public void EstablishContext(int scope, String reserved1, String reserved2) {
		try {
			terminals = TerminalFactory.getInstance("PC/SC", null).terminals();
		} catch (Exception e) {
			throw new IllegalStateException("no PC/SC service: " + e, e);
		}
	}

	public void ReleaseContext() {
		terminals = null;
	}

	/** @return the readers' names, empty when there is none */
	public String[] ListReaders() {
		List<CardTerminal> list = list();
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.get(i).getName();
		return names;
	}

	/**
	 * Waits until a reader's card presence differs from what its dwCurrentState says; a state with
	 * dwCurrentState 0 is answered at once. dwEventState tells every reader's present state.
	 * @param timeoutMs how long to wait, INFINITE for ever
	 * @return true when it timed out
	 */
	public boolean GetStatusChange(int timeoutMs, State[] states) {
		long deadline = System.currentTimeMillis() + (timeoutMs & 0xFFFFFFFFL);
		while (true) {
			boolean changed = false;
			for (State state : states) {
				state.dwEventState = present(terminal(state.szReader)) ? PCSC.STATE_PRESENT : PCSC.STATE_EMPTY;
				changed |= state.dwCurrentState == 0
						|| (state.dwCurrentState & PCSC.STATE_PRESENT) != (state.dwEventState & PCSC.STATE_PRESENT);
			}
			if (changed)
				return false;
			if (timeoutMs != PCSC.INFINITE && System.currentTimeMillis() >= deadline)
				return true;
			sleep(POLL_MS);
		}
	}

	/**
	 * @param millis how long to wait for a card: 0 not at all, INFINITE for ever
	 * @return the reader's state when a card is in, null when none came
	 */
	public State WaitForCard(String reader, int millis) {
		CardTerminal terminal = terminal(reader);
		try {
			// javax.smartcardio waits for ever on 0
			if (terminal.isCardPresent() || (millis != 0 && terminal.waitForCardPresent(millis == PCSC.INFINITE ? 0 : millis))) {
				State state = new State(reader);
				state.dwEventState = PCSC.STATE_PRESENT;
				return state;
			}
			return null;
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	public Card Connect(String reader, int share, int protocols) {
		try {
			return new Card(terminal(reader));
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<CardTerminal> list() {
		if (terminals == null)
			throw new IllegalStateException("no context established");
		try {
			return terminals.list();
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the reader of that name, ignoring case as the service does (pcsc-lite does not) */
	private CardTerminal terminal(String reader) {
		for (CardTerminal terminal : list())
			if (terminal.getName().equalsIgnoreCase(reader))
				return terminal;
		throw new IllegalStateException("no reader " + reader);
	}

	private static boolean present(CardTerminal terminal) {
		try {
			return terminal.isCardPresent();
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
