/*
 * Drives the restaurant login screen and the courier picker under Robolectric, with an ApiStub
 * rule standing in for the server. The shared signIn helper fills in the email and password fields
 * and clicks login. It then polls until either a next activity is queued or a toast appears, and
 * returns the queued intent. The courier test passes that intent into UserSelectActivity, so the
 * picker starts with the data a real sign-in stored.
 */
package com.lorrivio.kuryr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the restaurant signs in, then a courier picks himself and gives his PIN. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit creates a new test instance, and so a new stub, for each test, so stopping it in one
     * test does not affect the others.
     */
    @Rule
    public final ApiStub api = new ApiStub();

    /** Signs in through the login screen; returns the activity it starts. */
    static Intent signIn(String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(ApiStub.LOGIN);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // Success queues an activity and failure shows a toast, so waiting for either covers both
        // outcomes. Without the wait, the request may still be running when the intent is read.
        // Peeking leaves the intent queued for the read below.
        ApiStub.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // This is null when sign-in failed with a toast, which is why the failing test ignores the
        // result.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void restaurantSignsInAndStoresItsData() throws Exception {
        Intent next = signIn(ApiStub.PASSWORD);

        assertEquals(UserSelectActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Pizzerie U Mostu", prefs.getString("rest_name", ""));
        assertEquals("+420 601 234 567", prefs.getString("rest_phone", ""));
        // The coordinate is stored as a float, so it is compared within a tolerance rather than
        // exactly.
        assertEquals(50.0865f, prefs.getFloat("rest_geo_lat", 0), 0.0001f);
        assertTrue(prefs.getString("rest_users_list", "").contains("Petr Svoboda"));
    }

    @Test
    public void wrongPasswordAndNoServerAreTold() throws Exception {
        signIn("spatne");
        assertEquals("Neplatné přihlašovací údaje", ShadowToast.getTextOfLatestToast());

        // Clearing toasts keeps the next wait from ending at once on the earlier toast, and makes
        // the assertion read the new one.
        ShadowToast.reset();
        // With the stub stopped, the request cannot reach the server, which must produce the
        // communication-error toast.
        api.stop();
        signIn(ApiStub.PASSWORD);
        assertEquals("Chyba komunikace se serverem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courierWithTheRightPinIsSignedInAndSentToHisTraces() throws Exception {
        UserSelectActivity select = Robolectric.buildActivity(UserSelectActivity.class, signIn(ApiStub.PASSWORD)).setup().get();
        Spinner users = select.findViewById(R.id.users_login_spinner);
        // Position 1 is the courier whose PIN and stored id the later assertions expect (5678 and
        // 9).
        users.setSelection(1);
        // The spinner's selection callback is posted rather than run inline, so the main looper
        // must be idled to deliver it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText pin = select.findViewById(R.id.users_login_input_pin);

        pin.setText("1234");
        select.findViewById(R.id.buttonLogin).performClick();
        // A wrong PIN must echo the entered value in the toast and leave the picker open.
        assertEquals("Toast: Nesprávný pin: 1234", ShadowToast.getTextOfLatestToast());

        pin.setText("5678");
        select.findViewById(R.id.buttonLogin).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(select);
        assertTrue(prefs.getBoolean("loggedin", false));
        assertEquals(9, prefs.getInt("logged_user_id", 0));

        // After a correct PIN, the picker returns to LoginActivity, which sees the stored loggedin
        // flag and forwards straight to TracesActivity.
        Intent back = shadowOf(select).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(TracesActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
