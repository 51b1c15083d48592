package com.drarivel.jpos;

// helper class used to be in the Keyboard queue

public class KeyEventObject {
	/**
	 * Fields are package-private and set directly by code in this package.
	 */
	int posKeyData;
	int posKeyEventType;
}
