package ca.syberia.range;

/**
 * A range of time in nanoseconds since 1970-01-01 UTC.
 *
 */
public interface TimeRange {
    /**
     * Gets the start of the range.
     *
     * @return start in nanoseconds.
     */
    long getStart();

    /**
     * Gets the end of the range.
     *
     * @return end in nanoseconds.
     */
    long getEnd();
}
