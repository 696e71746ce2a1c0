/*
 * Stand-in for the Nexus server's native API: a JDK HttpServer on loopback that knows a fixed set
 * of accounts, each a device credential and its 64-hex owner. It answers {"ok":true} or
 * {"ok":false} at /api/native/<path>, 404 for any other path, and keeps what it accepted so a run
 * can read it back.
 */
package tech.tormevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class NexusServer {
  /** Owner by credential. */
  final Map<String, String> accounts;
  /** The DM channel and the push token last accepted for each credential. */
  public final Map<String, String> channels = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
  final HttpServer server;

  /** Starts listening on the port of the app's origin setting. */
  public NexusServer(int port, Map<String, String> accounts) throws IOException {
    this.accounts = accounts;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/native/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  void handle(HttpExchange exchange) throws IOException {
    var path = exchange.getRequestURI().getPath().substring("/api/native/".length());
    var credential = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    var owner = accounts.get(credential);
    boolean ok;
    switch (exchange.getRequestMethod() + " " + path) {
      case "POST notification-sound-owner":
        ok = owner != null && owner.equals(body);
        break;
      case "POST notification-channel":
        JSONObject request;
        try { request = new JSONObject(body); } catch (Exception e) { request = new JSONObject(); }
        ok = owner != null && owner.equals(request.optString("owner"));
        if (ok) channels.put(credential, request.optString("channel"));
        break;
      case "POST refresh-token":
        ok = owner != null;
        if (ok) tokens.put(credential, body);
        break;
      default:
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
    }
    var answer = ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    try (var output = exchange.getResponseBody()) { output.write(answer); }
  }
}
