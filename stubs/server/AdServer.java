package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stands in for the ad server and the wallpaper sources it names: answers each request from a
 * file in a folder and prints every request it gets.
 *
 * <pre>
 *   POST /adAggreg/lockscreen/api/source/v2  config.json   (config + plug-in part)
 *   GET  /adAggreg/lockscreen/api/interval   interval.json
 *   POST /adAggreg/api/lockscreenScale       scale.json
 *   POST /adAggreg/lockscreen/api/upgrade    upgrade.json
 *   /images/NAME                             images/NAME
 *   /NAME[/...]                              NAME.json  (list, token, channel, beacon, ... as the
 *                                            config's rules name them)
 * </pre>
 * In every answer the text http://SERVER becomes this server's address. headers.txt ("Name: value"
 * lines) adds headers to every answer. A request with an X-Token header is answered 401 unless
 * the header holds the token of token.json ("token" field).
 *
 * <p>Run: java stubs/server/AdServer.java [folder, default stubs/server/data] [port, default 8090]
 */
public final class AdServer {
    private final Path folder;
    private String base;

    private AdServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        AdServer server = new AdServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.base = "http://localhost:" + http.getAddress().getPort();
        http.createContext("/", server::handle);
        http.start();
        System.out.println("ad server stand-in on " + server.base + " answering from " + folder.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.isEmpty() ? "" : "\n    " + body));
        Path file = fileFor(path);
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        if (file == null || !Files.isRegularFile(file)) {
            status = 404;
            answer = ("{\"status\":404,\"msg\":\"no file for " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/images/")) {
            answer = Files.readAllBytes(file);
            type = path.endsWith(".png") ? "image/png" : "image/jpeg";
        } else {
            answer = Files.readString(file).replace("http://SERVER", base).getBytes(StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("X-Token");
            if (token != null && !token.equals(currentToken())) {
                status = 401;
                answer = "{\"status\":401,\"msg\":\"token invalid\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        Path headers = folder.resolve("headers.txt");
        if (Files.isRegularFile(headers)) {
            for (String line : Files.readAllLines(headers)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        System.out.println("  -> " + status + " " + (file == null ? "-" : folder.relativize(file)));
    }

    private Path fileFor(String path) {
        switch (path) {
            case "/adAggreg/lockscreen/api/source/v2":
                return folder.resolve("config.json");
            case "/adAggreg/lockscreen/api/interval":
                return folder.resolve("interval.json");
            case "/adAggreg/api/lockscreenScale":
                return folder.resolve("scale.json");
            case "/adAggreg/lockscreen/api/upgrade":
                return folder.resolve("upgrade.json");
            default:
                break;
        }
        List<String> parts = List.of(path.replaceFirst("^/", "").split("/"));
        if (parts.isEmpty() || parts.get(0).isEmpty() || parts.contains("..")) {
            return null;
        }
        if (parts.get(0).equals("images") && parts.size() == 2) {
            return folder.resolve("images").resolve(parts.get(1));
        }
        return folder.resolve(String.join("_", parts) + ".json");
    }

    private String currentToken() throws IOException {
        Path file = folder.resolve("token.json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String text = Files.readString(file);
        int at = text.indexOf("\"token\"");
        if (at < 0) {
            return null;
        }
        int start = text.indexOf('"', text.indexOf(':', at) + 1) + 1;
        return text.substring(start, text.indexOf('"', start));
    }
}
