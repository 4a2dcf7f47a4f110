package nl.pelvovik.lpf.exceptions;

/**
 * Exception that is thrown when the programmer attempts to register an invalid LPFEvent.
 */
public class InvalidLPFEventException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked exception; PluginManager.registerEvents throws it for a handler with the wrong
     * parameter shape.
     */
    public InvalidLPFEventException(final String message) {
        super(message);
    }

    public InvalidLPFEventException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
