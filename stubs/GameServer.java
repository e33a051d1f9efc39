package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import fr.velsaria.rpg.BuildConfig;

/**
 * Stands in for the game's server, which cannot be had here: a small HTTP server on 127.0.0.1, at
 * the port of the velsaria.apiBaseUrl setting, with the two paths the app calls. It checks the
 * bearer token and the required field, keeps what it receives and answers JSON.
 */
public final class GameServer {
    public final HttpServer server;
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> technical = new CopyOnWriteArrayList<>();
    private final AtomicInteger references = new AtomicInteger();

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BuildConfig.API_BASE_URL).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<JSONObject> kept = path.equals("/v1/bugs/reports") ? reports : path.equals("/v1/bugs/technical") ? technical : null;
        String required = kept == reports ? "description" : "errorType";
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (kept == null || !exchange.getRequestMethod().equals("POST")) answer(exchange, 404, error("NOT_FOUND", "Chemin inconnu."));
            else if (authorization == null || !authorization.matches("Bearer \\S+")) answer(exchange, 401, error("UNAUTHORIZED", "Connexion requise."));
            else if (body.optString(required).isEmpty()) answer(exchange, 400, error("INVALID_REPORT", "Champ requis : " + required));
            else {
                kept.add(body);
                answer(exchange, 201, new JSONObject().put("reference", "BUG-" + references.incrementAndGet())
                    .put("requestId", exchange.getRequestHeaders().getFirst("X-Request-ID")));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":{\"code\":\"INVALID_JSON\",\"message\":\"Corps JSON attendu.\"}}");
        }
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** Sends a JSON answer; tests use it for the answers the real server gives only when it breaks. */
    public static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
