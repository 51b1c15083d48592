package com.drarivel.jpos;

import java.io.InputStream;
import java.lang.reflect.Method;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Example host: does a POS application's part for one device, as the JavaPOS device controls
 * would. It gets the service named by its logical name through the JavaPOS configuration loader
 * (jpos.xml), opens it with callbacks that print every event, claims and enables it with its data
 * events (again after each data event), and closes it when standard input ends.
 * Usage: ExampleHost logicalName
 */
public class ExampleHost implements EventCallbacks {
	private final BaseService service;

	ExampleHost(BaseService service) {
		this.service = service;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ExampleHost logicalName");
			System.exit(2);
		}
		JposServiceConnection connection = JposServiceLoader.findService(args[0]);
		connection.connect();
		BaseService service = (BaseService) connection.getService();
		ExampleHost host = new ExampleHost(service);
		service.open(args[0], host);
		try {
			service.claim(1000);
		} catch (JposException e) {
			// a sharable device (the keylock) needs no claim
			System.out.println("claim: " + e.getMessage());
		}
		service.setDeviceEnabled(true);
		host.enableDataEvents();
		System.out.println("opened " + args[0] + ": " + service.getDeviceServiceDescription());
		InputStream in = System.in;
		while (in.read() >= 0) {
		}
		service.close();
		connection.disconnect();
		System.out.println("closed " + args[0]);
		System.exit(0);
	}

	/** DataEventEnabled, where the device has it */
	void enableDataEvents() {
		try {
			Method method = service.getClass().getMethod("setDataEventEnabled", boolean.class);
			method.invoke(service, true);
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			System.out.println("setDataEventEnabled: " + e);
		}
	}

	public void fireDataEvent(DataEvent e) {
		System.out.println("DataEvent status=" + e.getStatus());
		enableDataEvents();
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
		System.out.println("DirectIOEvent number=" + e.getEventNumber() + " data=" + e.getData());
	}

	public void fireErrorEvent(ErrorEvent e) {
		System.out.println("ErrorEvent code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended()
				+ " locus=" + e.getErrorLocus() + " response=" + e.getErrorResponse());
		enableDataEvents();
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		System.out.println("OutputCompleteEvent id=" + e.getOutputID());
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		System.out.println("StatusUpdateEvent status=" + e.getStatus());
	}

	public BaseControl getEventSource() {
		return null;
	}
}
