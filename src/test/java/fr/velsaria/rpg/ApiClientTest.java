package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;

public class ApiClientTest {
    /**
     * The expected line when no answer is received: status 0, code NETWORK_IO_FAILURE and the
     * network message.
     */
    private static final String NETWORK_FAILURE = "0 NETWORK_IO_FAILURE | failure Connexion au serveur impossible. Vérifiez votre réseau.";
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile String requestId;
    private GameServer server;

    @Before public void start() throws Exception {
        server = new GameServer();
        // The listener is static in ApiClient, so each test sets it again; requestId keeps the id
        // of the latest request.
        ApiClient.setDiagnosticListener((method, endpoint, id, status, code) -> {
            requestId = id;
            events.add(status + " " + code);
        });
    }

    @After public void stop() { server.stop(); }

    /** Posts, then gives the diagnostic's status and code and what the callback received. */
    private String post(String path, String bearer) throws InterruptedException {
        ApiClient.post(path, bearer, new JSONObject(), new ApiClient.Callback() {
            @Override public void success(JSONObject body) { events.add("success " + body); }
            @Override public void failure(String message) { events.add("failure " + message); }
        });
        // Polls twice in arrival order; an event that never comes shows as null after 20 s rather
        // than hanging the test.
        return events.poll(20, TimeUnit.SECONDS) + " | " + events.poll(20, TimeUnit.SECONDS);
    }

    private void answer(String path, int status, String body) {
        server.server.createContext(path, exchange -> GameServer.answer(exchange, status, body));
    }

    @Test public void successGivesTheBodyAndItsRequestId() throws Exception {
        answer("/v1/walks", 200, "{\"requestId\":\"from-body\"}");
        assertEquals("200 OK | success {\"requestId\":\"from-body\"}", post("/v1/walks", "token"));
        // The id comes from the body when it has one. Without it, a 36-character id is reported
        // instead, the length of a UUID string.
        assertEquals("from-body", requestId);
        answer("/v1/forge", 200, "{}");
        assertEquals("200 OK | success {}", post("/v1/forge", "token"));
        assertEquals(36, requestId.length());
    }

    @Test public void errorBodiesGiveTheirMessageAndCodeOrTheDefaults() throws Exception {
        assertEquals("401 UNAUTHORIZED | failure Connexion requise.", post("/v1/bugs/reports", null));
        answer("/v1/rewards", 409, "{\"message\":\"Déjà réclamé.\"}");
        assertEquals("409 HTTP_409 | failure Déjà réclamé.", post("/v1/rewards", "token"));
        answer("/v1/forge", 503, "Service Unavailable");
        // A body that is not JSON, or the empty body below, falls back to HTTP_<status> and the
        // generic refusal message.
        assertEquals("503 HTTP_503 | failure Le serveur a refusé cette action.", post("/v1/forge", "token"));
        server.server.createContext("/v1/walks", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        assertEquals("404 HTTP_404 | failure Le serveur a refusé cette action.", post("/v1/walks", "token"));
    }

    @Test public void unreadableAnswersAndFailedConnectionsAreReported() throws Exception {
        answer("/v1/walks", 200, "<html>");
        assertEquals("200 API_PARSE_FAILURE | failure Le royaume a renvoyé une réponse illisible. Réessayez dans un instant.", post("/v1/walks", "token"));
        // A path without a leading slash gets no answer, like the stopped server after it, and is
        // reported the same way.
        assertEquals(NETWORK_FAILURE, post("v1/walks", "token"));
        server.stop();
        assertEquals(NETWORK_FAILURE, post("/v1/walks", "token"));
    }
}
