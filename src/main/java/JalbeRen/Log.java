package JalbeRen;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the provider through java.util.logging: "E: ..." messages are severe, the rest are
 * traces at level finest, each logged with the method that calls.
 */
public class Log {

	private static final Logger logger = Logger.getLogger("JalbeRen");

	public static void log(String message) {
		Level level = message.startsWith("E:") ? Level.SEVERE : Level.FINEST;
		if (logger.isLoggable(level)) {
			StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).get();
			logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
		}
	}
}
