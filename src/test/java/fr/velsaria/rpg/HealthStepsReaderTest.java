package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FakeHealthConnect;
import stubs.ShadowHealthConnectClient;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class HealthStepsReaderTest {
    private static final String SAMSUNG = "com.sec.android.app.shealth";
    private static final String FIT = "com.google.android.apps.fitness";
    private final Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
    /**
     * Halfway between local midnight and now, so records placed on either side of it stay within
     * today.
     */
    private final Instant forgeStart = midnight.plus(Duration.between(midnight, Instant.now()).dividedBy(2));

    /** Reads today's steps and gives "today/forge", or "failure". */
    private String read(Instant forgeStartedAt) throws InterruptedException {
        // A one-slot array lets the anonymous callback store its result for the waiting loop to
        // see.
        String[] outcome = new String[1];
        HealthStepsReader.readToday(RuntimeEnvironment.getApplication(), forgeStartedAt, new HealthStepsCallback() {
            @Override public void onSuccess(long todaySteps, long forgeSteps) { outcome[0] = todaySteps + "/" + forgeSteps; }
            @Override public void onFailure() { outcome[0] = "failure"; }
        });
        Start.await(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test public void samsungHealthIsPreferredOverALargerOrigin() throws Exception {
        FakeHealthConnect health = FakeHealthConnect.install();
        health.put(SAMSUNG, midnight, forgeStart, 4_000);
        health.put(SAMSUNG, forgeStart, forgeStart.plusSeconds(60), 1_500);
        health.put(FIT, forgeStart, forgeStart.plusSeconds(60), 9_000);
        // This record ends before midnight, so it is not part of today's count.
        health.put(FIT, midnight.minusSeconds(3600), midnight.minusSeconds(60), 7_000);
        // SAMSUNG's 4,000 plus 1,500 give 5,500, chosen over FIT's larger 9,000 for today; 1,500
        // of them come after forgeStart.
        assertEquals("5500/1500", read(forgeStart));
        // With the forge start at midnight the forge count is 0, not the day's 5,500.
        assertEquals("5500/0", read(midnight));
    }

    @Test public void withoutSamsungHealthTheLargestOriginCounts() throws Exception {
        FakeHealthConnect health = FakeHealthConnect.install();
        health.put(FIT, midnight, forgeStart, 3_000);
        health.put(FIT, forgeStart, forgeStart.plusSeconds(60), 2_500);
        health.put("com.example.pedometer", midnight, forgeStart, 5_000);
        // FIT totals 3,000 plus 2,500, which beats the pedometer's 5,000, so FIT supplies both
        // counts.
        assertEquals("5500/2500", read(forgeStart));
    }

    @Test public void withoutHealthConnectTheReadFails() throws Exception {
        // Clears any client left by an earlier test. The shadow then runs the real getOrCreate,
        // and with Health Connect absent the reader reports failure.
        ShadowHealthConnectClient.reset();
        assertEquals("failure", read(null));
    }
}
