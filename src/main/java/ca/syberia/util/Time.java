package ca.syberia.util;

/**
 * Time conversions.
 *
 */
public class Time {
    public static final long NANOS_PER_SECOND = 1000000000L;

    /**
     * Converts nanoseconds to seconds.
     *
     * @param nanos
     *            time in nanoseconds.
     *
     * @return the time in seconds.
     */
    public static double nanosToSeconds(double nanos) {
        return nanos / NANOS_PER_SECOND;
    }
}
