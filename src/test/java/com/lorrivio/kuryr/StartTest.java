/*
 * Checks that the app's launcher entry resolves to LoginActivity, and that the button on that
 * screen shows the expected label.
 */
package com.lorrivio.kuryr;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheSignInScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest. If no activity were marked as the
        // launcher, this would be null and the next line would fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Button login = activity.findViewById(R.id.buttonLogin);
        assertEquals("Přihlásit do provozovny", login.getText().toString());
    }
}
