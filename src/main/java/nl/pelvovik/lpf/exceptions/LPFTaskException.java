/*
 * Checked exception carrying a message and, optionally, the throwable that caused it.
 */
package nl.pelvovik.lpf.exceptions;

public class LPFTaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public LPFTaskException(String message) {
		super(message);
	}

	public LPFTaskException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
