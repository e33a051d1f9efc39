package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the Health Connect stand-in: HealthConnectClient.getOrCreate hands the app the installed
 * FakeHealthConnect, and with none installed runs the real method.
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion")
public class ShadowHealthConnectClient {
    static HealthConnectClient installed;
    @RealObject private Object companion;

    @Implementation
    protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        if (installed != null) return installed;
        return reflector(Companion.class, companion).getOrCreate(context, providerPackageName);
    }

    /** Robolectric does not reset shadows named in robolectric.properties, so tests call this. */
    public static void reset() { installed = null; }

    @ForType(className = "androidx.health.connect.client.HealthConnectClient$Companion")
    interface Companion { @Direct HealthConnectClient getOrCreate(Context context, String providerPackageName); }
}
