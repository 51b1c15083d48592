package com.drarivel.jpos;

import java.util.EventListener;

/**
 * Listeners receive the new power state as a plain int value.
 */
public interface PowerListener extends EventListener {
	// Power call back should provide the device application(s) the state being changed - Power Failure / Power Off or Power Restore event from Device driver
	// This event will further be delivered from here to the enabled applications as Async notification
	public void powerChangeOccurred(int powerState);
}
