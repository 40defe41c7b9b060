/*
 * Shared base for the Robolectric tests. Before each test it starts a TrackingServer built from
 * the records map, and after each test it stops the server and cancels crouton messages. Tests
 * fill records and save items before calling startApp, because the first refresh runs as the
 * activity starts. The static helpers save items, start the app and wait for that refresh, run the
 * main looper, search a view tree for visible text, and read the next started activity.
 */
package com.belteren.postil;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import israelpost.TrackingServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric with the tracking stand-in serving {@link #records}. */
@RunWith(RobolectricTestRunner.class)
public abstract class PostilTestCase {

    protected final Map<String, String> records = new HashMap<>();
    protected TrackingServer server;

    @Before
    public void startTrackingService() throws Exception {
        // Built from records and the app's no-data string; tests put their entries in records
        // before starting the app.
        server = new TrackingServer(records, string(R.string.no_data_to_show));
        server.start();
    }

    @After
    public void stopTrackingService() {
        server.stop();
        // Clears crouton messages so that one test's messages cannot show up in the next.
        Crouton.cancelAllCroutons();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Formats with args as getString does, so a format with one placeholder and one argument comes
     * back filled in.
     */
    protected static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    protected static PostItem saveItem(String name, String number, String status) {
        PostItem item = new PostItem();
        item.name = name;
        item.number = number;
        item.status = status;
        // Saved before the app starts so that the list's first load includes it; dateChecked stays
        // 0.
        item.save();
        return item;
    }

    /** Starts the launcher activity and waits for its first refresh to end. */
    protected static MainActivity startApp() {
        // setup() runs create, start, resume and visible, and the first refresh begins during
        // these steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // Waits until the refresh indicator is off, which the tests take as the end of the first
        // refresh.
        waitFor(() -> !refresh.isRefreshing());
        return activity;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        // Volley answers come from background threads and are delivered through the main looper.
        // The loop therefore alternates idling the looper with short sleeps, using a ten-second
        // wall-clock limit.
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check and again after each sleep, so a condition that is
        // already true returns without sleeping.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** @return whether a shown text view under view has that text */
    protected static boolean shows(View view, String text) {
        // A hidden view ends the search for its whole subtree, so text under a GONE or INVISIBLE
        // parent is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches the whole text exactly, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
