/*
 * Keeps the session token in encrypted shared preferences and serves it to BugReporter as its
 * TokenProvider. Preference keys use AES256-SIV and values use AES256-GCM under an app master key.
 */
package fr.velsaria.rpg;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public final class SessionStore implements BugReporter.TokenProvider {
    private static final String TOKEN = "session_token";
    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        try {
            MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            preferences = EncryptedSharedPreferences.create(context, "human-pulse-session", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Any key or file setup failure aborts construction, so an instance always has working
            // storage.
            throw new IllegalStateException("Stockage sécurisé indisponible", e);
        }
    }
    /**
     * Returns null when no token is saved, which BugReporter treats as logged out.
     */
    public String token() { return preferences.getString(TOKEN, null); }
    public void save(String token) { preferences.edit().putString(TOKEN, token).apply(); }
    public void clear() { preferences.edit().remove(TOKEN).apply(); }
}
