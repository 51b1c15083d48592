package com.drarivel.jpos;

import java.util.EventListener;

/**
 * Each call carries only the id of one finished output.
 */
public interface OutputCompleteListener extends EventListener {
	// OutputComplete call back should provide the device application(s) the id of the completed output
	// This event will further be delivered from here to the enabled applications as Async notification
	public void OutputCompleteEventOccured(int outputId);
}
