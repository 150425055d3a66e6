package pl.evdedex.metro.entitlement;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the entitlement service's JSON responses. The JSON keys are the public field names of the
 * response classes; unknown keys are ignored and missing ones keep the field defaults.
 */
@Singleton
public class EntitlementParser {
    private final ObjectMapper _objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Inject
    public EntitlementParser() {
    }

    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, RegisterDeviceResponse.class);
    }

    public EntitlementResponse parseEntitlementResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, EntitlementResponse.class);
    }

    public IntegratorsResponse parseIntegratorsResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, IntegratorsResponse.class);
    }

    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, ArticlePreviewResponse.class);
    }

    public OffersResponse parseOffersResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, OffersResponse.class);
    }

    public ErrorResponse parseErrorResponse(InputStream inputStream) throws IOException {
        return _objectMapper.readValue(inputStream, ErrorResponse.class);
    }

    /**
     * The signature and the signing key id come from the response headers and sign the whole body,
     * so each entitlement keeps the body as its access ticket together with them. The content
     * server checks them when protected content is downloaded.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String body, String signature, String signingKeyId) throws IOException {
        EntitlementDetailsResponse response = _objectMapper.readValue(body, EntitlementDetailsResponse.class);
        for (EntitlementDescriptor descriptor : response.entitlements) {
            descriptor.signature = signature;
            descriptor.signingKeyId = signingKeyId;
            descriptor.accessTicket = body;
        }
        return response;
    }
}
