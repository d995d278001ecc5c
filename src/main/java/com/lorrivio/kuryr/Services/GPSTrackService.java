/*
 * Polls for a location while a user is logged in and collects each fix in a static list, showing a
 * toast for each event. The runnable is built and first posted in onCreate, five seconds later,
 * and then reschedules itself every four seconds. Each run reads the login flag and user id from
 * shared preferences. A logged-in user gets a new single-shot request, and otherwise the service
 * stops itself. Fixes arrive asynchronously through SingleShotLocationProvider's callback.
 */
package com.lorrivio.kuryr.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Providers.SingleShotLocationProvider;

import java.util.ArrayList;

public class GPSTrackService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Empty, because polling starts in onCreate and start intents carry no work.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public void onDestroy() {
        // Drops the pending run so the loop ends with the service.
        handler.removeCallbacks(runnable);
        Toast.makeText(this, "Service stopped", Toast.LENGTH_SHORT).show();
    }

    public Context context;
    public Handler handler = null;
    /**
     * Static, and replaced each time onCreate runs.
     */
    public static Runnable runnable = null;

    @Override
    public void onCreate() {
        Toast.makeText(this, "Service created!", Toast.LENGTH_LONG).show();
        context = getApplicationContext();
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Missing id defaults to 0, which counts as logged out.
                Integer user_id = prefs.getInt(Config.USER_ID, 0);
                if (prefs.getBoolean(Config.IS_LOGGED_BOOL, false) && user_id != 0) {
                    try {
                        // The request is made on this Handler's thread, so the callback arrives
                        // there too. A slow fix can come after later ticks have sent more
                        // requests, and each fix that arrives is appended.
                        SingleShotLocationProvider.requestSingleUpdate(getApplicationContext(),
                                new SingleShotLocationProvider.LocationCallback() {
                                    @Override
                                    public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates loc) {
                                        Float latitude= loc.latitude;
                                        Float longitude = loc.longitude;
                                        locations.add(loc);
                                        Toast.makeText(getApplicationContext(), "GPS: " + latitude.toString() + " | " + longitude.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // Rescheduled whether or not a fix has come back yet.
                        handler.postDelayed(runnable, 4000);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "CHYBA: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        // A failed request still reschedules, so one error does not end polling.
                        handler.postDelayed(runnable, 4000);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "STOP SELF - " + user_id.toString(), Toast.LENGTH_LONG).show();
                    // Nothing is reposted on this path, so the loop ends.
                    stopSelf();
                }
            }};
        this.handler.postDelayed(runnable, 5000);
    }

    /**
     * Static and shared across instances. This file only ever adds entries.
     */
    public static ArrayList<SingleShotLocationProvider.GPSCoordinates> locations = new ArrayList<>();

}
