// Stand-in for the entitlement service (device registration, entitlements signed for protected
// downloads, metered previews, offers, store receipts, integrators, sign-in associations), for the
// publisher's sign-in service that the recommended integrator names (SignInWithCredentials, XML),
// and for the preview permissions service (/permissions of the previewers' master accounts). It
// answers from entitlement.json (see MetroServer); devices, sign-ins and previews live in memory.
package pl.evdedex.metro.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import pl.evdedex.metro.stubs.server.MetroServer.Reply;

import static pl.evdedex.metro.stubs.server.MetroServer.JSON;
import static pl.evdedex.metro.stubs.server.MetroServer.first;

final class EntitlementStandIn {
    private static class Device {
        final String id = UUID.randomUUID().toString();
        String ticket;
        /** The integrator token the device is signed in with, and its account's user. */
        String authToken;
        String user;
        final Set<String> receiptProducts = new HashSet<String>();
        long previewPeriodStart;
        final Set<String> previewed = new LinkedHashSet<String>();
    }

    private final JsonNode _data;
    private final String _project;
    private final String _integratorUrl;
    private final String _integratorId;
    private final byte[] _signingKey = new byte[32];
    private final Map<String, Device> _devices = new HashMap<String, Device>();
    /** Integrator tokens handed out by sign-in, to their user. */
    private final Map<String, String> _authTokens = new HashMap<String, String>();

    EntitlementStandIn(JsonNode data, String project, String integratorUrl) {
        _data = data;
        _project = project;
        _integratorUrl = integratorUrl;
        _integratorId = data.path("integrator").path("id").asText();
        new SecureRandom().nextBytes(_signingKey);
    }

    /** The user and token of the first previewer, or null. */
    String[] firstPreviewer() {
        JsonNode previewer = _data.path("previewers").path(0);
        return previewer.isMissingNode() ? null : new String[]{previewer.path("user").asText(), previewer.path("token").asText()};
    }

    private static String bearer(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static Reply error(int status, String code, String message) throws Exception {
        ObjectNode error = JSON.createObjectNode().put("httpStatus", status).put("errorCode", code).put("errorMessage", message);
        return Reply.json(status, "application/json", error);
    }

    // ---------------------------------------------------------------------------------------------
    // Entitlement service: devices, devices/{dev}/applications/{app}/...
    // ---------------------------------------------------------------------------------------------

    synchronized Reply entitlement(String method, String path, Map<String, List<String>> params, Headers headers, byte[] body) throws Exception {
        if (path.equals("devices") && method.equals("POST"))
            return registerDevice(params, bearer(headers));
        String[] parts = path.split("/", 5);
        if (parts.length < 5 || !parts[0].equals("devices") || !parts[2].equals("applications"))
            return Reply.text(404, "No such call");
        Device device = _devices.get(parts[1]);
        if (device == null || !device.ticket.equals(bearer(headers)))
            return error(401, "INVALID_TICKET", "Unknown device or ticket");
        if (!parts[3].equals(_project))
            return error(404, "PROJECT_CONFIGURATION", "No project " + parts[3]);
        String call = method + " " + parts[4];
        List<String> productIds = params.containsKey("productId") ? params.get("productId") : Collections.<String>emptyList();
        switch (call) {
            case "POST entitlements": return entitlements(device, productIds);
            case "GET previews": return previews(device, Collections.<String>emptyList());
            case "POST previews": return previews(device, params.containsKey("contentId") ? params.get("contentId") : Collections.<String>emptyList());
            case "POST offers/products": return offers(device, productIds);
            case "POST receipts": return receipt(device, first(params, "productId"), first(params, "receipt"));
            case "GET integrators": return integrators(device);
        }
        if (call.equals("POST integrators/" + _integratorId + "/authTokens")) {
            String user = _authTokens.get(first(params, "authToken"));
            if (user == null)
                return error(401, "UNAUTHORIZED", "Unknown auth token");
            device.authToken = first(params, "authToken");
            device.user = user;
            return Reply.json(200, "application/json", response(device));
        }
        if (call.equals("DELETE integrators/" + _integratorId + "/associations")) {
            device.authToken = null;
            device.user = null;
            return Reply.json(200, "application/json", response(device));
        }
        return Reply.text(404, "No such call: " + call);
    }

    /** A new device, or with the Bearer ticket of a known one that device, with a new ticket. */
    private Reply registerDevice(Map<String, List<String>> params, String oldTicket) throws Exception {
        if (first(params, "userClientId") == null || first(params, "store") == null)
            return error(400, "BAD_REQUEST", "store and userClientId are needed");
        Device device = null;
        for (Device known : _devices.values())
            if (known.ticket.equals(oldTicket))
                device = known;
        if (device == null) {
            device = new Device();
            _devices.put(device.id, device);
        }
        device.ticket = UUID.randomUUID().toString();
        return Reply.json(200, "application/json", JSON.createObjectNode().put("deviceId", device.id).put("deviceTicket", device.ticket));
    }

    /** What every answer carries: the device ticket and the integrator the device is signed in with. */
    private ObjectNode response(Device device) {
        ObjectNode response = JSON.createObjectNode().put("deviceTicket", device.ticket);
        ArrayNode associated = response.putArray("associatedDevices");
        if (device.authToken != null)
            associated.addObject().put("id", _integratorId).put("authToken", device.authToken);
        return response;
    }

    /**
     * The asked products the device is entitled to: through its signed-in account ("integrator")
     * or a validated receipt ("receipt"). The body is signed; its signature and key id come as
     * headers, and the app sends them back with the body as ticket for protected downloads.
     */
    private Reply entitlements(Device device, List<String> productIds) throws Exception {
        Set<String> accountProducts = new HashSet<String>();
        JsonNode account = account(device.user);
        if (account != null)
            for (JsonNode id : account.path("productIds"))
                accountProducts.add(id.asText());
        ObjectNode response = response(device);
        ArrayNode entitlements = response.putArray("entitlements");
        for (String productId : new LinkedHashSet<String>(productIds)) {
            ObjectNode entitlement = JSON.createObjectNode().put("productId", productId).put("expirationDate", 0L);
            ArrayNode sources = entitlement.putArray("sources");
            if (accountProducts.contains(productId))
                sources.add("integrator");
            if (device.receiptProducts.contains(productId))
                sources.add("receipt");
            if (sources.size() > 0)
                entitlements.add(entitlement);
        }
        Reply reply = Reply.json(200, "application/json", response);
        reply.headers.put("x-es-signature", sign(new String(reply.body, StandardCharsets.UTF_8)));
        reply.headers.put("x-es-signing-key-id", _data.path("signingKeyId").asText());
        return reply;
    }

    private String sign(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(_signingKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Whether the x-es-* headers of a protected download carry an entitlements answer this service
     * signed that grants one of the products, unexpired.
     */
    synchronized boolean isEntitled(Headers headers, Set<String> productIds) {
        try {
            String signature = headers.getFirst("x-es-signature");
            String ticket = new String(Base64.getDecoder().decode(headers.getFirst("x-es-ticket")), StandardCharsets.UTF_8);
            if (signature == null || !_data.path("signingKeyId").asText().equals(headers.getFirst("x-es-signing-key-id"))
                    || !MessageDigest.isEqual(sign(ticket).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
                return false;
            for (JsonNode entitlement : JSON.readTree(ticket).path("entitlements")) {
                long expiration = entitlement.path("expirationDate").asLong();
                if (productIds.contains(entitlement.path("productId").asText()) && (expiration == 0 || expiration > System.currentTimeMillis()))
                    return true;
            }
        } catch (Exception e) {
            // no ticket, or not one of ours
        }
        return false;
    }

    /**
     * The device's metered previews in the current period (a day, week or month, UTC): the article
     * ids it consumed, and how many of the threshold remain. Posted article ids are consumed while
     * previews remain; an article already consumed costs nothing again.
     */
    private Reply previews(Device device, List<String> articleIds) throws Exception {
        JsonNode config = _data.path("previews");
        int threshold = config.path("threshold").asInt();
        String period = config.path("period").asText("month");
        ChronoUnit unit = period.equals("day") ? ChronoUnit.DAYS : period.equals("week") ? ChronoUnit.WEEKS : ChronoUnit.MONTHS;
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime start = unit == ChronoUnit.MONTHS ? today.withDayOfMonth(1) : unit == ChronoUnit.WEEKS ? today.with(DayOfWeek.MONDAY) : today;
        if (device.previewPeriodStart != start.toInstant().toEpochMilli()) {
            device.previewPeriodStart = start.toInstant().toEpochMilli();
            device.previewed.clear();
        }
        for (String articleId : articleIds)
            if (device.previewed.size() < threshold)
                device.previewed.add(articleId);
        ObjectNode response = response(device).put("enabled", config.path("enabled").asBoolean()).put("period", period)
                .put("threshold", threshold).put("nextPeriodStart", start.plus(1, unit).toInstant().toEpochMilli())
                .put("remainingPreviews", Math.max(0, threshold - device.previewed.size()));
        ArrayNode consumed = response.putArray("consumedPreviews");
        for (String articleId : device.previewed)
            consumed.add(articleId);
        return Reply.json(200, "application/json", response);
    }

    private Reply offers(Device device, List<String> productIds) throws Exception {
        ObjectNode response = response(device);
        ArrayNode offers = response.putArray("offers");
        for (JsonNode offer : _data.path("offers"))
            if (productIds.contains(offer.path("id").asText()))
                offers.add(offer);
        return Reply.json(200, "application/json", response);
    }

    /** A store receipt: valid when it is the id of a store order (entitlement.json) for that product. */
    private Reply receipt(Device device, String productId, String receipt) throws Exception {
        boolean sold = false;
        for (JsonNode offer : _data.path("offers"))
            sold |= offer.path("id").asText().equals(productId);
        if (!sold)
            return error(400, "PROJECT_CONFIGURATION", "The project sells no product " + productId);
        for (JsonNode order : _data.path("orders"))
            if (order.path("orderId").asText().equals(receipt) && order.path("productId").asText().equals(productId)) {
                device.receiptProducts.add(productId);
                return Reply.json(200, "application/json", response(device));
            }
        return error(400, "INVALID_PURCHASE", "No order " + receipt + " for " + productId);
    }

    /** The one integrator, recommended, signing in at this server. */
    private Reply integrators(Device device) throws Exception {
        ObjectNode response = response(device).put("recommendedIntegrator", _integratorId);
        ObjectNode integrator = response.putObject("integrators").putObject(_integratorId);
        integrator.setAll((ObjectNode) _data.path("integrator"));
        integrator.put("serviceAuthUrl", _integratorUrl);
        return Reply.json(200, "application/json", response);
    }

    private JsonNode account(String user) {
        for (JsonNode account : _data.path("accounts"))
            if (account.path("user").asText().equalsIgnoreCase(user))
                return account;
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // The integrator's sign-in service: POST SignInWithCredentials
    // ---------------------------------------------------------------------------------------------

    synchronized Reply integrator(String method, String path, Map<String, List<String>> params, Headers headers, byte[] body) throws Exception {
        if (!method.equals("POST") || !path.equals("SignInWithCredentials"))
            return Reply.text(404, "No such call");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document credentials = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        JsonNode account = account(text(credentials, "emailAddress"));
        String password = text(credentials, "password");
        String result;
        if (account != null && password != null && account.path("password").asText().equals(password)) {
            String token = UUID.randomUUID().toString();
            _authTokens.put(token, account.path("user").asText());
            // The app reads the token before the result.
            result = "<authToken>" + token + "</authToken><result httpResponseCode=\"200\"/>";
        } else {
            result = "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<signInWithCredentialsResponse>" + result + "</signInWithCredentialsResponse>\n";
        return new Reply(200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0 ? null : document.getElementsByTagName(tag).item(0).getTextContent();
    }

    // ---------------------------------------------------------------------------------------------
    // Preview permissions service: GET permissions
    // ---------------------------------------------------------------------------------------------

    /** The master accounts (with their permissions and publications) of the previewer whose access token is the Bearer. */
    synchronized Reply permissions(String method, String path, Map<String, List<String>> params, Headers headers, byte[] body) throws Exception {
        if (!method.equals("GET") || !path.equals("permissions"))
            return Reply.text(404, "No such call");
        for (JsonNode previewer : _data.path("previewers"))
            if (previewer.path("token").asText().equals(bearer(headers)))
                return Reply.json(200, "application/json", previewer.path("masterAccounts"));
        return error(401, "UNAUTHORIZED", "Unknown access token");
    }

    /** Takes the publication out of every previewer's master accounts: the permissions service no longer grants it. */
    synchronized void withdraw(String publicationId) {
        for (JsonNode previewer : _data.path("previewers"))
            for (JsonNode account : previewer.path("masterAccounts")) {
                ArrayNode publications = (ArrayNode) account.path("publications");
                for (int i = publications.size() - 1; i >= 0; i--)
                    if (publications.get(i).path("id").asText().equals(publicationId))
                        publications.remove(i);
            }
    }
}
