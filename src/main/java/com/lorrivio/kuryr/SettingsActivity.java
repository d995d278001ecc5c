/*
 * Builds the settings screen, which lets the user pick a button size, choose a preferred
 * navigation app and test it on the restaurant location, open the overlay permission for the
 * floating call button, run an update check and see the app version. Each choice is saved through
 * UiPrefs or NavPrefs as soon as it changes. Four helper methods map stored values to radio button
 * ids and back. onResume refreshes which navigation apps are installed and whether the overlay
 * permission is granted, because both can change while the user is in another app. When started
 * with EXTRA_ONBOARDING, the screen hides the update section and shows a finish button.
 */
package com.lorrivio.kuryr;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Tools.Actions;
import com.lorrivio.kuryr.Tools.NavPrefs;
import com.lorrivio.kuryr.Tools.UiPrefs;
import com.lorrivio.kuryr.Tools.UpdateChecker;

public class SettingsActivity extends BaseActivity {

    /** Extra pro spuštění v režimu first-run onboardingu. */
    public static final String EXTRA_ONBOARDING = "onboarding";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle(R.string.action_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RadioGroup rg = findViewById(R.id.rgButtonSize);
        // The saved level is checked before the listener is attached. check() fires
        // OnCheckedChangeListener, so attaching the listener first would save the level and call
        // recreate() on every onCreate, which would loop.
        rg.check(levelToRadioId(UiPrefs.getButtonSizeLevel(this)));
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UiPrefs.setButtonSizeLevel(SettingsActivity.this, radioIdToLevel(checkedId));
                // activity překreslíme, ať se změna okamžitě projeví
                recreate();
            }
        });

        // navigační app (Google Maps / Mapy.cz / Waze)
        RadioGroup rgNav = findViewById(R.id.rgNavigator);
        // This is set before the listener for the same reason as the size group: the initial check
        // must not write the preference again.
        rgNav.check(navToRadioId(NavPrefs.getNavigator(this)));
        rgNav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                NavPrefs.setNavigator(SettingsActivity.this, radioIdToNav(checkedId));
            }
        });

        // testovací navigace na adresu provozovny
        Button btnTestNav = findViewById(R.id.btnTestNav);
        btnTestNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                float lat = prefs.getFloat(Config.REST_GEO_LAT_FLOAT, 0);
                float lng = prefs.getFloat(Config.REST_GEO_LNG_FLOAT, 0);
                // getFloat returns 0 when nothing is stored, so 0,0 is treated as "no location
                // set". A real position at exactly 0,0 would also show this toast.
                if (lat == 0 && lng == 0) {
                    Toast.makeText(SettingsActivity.this, "Provozovna nemá nastavenou polohu", Toast.LENGTH_LONG).show();
                    return;
                }
                Actions.navigateTo(SettingsActivity.this, lat, lng);
            }
        });

        // povolení vykreslování nad ostatní aplikace (plovoucí tlačítko volání)
        Button btnPerm = findViewById(R.id.btnCallButtonPermission);
        btnPerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The package URI opens the permission page for this app only, not the general
                    // list of apps.
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // If no system screen handles this intent, startActivity throws. The exception
                    // is caught and printed so that the settings screen stays open.
                    e.printStackTrace();
                }
            }
        });

        // ruční kontrola aktualizací
        Button btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateChecker.checkNowFromSettings(SettingsActivity.this);
            }
        });

        // verze aplikace
        TextView tvVersion = findViewById(R.id.tvVersion);
        // The format string receives the version name and then the numeric version code.
        tvVersion.setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        // první spuštění – skrýt sekci aktualizací a zobrazit tlačítko dokončení
        if (getIntent().getBooleanExtra(EXTRA_ONBOARDING, false)) {
            findViewById(R.id.updateSection).setVisibility(View.GONE);
            Button btnFinish = findViewById(R.id.btnFinishSetup);
            btnFinish.setVisibility(View.VISIBLE);
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // zpět na předchozí obrazovku
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this in onResume, and not only in onCreate, picks up apps installed and
        // permissions granted while the user was in another app.
        applyNavigatorAvailability();
        updateCallButtonStatus();
    }


    private void applyNavigatorAvailability() {
        applyNavOption(R.id.rbNavGoogle, NavPrefs.PKG_GOOGLE, R.string.settings_nav_google);
        applyNavOption(R.id.rbNavMapy,   NavPrefs.PKG_MAPY,   R.string.settings_nav_mapy);
        applyNavOption(R.id.rbNavWaze,   NavPrefs.PKG_WAZE,   R.string.settings_nav_waze);
    }

    /**
     * Disabling the button only stops the user from choosing it again. A saved choice for an app
     * that is not installed stays checked, because rgNav.check in onCreate ignores availability.
     */
    private void applyNavOption(int radioId, String pkg, int labelRes) {
        RadioButton rb = findViewById(radioId);
        boolean installed = NavPrefs.isInstalled(this, pkg);
        rb.setEnabled(installed);
        if (installed) {
            rb.setText(getString(labelRes));
        } else {
            rb.setText(buildUnavailableLabel(getString(labelRes)));
        }
    }

    private CharSequence buildUnavailableLabel(String name) {
        String text = name + "\n" + getString(R.string.settings_nav_not_installed);
        SpannableString span = new SpannableString(text);
        // The span starts at name.length() + 1, just after the newline, so only the second line is
        // shrunk. For example, with the name "Waze" (4 characters), the span covers index 5 to the
        // end and shows that line at 80% size.
        span.setSpan(new RelativeSizeSpan(0.8f), name.length() + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * There are three states. On a low-RAM device the feature is marked unavailable and the button
     * is disabled. If the permission is already granted, the status shows on and the button is
     * disabled because there is nothing left to request. Otherwise the status shows off and the
     * button is enabled.
     */
    private void updateCallButtonStatus() {
        TextView tvStatus = findViewById(R.id.tvCallButtonStatus);
        Button btn = findViewById(R.id.btnCallButtonPermission);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null && am.isLowRamDevice()) {
            // na zařízeních s malou pamětí není překryvné tlačítko dostupné
            tvStatus.setText(R.string.settings_callbtn_status_unavailable);
            btn.setEnabled(false);
        } else if (Settings.canDrawOverlays(this)) {
            tvStatus.setText(R.string.settings_callbtn_status_on);
            btn.setEnabled(false);
        } else {
            tvStatus.setText(R.string.settings_callbtn_status_off);
            btn.setEnabled(true);
        }
    }

    /**
     * Any stored level other than SIZE_LARGE or SIZE_EXTRA, including unknown values, selects the
     * normal button.
     */
    private int levelToRadioId(int level) {
        switch (level) {
            case UiPrefs.SIZE_LARGE: return R.id.rbSizeLarge;
            case UiPrefs.SIZE_EXTRA: return R.id.rbSizeExtra;
            default: return R.id.rbSizeNormal;
        }
    }

    /**
     * Any other id, including -1 when no button is checked, is saved as SIZE_NORMAL.
     */
    private int radioIdToLevel(int radioId) {
        if (radioId == R.id.rbSizeLarge) return UiPrefs.SIZE_LARGE;
        if (radioId == R.id.rbSizeExtra) return UiPrefs.SIZE_EXTRA;
        return UiPrefs.SIZE_NORMAL;
    }

    /**
     * equals is called on the constants, so a null stored value is allowed and falls back to
     * Google.
     */
    private int navToRadioId(String nav) {
        if (NavPrefs.NAV_MAPY.equals(nav)) return R.id.rbNavMapy;
        if (NavPrefs.NAV_WAZE.equals(nav)) return R.id.rbNavWaze;
        return R.id.rbNavGoogle;
    }

    /**
     * Unknown ids fall back to NAV_GOOGLE, matching the default in navToRadioId.
     */
    private String radioIdToNav(int radioId) {
        if (radioId == R.id.rbNavMapy) return NavPrefs.NAV_MAPY;
        if (radioId == R.id.rbNavWaze) return NavPrefs.NAV_WAZE;
        return NavPrefs.NAV_GOOGLE;
    }
}
