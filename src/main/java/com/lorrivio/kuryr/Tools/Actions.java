/*
 * Turns a phone number or a destination into an Android intent and starts it. Numbers are cut down
 * to digits and '+' before the dialer opens. Navigation reads the preferred app from NavPrefs and
 * builds that app's URI restricted to its package. If that fails, it retries with a plain geo: URI
 * and shows a toast for each failure.
 */
package com.lorrivio.kuryr.Tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Actions {
    static public void callTo(Context context, String number) {
        callTo(context, number, false);
    }
    static public void callTo(Context context, String number, Boolean startNewTask) {
        String phone = sanitizePhone(number);
        // A number with no digits or '+' would give an empty tel: URI, so nothing is started.
        if (phone.isEmpty()) { return; }
        // ACTION_DIAL only fills in the dialer, and the user still has to press call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        // Needed when context is not an Activity, because starting an activity from such a context
        // requires a new task.
        if (startNewTask) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); };
        context.startActivity(intent);
    }

    static public Intent navigateTo(Context context, Float lat, Float lng) {
        String latStr = lat.toString();
        String lngStr = lng.toString();
        // The second URI puts longitude before latitude, unlike the others, and all four use the
        // same float text.
        return launchNavigation(context,
            "google.navigation:q=" + latStr + "," + lngStr + "&mode=d",
            "https://mapy.com/fnc/v1/route?end=" + lng + "," + lat + "&navigate=true",
            "https://waze.com/ul?ll=" + latStr + "," + lngStr + "&navigate=yes",
            "geo:" + latStr + "," + lngStr + "?q=" + latStr + "," + lngStr);
    }

    static public Intent navigateTo(Context context, String address) {
        String encoded = Uri.encode(address);
        // Uri.encode percent-encodes the address, for example a space becomes %20. A geo: query
        // also fills the second slot, so that preference opens the address inside its own package.
        return launchNavigation(context,
            "google.navigation:q=" + encoded,
            "geo:0,0?q=" + encoded,
            "https://waze.com/ul?q=" + encoded + "&navigate=yes",
            "geo:0,0?q=" + encoded);
    }

    static private Intent launchNavigation(Context context, String googleUri, String mapyUri, String wazeUri, String geoFallbackUri) {
        String nav = NavPrefs.getNavigator(context);
        Intent intent;
        if (NavPrefs.NAV_WAZE.equals(nav)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUri));
            intent.setPackage(NavPrefs.PKG_WAZE);
        } else if (NavPrefs.NAV_MAPY.equals(nav)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapyUri));
            intent.setPackage(NavPrefs.PKG_MAPY);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUri));
            intent.setPackage(NavPrefs.PKG_GOOGLE);
        }
        // setPackage makes startActivity throw ActivityNotFoundException when the chosen app is
        // absent, which leads into the fallback.
        try {
            context.startActivity(intent);
            return intent;
        } catch (ActivityNotFoundException e) {
            try {
                // No package is set, so the system may offer any app that handles geo: URIs.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoFallbackUri));
                context.startActivity(fallbackIntent);
                Toast.makeText(context,
                    "Zvolená navigace není nainstalovaná, vyberte jinou aplikaci",
                    Toast.LENGTH_LONG).show();
                return fallbackIntent;
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context,
                    "Na zařízení není nainstalovaná žádná navigační aplikace",
                    Toast.LENGTH_LONG).show();
                // Returns the first intent even though nothing was started.
                return intent;
            }
        }
    }

    static public String sanitizePhone(String number) {
        if (number == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || c == '+') sb.append(c);
        }
        return sb.toString();
    }
}
