package JalbeRen;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the provider through java.util.logging: "E: ..." messages are severe, the rest are
 * traces at level finest.
 */
public class Log {

	private static final Logger logger = Logger.getLogger("JalbeRen");

	public static void log(String message) {
		logger.log(message.startsWith("E:") ? Level.SEVERE : Level.FINEST, message);
	}
}
