package com.drarivel.jpos;

import java.util.EventListener;

// keylock listener is a Keyboard class listener for managing data events
public interface KeylockListener extends EventListener {
	// Keylock call back should provide the device application(s) the data event from Device driver
	// This event will further be delivered from here to the enabled applications as Async notification
	public void KlkDataOccurred();
}
