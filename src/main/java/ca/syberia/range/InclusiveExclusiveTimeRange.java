package ca.syberia.range;

import ca.syberia.util.Time;

import java.time.Instant;

/**
 * A time range that holds its start and not its end: [start, end).
 *
 */
public class InclusiveExclusiveTimeRange implements TimeRange {
    private long m_start;

    private long m_end;

    /**
     * Constructor
     *
     * @param start
     *            first time in the range, in nanoseconds.
     * @param end
     *            first time after the range, in nanoseconds.
     */
    public InclusiveExclusiveTimeRange(long start, long end) {
        m_start = start;
        m_end = end;
    }

    public long getStart() {
        return m_start;
    }

    public long getEnd() {
        return m_end;
    }

    /**
     * Returns the range as [start, end) in UTC.
     *
     * @return readable range.
     */
    public String toString() {
        return "[" + toInstant(m_start) + ", " + toInstant(m_end) + ")";
    }

    /**
     * Changes nanoseconds to an instant.
     */
    private static Instant toInstant(long nanos) {
        return Instant.ofEpochSecond(Math.floorDiv(nanos, Time.NANOS_PER_SECOND), Math.floorMod(nanos, Time.NANOS_PER_SECOND));
    }
}
