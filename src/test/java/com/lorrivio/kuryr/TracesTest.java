/*
 * Covers the traces screen: the first-run redirect to settings, the downloaded list, the update
 * prompt, the refused-credentials path and sign-out. signedIn writes the preferences the sign-in
 * screens would leave behind, so no test has to walk through them. It stores the password as a
 * HASH.SHA1 value. openTraces also marks setup as done, launches TracesActivity and polls until
 * the list adapter exists, a toast appears or the no-traces view is shown. Before each test, a
 * static flag in UpdateChecker is cleared by reflection so the update check runs again, since
 * static state can keep its value from an earlier test.
 */
package com.lorrivio.kuryr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorrivio.kuryr.Services.GPSTrackService;
import com.lorrivio.kuryr.Tools.HASH;
import com.lorrivio.kuryr.Tools.UpdateChecker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5 and 15: first-run setup, the traces list, the update notice and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class TracesTest {
    /**
     * A new stub is created for each test, serving the courier, traces and update data that the
     * assertions below expect.
     */
    @Rule
    public final ApiStub api = new ApiStub();

    @Before
    public void freshUpdateCheck() throws Exception {
        newUpdateCheck();
    }

    /** Lets the automatic update check run again, as on a new launch. */
    static void newUpdateCheck() throws Exception {
        java.lang.reflect.Field checked = UpdateChecker.class.getDeclaredField("checkedThisLaunch");
        checked.setAccessible(true);
        // The field is static, so null is passed as the target object.
        checked.setBoolean(null, false);
    }

    /** The restaurant signed in and courier userId picked, as the first screens leave it. */
    static SharedPreferences signedIn(int userId, String password) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so an activity built right after this call already reads
        // these values.
        prefs.edit().putString("user_login", ApiStub.LOGIN).putString("user_pass", HASH.SHA1(password))
                .putString("rest_name", "Pizzerie U Mostu").putBoolean("loggedin", true)
                .putInt("logged_user_id", userId).commit();
        return prefs;
    }

    /** Opens the traces list of a courier past the first-run setup and waits for its download. */
    static TracesActivity openTraces(int userId, String password) throws Exception {
        // Without this flag, TracesActivity redirects to settings, as the first-run test shows.
        signedIn(userId, password).edit().putBoolean("initial_setup_done", true).commit();
        TracesActivity traces = Robolectric.buildActivity(TracesActivity.class).setup().get();
        // Any of three conditions ends the wait: the adapter set after a download, a toast on
        // error, or the no-traces view for an empty list.
        ApiStub.waitFor(() -> TracesActivity.tracesAdapter != null || ShadowToast.getLatestToast() != null
                || traces.findViewById(R.id.tracesNoTraces).getVisibility() == View.VISIBLE);
        return traces;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunOpensTheSettingsToFinishTheSetup() throws Exception {
        signedIn(7, ApiStub.PASSWORD);
        TracesActivity traces = Robolectric.buildActivity(TracesActivity.class).setup().get();
        // Because setup is not yet marked done, creating the activity queues SettingsActivity at
        // once.
        Intent next = shadowOf(traces).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // In setup mode, settings hides the update section and shows the finish button, and
        // clicking that button closes the screen.
        assertEquals(View.GONE, settings.findViewById(R.id.updateSection).getVisibility());
        Button finish = settings.findViewById(R.id.btnFinishSetup);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void tracesListShowsTheCouriersTracesAndTheUpdateNotice() throws Exception {
        TracesActivity traces = openTraces(7, ApiStub.PASSWORD);

        assertEquals("Pizzerie U Mostu", traces.getTitle().toString());
        assertTrue(((Button) traces.findViewById(R.id.buttonDownloadTraces)).getText().toString().endsWith(" Aktualizovat"));
        ListView list = traces.findViewById(R.id.tracesListView);
        // Courier 7 has two traces. The first has 1 undelivered delivery out of 2, and the second
        // has all of its 1 delivery done, which selects the "all delivered" wording.
        assertEquals(2, list.getAdapter().getCount());
        View active = list.getAdapter().getView(0, null, list);
        assertEquals("Trasa z: 16. 12. 2026 10:30", text(active, R.id.firstLine));
        assertEquals("1 nedoručených z celkem 2", text(active, R.id.secondLine));
        assertEquals("Vše doručeno (1 celkem)", text(list.getAdapter().getView(1, null, list), R.id.secondLine));

        // Because the update flag was reset before this test, the check runs and its notice is the
        // latest dialog. The positive button opens the update page.
        AlertDialog update = latestAlert();
        assertTrue(message(update).startsWith("Vyšla nová verze aplikace (26.7)."));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handling is posted, so the looper is idled before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://www.updates.example/servis", shadowOf(traces).getNextStartedActivity().getDataString());
    }

    @Test
    public void courierWithoutTracesSeesTheNoTracesText() throws Exception {
        // Courier 8 gets an empty list, which shows the no-traces text and hides the list.
        TracesActivity traces = openTraces(8, ApiStub.PASSWORD);
        assertEquals(View.VISIBLE, traces.findViewById(R.id.tracesNoTraces).getVisibility());
        assertEquals(View.GONE, traces.findViewById(R.id.tracesListView).getVisibility());
    }

    @Test
    public void refusedCredentialsAreToldAndOfferSignOut() throws Exception {
        // The stored hash of a wrong password is refused, which must show the toast and then the
        // sign-out confirmation.
        openTraces(7, "spatne");
        assertEquals("Neplatné přihlašovací údaje", ShadowToast.getTextOfLatestToast());
        assertEquals("Opravdu se chcete odhlásit?", message(latestAlert()));
    }

    @Test
    public void signOutClearsTheSignInAndStopsTracking() throws Exception {
        TracesActivity traces = openTraces(7, ApiStub.PASSWORD);
        // Opening the traces screen starts the tracking service. This is checked so that the stop
        // later in this test follows a real start.
        assertNotNull(shadowOf(traces).getNextStartedService());
        shadowOf(traces).clickMenuItem(R.id.menuLogout);
        AlertDialog ask = latestAlert();
        assertEquals("Opravdu se chcete odhlásit?", message(ask));
        // Confirming clears loggedin, stops GPSTrackService and goes back to LoginActivity, which
        // the three assertions below check in turn.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(traces).getBoolean("loggedin", true));
        assertEquals(GPSTrackService.class.getName(), shadowOf(traces).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(traces).getNextStartedActivity().getComponent().getClassName());
    }
}
