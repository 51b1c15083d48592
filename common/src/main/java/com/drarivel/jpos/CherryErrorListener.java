package com.drarivel.jpos;

import java.util.EventListener;

// error listener is a SmartCard class listener for managing errors
public interface CherryErrorListener extends EventListener {		
	/**
	 * Takes no arguments, so listeners get no error details through this call.
	 */
	public void ErrorEventOccured();	
}
