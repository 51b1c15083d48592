package com.drarivel.jpos;

// Callback interface used by Service Layer to notify the JPOS device 
// implementation appropriate events which further be managed and 
// get delivered to the enabled applications as DataEvent

public interface CherryEventCallBacks {
	
		// Keyboard callback
		public void fireKeyboardEvent();

		// Keylock callback
		public void fireKeylockEvent();

		// MSR callback
		public void fireMsrEvent();

		// Power callback
		public void firePowerEvent(int powerState);
		
		// OutputComplete callback
		public void fireOutputCompleteEvent(int outputId);
		
		// Error callback
		public void fireErrorEvent(int errorLocus, int errorCode, int errorCodeExtended);
}
