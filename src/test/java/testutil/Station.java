/*
 * Brings up a local HTTP server for the app and a freshly set-up MainActivity under Robolectric,
 * then drives the paused main looper in step with wall-clock time. Tests call startApp, which
 * calls start, clears static player and channel state, and builds the activity into controller.
 * waitFor and runFor then poll, so that replies from the server's real threads can be posted and
 * run on the main looper.
 */
package testutil;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ui.PlaybackFragment;
import model.StationConfig;
import station.StationServer;

/**
 * Starts the station server stand-in once, and runs the main looper while real requests complete.
 */
public final class Station {

    /**
     * Shared by every test in this class loader. If binding fails with BindException it stays
     * null, so every later start call tries to bind again and swallows the same error.
     */
    private static StationServer server;
    /** The controller of the activity that startApp started last. */
    public static ActivityController<MainActivity> controller;

    public static synchronized void start() throws IOException {
        if (server == null) {
            try {
                server = StationServer.start(8765, new File("stubs/station/data"), 2);
            } catch (BindException e) {
                // already started by another test class loader
            }
        }
    }

    /** Starts the server and the launcher activity, with no player left over from an earlier test. */
    public static MainActivity startApp() throws IOException {
        start();
        // Clears player and channel statics before the activity is built, so setup never sees a
        // stream or channel left over from an earlier test.
        MyBass.release();
        RadioTelveniaApplication.currentPodcast = null;
        PlaybackFragment.currentChannel = null;
        PlaybackFragment.currentSong = null;
        StationConfig.setCurrentChannel(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs the tasks that setup posted, so the activity is settled when it is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds or the time is up, its clock in step with real
     * time so that posted delays elapse; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Advances the looper clock by 20 ms at once, then sleeps 20 ms of real time below,
            // which keeps the two clocks roughly level. The condition is checked before the
            // deadline, so a condition that becomes true on the last round still returns true.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void runFor(long millis) {
        // The condition is never true, so this always runs the full time; for example, runFor(500)
        // makes about 25 rounds of 20 ms.
        waitFor(() -> false, millis);
    }
}
