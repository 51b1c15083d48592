package com.drarivel.jpos;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/** Test support: a POS application's part, as the JavaPOS device controls do it. */
class Pos implements EventCallbacks {
	/**
	 * How long next waits for an event and pressOkWhenShown waits for the dialog.
	 */
	static final long WAIT_MS = 5000;

	/**
	 * Every event the service fires, in firing order; next and none take from here.
	 */
	final LinkedBlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
	/** what the application does in its DataEvent or ErrorEvent handler */
	Consumer<JposEvent> handler = e -> {
	};

	/** the service of that logical name, through JCL and jpos.xml, opened with this as its callbacks */
	<T extends BaseService> T open(String logicalName) throws JposException {
		T service = service(logicalName);
		// Passing this as the callbacks sends every fired event into events.
		service.open(logicalName, this);
		return service;
	}

	/** the service of that logical name, through JCL and jpos.xml, not yet opened */
	@SuppressWarnings("unchecked")
	static <T extends BaseService> T service(String logicalName) throws JposException {
		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		return (T) connection.getService();
	}

	/** the logical name's device is closed: a service configured with a missing device file fails to open */
	void assertDeviceClosed(String logicalName, String deviceName) {
		// The entry is restored in finally even when the assertion fails, so later tests open the
		// real device.
		setProperty(logicalName, "DeviceName", "devices/none");
		try {
			assertThrows(JposException.class, () -> open(logicalName), logicalName + " stayed open");
		} finally {
			setProperty(logicalName, "DeviceName", deviceName);
		}
	}

	/** sets a property of the logical name's jpos.xml entry, for the services created after */
	static void setProperty(String logicalName, String name, String value) {
		// This changes the shared registry entry, so tests put each value back in tearDown or
		// finally.
		JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName).modifyPropertyValue(name, value);
	}

	/** the device's file made anew, empty */
	static Path device(String name) throws IOException {
		Path path = Paths.get("devices", name);
		Files.createDirectories(path.getParent());
		// Writing zero bytes empties a file left by an earlier test, so its lines are not read
		// again.
		Files.write(path, new byte[0]);
		return path;
	}

	/** the device does what the line says */
	static void append(Path device, String line) throws IOException {
		// ISO-8859-1 writes each character below 256 as a single byte, so characters like the ones
		// in the test strings reach the device unchanged.
		Files.write(device, (line + "\n").getBytes("ISO-8859-1"), StandardOpenOption.APPEND);
	}

	<E extends JposEvent> E next(Class<E> type) throws InterruptedException {
		// An event of another type fails the test instead of being skipped, so the order of events
		// is checked too.
		JposEvent e = events.poll(WAIT_MS, TimeUnit.MILLISECONDS);
		assertNotNull(e, "no " + type.getSimpleName() + " came");
		if (!type.isInstance(e))
			fail("expected a " + type.getSimpleName() + ", got " + describe(e));
		return type.cast(e);
	}

	void none(long ms) throws InterruptedException {
		// This always waits the full ms; any event within that time fails the test.
		JposEvent e = events.poll(ms, TimeUnit.MILLISECONDS);
		if (e != null)
			fail("no event expected, got " + describe(e));
	}

	static String describe(JposEvent e) {
		if (e instanceof StatusUpdateEvent)
			return "StatusUpdateEvent " + ((StatusUpdateEvent) e).getStatus();
		if (e instanceof DataEvent)
			return "DataEvent " + ((DataEvent) e).getStatus();
		return e.getClass().getSimpleName();
	}

	/** Presses OK in the health check dialog once it shows (checkHealth waits on it). */
	static Thread pressOkWhenShown() {
		Thread presser = new Thread(() -> {
			// The thread gives up after WAIT_MS, and because it is a daemon, it never keeps the
			// JVM alive.
			long end = System.currentTimeMillis() + WAIT_MS;
			while (System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof InterActiveHealthDialog) {
						// a dialog hidden before its modal loop has begun leaves checkHealth waiting for ever
						sleep(300);
						Button ok = findOk(w);
						// The listeners run on the AWT event thread, as they would for a real
						// click.
						EventQueue.invokeLater(() -> {
							for (ActionListener l : ok.getActionListeners())
								l.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
						});
						return;
					}
				}
				sleep(50);
			}
		});
		presser.setDaemon(true);
		presser.start();
		return presser;
	}

	private static Button findOk(java.awt.Container c) {
		for (Component child : c.getComponents()) {
			// Finds the button by its action command "OK", searching nested containers; returns
			// null when none exists.
			if (child instanceof Button && "OK".equals(((Button) child).getActionCommand()))
				return (Button) child;
			if (child instanceof java.awt.Container) {
				Button b = findOk((java.awt.Container) child);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	interface Step {
		void run() throws Exception;
	}

	/** does the step after ms, on another thread: the device acts while the service waits */
	static Thread later(long ms, Step step) {
		Thread t = new Thread(() -> {
			sleep(ms);
			try {
				step.run();
			} catch (Exception e) {
				// The step's failure ends only its own thread; the test sees it as the device
				// never acting.
				throw new IllegalStateException(e);
			}
		});
		t.start();
		return t;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	static List<String> lines(Path device) throws IOException {
		return Files.readAllLines(device);
	}

	public void fireDataEvent(DataEvent e) {
		events.add(e);
		// The event is queued before the handler runs, on the service's firing thread, as an
		// application listener would run.
		handler.accept(e);
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
		events.add(e);
	}

	public void fireErrorEvent(ErrorEvent e) {
		events.add(e);
		handler.accept(e);
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		events.add(e);
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		events.add(e);
	}

	public BaseControl getEventSource() {
		return null;
	}
}
