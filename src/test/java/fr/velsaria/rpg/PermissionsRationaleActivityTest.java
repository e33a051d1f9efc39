/*
 * Checks that both intents Health Connect sends to show why an app reads health data resolve
 * inside this app's package. Each must reach an activity whose first text explains the read access
 * to steps.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRationaleActivityTest {
    @Test public void healthConnectIntentsOpenTheRationale() throws Exception {
        for (Intent intent : new Intent[]{
                new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
                new Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")}) {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent.setPackage(BuildConfig.APPLICATION_ID), 0).activityInfo;
            // An activity-alias resolves with targetActivity set, which names the class to start;
            // a plain activity has only its name.
            String target = info.targetActivity != null ? info.targetActivity : info.name;
            Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get();
            // The content frame's first child is the layout the activity builds in code.
            ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("l'accès en lecture à vos pas"));
        }
    }
}
