package ca.syberia.dataConverter;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Holds a channel's int samples for [start, start + length) in a temporary file on disk. The
 * sample at index i is the one at start + i / sample rate.
 *
 */
public class DataConverterTempFile implements Comparable<DataConverterTempFile> {
    private static final int BYTES_PER_SAMPLE = 4;

    private SampleRate m_sampleRate;

    private long m_startTime;

    private long m_endTime;

    private File m_file;

    private RandomAccessFile m_data;

    /**
     * Constructor. Creates the temporary file.
     *
     * @param sampleRate
     *            of the data.
     * @param startTime
     *            time in nanos of the first sample.
     * @param channel
     *            channel for this data.
     * @param fileLengthInSeconds
     *            how much data to store in the file.
     *
     * @exception Exception
     *                when the file can't be created.
     */
    public DataConverterTempFile(SampleRate sampleRate, long startTime, AbstractDataConverterChannel channel, int fileLengthInSeconds) throws Exception {
        m_sampleRate = sampleRate;
        m_startTime = startTime;
        m_endTime = startTime + fileLengthInSeconds * Time.NANOS_PER_SECOND;
        m_file = File.createTempFile(channel.getDataFormatName() + "_" + channel.getComponentId() + "_", ".tmp");
        m_data = new RandomAccessFile(m_file, "rw");
    }

    /**
     * Gets the time of the first sample of the file.
     *
     * @return start in nanos.
     */
    public long getStartTime() {
        return m_startTime;
    }

    /**
     * Gets the time after the last sample of the file.
     *
     * @return end in nanos.
     */
    public long getEndTime() {
        return m_endTime;
    }

    /**
     * Gets the sample rate of the data.
     *
     * @return the sample rate.
     */
    public SampleRate getSampleRate() {
        return m_sampleRate;
    }

    /**
     * Stores samples from the given index on.
     *
     * @param index
     *            index in this file of the first sample.
     * @param samples
     *            array holding the samples.
     * @param offset
     *            first sample of the array to store.
     * @param count
     *            number of samples to store.
     *
     * @exception IOException
     *                on write error.
     */
    public void putSamples(int index, int[] samples, int offset, int count) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(count * BYTES_PER_SAMPLE);
        bytes.asIntBuffer().put(samples, offset, count);
        m_data.seek((long) index * BYTES_PER_SAMPLE);
        m_data.write(bytes.array());
    }

    /**
     * Gets the samples of a part of this file: round(seconds * rate) of them, from the one at the
     * start of the part.
     *
     * @param timeRange
     *            part of this file.
     *
     * @return the samples.
     *
     * @exception IOException
     *                on read error.
     */
    public int[] getSamples(TimeRange timeRange) throws IOException {
        double rate = m_sampleRate.getSampleRateAsDouble();
        long index = Math.round(Time.nanosToSeconds(timeRange.getStart() - m_startTime) * rate);
        int count = (int) Math.round(Time.nanosToSeconds(timeRange.getEnd() - timeRange.getStart()) * rate);

        byte[] bytes = new byte[count * BYTES_PER_SAMPLE];
        m_data.seek(index * BYTES_PER_SAMPLE);
        m_data.readFully(bytes);
        int[] samples = new int[count];
        ByteBuffer.wrap(bytes).asIntBuffer().get(samples);

        return samples;
    }

    /**
     * Closes and deletes the temporary file.
     *
     * @exception IOException
     *                when the file can't be closed.
     */
    public void delete() throws IOException {
        m_data.close();
        m_file.delete();
    }

    /**
     * Compares by start time.
     *
     * @param compareMe
     *            other temp file.
     *
     * @return negative if this starts earlier, zero if at the same time, else positive.
     */
    public int compareTo(DataConverterTempFile compareMe) {
        return Long.compare(m_startTime, compareMe.m_startTime);
    }

    /**
     * Returns the file name and its time range.
     *
     * @return readable description.
     */
    public String toString() {
        return m_file.getName() + " " + new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
    }
}
