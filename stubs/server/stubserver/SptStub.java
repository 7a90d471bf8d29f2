/*
 * Stand-in for the SPT event tracker's servers: the SDK config document, the CIS identify service and the
 * data collector. Config and tracking flags come from stubs/data/spt; environment ids are assigned here and
 * remembered while the server runs.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SptStub {

    private static final String ENVIRONMENT_URN = "urn:oblera.com:environment:";
    /** Event type to the object type the collector expects with it. */
    private static final Map<String, String> OBJECT_TYPES = new LinkedHashMap<>();

    static {
        OBJECT_TYPES.put("VIEW", "Content");
        OBJECT_TYPES.put("NOTIFICATION", "Notification");
        OBJECT_TYPES.put("LAUNCH", "Application");
    }

    /** Environment id to the app id it was assigned to. */
    private static final Map<String, String> environments = new ConcurrentHashMap<>();
    /** Every accepted event, as parsed. */
    private static final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    private SptStub() {
    }

    public static void register(HttpServer server, Path dataDir) {
        environments.clear();
        received.clear();
        server.createContext("/spt/config.json", exchange -> config(exchange, dataDir));
        server.createContext("/spt/cis/identify", exchange -> identify(exchange, dataDir));
        server.createContext("/spt/collector", SptStub::collect);
    }

    /** The events the collector accepted since the server started. */
    public static List<Map<String, Object>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static boolean isAssigned(String environmentId) {
        return environments.containsKey(environmentId);
    }

    /** The config document, its ${server} made this server's own address. */
    private static void config(HttpExchange exchange, Path dataDir) throws IOException {
        String server = "http://localhost:" + exchange.getLocalAddress().getPort();
        String json = new String(Files.readAllBytes(dataDir.resolve("config.json")), StandardCharsets.UTF_8)
                .replace("${server}", server);
        StubServer.log("spt", exchange, "200 config for " + server);
        StubServer.send(exchange, 200, json);
    }

    /**
     * Keeps a known environment id, assigns a new one otherwise, and answers the tracking flags of the
     * app's block in cis.json (or the default block).
     */
    @SuppressWarnings("unchecked")
    private static void identify(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, Object> request;
        try {
            request = (Map<String, Object>) new Json(StubServer.body(exchange)).parse();
        } catch (RuntimeException e) {
            StubServer.log("spt", exchange, "400 " + e.getMessage());
            StubServer.send(exchange, 400, "{\"error\":" + StubServer.quote(String.valueOf(e.getMessage())) + "}");
            return;
        }
        String appId = String.valueOf(request.getOrDefault("appId", "default"));
        String environmentId = (String) request.get("environmentId");
        boolean known = environmentId != null && environments.containsKey(environmentId);
        if (!known) {
            environmentId = UUID.randomUUID().toString();
            environments.put(environmentId, appId);
        }
        Map<String, Object> flags = (Map<String, Object>) new Json(new String(
                Files.readAllBytes(dataDir.resolve("cis.json")), StandardCharsets.UTF_8)).parse();
        Map<String, Object> block = (Map<String, Object>) flags.getOrDefault(appId, flags.get("default"));
        String jwe = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"environmentId\":" + StubServer.quote(environmentId) + ",\"appId\":" + StubServer.quote(appId) + "}")
                        .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("cisCookieSet", "false");
        answer.put("environmentId", environmentId);
        answer.put("anSyncUrl", null);
        answer.put("anId", null);
        answer.put("jwe", jwe);
        answer.put("userId", null);
        answer.put("doTracking", block.get("doTracking"));
        answer.put("doAnSync", block.get("doAnSync"));
        StubServer.log("spt", exchange, "200 app=" + appId + " env=" + environmentId
                + (known ? " (known)" : " (assigned)") + " doTracking=" + block.get("doTracking"));
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : answer.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(StubServer.quote(entry.getKey())).append(':')
                    .append(entry.getValue() == null ? "null" : StubServer.quote((String) entry.getValue()));
        }
        StubServer.send(exchange, 200, json.append('}').toString());
    }

    /** Accepts (202) an event in the collector's format, 400 with the reason otherwise. */
    @SuppressWarnings("unchecked")
    private static void collect(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        Map<String, Object> event;
        String error;
        try {
            event = (Map<String, Object>) new Json(body).parse();
            error = check(event);
        } catch (RuntimeException e) {
            event = null;
            error = "not a JSON object: " + e.getMessage();
        }
        if (error != null) {
            StubServer.log("spt", exchange, "400 " + error + ": " + body);
            StubServer.send(exchange, 400, "{\"error\":" + StubServer.quote(error) + "}");
            return;
        }
        received.add(event);
        Map<String, Object> actor = (Map<String, Object>) event.get("actor");
        Map<String, Object> object = (Map<String, Object>) event.get("object");
        String environmentId = ((String) ((Map<String, Object>) event.get("device")).get("environmentId"))
                .substring(ENVIRONMENT_URN.length());
        StubServer.log("spt", exchange, "202 " + event.get("@type") + " env=" + environmentId
                + (environments.containsKey(environmentId) ? " (assigned here)" : " (unknown)")
                + " actor=" + actor.get("@type") + ":" + actor.get("@id")
                + (actor.containsKey("spt:userId") ? " user=" + actor.get("spt:userId") : "")
                + " object=" + object.get("@type") + ":" + object.get("@id")
                + (object.containsKey("category") ? " category=" + object.get("category") : "")
                + (event.containsKey("location") ? " location=" + location(event.get("location")) : "")
                + " published=" + event.get("published"));
        StubServer.send(exchange, 202, "{\"status\":\"accepted\",\"@id\":" + StubServer.quote((String) event.get("@id")) + "}");
    }

    @SuppressWarnings("unchecked")
    private static String location(Object location) {
        Map<String, Object> geo = (Map<String, Object>) location;
        return geo.get("latitude") + "," + geo.get("longitude") + " ±" + geo.get("accuracy");
    }

    /** The reason the event is not a collector event, or null. */
    @SuppressWarnings("unchecked")
    static String check(Map<String, Object> event) {
        for (String key : new String[]{"@context", "schema", "@id", "@type", "published"}) {
            if (!(event.get(key) instanceof String)) {
                return "missing " + key;
            }
        }
        for (String key : new String[]{"tracker", "actor", "provider", "object", "device"}) {
            if (!(event.get(key) instanceof Map)) {
                return "missing " + key;
            }
        }
        String expectedObject = OBJECT_TYPES.get(event.get("@type"));
        if (expectedObject == null) {
            return "unknown event type " + event.get("@type");
        }
        Map<String, Object> object = (Map<String, Object>) event.get("object");
        if (!expectedObject.equals(object.get("@type"))) {
            return event.get("@type") + " needs object " + expectedObject;
        }
        if (!"Tracker".equals(((Map<String, Object>) event.get("tracker")).get("@type"))) {
            return "tracker is not a Tracker";
        }
        if (!"Organization".equals(((Map<String, Object>) event.get("provider")).get("@type"))) {
            return "provider is not an Organization";
        }
        Object actorType = ((Map<String, Object>) event.get("actor")).get("@type");
        if (!"Person".equals(actorType) && !"System".equals(actorType)) {
            return "actor is neither Person nor System";
        }
        Object environment = ((Map<String, Object>) event.get("device")).get("environmentId");
        if (!(environment instanceof String) || !((String) environment).startsWith(ENVIRONMENT_URN)) {
            return "device has no environmentId urn";
        }
        Object location = event.get("location");
        if (location != null && !(location instanceof Map
                && ((Map<String, Object>) location).get("latitude") instanceof Double
                && ((Map<String, Object>) location).get("longitude") instanceof Double)) {
            return "location without latitude and longitude";
        }
        return null;
    }


    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skip();
            if (i != s.length()) {
                throw error("trailing text");
            }
            return value;
        }

        private Object value() {
            skip();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (peek('}')) {
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        out.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected " + c);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }
    }
}
