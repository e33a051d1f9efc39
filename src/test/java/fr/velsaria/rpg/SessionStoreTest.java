/*
 * Checks that SessionStore keeps a token across instances, writes no plain text of it to its
 * preferences and forgets it on clear.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FakeAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    @Test public void tokenIsKeptEncryptedUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // Put in place before any SessionStore is built, since the store takes its key from the
        // AndroidKeyStore provider.
        FakeAndroidKeyStore.install();
        new SessionStore(context).save("token-of-the-player");
        SessionStore reopened = new SessionStore(context);
        assertEquals("token-of-the-player", reopened.token());
        // Reads the raw preference file itself, so the check sees what is actually stored on disk.
        String stored = context.getSharedPreferences("human-pulse-session", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("token-of-the-player"));
        reopened.clear();
        assertNull(reopened.token());
    }
}
