package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class BugReporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private volatile String token = "token";
    /**
     * The lambda reads the token field on each use, so changing the field switches between
     * signed-in and signed-out sends; the screen stays FORGE.
     */
    private final BugReporter reporter = new BugReporter(context, () -> token, () -> "FORGE", null);
    private GameServer server;

    @Before public void start() throws Exception {
        server = new GameServer();
        ApiClient.setDiagnosticListener(reporter::api);
    }

    @After public void stop() { server.stop(); }

    private String submit(String description) throws InterruptedException {
        // Turns the callback into one line of ok, reference and message, or null if nothing
        // arrives within 20 s.
        reporter.submitManual(description, "GENERAL", (ok, reference, message) -> results.add(ok + " " + reference + " " + message));
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test public void manualReportCarriesItsContextAndTrail() throws Exception {
        // The monster id and the query in this path are expected back as /v1/monsters/{id} in the
        // trail.
        reporter.api("GET", "/v1/monsters/0f8fad5b-d9cb-469f-a165-70867728950e?lang=fr", "request-1", 200, "OK");
        reporter.action("FORGE_TAP");
        assertEquals("true BUG-1 null", submit("L'épée disparaît."));
        JSONObject report = server.reports.get(0);
        // Version and build come from the app's build settings; the screen comes from the supplier
        // given above.
        assertEquals("0.7.47 65 FORGE L'épée disparaît. GENERAL", report.getString("appVersion") + " " + report.getString("appBuild")
            + " " + report.getString("screen") + " " + report.getString("description") + " " + report.getString("category"));
        JSONArray trail = report.getJSONArray("recentEvents");
        // APP_STARTED is recorded by the reporter without any call here, ahead of the API event
        // and the action.
        assertEquals("APP_STARTED", trail.getJSONObject(0).getString("type"));
        assertEquals("/v1/monsters/{id}", trail.getJSONObject(1).getString("endpoint"));
        assertEquals("FORGE_TAP", trail.getJSONObject(2).getString("code"));
    }

    @Test public void refusedOrUnsignedReportsAreQueuedAndFlushedLater() throws Exception {
        assertEquals("false null Impossible d’envoyer le rapport pour le moment. Il sera retenté lorsque le réseau reviendra.", submit(""));
        token = null;
        // With no token nothing reaches the server, and each of the nine submissions asks the
        // player to sign in.
        for (int index = 0; index < 9; index++) assertEquals("false null Connexion requise pour envoyer le rapport.", submit("report " + index));
        token = "token";
        reporter.flush();
        // Sending happens in the background, so the test runs the looper until eight reports have
        // arrived.
        Start.await(() -> server.reports.size() == 8);
        List<String> sent = new ArrayList<>();
        for (JSONObject report : server.reports) sent.add(report.getString("description"));
        // Of the ten failed submissions, flushing delivers only the last eight, in submission
        // order; the empty report and report 0 never reach the server.
        assertEquals(List.of("report 1", "report 2", "report 3", "report 4", "report 5", "report 6", "report 7", "report 8"), sent);
    }

    @Test public void serverErrorsSendOneTechnicalReportPerTypeAndEndpointAMinute() throws Exception {
        server.server.createContext("/v1/forge", exchange -> GameServer.answer(exchange, 502, "{}"));
        ApiClient.get("/v1/forge", token, new ApiClient.Callback() {
            @Override public void success(JSONObject body) {}
            @Override public void failure(String message) {}
        });
        // The failed call alone makes the reporter send one technical report, typed
        // API_HTTP_<status>.
        Start.await(() -> server.technical.size() == 1);
        assertEquals("API_HTTP_502 /v1/forge 502", server.technical.get(0).getString("errorType") + " "
            + server.technical.get(0).getString("endpoint") + " " + server.technical.get(0).getInt("httpStatus"));
        // The repeat of the same type and endpoint, the 404 and the failure of the bug-report path
        // itself are expected to add no report. That leaves the network failure on /v1/walks as
        // the second report to arrive.
        reporter.api("GET", "/v1/forge", "request-2", 502, "HTTP_502");
        reporter.api("GET", "/v1/walks", "request-3", 404, "HTTP_404");
        reporter.api("POST", "/v1/bugs/reports", "request-4", 0, "NETWORK_IO_FAILURE");
        reporter.api("GET", "/v1/walks", "request-5", 0, "NETWORK_IO_FAILURE");
        Start.await(() -> server.technical.size() == 2);
        assertEquals("API_NETWORK_IO_FAILURE /v1/walks", server.technical.get(1).getString("errorType") + " " + server.technical.get(1).getString("endpoint"));
    }
}
