package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void showsTodaysRewardAndSendsAReport() throws Exception {
        GameServer server = new GameServer();
        try {
            ViewGroup screen = Start.run("Le bouton de la forge ne répond plus.");
            // The preferred origin's 12,500 steps win over the other origin's larger 13,100, and
            // the reward uses a decimal comma.
            assertEquals("12500 pas aujourd'hui : 1125,000 pièces", ((TextView) screen.getChildAt(0)).getText().toString());
            assertEquals("Le bouton de la forge ne répond plus.", server.reports.get(0).getString("description"));
            assertEquals("Rapport envoyé : BUG-1", ((TextView) screen.getChildAt(3)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
