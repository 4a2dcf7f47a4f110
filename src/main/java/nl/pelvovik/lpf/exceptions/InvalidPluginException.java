package nl.pelvovik.lpf.exceptions;

/**
 * Exception that is thrown when a plugin can't be found, read or loaded.
 */
public class InvalidPluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPluginException(final String message) {
        super(message);
    }
}
