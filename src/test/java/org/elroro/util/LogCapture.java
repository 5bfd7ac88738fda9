/*
 * Registers itself as a handler on the java.util.logging logger named after Log's class and
 * removes itself in close(), so try-with-resources bounds the capture; each record's raw,
 * unformatted message is appended with a newline.
 */
package org.elroro.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects what Log writes (through commons-logging to java.util.logging) while it is open. */
public class LogCapture extends Handler implements AutoCloseable {
	private final StringBuilder text = new StringBuilder();
	private final Logger logger = Logger.getLogger(Log.class.getName());

	public LogCapture() {
		setLevel(Level.ALL);
		logger.addHandler(this);
	}

	public synchronized String text() {
		return text.toString();
	}

	/**
	 * Synchronized with text(), because loggers may publish from other threads while a test reads.
	 */
	public synchronized void publish(LogRecord record) {
		text.append(record.getMessage()).append('\n');
	}

	public void flush() {
	}

	public void close() {
		logger.removeHandler(this);
	}
}
