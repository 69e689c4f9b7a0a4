/*
 * Lets Robolectric tests read the app's ad-request log lines from ShadowLog and run the main
 * looper while background threads post work to it; the helpers keep no state of their own.
 */
package de.lanrotro.uforadar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLog;

/** What the tests read of the app: the ad stand-in's log, and the main looper while other threads work. */
final class TestSupport {

    private TestSupport() {
    }

    /** The ad requests that MyAdManager has logged, oldest first. */
    static List<String> adRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("de.lanrotro.uforadar")) {
            // Only messages with this prefix count, and each is returned whole, prefix included.
            if (item.msg.startsWith("ad request: ")) requests.add(item.msg);
        }
        return requests;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms sleeps give the five seconds; time spent in idle() is extra.
        for (int i = 0; i < 100; i++) {
            // Runs posted tasks before each check, so work that is already queued can satisfy the
            // condition on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 5 s");
    }

    /** Gives background threads half a second, then runs what they posted. */
    static void idleAfterAWhile() throws InterruptedException {
        // A fixed wait: nothing checks that the threads have finished.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
