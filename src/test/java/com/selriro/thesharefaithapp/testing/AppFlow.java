package com.selriro.thesharefaithapp.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBackgroundSync;
import com.selriro.thesharefaithapp.ui.SFSharedUIMethods;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.function.BooleanSupplier;

/** Lets the app's own flow run: the main looper idled while its background threads work. */
public final class AppFlow {

    private static final long TIMEOUT_MILLIS = 30000;

    private AppFlow() {
    }

    /**
     * SFSharedUIMethods keeps the application in a static field, set when the class first loads;
     * each test has an application of its own, so a test class with several tests points it at the
     * current one before each.
     */
    public static void useThisTestsApplication() throws ReflectiveOperationException {
        Field field = SFSharedUIMethods.class.getDeclaredField("mApplication");
        field.setAccessible(true);
        field.set(null, SFApplication.getInstance());
    }

    /**
     * Chooses the church and runs the first sync's download and import steps (the app's own
     * SFBackgroundSync methods) in this thread, without the screen swap that ends a first sync.
     */
    public static void importChurch(String churchId, String uaid) {
        SFApplication app = SFApplication.getInstance();
        app.saveSfCurrentChurch(churchId, uaid);
        SFBackgroundSync sync = new SFBackgroundSync(app);
        assertTrue(sync.getAppImages());
        assertTrue(sync.syncInitialAppData());
        sync.connectAppImages();
        sync.connectMoreImages();
        SFAppData.saveSyncTime();
        sync.refreshAllLocalHashes();
    }

    /** A test's usual start: this test's application, with the first sample church chosen and imported. */
    public static SFApplication withSampleChurch() throws ReflectiveOperationException {
        useThisTestsApplication();
        importChurch("101", "gc01a7f3e9");
        return SFApplication.getInstance();
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // The app's clock moves with the wait, so its delayed work (retries, timers) runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The next activity that the app starts, waiting for it while the app works. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
