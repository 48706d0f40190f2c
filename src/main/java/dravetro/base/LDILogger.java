package dravetro.base;

/**
 * Receives log messages.
 */
public interface LDILogger {
	void log(String text);
}
