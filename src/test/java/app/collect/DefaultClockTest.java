package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DefaultClockTest {

    @Test
    public void elapsedRealtimeFollowsTheSystemClock() {
        Clock clock = DefaultClock.getInstance();
        assertSame(clock, DefaultClock.getInstance());
        long before = clock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(before + 5000, clock.elapsedRealtime());
    }
}
