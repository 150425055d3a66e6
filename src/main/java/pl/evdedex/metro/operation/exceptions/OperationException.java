/*
 * A ViewerException that carries only an error code and a message, with no cause;
 * CollectionDependencyHelper catches it when a refresh fails to start.
 */
package pl.evdedex.metro.operation.exceptions;

import pl.evdedex.metro.ViewerException;
import pl.evdedex.metro.ViewerExceptionCode;

public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }


}
