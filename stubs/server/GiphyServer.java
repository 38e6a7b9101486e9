// Stand-in for the GIPHY API (api.giphy.com/v1/gifs/): a JDK HttpServer on 127.0.0.1 answering
// "trending" and "search" (q, offset, limit) from the .gif files of a folder, and serving those files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiphyServer {
    private final HttpServer server;
    private final File folder;

    private GiphyServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the GIFs in folder; point GiphyApi at it with System.setProperty("giphy.base_url", baseUrl()). */
    public static GiphyServer start(File folder) throws IOException {
        return new GiphyServer(folder);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/gifs/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring(7));
            if (file.getParentFile().equals(folder) && file.isFile()) {
                reply(exchange, "image/gif", Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Every query parameter except q, offset and limit is ignored, so a request with no
        // api_key still gets results here, whereas the real GIPHY API rejects it.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean search = path.endsWith("/search");
        if (!search && !path.endsWith("/trending")) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String q = query.getOrDefault("q", "").toLowerCase();
        List<String> names = new ArrayList<>();
        String[] all = folder.list((dir, name) -> name.toLowerCase().endsWith(".gif"));
        Arrays.sort(all);
        for (String name : all) {
            // Search matches q only as a substring of the file name, and trending lists every file
            // in name order, unlike GIPHY, which ranks results from its own index.
            if (!search || name.toLowerCase().contains(q)) names.add(name);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = offset; i < Math.min(names.size(), offset + limit); i++) {
            String url = files + names.get(i);
            json.append(i > offset ? "," : "").append("{\"images\":{\"fixed_height\":{\"url\":\"").append(url)
                    .append("\"},\"fixed_height_downsampled\":{\"url\":\"").append(url).append("\"}}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(names.size()).append(",\"offset\":").append(offset).append("}}");
        reply(exchange, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        reply(exchange, 200, type, body);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
