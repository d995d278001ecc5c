/*
 * Base class for the app's screens that scales fonts, sets the theme and manages the floating call
 * button. Before each activity attaches, it multiplies the system font scale by the user's stored
 * factor. `onCreate` applies the app theme before the window is built. While a screen is in the
 * foreground, `onResume` hides the floating button and cancels the call notification. When the
 * user leaves, `onUserLeaveHint` asks `CallButtonPolicy` whether to show the button or a
 * notification for the number held by `FloatButtonService`. `showOverlayPermissionExplainer`
 * explains and opens the overlay permission screen at most once per process.
 */
package com.lorrivio.kuryr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrivio.kuryr.Services.FloatButtonService;
import com.lorrivio.kuryr.Tools.CallButtonPolicy;
import com.lorrivio.kuryr.Tools.CallNotifier;
import com.lorrivio.kuryr.Tools.UiPrefs;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {

  public static final int THEME_DAY = 1;
  public static final int THEME_NIGHT = 1;

  public static Integer lightAccuracy = 20000;
  public static Integer averageAccuracy = 0;
  public static int NOW_THEME = THEME_NIGHT;
  /**
   * Static, so all activities share it: it is set true when the user leaves any screen and false
   * when any screen resumes.
   */
  public static boolean inBackground = false;
  public static ArrayList<Integer> accus = new ArrayList<Integer>();


  private final SensorEventListener LightSensorListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      switch (event.sensor.getType()) {
        case Sensor.TYPE_LIGHT:
          break;

      }

    }
  };

  /**
   * Static and not persisted, so it limits the explainer to one showing per app process, across
   * all subclasses, and resets when the process is recreated.
   */
  private static boolean overlayExplainerShownThisSession = false;

  @Override
  protected void attachBaseContext(Context newBase) {
    Resources res = newBase.getResources();
    // Works on a copy, so the configuration of `newBase`'s own resources is left unchanged.
    Configuration config = new Configuration(res.getConfiguration());
    // Multiplies rather than replaces: a system scale of 1.0 with a stored factor of 1.3 gives
    // 1.3.
    config.fontScale *= UiPrefs.getFontScale(newBase);
    // The wrapped context must be passed to `super.attachBaseContext` before any resources are
    // loaded, so every view of the activity resolves sizes against the scaled configuration.
    Context wrapped = newBase.createConfigurationContext(config);
    super.attachBaseContext(wrapped);
  }

  /**
   * Check if some service is running.
   * Will check if the float navigation button is running.
   */
  public boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) return false;
    // Matches by fully qualified class name against each running service. On recent Android
    // versions `getRunningServices` returns only the caller's own services, which is enough for
    // this check.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Explain to the user why the app needs the overlay permission before
   * opening the Settings screen.
   * No-op when permission is already granted or the device is flagged
   * low-RAM. Shows at most once per session.
   */
  protected void showOverlayPermissionExplainer() {
    // The session flag is set only after the permission and low-RAM checks pass, so a run that
    // returns early does not use up the one showing.
    if (Settings.canDrawOverlays(this)) return;
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null && am.isLowRamDevice()) return;
    if (overlayExplainerShownThisSession) return;
    overlayExplainerShownThisSession = true;
    new AlertDialog.Builder(this)
        .setTitle("Volání zákazníkovi z navigace")
        .setMessage("Aby šlo zákazníkovi rychle zavolat přímo přes mapu, potřebuje "
            + "aplikace povolení „Zobrazení přes ostatní aplikace\". "
            + "Bez něj se volání nabídne jen jako oznámení.")
        .setPositiveButton("Povolit", (d, w) -> {
          try {
            // The `package:` URI opens the overlay setting for this app directly. Any failure to
            // start that screen is caught and printed so the dialog cannot crash the activity.
            startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
          } catch (Exception e) {
            e.printStackTrace();
          }
        })
        .setNegativeButton("Teď ne", null)
        .show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before `super.onCreate` so the window and inflated views use it.
    checkAndChangeTheme();
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
  }

  /**
   * Hide the call button and its notification while the app is in the foreground
   */
  @Override
  public void onResume() {
    super.onResume();
    inBackground = false;
    FloatButtonService.hide();
    CallNotifier.cancel(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  private void setTitleX() {

  }

  private void checkAndChangeTheme() {
  }

  @Override
  public void onUserLeaveHint() {
    inBackground = true;
    String number = FloatButtonService.getPhoneNumber();
    // The decision takes the armed number, which may be null, and whether overlays are allowed.
    // Any outcome other than the two handled cases shows nothing.
    switch (CallButtonPolicy.decide(number, Settings.canDrawOverlays(this))) {
      case FLOATING_BUTTON:
        // Starts the service only when it is not already running, then shows the button through
        // the application context so it is not tied to this activity.
        if (!isMyServiceRunning(FloatButtonService.class)) {
          startService(new Intent(getApplicationContext(), FloatButtonService.class));
        }
        FloatButtonService.show(getApplicationContext());
        break;
      case NOTIFICATION:
        CallNotifier.show(this, number);
        break;
      default:
        break;
    }
  }


}
