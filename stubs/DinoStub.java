// DinoStub: a local stand-in for the app's servers (quiz.example, dino.example,
// dinosaur.example, workbench.example), used by the tests and the start command.
// Serves /api/data (in-memory JSON store keyed by ?n=NAME, needs an x-dino-key header)
// and static files from a www dir over HTTPS on 127.0.0.1:443.
// Usage: java stubs/DinoStub.java <keystore.p12> <password> <www-dir>
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.*;

public class DinoStub {
    static final Map<String, String> store = new ConcurrentHashMap<>();
    static Path www;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/DinoStub.java <keystore.p12> <password> <www-dir>");
            System.exit(2);
        }
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        www = Paths.get(args[2]).toAbsolutePath().normalize();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", DinoStub::handle);
        server.start();
        System.out.println("stub ready");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (path.equals("/api/data") && (method.equals("GET") || method.equals("POST"))) {
                api(ex, method);
            } else if (method.equals("GET")) {
                file(ex, path);
            } else {
                json(ex, 405, "{\"ok\":false}");
            }
        }
    }

    static void api(HttpExchange ex, String method) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-dino-key");
        if (key == null || key.isEmpty()) { json(ex, 401, "{\"ok\":false}"); return; }
        String name = param(ex.getRequestURI().getRawQuery(), "n");
        if (method.equals("GET")) { json(ex, 200, store.getOrDefault(name, "{}")); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!isJson(body)) { json(ex, 400, "{\"ok\":false}"); return; }
        store.put(name, body);
        json(ex, 200, "{\"ok\":true}");
    }

    static String param(String rawQuery, String want) {
        if (rawQuery == null) return "";
        for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(want)) return eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static void file(HttpExchange ex, String path) throws IOException {
        Path p;
        try { p = www.resolve(path.replaceFirst("^/+", "")).normalize(); } catch (InvalidPathException e) { p = null; }
        if (p == null || path.contains("..") || !p.startsWith(www) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = p.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // Strict recursive-descent JSON check: the whole input must be exactly one value.
    static boolean isJson(String s) {
        try { int[] i = {0}; value(s, i); ws(s, i); return i[0] == s.length(); }
        catch (RuntimeException e) { return false; }
    }

    static void ws(String s, int[] i) {
        while (i[0] < s.length() && " \t\r\n".indexOf(s.charAt(i[0])) >= 0) i[0]++;
    }

    static char peek(String s, int[] i) {
        if (i[0] >= s.length()) throw new IllegalArgumentException("eof");
        return s.charAt(i[0]);
    }

    static void expect(String s, int[] i, char c) {
        if (peek(s, i) != c) throw new IllegalArgumentException("want " + c);
        i[0]++;
    }

    static void value(String s, int[] i) {
        ws(s, i);
        char c = peek(s, i);
        if (c == '{') {
            i[0]++; ws(s, i);
            if (peek(s, i) == '}') { i[0]++; return; }
            do { ws(s, i); string(s, i); ws(s, i); expect(s, i, ':'); value(s, i); ws(s, i); }
            while (peek(s, i) == ',' && ++i[0] > 0);
            expect(s, i, '}');
        } else if (c == '[') {
            i[0]++; ws(s, i);
            if (peek(s, i) == ']') { i[0]++; return; }
            do { value(s, i); ws(s, i); } while (peek(s, i) == ',' && ++i[0] > 0);
            expect(s, i, ']');
        } else if (c == '"') {
            string(s, i);
        } else if (s.startsWith("true", i[0])) { i[0] += 4;
        } else if (s.startsWith("false", i[0])) { i[0] += 5;
        } else if (s.startsWith("null", i[0])) { i[0] += 4;
        } else {
            number(s, i);
        }
    }

    static void string(String s, int[] i) {
        expect(s, i, '"');
        while (true) {
            char c = peek(s, i); i[0]++;
            if (c == '"') return;
            if (c < 0x20) throw new IllegalArgumentException("control char");
            if (c == '\\') {
                char e = peek(s, i); i[0]++;
                if (e == 'u') {
                    for (int k = 0; k < 4; k++, i[0]++)
                        if ("0123456789abcdefABCDEF".indexOf(peek(s, i)) < 0) throw new IllegalArgumentException("bad \\u");
                } else if ("\"\\/bfnrt".indexOf(e) < 0) throw new IllegalArgumentException("bad escape");
            }
        }
    }

    static final java.util.regex.Pattern NUM =
        java.util.regex.Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    static void number(String s, int[] i) {
        java.util.regex.Matcher m = NUM.matcher(s).region(i[0], s.length());
        if (!m.lookingAt()) throw new IllegalArgumentException("bad value");
        i[0] = m.end();
    }
}
