// Stand-in for the community web server (www.community.example, community.example and
// www.push-host.example), which can't be had here: HTTPS on 127.0.0.1 port 443 with the
// certificate in stubs/server.p12. It serves /ccconnect/push-device.php, where the app registers
// its push token, and any other GET from files under a web root (the version manifest).
package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CommunityServer {
  private static final char[] PASSWORD = "community".toCharArray();
  private static HttpsServer server;
  private static volatile Path webRoot;
  private static final Map<String, String> csrfByCookie = new ConcurrentHashMap<>();
  /** The token and app_version kept for each session cookie. */
  public static final Map<String, String[]> devices = new ConcurrentHashMap<>();

  private CommunityServer() {}

  /** Starts the server once; each call sets the web root that later GETs are served from. */
  public static synchronized void start(Path root) throws Exception {
    webRoot = root.toAbsolutePath().normalize();
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, PASSWORD); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", CommunityServer::handle);
    server.start();
  }

  private static void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    if ("/ccconnect/push-device.php".equals(path)) {
      device(x);
      return;
    }
    Path file = webRoot.resolve(path.substring(1)).normalize();
    if ("GET".equals(x.getRequestMethod()) && file.startsWith(webRoot) && Files.isRegularFile(file)) {
      reply(x, 200, Files.readAllBytes(file));
    } else {
      reply(x, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void device(HttpExchange x) throws IOException {
    String cookie = x.getRequestHeaders().getFirst("Cookie");
    if (cookie == null || cookie.isEmpty()) {
      reply(x, 403, "Forbidden".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String answer;
    if ("GET".equals(x.getRequestMethod())) {
      answer = "{\"csrf\":\"" + csrfByCookie.computeIfAbsent(cookie, c -> UUID.randomUUID().toString()) + "\"}";
    } else {
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
      String token = form.getOrDefault("token", "");
      String csrf = csrfByCookie.get(cookie);
      boolean ok = csrf != null && csrf.equals(form.get("csrf")) && !token.isEmpty();
      if (ok) {
        devices.put(cookie, new String[] {token, form.get("app_version")});
        System.out.println("push-device.php: kept token " + token + " with app_version " + form.get("app_version"));
      }
      answer = "{\"ok\":" + ok + "}";
    }
    reply(x, 200, answer.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }
}
