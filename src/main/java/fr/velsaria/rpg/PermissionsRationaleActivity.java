/*
 * Shows a full-screen explanation of why step data is read, built in code with no layout resource:
 * one centered block of white text on a dark green background.
 */
package fr.velsaria.rpg;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public final class PermissionsRationaleActivity extends ComponentActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // setPadding takes raw pixels, so the margin looks smaller on denser screens.
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(Color.rgb(7, 18, 14));
        TextView text = new TextView(this);
        text.setText("ElyndraStride demande uniquement l'accès en lecture à vos pas.\n\n"
            + "Ces données servent à calculer vos récompenses dans le jeu. Elles ne sont jamais vendues et vous pouvez retirer l'autorisation à tout moment dans Health Connect.");
        text.setTextColor(Color.WHITE);
        // The unit defaults to scaled pixels, so the size follows the user's font setting.
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        setContentView(layout);
    }
}
