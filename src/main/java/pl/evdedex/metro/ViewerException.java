package pl.evdedex.metro;

/**
 * Base of the app's own checked exceptions: a message with an error code.
 */
public class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        super(message, cause);
        _errorCode = errorCode;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /** The message shown to the user; subclasses map the error code to a string resource. */
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.exception_unexpectedException);
    }
}
