// Stand-in for the app's config server (not reachable here): a JDK HttpServer on 127.0.0.1 that answers
// POST app-data with {"status":"success","message":"","data":<the given JSON file>} (read on each request)
// and serves the files of a folder under uploads/external-apps/. Standalone:
//   java -cp target/classes server.ConfigServer stubs/server/config-data/app-data.json stubs/server/config-data/uploads/external-apps [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ConfigServer implements AutoCloseable {
  private final HttpServer server;

  public ConfigServer(File configJson, File uploads, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/app-data", ex -> {
      if (!"POST".equals(ex.getRequestMethod())) {
        send(ex, 405, new byte[0]);
        return;
      }
      ex.getRequestBody().readAllBytes();
      String data = new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8);
      send(ex, 200, ("{\"status\":\"success\",\"message\":\"\",\"data\":" + data + "}")
          .getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/uploads/external-apps/", ex -> {
      String name = ex.getRequestURI().getPath().substring("/uploads/external-apps/".length());
      File file = new File(uploads, name);
      boolean inside = file.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator);
      if (inside && file.isFile()) send(ex, 200, Files.readAllBytes(file.toPath()));
      else send(ex, 404, new byte[0]);
    });
    server.start();
  }

  /** The base URL to give the app (network.ServerConfig), ending in "/". */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{'
        ? "application/json" : "application/octet-stream");
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ConfigServer s = new ConfigServer(new File(args[0]), new File(args[1]),
        args.length > 2 ? Integer.parseInt(args[2]) : 8080);
    System.out.println("config server at " + s.baseUrl());
  }
}
