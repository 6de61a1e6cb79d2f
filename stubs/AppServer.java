/*
 * Stand-in for the app's server, which can't be had here: a small working replacement of its
 * form-POST endpoints under /app/actions/, each answering JSON with a status, and of the event pages
 * under /app/. State lives in memory; the events come from stubs/events.txt (or the second argument).
 * Run: java stubs/AppServer.java PORT [EVENTS_FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AppServer {

    /** An event: its ID, the url that registerEvent answers, its QR secret and a valid auth token. */
    record Event(String id, String url, String secret, String token) {}

    static final Map<String, Event> events = new HashMap<>();
    /** uuid of each registered instance to its push id ("" until register.php). */
    static final Map<String, String> instances = new HashMap<>();
    /** uuid to the ID of the event it joined last and has not left. */
    static final Map<String, String> joined = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/events.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !line.startsWith("#")) events.put(f[0], new Event(f[0], f[1], f[2], f[3]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app/actions/", AppServer::action);
        server.createContext("/app/", AppServer::page);
        server.start();
        System.out.println("AppServer on port " + args[0] + " with events " + events.keySet());
    }

    static void action(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String name = ex.getRequestURI().getPath().substring("/app/actions/".length());
        String answer;
        switch (name) {
            case "registerInstance.php":
                if (!has(p, "uuid", "appID", "device", "version")) { answer = err(); break; }
                instances.putIfAbsent(p.get("uuid"), "");
                answer = ok("lastConfid", joined.getOrDefault(p.get("uuid"), ""));
                break;
            case "register.php":
                if (!has(p, "uuid", "regid", "appID", "device") || !instances.containsKey(p.get("uuid"))) { answer = err(); break; }
                instances.put(p.get("uuid"), p.get("regid"));
                answer = ok();
                break;
            case "registerEvent.php":
                Event event = has(p, "uuid", "appID", "confid", "roleId") ? events.get(p.get("confid")) : null;
                if (event == null) { answer = err(); break; }
                joined.put(p.get("uuid"), event.id());
                answer = ok("url", event.url());
                break;
            case "logoutInstance.php":
                if (!has(p, "uuid", "appID")) { answer = err(); break; }
                joined.remove(p.get("uuid"));
                answer = ok();
                break;
            case "associate.php":
            case "associateInstance.php":
                boolean valid = has(p, "authToken", "confid") && (name.equals("associate.php") ? has(p, "regid") : has(p, "uuid", "appID"))
                        && events.values().stream().anyMatch(e -> e.url().equals(p.get("confid")) && e.token().equals(p.get("authToken")));
                answer = valid ? ok() : err();
                break;
            case "getEventFromQR.php":
                if (!has(p, "secret", "app")) { answer = err(); break; }
                answer = events.values().stream().filter(e -> e.secret().equals(p.get("secret"))).findFirst()
                        .map(e -> ok("event", e.id())).orElse("{\"status\":\"err\"}");
                break;
            default:
                answer = err();
        }
        send(ex, "application/json", answer);
    }

    /** The page of the event named by its ID or url, as the web screen loads it. */
    static void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/app/".length());
        Event event = events.values().stream().filter(e -> e.id().equals(name) || e.url().equals(name)).findFirst().orElse(null);
        if (event == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, "text/html; charset=utf-8", "<html><body><h1>Event " + event.id() + "</h1></body></html>");
    }

    static boolean has(Map<String, String> p, String... names) {
        for (String n : names) if (!p.containsKey(n)) return false;
        return true;
    }

    static String ok() { return "{\"status\":\"OK\"}"; }

    static String ok(String key, String value) {
        return "{\"status\":\"OK\",\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static String err() { return "{\"status\":\"ERR\"}"; }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
