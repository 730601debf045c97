package fr.norvodor.sdk.testing;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.time.Duration;

/**
 * Robolectric's SystemClock.sleep only moves its fake clock on. Code that waits for bytes on a
 * serial port needs the time to pass for real, as on Android: this shadow sleeps, then moves the
 * fake clock by as much. Named in robolectric.properties (shadows=...).
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // When interrupted, this returns early; Android's SystemClock.sleep still waits out
            // the full time.
            Thread.currentThread().interrupt();
        }
        advanceBy(Duration.ofMillis(millis));
    }
}
