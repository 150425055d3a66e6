/*
 * Maps failures to distribution error codes and to coarse failure categories. convertIOException
 * turns an IOException into a DistributionException by checking, in order, connection-level
 * exception types, then NetworkUtils' online state, then free space from FileUtils.
 * getDownloadFailureType maps such an exception's code back to NETWORK, FULL_DISK or OTHER for
 * messages shown to the user.
 */
package pl.evdedex.metro.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.operation.exceptions.DistributionException;

@Singleton
public class ExceptionUtils {

    public enum DownloadFailureType {
        NETWORK,
        FULL_DISK,
        OTHER
    }

    private final NetworkUtils  _networkUtils;
    private final FileUtils     _fileUtils;

    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {
        _networkUtils   = networkUtils;
        _fileUtils      = fileUtils;
    }

    /**
     * Converts an IO exception to a {@link DistributionException}
     */
    public DistributionException convertIOException(IOException e) {

        DistributionException distributionException = null;

        // Connection-level failures are treated as a missing network
        if (  e instanceof SocketException || e instanceof UnknownHostException || e instanceof InterruptedIOException ||
                                        e instanceof SSLException) {

            // Every branch passes the original exception as the cause, along with null and -1 for
            // the remaining arguments.
            distributionException = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);

        }
        else if (!_networkUtils.isOnline()) {

            distributionException = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);

        }
        else{
            // Reached only while online. Free space below 30000000, as reported by
            // getAvailableSpaceOnSdCard, classifies the failure as out of space; otherwise the
            // code is UNKNOWN_ERROR.
            if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
                distributionException = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
            }
            else {
                distributionException = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
            }
        }
        return distributionException;
    }

    /**
     * Determines a download failure type that can be used to toast something subjective about
     * the nature of failure. This is more generic and should not be relied apon to make decisions
     * about recoverability.
     */
    public DownloadFailureType getDownloadFailureType(Throwable throwable) {

        // Any throwable that isn't a DistributionException, including null, and any other error
        // code yield OTHER.
        if (throwable instanceof DistributionException) {

            DistributionException de = ((DistributionException) throwable);

            ViewerExceptionCode errorCode = de.getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {

                return DownloadFailureType.NETWORK;
            }

            if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {

                return DownloadFailureType.FULL_DISK;
            }
        }

        return DownloadFailureType.OTHER;
    }
}
