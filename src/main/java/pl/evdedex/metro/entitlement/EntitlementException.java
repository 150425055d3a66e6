package pl.evdedex.metro.entitlement;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.ViewerException;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * An entitlement service request that the service or the integrator refused.
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message) {
        this(errorCode, message, true);
    }

    /**
     * @param logError false for refusals the user caused (such as wrong credentials), which are not
     *                 logged as errors.
     */
    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean logError) {
        super(errorCode, message);
        if (logError) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "%s: %s", errorCode, message);
        }
    }

    @Override
    public String getUserFacingErrorMessage() {
        if (getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS || getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
            return MainApplication.getResourceString(R.string.auth_error_invalid_credentials);
        }
        return super.getUserFacingErrorMessage();
    }
}
