package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velsaria.rpg.MainActivity;
import fr.velsaria.rpg.SessionStore;

/**
 * Stands in for the device that starts the app: the README's start command runs it under
 * Robolectric, apart from the tests. It puts the stand-ins in place (a session token saved as a
 * sign-in leaves it, step records of today from two origins), starts MainActivity, types and sends
 * a bug report, and prints what the screen shows and what the game-server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        GameServer server = new GameServer();
        try {
            ViewGroup screen = run("La carte de la forêt reste noire après le combat.");
            for (int index = 0; index < screen.getChildCount(); index++) {
                System.out.println("screen: " + ((TextView) screen.getChildAt(index)).getText());
            }
            System.out.println("game server received: " + server.reports);
        } finally {
            server.stop();
        }
    }

    /** Starts MainActivity with the stand-ins, sends the description and returns the screen's views. */
    public static ViewGroup run(String description) throws InterruptedException {
        FakeAndroidKeyStore.install();
        new SessionStore(RuntimeEnvironment.getApplication()).save("session-token-of-a-signed-in-player");
        FakeHealthConnect health = FakeHealthConnect.install();
        Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        health.put("com.sec.android.app.shealth", midnight.plusSeconds(600), midnight.plusSeconds(3600), 12_500);
        health.put("com.google.android.apps.fitness", midnight.plusSeconds(600), midnight.plusSeconds(3600), 13_100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView steps = (TextView) screen.getChildAt(0);
        TextView status = (TextView) screen.getChildAt(3);
        await(() -> !steps.getText().toString().startsWith("Lecture"));
        ((TextView) screen.getChildAt(1)).setText(description);
        screen.getChildAt(2).performClick();
        await(() -> status.getText().length() > 0);
        return screen;
    }

    /** Runs the main looper, as the device would, until the condition holds or 10 s have passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
