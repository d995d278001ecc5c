package com.lorrivio.kuryr;

import static com.lorrivio.kuryr.TracesTest.latestAlert;
import static com.lorrivio.kuryr.TracesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorrivio.kuryr.Model.OrderItemModel;
import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Tools.Actions;
import com.lorrivio.kuryr.Tools.CallButtonPolicy;
import com.lorrivio.kuryr.Tools.HASH;
import com.lorrivio.kuryr.Tools.NavPrefs;
import com.lorrivio.kuryr.Tools.UiPrefs;
import com.lorrivio.kuryr.Tools.UpdateChecker;
import com.lorrivio.kuryr.Tools.VersionUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static OrderModel order(String phone, String description, String paymentType) {
        return new OrderModel(1, 7, "NEW", "Karlova 12", paymentType, phone, "Eva", description, 300, 49,
                50f, 14f, new ArrayList<OrderItemModel>());
    }

    @Test
    public void passwordHashIsTheSha1Hex() throws Exception {
        // The hash is compared as lowercase hex text.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HASH.SHA1("abc"));
    }

    @Test
    public void versionRulesReadTheBuildNumber() {
        // The build number is the last dot segment: 18 is newer than the installed 17, and 17 is
        // not.
        assertTrue(VersionUtils.isUpdateAvailable("26.7.18", 17));
        assertFalse(VersionUtils.isUpdateAvailable("26.6.17", 17));
        // A last segment that is not a number, or an empty string, reports no update.
        assertFalse(VersionUtils.isUpdateAvailable("26.7.x", 17));
        assertFalse(VersionUtils.isUpdateAvailable("", 17));
        // The display name drops the last segment, and a lone segment is kept as it is.
        assertEquals("26.7", VersionUtils.parseDisplayName("26.7.18"));
        assertEquals("18", VersionUtils.parseDisplayName("18"));
    }

    @Test
    public void updateDismissedForTheDayComesBackForANewerBuild() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TracesTest.newUpdateCheck();
        UpdateChecker.maybeCheckForUpdate(activity, "26.7.18");
        AlertDialog first = latestAlert();
        // Dismissing with the negative button records the dismissal for 26.7.18.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TracesTest.newUpdateCheck();
        UpdateChecker.maybeCheckForUpdate(activity, "26.7.18");
        // Asked again about the same version, it shows no new dialog, so the newest dialog is
        // still the first one.
        assertSame(first, latestAlert());

        TracesTest.newUpdateCheck();
        UpdateChecker.maybeCheckForUpdate(activity, "26.7.19");
        // A newer build shows a fresh dialog despite the dismissal.
        assertNotSame(first, latestAlert());
    }

    @Test
    public void callButtonPolicyNeedsMoreThanThreeCharacters() {
        assertEquals(CallButtonPolicy.Channel.NONE, CallButtonPolicy.decide(null, true));
        // Surrounding spaces do not count towards the length, so " 112 " still gets no channel.
        assertEquals(CallButtonPolicy.Channel.NONE, CallButtonPolicy.decide(" 112 ", true));
        assertEquals(CallButtonPolicy.Channel.FLOATING_BUTTON, CallButtonPolicy.decide("1234", true));
        // Four characters get the floating button when overlays are allowed, and the notification
        // otherwise.
        assertEquals(CallButtonPolicy.Channel.NOTIFICATION, CallButtonPolicy.decide("1234", false));
    }

    @Test
    public void preferencesReadAndStoreInvalidValuesAsTheDefault() {
        // An unknown navigator is stored as google, and a stored unknown value is read as google.
        NavPrefs.setNavigator(app, "here");
        assertEquals("google", PreferenceManager.getDefaultSharedPreferences(app).getString("navigator", ""));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("navigator", "here").commit();
        assertEquals("google", NavPrefs.getNavigator(app));

        // Level 2 maps to font scale 1.5.
        UiPrefs.setButtonSizeLevel(app, 2);
        assertEquals(1.5f, UiPrefs.getFontScale(app), 0.001f);
        // Out-of-range level 5 is stored as 0, and a stored -1 reads as scale 1.0.
        UiPrefs.setButtonSizeLevel(app, 5);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("button_size", -1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("button_size", -1).commit();
        assertEquals(1.0f, UiPrefs.getFontScale(app), 0.001f);
    }

    @Test
    public void navigatorsGetTheirOwnLinkAndPackage() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        NavPrefs.setNavigator(app, "waze");
        Intent waze = Actions.navigateTo(activity, 50.5f, 14.25f);
        assertEquals("com.waze", waze.getPackage());
        // Waze takes latitude first, then longitude.
        assertEquals("https://waze.com/ul?ll=50.5,14.25&navigate=yes", waze.getDataString());

        NavPrefs.setNavigator(app, "mapy");
        Intent mapy = Actions.navigateTo(activity, 50.5f, 14.25f);
        assertEquals("cz.seznam.mapy", mapy.getPackage());
        // Mapy.cz takes longitude first: end=14.25,50.5 for latitude 50.5.
        assertEquals("https://mapy.com/fnc/v1/route?end=14.25,50.5&navigate=true", mapy.getDataString());
    }

    @Test
    public void phoneKeepsDigitsAndPlusAndNothingIsDialledWithout() {
        // Spaces, brackets and dashes are removed; digits and the plus sign stay.
        assertEquals("+420123456", Actions.sanitizePhone("+420 (123) 456-"));
        assertEquals("", Actions.sanitizePhone(null));
        Actions.callTo(app, "neznámé");
        // A number with no digits left starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void orderNumbersArePaddedToThreeDigits() {
        OrderModel order = order("", "", "CASH");
        assertEquals("007", order.getNiceNumber());
        order.setNumber(1234);
        // Padding only fills up to three digits; 1234 stays as it is.
        assertEquals("1234", order.getNiceNumber());
    }

    @Test
    public void orderDetailLabelsPaymentsAndHidesWhatIsMissing() {
        // Phone "112" is too short for a call button, the empty note hides the note block, and an
        // unknown payment type is shown as cash.
        OrderActivity.setOrderModel(order("112", "", "BITCOIN"));
        OrderActivity detail = Robolectric.buildActivity(OrderActivity.class).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("HOTOVĚ", text(screen, R.id.paymVal));
        assertEquals(View.GONE, detail.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.detailPoznamka).getVisibility());

        // Each of the other payment types gets its own label.
        String[][] labels = {{"CREDIT_CARD", "PLACENO ONLINE"}, {"ENTERPRISE_ACCOUNT", "NA ÚČET PODNIKU"}, {"TICKET", "STRAVENKY"}};
        for (String[] label : labels) {
            OrderActivity.setOrderModel(order("777 111 222", "", label[0]));
            OrderActivity shown = Robolectric.buildActivity(OrderActivity.class).setup().get();
            assertEquals(label[1], text(shown.getWindow().getDecorView(), R.id.paymVal));
        }
    }

    @Test
    public void courierMustBePickedBeforeThePin() {
        UserSelectActivity select = Robolectric.buildActivity(UserSelectActivity.class).setup().get();
        // Pressing login with no courier picked only shows a toast.
        select.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Toast: Zvolte uživatele", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinIsComparedAsTypedWithItsLeadingZero() {
        // The PIN is stored as the string "0123", so the leading zero must survive the comparison
        // with the typed text.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("rest_users_list", "[{\"user_id\": 7, \"name\": \"Jan Novák\", \"pin\": \"0123\"}]").commit();
        UserSelectActivity select = Robolectric.buildActivity(UserSelectActivity.class).setup().get();
        // Idling lets the stored user list load into the screen before the PIN is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) select.findViewById(R.id.users_login_input_pin)).setText("0123");
        select.findViewById(R.id.buttonLogin).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedin", false));
    }
}
