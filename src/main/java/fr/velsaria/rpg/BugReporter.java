/*
 * Keeps a rolling in-memory log of recent app events and turns it, with device details and a
 * filtered combat snapshot, into bug reports posted to the API. api has the same shape as
 * ApiClient.DiagnosticListener. Besides logging, it sends an automatic technical report for server
 * errors, network failures and unreadable responses, throttled per error type and endpoint. Manual
 * reports that cannot be sent go into a small SharedPreferences queue that flush resends;
 * automatic reports are never queued. Outgoing strings pass through text or endpoint, which strip
 * control characters, cap length and mask UUID-shaped identifiers.
 */
package fr.velsaria.rpg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BugReporter {
    public interface TokenProvider { String token(); }
    public interface ScreenProvider { String screen(); }
    public interface CombatContextProvider { JSONObject combatContext(); }
    public interface Result { void complete(boolean ok, String reference, String userMessage); }
    private static final String PREFS = "elyndra_bug_reports";
    private static final String QUEUE = "safe_offline_queue";
    private static final int MAX_EVENTS = 36;
    private static final int MAX_QUEUE = 8;
    private static final long AUTO_COOLDOWN_MS = 60_000;

    private final Context context;
    private final TokenProvider tokenProvider;
    private final ScreenProvider screenProvider;
    private final CombatContextProvider combatContextProvider;
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    /**
     * Maps "type:endpoint" keys to the time of the last automatic report allowed for them; guarded
     * by this object's lock.
     */
    private final Map<String, Long> automaticCooldown = new HashMap<>();

    public BugReporter(Context context, TokenProvider tokenProvider, ScreenProvider screenProvider, CombatContextProvider combatContextProvider) {
        this.context = context.getApplicationContext();
        this.tokenProvider = tokenProvider;
        this.screenProvider = screenProvider;
        this.combatContextProvider = combatContextProvider;
        // Calls screenProvider during construction, so the provider must already work; if it
        // throws, record swallows the error and the start event is lost.
        record("APP_STARTED", null, null, 0, null);
    }

    /**
     * Null becomes an empty string, and each control character becomes a space, before trimming
     * and cutting to max characters: "a\tb\n" with max 2 gives "a b" and then "a ".
     */
    private static String text(Object value, int max) {
        String raw = String.valueOf(value == null ? "" : value)
            .replaceAll("[\\p{Cntrl}]", " ")
            .trim();
        return raw.substring(0, Math.min(max, raw.length()));
    }

    private static String endpoint(String url) {
        // Truncates to 180 characters, masks a run of 8 hex digits followed by at least 27 hex
        // digits or dashes, then drops the query:
        // /v1/combats/123e4567-e89b-12d3-a456-426614174000/act?x=1 becomes /v1/combats/{id}/act.
        String sanitized = text(url, 180).replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}", "{id}");
        return sanitized.split("\\?")[0];
    }

    /**
     * Synchronized with the snapshot in context. A status of zero or less and null fields are left
     * out of the event. Any exception, for example from screenProvider, drops the event silently.
     * The deque keeps at most 36 events, oldest removed first.
     */
    public synchronized void record(String type, String endpoint, String requestId, int status, String code) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", text(type, 100));
            event.put("screen", text(screenProvider.screen(), 100));
            event.put("at", System.currentTimeMillis());
            if (endpoint != null) event.put("endpoint", endpoint(endpoint));
            if (requestId != null) event.put("requestId", text(requestId, 80));
            if (status > 0) event.put("httpStatus", status);
            if (code != null) event.put("code", text(code, 100));
            events.addLast(event);
            while (events.size() > MAX_EVENTS) events.removeFirst();
        } catch (Exception ignored) {}
    }

    /**
     * The screen type travels in the endpoint slot, so it gets the same id masking and query
     * stripping.
     */
    public void screenOpened(String screenType) { record("SCREEN_OPENED", screenType, null, 0, null); }
    public void action(String kind) { record("ACTION", null, null, 0, text(kind, 100)); }

    public void api(String method, String endpoint, String requestId, int status, String code) {
        record(status >= 500 ? "API_SERVER_ERROR" : "API", endpoint, requestId, status, code);
        // Failures on the bug-report endpoints are logged but never reported automatically, so a
        // failing report submission cannot trigger another report.
        boolean neverAutomatic = endpoint != null && endpoint.startsWith("/v1/bugs/");
        boolean automatic = status >= 500
            || "NETWORK_IO_FAILURE".equals(code)
            || "API_PARSE_FAILURE".equals(code);
        // For example, a 503 with no error code in its body gives type API_HTTP_503, and a timeout
        // gives API_NETWORK_IO_FAILURE.
        if (!neverAutomatic && automatic) automatic("API_" + code, endpoint, requestId, status, code);
    }

    /**
     * Copies only allow-listed fields: four text keys capped at 120 characters and kept when
     * non-empty, five numeric keys clamped to zero or more, and reduced recent events. Returns
     * null when nothing remains or anything throws, so the caller leaves out the combat section.
     */
    private JSONObject safeCombatContext() {
        try {
            if (combatContextProvider == null) return null;
            JSONObject source = combatContextProvider.combatContext();
            if (source == null) return null;
            JSONObject safe = new JSONObject();
            for (String key : new String[]{"combatId", "mode", "monster", "lastAction"}) {
                String value = text(source.optString(key), 120);
                if (!value.isEmpty()) safe.put(key, value);
            }
            for (String key : new String[]{"revision", "playerHp", "monsterHp", "weaponCharge", "personalMagicCharge"}) {
                if (source.has(key)) safe.put(key, Math.max(0L, source.optLong(key)));
            }
            JSONArray sourceEvents = source.optJSONArray("events");
            if (sourceEvents != null) {
                JSONArray safeEvents = new JSONArray();
                // Copies at most the last six events: with 10 events, indexes 4 to 9.
                for (int index = Math.max(0, sourceEvents.length() - 6); index < sourceEvents.length(); index++) {
                    JSONObject event = sourceEvents.optJSONObject(index);
                    if (event == null) continue;
                    JSONObject safeEvent = new JSONObject();
                    String type = text(event.optString("type"), 80);
                    if (!type.isEmpty()) safeEvent.put("type", type);
                    String actionId = text(event.optString("actionId"), 100);
                    if (!actionId.isEmpty()) safeEvent.put("actionId", actionId);
                    if (event.has("damage")) safeEvent.put("damage", Math.max(0L, event.optLong("damage")));
                    if (event.has("overloadAmount")) {
                        safeEvent.put("overloadAmount", Math.max(0L, event.optLong("overloadAmount")));
                    }
                    if (event.has("phaseId")) {
                        safeEvent.put("phaseId", text(event.optString("phaseId"), 80));
                    }
                    if (safeEvent.length() > 0) safeEvents.put(safeEvent);
                }
                if (safeEvents.length() > 0) safe.put("events", safeEvents);
            }
            return safe.length() == 0 ? null : safe;
        } catch (Exception ignored) {
            return null;
        }
    }

    private JSONObject context() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appVersion", BuildConfig.VERSION_NAME);
            payload.put("appBuild", String.valueOf(BuildConfig.VERSION_CODE));
            payload.put("androidVersion", Build.VERSION.RELEASE);
            payload.put("manufacturer", text(Build.MANUFACTURER, 80));
            payload.put("model", text(Build.MODEL, 120));
            payload.put("screen", text(screenProvider.screen(), 100));
            JSONArray snapshot = new JSONArray();
            // Copies the deque under the lock so a concurrent record cannot change it
            // mid-iteration.
            synchronized (this) { for (JSONObject event : events) snapshot.put(event); }
            payload.put("recentEvents", snapshot);
            JSONObject combatContext = safeCombatContext();
            if (combatContext != null) payload.put("combat", combatContext);
            return payload;
        } catch (Exception ignored) {
            // Falls back to an empty object so a report can still carry the caller's own fields.
            return new JSONObject();
        }
    }

    public void submitManual(String description, String category, Result result) {
        try {
            JSONObject payload = context();
            String clientReportId = UUID.randomUUID().toString();
            payload.put("description", text(description, 4000));
            payload.put("category", text(category, 48));
            // The id is fixed here, so a queued payload keeps the same clientReportId when flush
            // resends it.
            payload.put("clientReportId", clientReportId);
            send("/v1/bugs/reports", payload, false, result);
        } catch (Exception ignored) {
            result.complete(false, null, "Impossible de préparer le rapport.");
        }
    }

    private void automatic(String type, String endpoint, String requestId, int status, String code) {
        String key = type + ":" + endpoint(endpoint);
        long now = System.currentTimeMillis();
        synchronized (this) {
            Long previous = automaticCooldown.get(key);
            // A report for the same key within 60 000 ms is dropped, and the timestamp moves only
            // when a report goes ahead, so a burst of failures yields at most one report per
            // minute per key.
            if (previous != null && now - previous < AUTO_COOLDOWN_MS) return;
            automaticCooldown.put(key, now);
        }
        try {
            JSONObject payload = context();
            payload.put("clientReportId", UUID.randomUUID().toString());
            payload.put("errorType", text(type, 100));
            payload.put("module", "ANDROID_API_CLIENT");
            payload.put("endpoint", endpoint(endpoint));
            payload.put("requestId", text(requestId, 80));
            payload.put("httpStatus", status);
            payload.put("errorCode", text(code, 100));
            send("/v1/bugs/technical", payload, true, null);
        } catch (Exception ignored) {}
    }

    private void send(String path, JSONObject payload, boolean automatic, Result result) {
        String token = tokenProvider.token();
        // Without a token, manual payloads are queued and the caller is told that a login is
        // needed; automatic ones are dropped.
        if (token == null || token.isEmpty()) {
            if (!automatic) queue(path, payload);
            if (result != null) result.complete(false, null, "Connexion requise pour envoyer le rapport.");
            return;
        }
        // These callbacks run on ApiClient's worker thread. Success hands over the server's
        // reference, or "" if it is absent; failure puts manual payloads back in the queue.
        ApiClient.post(path, token, payload, new ApiClient.Callback() {
            @Override public void success(JSONObject body) {
                if (result != null) result.complete(true, body.optString("reference"), null);
            }
            @Override public void failure(String message) {
                if (!automatic) queue(path, payload);
                if (result != null) result.complete(false, null, "Impossible d’envoyer le rapport pour le moment. Il sera retenté lorsque le réseau reviendra.");
            }
        });
    }

    /**
     * Drops the oldest stored entries until fewer than 8 remain, then appends, so the queue never
     * exceeds 8. The lock keeps this read-modify-write from interleaving with flush.
     */
    private synchronized void queue(String path, JSONObject payload) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray queue = new JSONArray(preferences.getString(QUEUE, "[]"));
            while (queue.length() >= MAX_QUEUE) {
                JSONArray trimmed = new JSONArray();
                for (int index = 1; index < queue.length(); index++) trimmed.put(queue.get(index));
                queue = trimmed;
            }
            JSONObject entry = new JSONObject();
            entry.put("path", path);
            entry.put("body", payload);
            queue.put(entry);
            preferences.edit().putString(QUEUE, queue.toString()).apply();
        } catch (Exception ignored) {}
    }

    public synchronized void flush() {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray queue = new JSONArray(preferences.getString(QUEUE, "[]"));
            if (queue.length() == 0) return;
            // Clearing first means entries that fail again are re-added to a fresh queue by send's
            // failure path instead of being duplicated; apply updates the in-memory values at
            // once.
            preferences.edit().remove(QUEUE).apply();
            for (int index = 0; index < queue.length(); index++) {
                JSONObject entry = queue.optJSONObject(index);
                // With no token, each entry is queued again at once; otherwise it is resent
                // asynchronously.
                if (entry != null) send(entry.optString("path"), entry.optJSONObject("body"), false, null);
            }
        } catch (Exception ignored) {}
    }
}
