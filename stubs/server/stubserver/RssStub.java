/*
 * Stand-in for the newspaper's full RSS server: the feed (built from stubs/data/rss/items.txt,
 * newest first), each item's page and its image (a small PNG of one colour).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class RssStub {

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/rss/", exchange -> {
            try {
                handle(exchange, dataDir.resolve("items.txt"));
            } catch (Exception ex) {
                log(exchange, "-> 500 " + ex);
                StubServer.send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static void handle(HttpExchange exchange, Path dataFile) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        List<String[]> items = readItems(dataFile);

        if (path.equals("/rss/feed")) {
            String customer = params.get("customer");
            if (customer == null || customer.isEmpty()) {
                reply(exchange, 400, "text/plain", "customer missing");
                return;
            }
            String screen = params.getOrDefault("screen", "");
            screen = screen.matches("\\w+") ? screen : "normal";
            reply(exchange, 200, "application/rss+xml; charset=utf-8", feed(items, customer, screen, base(exchange)));
            return;
        }
        String[] item = null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String[] candidate : items) {
            if (name.equals(candidate[0] + ".html") || name.equals(candidate[0] + ".png")) {
                item = candidate;
            }
        }
        if (item != null && path.equals("/rss/item/" + item[0] + ".html")) {
            reply(exchange, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + xml(item[4])
                    + "</title></head><body><h1>" + xml(item[4]) + "</h1><p>" + xml(item[5]) + "</p></body></html>");
        } else if (item != null && path.matches("/rss/image/\\w+/" + Pattern.quote(item[0] + ".png"))) {
            int width = widthFor(path.split("/")[3]);
            BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(Integer.parseInt(item[3], 16)).getRGB();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            log(exchange, "-> 200 " + width + "x" + image.getHeight() + " #" + item[3]);
            StubServer.send(exchange, 200, "image/png", png.toByteArray());
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** Items sorted newest first; each is {guid, published, category, colour, title, description}. */
    private static List<String[]> readItems(Path dataFile) throws IOException {
        List<String[]> items = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                items.add(line.split("\t"));
            }
        }
        items.sort((a, b) -> b[1].compareTo(a[1]));
        return items;
    }

    private static String feed(List<String[]> items, String customer, String screen, String base) throws Exception {
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(xml(customer)).append(" full RSS</title><link>").append(base).append("/rss/feed</link>")
                .append("<description>Articles for ").append(xml(customer)).append("</description>\n");
        for (String[] item : items) {
            String page = base + "/rss/item/" + item[0] + ".html";
            xml.append("<item><guid isPermaLink=\"false\">").append(xml(item[0])).append("</guid>")
                    .append("<title>").append(xml(item[4])).append("</title>")
                    .append("<category>").append(xml(item[2])).append("</category>")
                    .append("<link>").append(page).append("</link>")
                    .append("<source>").append(page).append("</source>")
                    .append("<pubDate>").append(rfc822.format(stored.parse(item[1]))).append("</pubDate>")
                    .append("<description>").append(xml(item[5])).append("</description>")
                    .append("<image>").append(base).append("/rss/image/").append(screen).append("/")
                    .append(item[0]).append(".png</image></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static int widthFor(String screen) {
        switch (screen) {
            case "small": return 160;
            case "large": return 480;
            case "xlarge": return 640;
            default: return 320;
        }
    }

    /** The server's own address as the client reached it. */
    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        log(exchange, "-> " + status);
        StubServer.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void log(HttpExchange exchange, String detail) {
        StubServer.log("rss", exchange, detail);
    }
}
