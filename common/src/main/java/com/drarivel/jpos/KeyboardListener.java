package com.drarivel.jpos;

import java.util.EventListener;

// keyboard listener is a Keyboard class listener for managing data events
public interface KeyboardListener extends EventListener {
	// Keyboard call back should provide the device application(s) the data event from Device driver
	// This event will further be delivered from here to the enabled applications as Async notification
	
	public void KbdDataOccurred();
}
