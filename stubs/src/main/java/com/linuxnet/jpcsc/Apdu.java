/*
 * Stand-in for com.linuxnet.jpcsc.Apdu (see PCSC.java): a command APDU, the whole array as it is.
 */
package com.linuxnet.jpcsc;

public class Apdu {
	final byte[] bytes;

	public Apdu(byte[] apdu) {
		bytes = apdu.clone();
	}
}
