/*
 * Stand-in for com.linuxnet.jpcsc.State (see PCSC.java): a reader's state as
 * Context.GetStatusChange reads and answers it.
 */
package com.linuxnet.jpcsc;

public class State {
	/** the reader's name */
	public final String szReader;
	/** what the caller knows: 0 (unaware), or the dwEventState of an earlier answer */
	public int dwCurrentState;
	/** what the reader is now: STATE_PRESENT or STATE_EMPTY */
	public int dwEventState;

	public State(String reader) {
		szReader = reader;
	}

	public String toString() {
		return "State[" + szReader + ", current 0x" + Integer.toHexString(dwCurrentState) + ", event 0x"
				+ Integer.toHexString(dwEventState) + "]";
	}
}
