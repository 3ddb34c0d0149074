/*
 * Wraps the java.util.logging logger named "coldfusion." followed by the log name. error maps to
 * SEVERE, warn to WARNING, info to INFO and debug to FINE.
 */
package coldfusion.log;

import java.util.logging.Level;

/** A named log file of the server, written through java.util.logging. */
public class Logger {
	private final java.util.logging.Logger log;

	public Logger(String name) {
		log = java.util.logging.Logger.getLogger("coldfusion." + name);
	}

	public void error(Object message) {
		// A Throwable passed alone is logged with its stack trace and its message as the text.
		// String.valueOf turns a null message into the text "null".
		if (message instanceof Throwable)
			log.log(Level.SEVERE, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			log.severe(String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		log.log(Level.SEVERE, String.valueOf(message), t);
	}

	public void warn(Object message) {
		log.warning(String.valueOf(message));
	}

	public void info(Object message) {
		log.info(String.valueOf(message));
	}

	public void debug(Object message) {
		if (message instanceof Throwable)
			log.log(Level.FINE, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			log.fine(String.valueOf(message));
	}
}
