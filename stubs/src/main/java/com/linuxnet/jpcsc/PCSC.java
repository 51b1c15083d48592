/*
 * Stand-in for the PC/SC wrapper com.linuxnet.jpcsc (served by no registry): only the members that
 * CherrySmartCardService calls, handing on to the JDK's javax.smartcardio, which talks to pcscd.
 * PCSC: the constants, with pcsc-lite's values.
 */
package com.linuxnet.jpcsc;

public final class PCSC {
	public static final int SCOPE_USER = 0;
	public static final int SHARE_EXCLUSIVE = 1;
	public static final int SHARE_SHARED = 2;
	public static final int PROTOCOL_T0 = 1;
	public static final int PROTOCOL_T1 = 2;
	public static final int PROTOCOL_ANY = PROTOCOL_T0 | PROTOCOL_T1;
	public static final int RESET_CARD = 1;
	/** wait for ever */
	public static final int INFINITE = 0xFFFFFFFF;
	public static final int STATE_EMPTY = 0x10;
	public static final int STATE_PRESENT = 0x20;

	private PCSC() {
	}
}
