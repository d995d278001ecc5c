package com.lorrivio.kuryr;

import static com.lorrivio.kuryr.TracesTest.latestAlert;
import static com.lorrivio.kuryr.TracesTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrivio.kuryr.Model.OrderItemModel;
import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Services.FloatButtonService;
import com.lorrivio.kuryr.Services.GPSTrackService;
import com.lorrivio.kuryr.Tools.ThemeUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 10 to 14, 16 and 17: what the app hands to the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPhone() {
        // The floating button's state is static and survives between tests, so it is cleared here.
        FloatButtonService.hide();
        FloatButtonService.setPhoneNumber(null);
        // The order has coordinates 50.086, 14.418 and a phone number with spaces, the values the
        // intents below are checked against.
        OrderActivity.setOrderModel(new OrderModel(1, 7, "NEW", "Karlova 12, Praha", "CASH", "+420 777 111 222",
                "Eva", "", 300, 49, 50.086f, 14.418f, new ArrayList<OrderItemModel>()));
    }

    private static Intent nextStarted(Context context) {
        // Reading from the application's shadow lets intents started by an activity, the service
        // or the app itself be checked the same way.
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only overlay-type windows count; every other window type is skipped.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0, the current uptime as event time, and metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void drag(View button, float toX, float toY) {
        // Every drag starts at (100, 100), so a drag to (200, 160) moves by (100, 60).
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, toX, toY);
        touch(button, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void callButtonsOpenTheDialerWithTheNumber() {
        // Built without an intent, so it shows the order set in freshPhone.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        order.findViewById(R.id.btnCall).performClick();
        Intent dial = nextStarted(order);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces in "+420 777 111 222" are stripped before dialing.
        assertEquals("+420777111222", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void navigationGoesToTheChosenNavigatorOrFallsBack() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With activity checks on, starting an intent that no activity resolves throws, which
        // yields the no-navigator toast.
        shadowOf(app).checkActivities(true);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        order.findViewById(R.id.btnNavigate).performClick();
        assertEquals("Na zařízení není nainstalovaná žádná navigační aplikace", ShadowToast.getTextOfLatestToast());

        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        // Registering an app that handles geo links enables the fallback: the chosen navigator is
        // missing, so a geo: intent with the coordinates is started and a toast says so.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        order.findViewById(R.id.btnNavigate).performClick();
        assertEquals("geo:50.086,14.418?q=50.086,14.418", nextStarted(order).getDataString());
        assertEquals("Zvolená navigace není nainstalovaná, vyberte jinou aplikaci", ShadowToast.getTextOfLatestToast());
        // With checks off, every intent counts as started, so the default Google navigation intent
        // goes through.
        shadowOf(app).checkActivities(false);

        order.findViewById(R.id.btnNavigate).performClick();
        Intent google = nextStarted(order);
        assertEquals("com.google.android.apps.maps", google.getPackage());
        assertEquals("google.navigation:q=50.086,14.418&mode=d", google.getDataString());

        // Zero coordinates make the app navigate by the URL-encoded address instead.
        OrderActivity.currentOrder.setGeoLat(0f);
        OrderActivity.currentOrder.setGeoLng(0f);
        order.findViewById(R.id.btnNavigate).performClick();
        assertEquals("google.navigation:q=Karlova%2012%2C%20Praha", nextStarted(order).getDataString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The restaurant has no location set in this test, so the settings test button only shows
        // a toast.
        settings.findViewById(R.id.btnTestNav).performClick();
        assertEquals("Provozovna nemá nastavenou polohu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingToNavigateShowsTheFloatingCallButton() {
        // Overlay permission is on, so leaving the screen takes the floating-button path.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class).setup();
        controller.get().findViewById(R.id.btnNavigate).performClick();
        // Leaving after starting navigation is what starts FloatButtonService; it adds two overlay
        // windows, and the second is the button touched below.
        controller.userLeaving();
        assertEquals(FloatButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, overlays().size());
        View button = overlays().get(1);

        // Down and up without a move count as a tap and start the dialer.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        assertEquals("+420777111222", nextStarted(app).getData().getSchemeSpecificPart());

        // With unmeasured views, the drag stores its end position in preferences.
        drag(button, 200, 160);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(-50, prefs.getInt("float_button_x", 0));
        assertEquals(10, prefs.getInt("float_button_y", 0));

        // Giving every overlay a 100×100 size changes the outcome of the same drag: both overlays
        // are removed and x is stored as 50.
        for (View view : overlays()) {
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        }
        drag(button, 200, 160);
        assertEquals(0, overlays().size());
        assertEquals(50, prefs.getInt("float_button_x", 0));

        // Leaving again brings the button back, and pause followed by resume removes it.
        controller.userLeaving();
        assertEquals(2, overlays().size());
        controller.pause().resume();
        assertEquals(0, overlays().size());
        // Turns the shadow's overlay permission back off so later tests start without it.
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void withoutOverlaysTheCallIsANotification() {
        // No overlay permission is granted here, so leaving posts the CallNotifier notification
        // instead of adding overlays.
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class).setup();
        controller.get().findViewById(R.id.btnNavigate).performClick();
        controller.userLeaving();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification.Action call = shown.get(0).actions[0];
        assertEquals("Zavolat", call.title.toString());
        // The saved intent behind the action holds the number without spaces.
        assertEquals("+420777111222", shadowOf(call.actionIntent).getSavedIntent().getData().getSchemeSpecificPart());
        assertEquals(0, overlays().size());

        // Returning to the screen cancels the notification.
        controller.pause().resume();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void settingsStoreTheChoicesAndScaleEveryScreen() {
        // Only Waze is installed, so its radio button is enabled and the Mapy.cz button is
        // disabled with a note.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.waze"));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The version name and build number are shown together as "26.6 (17)".
        assertEquals("26.6 (17)", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("Nepovoleno", ((TextView) settings.findViewById(R.id.tvCallButtonStatus)).getText().toString());
        RadioButton mapy = settings.findViewById(R.id.rbNavMapy);
        assertFalse(mapy.isEnabled());
        assertEquals("Mapy.cz\nNení nainstalováno", mapy.getText().toString());
        RadioButton waze = settings.findViewById(R.id.rbNavWaze);
        assertTrue(waze.isEnabled());
        waze.performClick();
        // Picking a navigator stores its key under "navigator".
        assertEquals("waze", PreferenceManager.getDefaultSharedPreferences(app).getString("navigator", ""));

        settings.findViewById(R.id.btnCallButtonPermission).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(settings).getAction());
        settings.findViewById(R.id.btnCheckUpdate).performClick();
        assertEquals("Máte nainstalovanou nejnovější verzi aplikace.", message(latestAlert()));

        ((RadioButton) settings.findViewById(R.id.rbSizeLarge)).performClick();
        // Size level 1 gives font scale 1.25 to every later screen; RulesTest shows that level 2
        // gives 1.5 and an invalid stored value gives 1.0.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("button_size", 0));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(1.25f, login.getResources().getConfiguration().fontScale, 0.001f);
    }

    /**
     * A bare package info with only a name is enough for the package manager shadow to report the
     * app as installed.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void trackingKeepsFixesWhileSignedInAndStopsAfter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A signed-in courier 7 is what the service needs to keep tracking.
        prefs.edit().putBoolean("loggedin", true).putInt("logged_user_id", 7).commit();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fix list is static, so it is emptied before counting.
        GPSTrackService.locations.clear();
        ServiceController<GPSTrackService> service = Robolectric.buildService(GPSTrackService.class).create();
        // Five seconds without location permission leave no listener registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted, four more seconds of clock let the service register its
        // listener, so the simulated fix is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.08);
        fix.setLongitude(14.42);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GPSTrackService.locations.size());
        assertEquals(50.08f, GPSTrackService.locations.get(0).latitude, 0.001f);

        // Signing out and advancing the clock makes the service stop itself.
        prefs.edit().putBoolean("loggedin", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void overlayExplainerOffersTheOverlaySetting() throws Exception {
        // The private static flag is reset by reflection, because an earlier test in the same
        // process may already have shown the explainer.
        java.lang.reflect.Field shown = BaseActivity.class.getDeclaredField("overlayExplainerShownThisSession");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        // Signed in with setup done, so creating the traces screen shows the explainer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loggedin", true)
                .putInt("logged_user_id", 7).putBoolean("initial_setup_done", true).commit();
        TracesActivity traces = Robolectric.buildActivity(TracesActivity.class).create().get();
        assertTrue(message(latestAlert()).startsWith("Aby šlo zákazníkovi rychle zavolat"));
        DeliveryTest.confirm();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(traces).getAction());

        // A second traces screen in the same session adds no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(TracesActivity.class).create();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void themeSwitchSetsTheNightThemeAndRecreates() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ThemeUtils.recursiveLoopChildren((ViewGroup) login.getWindow().getDecorView());
        // Applying the current theme again must not recreate the activity.
        ThemeUtils.onActivityCreateSetTheme(login);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isDestroyed());

        // Switching to the night theme sets the style and recreates the activity, which destroys
        // this instance once the looper idles.
        ThemeUtils.changeToTheme(login, ThemeUtils.NIGHT);
        assertEquals(R.style.AppTheme_Night, login.getThemeResId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isDestroyed());
    }
}
