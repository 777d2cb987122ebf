// Stand-in for the search-completion services (Google, Bing, Yahoo, Wikipedia; not reachable here) and for the
// web pages a user shares: a small local HTTP server. It answers the four engines' request paths in their formats
// with completions computed from the query (prefix matches and next words from the word list below), and serves
// the files of a folder for the web import. Point the app at it with the system property "gemmorg.suggest.base"
// (useForSuggestions() sets it). Standalone: java standin.SearchStandInServer [port] [pagesDir].
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SearchStandInServer {
    static final String[] WORDS = ("apple art bank beach book bread camera car cat chair chart city cloud coffee "
            + "color computer cook dance data design dog dream earth energy family farm film fish flower food "
            + "forest game garden guitar health history home horse house idea island java kitchen lake language "
            + "light map market math mind money moon mountain music nature news night ocean paint paper park "
            + "people phone photo piano plan planet plant poem rain recipe river road rock school science sea "
            + "shop sky sleep snow song space sport spring star story street summer sun system tea team test "
            + "time tool town train travel tree video village water weather web wind winter wood word work world").split(" ");

    /** The paths requested so far, in order (tests read which engine was asked). */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /** The decoded queries of the completion requests, in order. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File pagesDir;

    private SearchStandInServer(int port, File pagesDir) throws IOException {
        this.pagesDir = pagesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on port (0 = any free port); pagesDir (may be null) holds the pages served for other paths. */
    public static SearchStandInServer start(int port, File pagesDir) throws IOException {
        return new SearchStandInServer(port, pagesDir);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes SuggestHelper send the engines' requests here. */
    public void useForSuggestions() {
        System.setProperty("gemmorg.suggest.base", baseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    /** Up to count completions of query: the last word completed from the list, then query + next words. */
    public static List<String> complete(String query, int count) {
        String q = query.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").replaceFirst("^ ", "");
        List<String> out = new ArrayList<>();
        if (q.trim().isEmpty()) return out;
        int cut = q.lastIndexOf(' ');
        String head = q.substring(0, cut + 1), last = q.substring(cut + 1);
        if (!last.isEmpty()) {
            for (String w : WORDS) {
                // Prefix completions take at most half of count, for example 4 of Bing's 8;
                // next-word completions fill the rest.
                if (w.startsWith(last) && !w.equals(last) && out.size() < count / 2) out.add(head + w);
            }
        }
        String base = q.trim();
        List<String> next = new ArrayList<>(List.of(WORDS));
        next.removeIf(w -> (" " + base + " ").contains(" " + w + " "));
        // Unlike real completion services, whose answers change over time, this order is fixed by
        // a hash of the query and the word. The same query always gives the same list, so tests
        // can recompute their expected completions with complete.
        next.sort(Comparator.comparingInt(w -> Integer.reverse((base + "|" + w).hashCode() * 0x9E3779B9)));
        for (String w : next) {
            if (out.size() >= count) break;
            out.add(base + " " + w);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        paths.add(path);
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String body, type = "application/json; charset=utf-8";
        String query = p.getOrDefault("q", p.getOrDefault("command", p.get("acprefix")));
        if (query != null) queries.add(query);
        StringBuilder b = new StringBuilder();
        switch (path) {
            case "/complete/search":
                b.append("<?xml version=\"1.0\"?><toplevel>");
                for (String s : complete(p.getOrDefault("q", ""), 10)) {
                    b.append("<CompleteSuggestion><suggestion data=\"").append(xml(s)).append("\"/></CompleteSuggestion>");
                }
                body = b.append("</toplevel>").toString();
                type = "text/xml; charset=utf-8";
                break;
            case "/qsonhs.aspx":
                for (String s : complete(p.getOrDefault("q", ""), 8)) b.append(b.length() == 0 ? "" : ",").append("{\"Txt\":").append(json(s)).append("}");
                body = "{\"AS\":{\"Results\":[{\"Suggests\":[" + b + "]}]}}";
                break;
            case "/gossip":
                for (String s : complete(p.getOrDefault("command", ""), 10)) b.append(b.length() == 0 ? "" : ",").append("{\"key\":").append(json(s)).append("}");
                body = "{\"gossip\":{\"results\":[" + b + "]}}";
                break;
            case "/w/api.php":
                for (String s : complete(p.getOrDefault("acprefix", ""), 10)) b.append(b.length() == 0 ? "" : ",").append("{\"*\":").append(json(s)).append("}");
                body = "{\"query\":{\"allcategories\":[" + b + "]}}";
                break;
            default:
                servePage(ex, path);
                return;
        }
        send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void servePage(HttpExchange ex, String path) throws IOException {
        File f = pagesDir == null ? null : new File(pagesDir, path.equals("/") ? "index.html" : path.substring(1));
        if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(pagesDir.getCanonicalPath())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getName().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".html") || n.endsWith(".htm") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        SearchStandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Search stand-in at " + s.baseUrl());
    }
}
