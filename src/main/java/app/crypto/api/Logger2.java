/*
 * Declares logging at four levels with a tag and message, optionally with a Throwable.
 */
package app.crypto.api;

public interface Logger2 {
	public enum LogLevel {
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}

	public void log(LogLevel level, String tag, String message);

	public void logThrowable(LogLevel level, String tag, String message, Throwable t);





}
