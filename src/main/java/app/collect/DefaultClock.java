package app.collect;

import android.os.SystemClock;

/**
 * Default {@link Clock} implementation which uses standard {@link SystemClock} and {@link
 * System} APIs for returning elapsed time.
 *
 * <p>This is a singleton object. Access it via {@link #getInstance}.
 */
public class DefaultClock implements Clock {

    /**
     * Created eagerly at class initialisation. The private constructor keeps this the only
     * instance.
     */
    private static final DefaultClock INSTANCE = new DefaultClock();

    /**
     * Returns a singleton {@linkplain DefaultClock default clock instance}.
     */
    public static Clock getInstance() {
        return INSTANCE;
    }

    private DefaultClock() {
        // Private ctor for the singleton object
    }

    @Override
    public final long elapsedRealtime() {
        // Time since boot, including deep sleep. It does not jump when the wall clock is changed.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public final long nanoTime() {
        // Only differences between two readings are meaningful.
        return System.nanoTime();
    }
}
