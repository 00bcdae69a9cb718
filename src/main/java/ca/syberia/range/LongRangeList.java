package ca.syberia.range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of ranges kept in order of their start.
 *
 * @param <T>
 *            type of the ranges.
 */
public class LongRangeList<T extends TimeRange> implements Iterable<T> {
    private List<T> m_ranges = new ArrayList<T>();

    /**
     * Adds a range after every range that starts no later than it.
     *
     * @param range
     *            range to add.
     */
    public void add(T range) {
        int index = m_ranges.size();
        while (index > 0 && m_ranges.get(index - 1).getStart() > range.getStart()) {
            index--;
        }
        m_ranges.add(index, range);
    }

    /**
     * Gets a range by its place in the order.
     *
     * @param index
     *            place of the range, from 0.
     *
     * @return the range.
     */
    public T get(int index) {
        return m_ranges.get(index);
    }

    public Iterator<T> iterator() {
        return m_ranges.iterator();
    }
}
