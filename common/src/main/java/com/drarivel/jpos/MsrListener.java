package com.drarivel.jpos;

import java.util.EventListener;

// MSR listener is a MSR class listener for managing data events
public interface MsrListener extends EventListener {
	// MSR call back should provide the device application(s) the data event from Device driver
	// This event will further be delivered from here to the enabled applications as Async notification
	public void msrDataOccurred();
}
