/*
 * Stand-in for the reader server's push registration notices: /reader/push/register and
 * /reader/push/unregister record and drop registration ids of the apps listed in
 * stubs/data/reader/push_apps.txt; /reader/push/registrations lists what is recorded.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ReaderStub {

    /** Registration ids as "app id", in the order they came. */
    private static final Set<String> registrations = new LinkedHashSet<>();

    public static void register(HttpServer server, Path dataDir) {
        synchronized (registrations) {
            registrations.clear();
        }
        server.createContext("/reader/push/", exchange -> {
            try {
                handle(exchange, dataDir);
            } catch (RuntimeException e) {
                StubServer.send(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        String action = exchange.getRequestURI().getPath().substring("/reader/push/".length());
        String id = params.getOrDefault("id", "");
        String app = params.getOrDefault("app", "");
        String key = app + " " + id;

        int status;
        String detail;
        synchronized (registrations) {
            if (!knownApps(dataDir).contains(app)) {
                status = 403;
                detail = "unknown app " + app;
            } else if (action.equals("registrations")) {
                StringBuilder ids = new StringBuilder();
                for (String r : registrations) {
                    if (r.startsWith(app + " ")) {
                        ids.append(ids.length() == 0 ? "" : ",").append('"').append(r.substring(app.length() + 1)).append('"');
                    }
                }
                StubServer.log("reader", exchange, "-> " + ids);
                StubServer.send(exchange, 200, "{\"registrations\":[" + ids + "]}");
                return;
            } else if (id.isEmpty() || !(action.equals("register") || action.equals("unregister"))) {
                status = 400;
                detail = "bad request";
            } else if (action.equals("register")) {
                status = 200;
                detail = registrations.add(key) ? "registered " + id : "already registered " + id;
            } else if (registrations.remove(key)) {
                status = 200;
                detail = "unregistered " + id;
            } else {
                status = 404;
                detail = "not registered " + id;
            }
            detail += " (" + registrations.size() + " registered)";
        }
        StubServer.log("reader", exchange, status + " " + detail);
        StubServer.send(exchange, status, "{\"status\":" + status + ",\"message\":\"" + detail + "\"}");
    }

    private static Set<String> knownApps(Path dataDir) throws IOException {
        Set<String> apps = new LinkedHashSet<>();
        for (String line : Files.readAllLines(dataDir.resolve("push_apps.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                apps.add(line.trim());
            }
        }
        return apps;
    }
}
