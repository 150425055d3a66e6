// Stand-in for the servers the app reads from, which can't be had here: the content delivery service
// (publication, collections and their element pages, layouts, card templates, articles with their
// manifests and files, shared resources, sized images), and through EntitlementStandIn the
// entitlement service, the publisher's sign-in service (integrator) and the preview permissions
// service. One HTTP server on 127.0.0.1 and a free port answers them all from the sample content
// folder (stubs/sample-content: content.json, entitlement.json and the files beside them):
//   <base>/delivery/...     DeliveryEndpoint      <base>/entitlement/...  EntitlementEndpoint
//   <base>/integrator/...   the integrator's serviceAuthUrl                <base>/auth/...  AuthEndpoint
// Every entity has a version; publish(name) makes a new version of it (and of the entities whose
// documents name it), with a new selfHref, while the older versions stay readable.
package pl.evdedex.metro.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class MetroServer {
    static final ObjectMapper JSON = new ObjectMapper();
    /** The data keys the server reads itself; the others go into the entity's document as they are. */
    private static final Set<String> SERVER_KEYS = new HashSet<String>(Arrays.asList("topLevelContent", "layout", "elements",
            "cardTemplates", "sharedResources", "thumbnail", "background", "webLink"));
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        for (String type : new String[]{"publication", "view", "layout", "article", "banner", "cardTemplate"})
            MIME_TYPES.put(type, "application/vnd.adobe." + type.toLowerCase() + "+json; version=1");
        MIME_TYPES.put("sharedResource", "application/json");
    }
    private static final String ELEMENTS_MIME_TYPE = "application/vnd.adobe.viewelements+json; version=1";
    /** An entity's product ids alone, when the Accept header asks for them. */
    private static final String PRODUCT_IDS_MIME_TYPE = "application/vnd.adobe.productids+json; version=1";

    private static MetroServer _running = null;

    /** An answer: status, content type, body and extra headers. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, String type, Object value) throws IOException {
            return new Reply(status, type, JSON.writeValueAsBytes(value));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Handler {
        Reply handle(String method, String path, Map<String, List<String>> params, Headers headers, byte[] body) throws Exception;
    }

    private final File _root;
    private final String _base;
    private final HttpServer _http;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final EntitlementStandIn _entitlement;
    private final String _publication;
    private final int _pageSize;
    private final ObjectNode _entities;
    private final Map<String, Integer> _versions = new HashMap<String, Integer>();
    /** The documents of every version, by versioned href. */
    private final Map<String, ObjectNode> _documents = new HashMap<String, ObjectNode>();
    /** The elements of every collection version (each with its cardTemplate link), by versioned href. */
    private final Map<String, List<ObjectNode>> _elements = new HashMap<String, List<ObjectNode>>();

    private MetroServer(File root) throws IOException {
        _root = root;
        JsonNode content = JSON.readTree(new File(root, "content.json"));
        _publication = content.path("publication").asText();
        _pageSize = content.path("pageSize").asInt(10);
        _entities = (ObjectNode) content.path("entities");
        for (Iterator<String> names = _entities.fieldNames(); names.hasNext(); )
            _versions.put(names.next(), 1);
        render(_versions.keySet());

        _http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _base = "http://127.0.0.1:" + _http.getAddress().getPort();
        _entitlement = new EntitlementStandIn(JSON.readTree(new File(root, "entitlement.json")), _publication, _base + "/integrator");
        context("/delivery/", this::delivery);
        context("/entitlement/", _entitlement::entitlement);
        context("/integrator/", _entitlement::integrator);
        context("/auth/", _entitlement::permissions);
        _http.setExecutor(_executor);
        _http.start();
    }

    // ---------------------------------------------------------------------------------------------
    // The API of the start harness and tests
    // ---------------------------------------------------------------------------------------------

    /** Starts the server on the sample content (folder from the system property metro.sampleContent, else stubs/sample-content); gives its base URL. */
    public static String start() throws IOException {
        return start(new File(System.getProperty("metro.sampleContent", "stubs/sample-content")));
    }

    /** Starts the server on the given content folder, or gives the base URL of the one running. */
    public static synchronized String start(File contentFolder) throws IOException {
        if (_running == null)
            _running = new MetroServer(contentFolder);
        return _running._base;
    }

    public static synchronized void stop() {
        if (_running != null) {
            _running._http.stop(0);
            _running._executor.shutdownNow();
            _running = null;
        }
    }

    /**
     * Points the app's settings (system properties metro.&lt;key&gt;) at the running server: the three
     * endpoints, the project and its publication href, and, unless already set, the previewer whose
     * token the permissions service knows.
     */
    public static synchronized void applySettings() {
        MetroServer server = running();
        System.setProperty("metro.DeliveryEndpoint", server._base + "/delivery");
        System.setProperty("metro.EntitlementEndpoint", server._base + "/entitlement");
        System.setProperty("metro.AuthEndpoint", server._base + "/auth");
        System.setProperty("metro.ProjectId", server._publication);
        System.setProperty("metro.PublicationHref", "publication/" + server._publication);
        String[] previewer = server._entitlement.firstPreviewer();
        if (previewer != null && System.getProperty("metro.PreflightUser") == null) {
            System.setProperty("metro.PreflightUser", previewer[0]);
            System.setProperty("metro.PreflightUserToken", previewer[1]);
        }
    }

    /**
     * Publishes a new version of the entity, and of every entity whose document names it (its
     * collections, their layout, the publication); gives the entity's new selfHref.
     */
    public static synchronized String publish(String entityName) {
        MetroServer server = running();
        synchronized (server) {
            server.data(entityName);
            Set<String> changed = new LinkedHashSet<String>();
            server.addWithParents(entityName, changed);
            for (String name : changed)
                server._versions.put(name, server._versions.get(name) + 1);
            server.render(changed);
            return server.href(entityName);
        }
    }

    /** Withdraws every previewer's access to the publication (project id) at run time. */
    public static synchronized void withdraw(String publicationId) {
        running()._entitlement.withdraw(publicationId);
    }

    private static MetroServer running() {
        if (_running == null)
            throw new IllegalStateException("The server is not running");
        return _running;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void context(final String prefix, final Handler handler) {
        _http.createContext(prefix, exchange -> {
            Reply reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, List<String>> params = parseForm(exchange.getRequestURI().getRawQuery());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                reply = handler.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(prefix.length()),
                        params, exchange.getRequestHeaders(), body);
            } catch (Exception e) {
                reply = Reply.text(500, String.valueOf(e));
            }
            send(exchange, reply);
        });
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head)
                out.write(reply.body);
        }
    }

    /** "a=1&b=2&b=3", URL-decoded. */
    static Map<String, List<String>> parseForm(String form) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
            }
        }
        return params;
    }

    static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Versions and documents
    // ---------------------------------------------------------------------------------------------

    private ObjectNode data(String name) {
        JsonNode data = _entities.get(name);
        if (!(data instanceof ObjectNode))
            throw new IllegalArgumentException("No entity named " + name);
        return (ObjectNode) data;
    }

    private String type(String name) {
        return data(name).path("entityType").asText();
    }

    /** The href of the entity's current version. */
    private String href(String name) {
        return type(name) + "/" + name + ";version=" + _versions.get(name);
    }

    private String entityId(String name) {
        return name.equals(_publication) ? "urn:" + name : "urn:" + _publication + ":" + type(name) + ":" + name;
    }

    /** The entities whose versions the entity's document names. */
    private List<String> children(String name) {
        ObjectNode data = data(name);
        List<String> children = new ArrayList<String>();
        for (String key : new String[]{"topLevelContent", "layout"})
            if (data.has(key))
                children.add(data.get(key).asText());
        for (JsonNode element : data.path("elements")) {
            children.add(element.path(0).asText());
            children.add(element.path(1).asText());
        }
        for (JsonNode template : data.path("cardTemplates"))
            children.add(template.asText());
        return children;
    }

    private void addWithParents(String name, Set<String> names) {
        if (names.add(name))
            for (Iterator<String> others = _entities.fieldNames(); others.hasNext(); ) {
                String other = others.next();
                if (children(other).contains(name))
                    addWithParents(other, names);
            }
    }

    /** Makes the documents of the entities' current versions, those an entity names first. */
    private void render(Set<String> names) {
        Set<String> done = new HashSet<String>();
        for (String name : names)
            render(name, names, done);
    }

    private void render(String name, Set<String> names, Set<String> done) {
        if (!names.contains(name) || !done.add(name))
            return;
        for (String child : children(name))
            render(child, names, done);

        ObjectNode data = data(name);
        String type = type(name);
        String self = href(name);
        ObjectNode doc = JSON.createObjectNode();
        if (type.equals("sharedResource")) {
            // Its files are relative to its href, so that ends with a slash.
            doc.put("href", self + "/");
            doc.set("resources", listFiles(new File(_root, "shared/" + name)));
            _documents.put(self, doc);
            return;
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = data.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (!SERVER_KEYS.contains(field.getKey()))
                doc.set(field.getKey(), field.getValue().deepCopy());
        }
        doc.put("entityName", name).put("entityId", entityId(name)).put("publicationId", _publication)
                .put("version", String.valueOf(_versions.get(name))).put("published", System.currentTimeMillis()).put("selfHref", self);
        ObjectNode links = doc.putObject("links");
        link(links, "self", self);
        link(links, "latestVersion", type + "/" + name);
        for (String image : new String[]{"thumbnail", "background"})
            if (data.has(image))
                link(links, image, image + "{?width,height}");
        switch (type) {
            case "publication":
                entityLink(links, "topLevelContent", data.path("topLevelContent").asText());
                link(links, "getEntity", "{entityType}/{entityName}");
                break;
            case "view":
                link(links, "elements", self + "/elements");
                link(links, "findElement", self + "/elements/{entityType}/{entityName}");
                entityLink(links, "layout", data.path("layout").asText());
                List<ObjectNode> elements = new ArrayList<ObjectNode>();
                for (JsonNode element : data.path("elements")) {
                    ObjectNode copy = _documents.get(href(element.path(0).asText())).deepCopy();
                    entityLink((ObjectNode) copy.get("links"), "cardTemplate", element.path(1).asText());
                    // The element's place in the collection, as a text that sorts as the places do.
                    elements.add(copy.put("sortValue", String.format("%06d", elements.size())));
                }
                _elements.put(self, elements);
                break;
            case "article":
                link(links, "contentUrl", self + "/contents/manifest.json");
                link(links, "articleFolio", self + "/contents/manifest.xml");
                break;
            case "banner":
                if (data.has("webLink"))
                    link(links, "webLink", data.get("webLink").asText());
                break;
            case "layout":
                ArrayNode templates = link(links, "cardTemplates", self).putArray("cardTemplates");
                for (JsonNode template : data.path("cardTemplates"))
                    templates.add(_documents.get(href(template.asText())));
                break;
        }
        _documents.put(self, doc);
    }

    private static ObjectNode link(ObjectNode links, String name, String href) {
        return links.putObject(name).put("href", href);
    }

    private void entityLink(ObjectNode links, String name, String entityName) {
        link(links, name, href(entityName)).put("entityName", entityName).put("entityId", entityId(entityName));
    }

    /** The files of a folder (sorted, "/"-separated relative hrefs) with their MD5 (hex) and length. */
    private static ArrayNode listFiles(File folder) {
        ArrayNode files = JSON.createArrayNode();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                files.addObject().put("href", folder.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                        .put("md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(path))))
                        .put("length", Files.size(path));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot list " + folder, e);
        }
        return files;
    }

    // ---------------------------------------------------------------------------------------------
    // Content delivery: {type}/{name}[;version=N][/rest]
    // ---------------------------------------------------------------------------------------------

    private Reply delivery(String method, String path, Map<String, List<String>> params, Headers headers, byte[] body) throws Exception {
        String[] parts = path.split("/", 3);
        String name = parts.length < 2 ? "" : parts[1].replaceFirst(";version=.*", "");
        String rest = parts.length < 3 ? "" : parts[2];
        ObjectNode doc;
        synchronized (this) {
            if (!_entities.has(name) || !type(name).equals(parts[0]))
                return Reply.text(404, "No " + parts[0] + " named " + name);
            String self = parts[1].contains(";version=") ? parts[0] + "/" + parts[1] : href(name);
            doc = _documents.get(self);
            if (doc == null)
                return Reply.text(404, "No version " + self);
            if (rest.equals("elements") || rest.startsWith("elements/"))
                return elements(self, rest, params);
        }
        String type = parts[0];
        if (rest.isEmpty() && String.valueOf(headers.getFirst("Accept")).startsWith(PRODUCT_IDS_MIME_TYPE))
            return Reply.json(200, PRODUCT_IDS_MIME_TYPE, JSON.createObjectNode().set("productIds", doc.path("productIds").isArray() ? doc.get("productIds") : JSON.createArrayNode()));
        if (rest.isEmpty())
            return Reply.json(200, MIME_TYPES.get(type), doc);
        if (rest.equals("thumbnail") || rest.equals("background"))
            return image(data(name).path(rest).asText(null), params);
        if (type.equals("article") && rest.startsWith("contents/"))
            return articleFile(name, rest.substring("contents/".length()), headers);
        if (type.equals("sharedResource"))
            return file(new File(_root, "shared/" + name), rest);
        return Reply.text(404, "Nothing at " + path);
    }

    /** A page of a collection version's elements (?page=N from 0), or the page holding elements/{entityType}/{entityName}. */
    private Reply elements(String self, String rest, Map<String, List<String>> params) throws IOException {
        List<ObjectNode> all = _elements.get(self);
        int page;
        if (rest.equals("elements")) {
            page = Integer.parseInt(first(params, "page") != null ? first(params, "page") : "0");
        } else {
            String[] wanted = rest.substring("elements/".length()).split("/");
            page = -1;
            for (int i = 0; i < all.size() && wanted.length == 2; i++)
                if (all.get(i).path("entityType").asText().equalsIgnoreCase(wanted[0]) && all.get(i).path("entityName").asText().equals(wanted[1]))
                    page = i / _pageSize;
            if (page < 0)
                return Reply.text(404, "No element " + rest.substring("elements/".length()) + " in " + self);
        }
        if (page < 0 || (page > 0 && page * _pageSize >= all.size()))
            return Reply.text(404, "No page " + page + " of " + self);
        ObjectNode doc = JSON.createObjectNode();
        doc.putArray("elements").addAll(all.subList(page * _pageSize, Math.min(all.size(), (page + 1) * _pageSize)));
        ObjectNode links = doc.putObject("links");
        if ((page + 1) * _pageSize < all.size())
            link(links, "next", self + "/elements?page=" + (page + 1));
        if (page > 0)
            link(links, "prev", self + "/elements?page=" + (page - 1));
        doc.put("totalNumberOfItems", all.size());
        return Reply.json(200, ELEMENTS_MIME_TYPE, doc);
    }

    /** The image file, or with width and height that image scaled to that size. */
    private Reply image(String fileName, Map<String, List<String>> params) throws IOException {
        if (fileName == null)
            return Reply.text(404, "No such image");
        File file = new File(_root, "images/" + fileName);
        String width = first(params, "width");
        String height = first(params, "height");
        if (width == null || height == null)
            return file(file.getParentFile(), fileName);
        BufferedImage source = ImageIO.read(file);
        int w = Math.max(1, Math.min(4096, Integer.parseInt(width)));
        int h = Math.max(1, Math.min(4096, Integer.parseInt(height)));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(source, 0, 0, w, h, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /**
     * An article's manifest.json (the shared resources it uses), its manifest.xml (index and every
     * file with MD5 and length; the index is Article.xml for a fixed-layout article, else
     * index.html) or one of its files. A protected article's manifests need the signed entitlement
     * headers for one of its or its collections' products.
     */
    private Reply articleFile(String name, String file, Headers headers) throws IOException {
        File folder = new File(_root, "articles/" + name);
        if (!file.equals("manifest.json") && !file.equals("manifest.xml"))
            return file(folder, file);
        ObjectNode data = data(name);
        if ("protected".equals(data.path("accessState").asText()) && !_entitlement.isEntitled(headers, productIds(name)))
            return Reply.text(403, "No entitlement to " + name);
        if (file.equals("manifest.json")) {
            ObjectNode manifest = JSON.createObjectNode();
            ArrayNode shared = manifest.putArray("sharedResources");
            for (JsonNode resource : data.path("sharedResources"))
                shared.addObject().put("href", "sharedResource/" + resource.asText());
            return Reply.json(200, "application/json", manifest);
        }
        boolean fixedLayout = new File(folder, "Article.xml").isFile();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest>\n");
        xml.append(String.format("  <index type=\"%s\" href=\"%s\"/>\n", fixedLayout ? "application/xml" : "text/html", fixedLayout ? "Article.xml" : "index.html"));
        for (JsonNode resource : listFiles(folder))
            xml.append(String.format("  <resource href=\"%s\" md5=\"%s\" length=\"%d\"/>\n",
                    resource.path("href").asText().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"),
                    resource.path("md5").asText(), resource.path("length").asLong()));
        return new Reply(200, "application/xml", xml.append("</manifest>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The article's product ids and those of the collections it is in. */
    private synchronized Set<String> productIds(String article) {
        Set<String> ids = new HashSet<String>();
        for (JsonNode id : data(article).path("productIds"))
            ids.add(id.asText());
        for (Iterator<String> names = _entities.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            for (JsonNode element : data(name).path("elements"))
                if (element.path(0).asText().equals(article))
                    for (JsonNode id : data(name).path("productIds"))
                        ids.add(id.asText());
        }
        return ids;
    }

    private static Reply file(File folder, String relative) throws IOException {
        File file = new File(folder, relative).getCanonicalFile();
        if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile())
            return Reply.text(404, "No file " + relative);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null)
            type = file.getName().endsWith(".css") ? "text/css" : file.getName().endsWith(".js") ? "application/javascript" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }
}
