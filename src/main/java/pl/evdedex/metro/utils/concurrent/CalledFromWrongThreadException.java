/*
 * Unchecked exception that carries only a caller-supplied message, so callers need not declare it.
 */
package pl.evdedex.metro.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {
    public CalledFromWrongThreadException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = -2198043386254966905L;

}
