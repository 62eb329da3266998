package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the server stand-ins: runs them on a fresh folder, and lets the app's requests, which run
 * on their own threads and post their results to the main looper, finish.
 */
public final class ServerTests {
    private static final long TIMEOUT_MS = 15000;

    private ServerTests() {
    }

    /** The stand-ins, running on a new empty folder, without credentials or logged requests. */
    public static StandInServers freshServers() throws Exception {
        StandInServers servers = StandInServers.start(Files.createTempDirectory("standin").toFile());
        servers.clear();
        return servers;
    }

    /** Runs the main looper until {@code done} holds; fails after 15 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            waitOrFail(end);
        }
    }

    /** Waits for a background task to post its result to the main looper, then runs the looper. */
    public static void idleUntilPosted() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            waitOrFail(end);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitOrFail(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for the app's request");
        }
        Thread.sleep(10);
    }
}
