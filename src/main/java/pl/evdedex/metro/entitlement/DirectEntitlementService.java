/*
 * Signs a user in against a direct entitlement endpoint and returns the token and status. getToken
 * asks the parser to build the XML credentials body. It adds the app id, the marketing version and
 * the device id as query parameters, posts synchronously with the shared HTTP client and has the
 * parser read a successful reply. A failed HTTP status records only the code.
 */
package pl.evdedex.metro.entitlement;

import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.HttpUtils;

@Singleton
public class DirectEntitlementService {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DirectEntitlementParser _xmlParser;

    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    @Inject
    public DirectEntitlementService() {
    }

    /**
     * Blocks until the server responds. IOExceptions from the call or from parsing reach the
     * caller, while empty credentials produce a default response with no request made.
     */
    public DirectEntitlementResponse getToken(String endpoint, String username, String password, String appId) throws IOException {
        DirectEntitlementResponse directResponse;
        // The app id is not checked and is passed to the URL encoder as given.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            directResponse = new DirectEntitlementResponse();
        } else {
            String payload = _xmlParser.createCredentialsPayload(username, password);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appId", appId));
            params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            // The path is appended to the endpoint as given. For example, endpoint E becomes
            // E/SignInWithCredentials?appId=…&appVersion=…&uuid=…, so E should have no trailing
            // slash.
            Request request = _httpUtils.createRequestBuilder()
                    .url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(params))
                    .post(RequestBody.create(CONTENT_TYPE_XML, payload))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString())
                    .build();
            // execute runs on the calling thread, so this must not be called from a thread that
            // may not block.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            directResponse = new DirectEntitlementResponse();
            if (response.isSuccessful()) {
                // The parser closes the body stream in its finally block.
                directResponse = _xmlParser.parseSignInResponse(response.body().byteStream());
            } else {
                directResponse.httpResponseCode = response.code();
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
                // The body is closed on failure because nothing else reads it.
                response.body().close();
            }

            // Ensures callers never get null, whichever branch was taken.
            if (directResponse == null)
                directResponse = new DirectEntitlementResponse();
        }
        return directResponse;
    }
}
