package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the live update server, which can't be had here: a static file server on 127.0.0.1
 * and a free port that serves the files of one folder, and 404 for anything missing.
 */
public class UpdateServer implements AutoCloseable {
  private final HttpServer server;

  public UpdateServer(File root) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      File file = new File(root, exchange.getRequestURI().getPath());
      if (file.isFile()) {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(file.toPath(), body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
  }

  /** The server's address, such as http://127.0.0.1:40123, with no trailing slash. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
