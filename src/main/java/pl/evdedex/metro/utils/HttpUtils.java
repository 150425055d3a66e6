package pl.evdedex.metro.utils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one OkHttp client of the application and helpers for its requests and responses.
 */
@Singleton
public class HttpUtils {
    private final OkHttpClient _httpClient = new OkHttpClient();

    @Inject
    public HttpUtils() {
        // While performance logging is on, every call is recorded for the network log.
        _httpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                long start = System.currentTimeMillis();
                Response response = chain.proceed(chain.request());
                if (PerformanceLogger.isPerformanceLogEnabled) {
                    PerformanceLogger.addNetworkLog(String.format(Locale.US, "%s %s %d %d ms", chain.request().method(),
                            chain.request().urlString(), response.code(), System.currentTimeMillis() - start));
                }
                return response;
            }
        });
    }

    public static boolean isHttpSuccessful(int httpCode) {
        return httpCode >= 200 && httpCode < 300;
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    public Request.Builder createRequestBuilder() {
        return new Request.Builder();
    }

    /**
     * Asks for the given media type (Accept header). A null type leaves the request as it is.
     */
    public Request addMimeType(Request request, String mimeType) {
        return mimeType == null ? request : request.newBuilder().header("Accept", mimeType).build();
    }

    /**
     * True when the response's Content-Type has the type and every parameter (such as version=1) of
     * the given media type, ignoring case and spaces; extra parameters (charset) are allowed. A null
     * media type accepts anything.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        if (mimeType == null) {
            return true;
        }
        String contentType = response.header("Content-Type");
        if (contentType == null) {
            return false;
        }
        Set<String> actual = new HashSet<String>(Arrays.asList(contentType.toLowerCase(Locale.US).replace(" ", "").split(";")));
        return actual.containsAll(Arrays.asList(mimeType.toLowerCase(Locale.US).replace(" ", "").split(";")));
    }

    /**
     * "name=value&name=value", each part URL-encoded as UTF-8.
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder result = new StringBuilder();
        try {
            for (NameValuePair parameter : parameters) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
                if (parameter.getValue() != null) {
                    result.append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
