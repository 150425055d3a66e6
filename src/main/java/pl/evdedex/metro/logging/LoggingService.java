/*
 * Builds and reports client events. createLogBuilder returns a LogBuilder whose setters fill an
 * ordered map. send serializes that map with Jackson and writes it to the local log as a warning.
 * It then reads the LoggingEndpoint setting and, when that is set, enqueues an asynchronous POST
 * of the same JSON through the shared OkHttp client. Nothing is retried: a failed send is only
 * logged.
 */
package pl.evdedex.metro.logging;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Client events (failures the server side should know about). Each event goes to the local log
 * and, when the LoggingEndpoint setting is set, is POSTed there as JSON in the background.
 */
@Singleton
public class LoggingService {
    /**
     * Jackson writes enum constants by name, so these names are exactly the values the endpoint
     * receives.
     */
    public enum ClientEvent { UpdateError, ArticleDownloadError, DownloadError }

    public enum ClientEventErrorType { unexpectedResponse, missingData }

    /** Details of a failed HTTP exchange. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ClientEventPayload {
        /**
         * Only non-null fields are written, so an unset status code or message is left out of the
         * JSON entirely.
         */
        public String httpStatusCode;
        public String message;
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every builder; a configured Jackson ObjectMapper can be used from several threads
     * at once.
     */
    private static final ObjectMapper _objectMapper = new ObjectMapper();

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;

    @Inject
    public LoggingService(SettingsService settingsService, HttpUtils httpUtils) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
    }

    public LogBuilder createLogBuilder() {
        return new LogBuilder();
    }

    /**
     * An inner class rather than a static one, so each builder reaches the service's settings and
     * HTTP client.
     */
    public class LogBuilder {
        /**
         * The LinkedHashMap keeps keys in the order their setters were first called, which is the
         * order they appear in the JSON. Calling a setter twice overwrites the earlier value in
         * place.
         */
        private final Map<String, Object> _event = new LinkedHashMap<String, Object>();

        public LogBuilder setEntityId(String entityId) {
            _event.put("entityId", entityId);
            return this;
        }

        public LogBuilder setClientEvent(ClientEvent clientEvent) {
            _event.put("clientEvent", clientEvent);
            return this;
        }

        public LogBuilder setClientEventErrorType(ClientEventErrorType errorType) {
            _event.put("clientEventErrorType", errorType);
            return this;
        }

        public LogBuilder setMessage(String message) {
            _event.put("message", message);
            return this;
        }

        public LogBuilder setPayload(ClientEventPayload payload) {
            _event.put("payload", payload);
            return this;
        }

        public void send() {
            final String json;
            try {
                json = _objectMapper.writeValueAsString(_event);
            } catch (JsonProcessingException e) {
                DpsLog.e(DpsLogCategory.NETWORK, e, "Cannot write client event %s", _event);
                return;
            }
            DpsLog.w(DpsLogCategory.NETWORK, "Client event: %s", json);

            // Read on every send, so a changed setting takes effect from the next event on.
            String endpoint = _settingsService.getString("LoggingEndpoint");
            if (endpoint == null) {
                return;
            }
            Request request = _httpUtils.createRequestBuilder().url(endpoint).post(RequestBody.create(JSON, json)).build();
            // enqueue returns at once; the callbacks run later on OkHttp's own threads.
            _httpUtils.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    DpsLog.w(DpsLogCategory.NETWORK, e, "Client event not sent");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The response is not inspected; closing its body frees the connection for
                    // reuse.
                    response.body().close();
                }
            });
        }
    }
}
