package com.lorrivio.kuryr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.lorrivio.kuryr.Configuration.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Before each test: starts the delivery API stand-in (stubs/delivery_api.py) on a free port of
 * 127.0.0.1, points the app at it through the kuryr.api setting, and lets the traces list download
 * afresh as on a new run of the app. After it: stops the stand-in.
 */
public class ApiStub extends ExternalResource {
    public static final String LOGIN = "pizzerie";
    public static final String PASSWORD = "tajneheslo";

    private Process process;

    @Override
    protected void before() throws IOException {
        process = new ProcessBuilder("python3", "stubs/delivery_api.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("PORT ")) throw new IOException("stand-in did not start: " + line);
        System.setProperty(Config.API_URL_PROPERTY,
                "http://127.0.0.1:" + line.substring(5) + "/api/v1/mobile/delivery");
        TracesActivity.tracesLoaded = false;
        TracesActivity.tracesAdapter = null;
    }

    /** Runs the main looper, where Volley answers, until done or 10 s have passed. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live worker threads of Volley's request queues. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Stops the stand-in; the app keeps pointing at its port, where nothing answers now. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
