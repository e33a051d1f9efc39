/*
 * Sends JSON requests to the configured API base URL on one background thread and reports each
 * outcome twice: to the caller's Callback and to an optional process-wide DiagnosticListener. get
 * and post both go through request. request tags each call with a fresh X-Request-ID and sends the
 * optional bearer token and body. It then sorts the response into one of three results: success (a
 * 2xx with a JSON body), an HTTP failure with a server-supplied or default message and code, or a
 * network failure reported with status 0. Callbacks run on the executor thread, not on the
 * caller's thread.
 */
package fr.velsaria.rpg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiClient {
    public interface Callback { void success(JSONObject body); void failure(String message); }
    public interface DiagnosticListener { void onApiEvent(String method, String endpoint, String requestId, int status, String code); }
    /**
     * Volatile so that a listener set from any thread is seen by the worker thread; diagnostic
     * copies it to a local first, so clearing it between the null check and the call cannot throw.
     */
    private static volatile DiagnosticListener diagnosticListener;
    /**
     * A single worker runs requests one at a time in submission order, so one slow request delays
     * every later one.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private ApiClient() {}
    public static void post(String path, String bearer, JSONObject body, Callback callback) { request("POST", path, bearer, body, callback); }
    public static void get(String path, String bearer, Callback callback) { request("GET", path, bearer, null, callback); }
    public static void setDiagnosticListener(DiagnosticListener listener) { diagnosticListener = listener; }
    private static void diagnostic(String method, String path, String requestId, int status, String code) {
        DiagnosticListener listener = diagnosticListener;
        if (listener != null) listener.onApiEvent(method, path, requestId, status, code);
    }
    /**
     * Only paths starting with "/" are accepted, and they are appended unchanged to the base URL;
     * inside request this exception is caught by the outer catch and reported as
     * NETWORK_IO_FAILURE.
     */
    public static String absoluteUrl(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("Relative API path required");
        }
        return BuildConfig.API_BASE_URL + path;
    }
    private static void request(String method, String path, String bearer, JSONObject body, Callback callback) {
        io.execute(() -> {
            String requestId = UUID.randomUUID().toString();
            int status; String code; String message;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(absoluteUrl(path)).openConnection();
                // A connect or read timeout after 15 s throws and ends in the outer catch as a
                // network failure with status 0.
                conn.setRequestMethod(method); conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Request-ID", requestId);
                if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
                if (body != null) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
                status = conn.getResponseCode();
                // 4xx and 5xx bodies are read from the error stream, because getInputStream throws
                // for those statuses. An error with no body has no error stream and reads as empty.
                InputStream stream = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder text = new StringBuilder(); String line;
                // readLine strips the line breaks, so the body is joined into a single line before
                // JSON parsing.
                if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    while ((line = reader.readLine()) != null) text.append(line);
                }
                // Statuses below 200 or from 300 to 399 skip this branch and are handled like 4xx
                // and 5xx failures.
                if (status >= 200 && status < 300) {
                    try {
                        JSONObject parsed = new JSONObject(text.toString());
                        // A requestId in the body takes precedence over the response header. An
                        // empty or missing id falls back to the one generated locally.
                        String responseId = parsed.optString("requestId", conn.getHeaderField("X-Request-ID"));
                        diagnostic(method, path, responseId == null || responseId.isEmpty() ? requestId : responseId, status, "OK");
                        callback.success(parsed); return;
                    } catch (Exception parsingFailure) {
                        diagnostic(method, path, requestId, status, "API_PARSE_FAILURE");
                        callback.failure("Le royaume a renvoyé une réponse illisible. Réessayez dans un instant."); return;
                    }
                }
                // The defaults stay unless the body parses: for a 409 with
                // {"error":{"code":"QUOTA"}}, code becomes QUOTA and the default message stays,
                // while {"message":"x"} changes the message and keeps HTTP_409.
                message = "Le serveur a refusé cette action."; code = "HTTP_" + status;
                try {
                    JSONObject parsed = new JSONObject(text.toString());
                    JSONObject remoteError = parsed.optJSONObject("error");
                    if (remoteError != null) { message = remoteError.optString("message", message); code = remoteError.optString("code", code); }
                    else message = parsed.optString("message", message);
                } catch (Exception ignored) {}
                diagnostic(method, path, requestId, status, code);
                callback.failure(message);
            } catch (Exception e) { diagnostic(method, path, requestId, 0, "NETWORK_IO_FAILURE"); callback.failure("Connexion au serveur impossible. Vérifiez votre réseau."); }
        });
    }
}
