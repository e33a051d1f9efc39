/*
 * Builds the home screen in code and wires the bug reporter before any API call. It then starts a
 * step read whose result comes back through the HealthStepsCallback methods this activity
 * implements. The step line is a field because onSuccess and onFailure rewrite it after onCreate
 * has returned. The status line is instead captured by the send button's listener.
 */
package fr.velsaria.rpg;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import androidx.activity.ComponentActivity;

/**
 * The launcher screen, built in code like PermissionsRationaleActivity. It creates the session
 * store and the bug reporter, joins the API diagnostics to the reporter, resends queued reports,
 * shows today's steps with their reward and sends the player's bug reports.
 */
public final class MainActivity extends ComponentActivity implements BugReporter.ScreenProvider, HealthStepsCallback {
    private TextView steps;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugReporter bugReporter = new BugReporter(this, new SessionStore(this), this, null);
        // Set before flush, so diagnostics of the requests made from here on reach the reporter.
        ApiClient.setDiagnosticListener(bugReporter::api);
        bugReporter.flush();
        bugReporter.screenOpened(screen());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(Color.rgb(7, 18, 14));
        steps = new TextView(this);
        steps.setText("Lecture de vos pas…");
        EditText description = new EditText(this);
        description.setHint("Décrivez le problème rencontré");
        description.setHintTextColor(Color.LTGRAY);
        Button send = new Button(this);
        send.setText("Envoyer le rapport");
        TextView status = new TextView(this);
        // EditText is a TextView, so one loop whitens the step, input and status text; the button
        // keeps its default color.
        for (TextView view : new TextView[]{steps, description, status}) view.setTextColor(Color.WHITE);
        send.setOnClickListener(view -> {
            bugReporter.action("SEND_BUG_REPORT");
            // The result is posted to the UI thread before touching the status view. On success it
            // shows the server's reference, otherwise the user message.
            bugReporter.submitManual(description.getText().toString(), "GENERAL", (ok, reference, userMessage) ->
                runOnUiThread(() -> status.setText(ok ? "Rapport envoyé : " + reference : userMessage)));
        });
        layout.addView(steps);
        layout.addView(description);
        layout.addView(send);
        layout.addView(status);
        setContentView(layout);
        // Called last, after the steps view exists and is on screen, since both callbacks write to
        // it.
        HealthStepsReader.readToday(this, null, this);
    }

    /**
     * Gives the screen name used by screenOpened and carried by the reporter's reports.
     */
    @Override public String screen() { return "HOME"; }

    @Override public void onSuccess(long todaySteps, long forgeSteps) {
        // The division is done in double to keep the fraction. Locale.FRANCE then gives a decimal
        // comma, so 12,500 steps show as "12500 pas aujourd'hui : 1125,000 pièces".
        double coins = GameRules.progressiveWalkRewardMilliCoins(todaySteps) / (double) GameRules.MILLI_COINS_PER_COIN;
        steps.setText(String.format(Locale.FRANCE, "%d pas aujourd'hui : %.3f pièces", todaySteps, coins));
    }

    @Override public void onFailure() { steps.setText("Vos pas sont indisponibles : autorisez Health Connect à les lire."); }
}
