/*
 * Wraps a failed delivery request, keeping its URL and HTTP response code and adding both to the
 * exception message, then maps the error code to a localized message shown to the user.
 */
package pl.evdedex.metro.operation.exceptions;

import java.net.URL;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.ViewerException;
import pl.evdedex.metro.ViewerExceptionCode;

public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int responseCode) {
        // The URL and response code are appended straight after the given message, and a null url
        // is written as "Unknown".
        super(errorCode, message
            + "URL: " + (url != null ? url : "Unknown")
            + ", ResponseCode: " + responseCode, cause);

        this._url = url;
        this._responseCode = responseCode;
    }

    public URL getUrl() {
        return this._url;
    }

    public int getResponseCode() {
        return this._responseCode;
    }

	@Override
	public String getUserFacingErrorMessage() {
        String userFacingMessage;

        // Only NOT_FOUND, BAD_RESPONSE and INVALID_TICKET get their own strings; every other code
        // falls through to the generic unexpected-exception text.
        switch (getErrorCode()) {
            case NOT_FOUND:
                userFacingMessage = MainApplication.getResourceString(R.string.exception_entityNotFound);
                break;
            case BAD_RESPONSE:
                userFacingMessage = MainApplication.getResourceString(R.string.exception_entityBadResponse);
                break;
            case INVALID_TICKET:
                userFacingMessage = MainApplication.getResourceString(R.string.exception_invalidTicket);
                break;
            default:
                userFacingMessage = MainApplication.getResourceString(R.string.exception_unexpectedException);
                break;
        }

        return userFacingMessage;
	}
}
