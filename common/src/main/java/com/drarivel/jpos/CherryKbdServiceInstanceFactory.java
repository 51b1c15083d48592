/*
 * The JavaPOS loader calls this factory to create the keyboard service; it ignores the logical
 * name and passes the configuration entry to CherryKeyboardService.
 */
package com.drarivel.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class CherryKbdServiceInstanceFactory implements JposServiceInstanceFactory {
	  public JposServiceInstance createInstance(String logicalName, JposEntry JE) throws JposException {
	    return new CherryKeyboardService(JE);
	  }
}
