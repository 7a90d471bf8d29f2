/*
 * Stand-in for the sign-in servers: the reader server's validation (/reader/validate) and
 * authentication (/reader/authenticate) and the SPiD identity service (/spid/oauth/token,
 * /spid/api/2/terms). Checks the readers in stubs/data/signin/users.txt, serves terms from
 * stubs/data/signin/terms/<client id>.html.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SignInStub {

    private static final class Reader {
        String email, password, customer, subscription, catalogs;

        boolean reads(int catalog) {
            for (String part : catalogs.split(",")) {
                String[] range = part.trim().split("-", -1);
                if (part.trim().equals("*")
                        || (range.length == 1 && range[0].equals(String.valueOf(catalog)))
                        || (range.length == 2 && !range[0].isEmpty() && Integer.parseInt(range[0]) <= catalog && catalog <= Integer.parseInt(range[1]))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/reader/validate", exchange -> validate(exchange, dataDir));
        server.createContext("/reader/authenticate", exchange -> authenticate(exchange, dataDir));
        server.createContext("/spid/oauth/token", exchange -> token(exchange, dataDir));
        server.createContext("/spid/api/2/terms", exchange -> terms(exchange, dataDir));
    }

    private static List<Reader> readers(Path dataDir) throws IOException {
        List<Reader> readers = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            Reader r = new Reader();
            r.email = f[0].trim();
            r.password = f[1].trim();
            r.customer = f[2].trim();
            r.subscription = f[3].trim();
            r.catalogs = f[4].trim();
            readers.add(r);
        }
        return readers;
    }

    /** The customer's reader with this email and password, else one whose subscription number is given (as subscription or extra). */
    private static Reader identify(List<Reader> readers, Map<String, String> p) {
        String customer = p.getOrDefault("customer", "");
        String email = p.getOrDefault("email", "");
        for (Reader r : readers) {
            if (r.customer.equals(customer) && r.email.equalsIgnoreCase(email) && r.password.equals(p.get("password"))) {
                return r;
            }
        }
        for (Reader r : readers) {
            if (r.customer.equals(customer) && !r.subscription.isEmpty()
                    && (r.subscription.equals(p.get("subscription")) || r.subscription.equals(p.get("extra")))) {
                return r;
            }
        }
        return null;
    }

    private static void validate(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, String> p = StubServer.params(exchange.getRequestURI().getRawQuery());
        if (p.getOrDefault("customer", "").isEmpty()) {
            StubServer.log("signin", exchange, "-> 400 no customer");
            StubServer.send(exchange, 400, "{\"error\":\"customer missing\"}");
            return;
        }
        List<Reader> readers = readers(dataDir);
        Reader reader = identify(readers, p);
        String email = p.getOrDefault("email", "");
        String reason;
        String message;
        if (reader != null) {
            reason = reader.email.equalsIgnoreCase(email) ? "credentials" : "subscription";
            message = "Welcome, " + reader.email;
        } else {
            reason = "unknown_user";
            message = "No account for " + email;
            for (Reader r : readers) {
                if (r.email.equalsIgnoreCase(email)) {
                    boolean sameCustomer = r.customer.equals(p.get("customer"));
                    reason = sameCustomer ? "wrong_password" : "no_access";
                    message = sameCustomer ? "Wrong password for " + email : email + " has no account with " + p.get("customer");
                    break;
                }
            }
        }
        StubServer.log("signin", exchange, "-> " + (reader != null ? "granted" : "refused") + " (" + reason + ")");
        StubServer.send(exchange, 200, "{\"access_granted\":" + (reader != null) + ",\"reason\":" + StubServer.quote(reason) + ",\"message\":" + StubServer.quote(message) + "}");
    }

    private static void authenticate(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, String> p = StubServer.params(exchange.getRequestURI().getRawQuery());
        int catalog;
        try {
            catalog = Integer.parseInt(p.getOrDefault("catalog", ""));
        } catch (NumberFormatException e) {
            StubServer.log("signin", exchange, "-> 400 bad catalog");
            StubServer.send(exchange, 400, "{\"error\":\"catalog missing\"}");
            return;
        }
        Reader reader = identify(readers(dataDir), p);
        String message = null;
        if (reader == null) {
            message = "Log in to read this edition.";
        } else if (!reader.reads(catalog)) {
            message = "Your subscription does not cover edition " + catalog + ".";
        }
        StubServer.log("signin", exchange, "-> " + (message == null ? "granted" : "refused: " + message));
        StubServer.send(exchange, 200, "{\"access_granted\":" + (message == null) + (message == null ? "" : ",\"message\":" + StubServer.quote(message)) + "}");
    }

    private static Path termsFile(Path dataDir, String clientId) {
        return clientId != null && clientId.matches("[A-Za-z0-9_-]+") ? dataDir.resolve("terms").resolve(clientId + ".html") : null;
    }

    private static void token(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, String> p = StubServer.params(StubServer.body(exchange));
        Path terms = termsFile(dataDir, p.get("client_id"));
        if (terms == null || !Files.exists(terms)) {
            StubServer.log("spid", exchange, "-> 401 unknown client " + p.get("client_id"));
            StubServer.send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client id\"}");
            return;
        }
        for (Reader r : readers(dataDir)) {
            if (r.email.equalsIgnoreCase(p.getOrDefault("username", "")) && r.password.equals(p.get("password"))) {
                StubServer.log("spid", exchange, "-> token for " + r.email);
                StubServer.send(exchange, 200, "{\"access_token\":" + StubServer.quote(UUID.randomUUID().toString())
                        + ",\"token_type\":\"Bearer\",\"expires_in\":3600,\"user_id\":" + StubServer.quote(r.email) + "}");
                return;
            }
        }
        StubServer.log("spid", exchange, "-> 401 wrong credentials for " + p.get("username"));
        StubServer.send(exchange, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong email or password\"}");
    }

    private static void terms(HttpExchange exchange, Path dataDir) throws IOException {
        String clientId = StubServer.params(exchange.getRequestURI().getRawQuery()).get("client_id");
        Path terms = termsFile(dataDir, clientId);
        if (terms == null || !Files.exists(terms)) {
            StubServer.log("spid", exchange, "-> 401 unknown client " + clientId);
            StubServer.send(exchange, 401, "{\"error\":{\"code\":401,\"type\":\"ApiException\",\"description\":\"Unknown client id\"}}");
            return;
        }
        String html = new String(Files.readAllBytes(terms), StandardCharsets.UTF_8);
        StubServer.log("spid", exchange, "-> terms, " + html.length() + " chars");
        StubServer.send(exchange, 200, "{\"name\":\"SPiD API\",\"code\":200,\"data\":{\"terms\":" + StubServer.quote(html) + "}}");
    }
}
