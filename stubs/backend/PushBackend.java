package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push backend that PushHelper posts its reports to, which cannot be had here.
 * It serves api/device, api/messagedelivery, api/messageclick and api/messagedismiss on
 * 127.0.0.1: it keeps each device's latest registration by RegisterId and counts the reports per
 * MessageId, answering with what it now holds.
 */
public class PushBackend {

    public final Map<String, JSONObject> devices = new HashMap<>();
    public final Map<String, JSONObject> messages = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    public final HttpServer server;

    public PushBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address that the "server_url" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** How many reports of a kind ("delivery", "click", "dismiss") a message has had. */
    public synchronized int count(String messageId, String kind) {
        JSONObject message = messages.get(messageId);
        return message == null ? 0 : message.optInt(kind);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Auth");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = null;
        try {
            String kind = path.equals("/api/messagedelivery") ? "delivery"
                    : path.equals("/api/messageclick") ? "click"
                    : path.equals("/api/messagedismiss") ? "dismiss" : null;
            if (!path.equals("/api/device") && kind == null) {
                status = 404;
            } else if (auth == null) {
                status = 401;
            } else {
                JSONObject json = new JSONObject(body);
                if (kind == null) {
                    json.put("Auth", auth);
                    devices.put(json.optString("RegisterId"), json);
                    answer = json;
                } else {
                    String messageId = json.optString("MessageId");
                    answer = messages.computeIfAbsent(messageId, id -> new JSONObject());
                    answer.put("MessageId", messageId).put(kind, answer.optInt(kind) + 1);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        String line = "backend: " + exchange.getRequestMethod() + " " + path + " -> " + status
                + (answer == null ? "" : " " + answer);
        log.add(line);
        System.out.println(line);
        byte[] reply = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
