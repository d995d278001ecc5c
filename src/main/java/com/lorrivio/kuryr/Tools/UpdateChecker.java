/*
 * Decides whether to offer an app update and shows the dialogs for it. maybeCheckForUpdate saves
 * the latest version string it receives. Then, at most once per process, it compares that string's
 * build number with BuildConfig.VERSION_CODE and shows the update dialog unless that build was
 * dismissed today. checkNowFromSettings reuses the saved string and ignores both limits. Every way
 * out of the update dialog records the date and build, which suppresses it for the rest of that
 * day.
 */
package com.lorrivio.kuryr.Tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorrivio.kuryr.BuildConfig;
import com.lorrivio.kuryr.Configuration.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateChecker {

    public static final String UPDATE_URL = "https://www.updates.example/servis";

    /**
     * Static, so it lasts until the process ends. It is set before the version checks, so a first
     * call that finds no update still blocks later ones.
     */
    private static boolean checkedThisLaunch = false;

    public static void maybeCheckForUpdate(Activity activity, String appVerLatest) {
        // Saved before the once-per-launch check, so every call refreshes the value
        // checkNowFromSettings reads.
        storeLatestAppVer(activity, appVerLatest);
        if (checkedThisLaunch) return;
        checkedThisLaunch = true;

        // Only a build number higher than this build's counts as an update.
        if (!VersionUtils.isUpdateAvailable(appVerLatest, BuildConfig.VERSION_CODE)) return;
        // For "1.4.27" the code is 27 and the display name is "1.4".
        int code = VersionUtils.parseVersionCode(appVerLatest);
        // A dismissal of an older build does not count, so a newer build can prompt again on the
        // same day.
        if (isDismissedToday(activity, code)) return;

        showUpdateDialog(activity, VersionUtils.parseDisplayName(appVerLatest), code);
    }

    public static void checkNowFromSettings(Activity activity) {
        // The empty default makes isUpdateAvailable false, which gives the up-to-date dialog when
        // nothing has been saved yet.
        String latest = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(Config.APP_VER_LATEST, "");
        if (VersionUtils.isUpdateAvailable(latest, BuildConfig.VERSION_CODE)) {
            showUpdateDialog(activity, VersionUtils.parseDisplayName(latest),
                    VersionUtils.parseVersionCode(latest));
        } else {
            showUpToDateDialog(activity);
        }
    }

    private static void showUpdateDialog(final Activity activity, String displayVersion,
                                         final int versionCode) {
        String message;
        // With no display name, the version in parentheses is left out.
        if (!TextUtils.isEmpty(displayVersion)) {
            message = "Vyšla nová verze aplikace (" + displayVersion + "). Chcete ji stáhnout a aktualizovat?";
        } else {
            message = "Vyšla nová verze aplikace. Chcete ji stáhnout a aktualizovat?";
        }
        message += "\n\nKdyž zvolíte \"Připomenout zítra\", upozorníme vás znovu další den.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Aktualizace");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Aktualizovat", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recorded before opening the link, so accepting also silences the prompt for
                // today.
                rememberDismissed(activity, versionCode);
                openUpdateLink(activity);
            }
        });
        builder.setNegativeButton("Připomenout zítra", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rememberDismissed(activity, versionCode);
            }
        });
        // Back or a tap outside counts as a dismissal too, because the dialog is cancelable.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                rememberDismissed(activity, versionCode);
            }
        });
        builder.show();
    }

    private static void showUpToDateDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Aktualizace")
                .setMessage("Máte nainstalovanou nejnovější verzi aplikace.")
                .setPositiveButton("OK", null)
                .show();
    }

    private static boolean isDismissedToday(Context context, int versionCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDate = preferences.getString(Config.UPDATE_DISMISSED_DATE, "");
        int lastCode = preferences.getInt(Config.UPDATE_DISMISSED_CODE, -1);
        // Both must match, the same calendar day and the same build; the -1 default never equals a
        // positive build code.
        return today().equals(lastDate) && lastCode == versionCode;
    }

    private static void rememberDismissed(Context activity, int versionCode) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString(Config.UPDATE_DISMISSED_DATE, today())
                .putInt(Config.UPDATE_DISMISSED_CODE, versionCode)
                .apply();
    }

    private static void storeLatestAppVer(Context activity, String appVerLatest) {
        // Blank values are skipped, so an empty response does not erase the last known version;
        // others are stored trimmed.
        if (appVerLatest == null || appVerLatest.trim().isEmpty()) return;
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString(Config.APP_VER_LATEST, appVerLatest.trim())
                .apply();
    }

    private static String today() {
        // Locale.US keeps ASCII digits so stored dates compare as strings, and the device time
        // zone decides when the day changes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static void openUpdateLink(Context context) {
        openUpdateUrl(context);
    }

    private static void openUpdateUrl(Context context) {
        if (TextUtils.isEmpty(UPDATE_URL)) {
            Toast.makeText(context,
                    "Odkaz na aktualizaci zatím není nastaven",
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "Nepodařilo se otevřít odkaz na aktualizaci",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
