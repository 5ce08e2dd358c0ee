/*
 * Lets callers read elapsed, wall-clock and nanosecond time through a replaceable source.
 */
package app.collect;

/**
 * A source of time readings, so that callers can be given another clock than the system's.
 */
public interface Clock {
    long elapsedRealtime();

    long currentTimeMillis();

    long nanoTime();
}
