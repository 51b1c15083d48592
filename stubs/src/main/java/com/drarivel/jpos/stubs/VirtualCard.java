/*
 * Smart card stand-in: plays a card in vsmartcard's virtual reader (vpcd, "Virtual PCD 00 00" in
 * pcscd). While it is connected to vpcd the card is in; when it disconnects the card is out.
 * It answers vpcd's messages, each a 2-byte big-endian length and a payload: a 1-byte payload is a
 * control (0 power off, 1 power on, 2 reset, 4 asks for the ATR); any other is a command APDU,
 * answered with the command's data field followed by 90 00.
 * Usage: VirtualCard [host [port]]  (default 127.0.0.1 35963); it stays in until standard input ends.
 */
package com.drarivel.jpos.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class VirtualCard implements Runnable {
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 35963;
	/** T=1 only */
	static final byte[] ATR = { 0x3B, (byte) 0x80, 0x01, (byte) 0x81 };
	static final int POWER_OFF = 0, POWER_ON = 1, RESET = 2, GET_ATR = 4;

	private final Socket socket;
	private final Thread thread;

	/** Puts the card in: connects to vpcd. */
	public VirtualCard(String host, int port) throws IOException {
		socket = new Socket(host, port);
		thread = new Thread(this, "VirtualCard");
		thread.setDaemon(true);
		thread.start();
	}

	/** Takes the card out. */
	public void remove() throws IOException, InterruptedException {
		socket.close();
		thread.join(5000);
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer = answer(message);
				if (answer != null) {
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			if (!socket.isClosed())
				System.err.println("VirtualCard: " + e);
		}
	}

	/** @return what the card answers, null for nothing */
	static byte[] answer(byte[] message) {
		if (message.length == 1)
			return message[0] == GET_ATR ? ATR.clone() : null;
		byte[] data = dataField(message);
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) 0x90;
		response[data.length + 1] = 0x00;
		return response;
	}

	/** the data field of a command APDU: CLA INS P1 P2 [Lc data] [Le], Lc in 1 or 3 bytes */
	static byte[] dataField(byte[] apdu) {
		if (apdu.length <= 5)
			return new byte[0];
		int lc = apdu[4] & 0xFF;
		int start = 5;
		if (lc == 0 && apdu.length >= 7) {
			lc = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
			start = 7;
		}
		return Arrays.copyOfRange(apdu, start, Math.min(apdu.length, start + lc));
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : DEFAULT_HOST;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		VirtualCard card = new VirtualCard(host, port);
		System.out.println("card in (" + host + ":" + port + "); end standard input to take it out");
		while (System.in.read() >= 0) {
		}
		card.remove();
		System.out.println("card out");
	}
}
