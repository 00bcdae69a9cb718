package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A channel of seismic data to convert. Its samples are kept in temp files that lie end to end on
 * one time grid: the first file starts at the channel's first sample, and each file holds
 * getMaxTimeInFile() seconds, so the files never overlap. The channel also remembers the time
 * range of each block of data it takes.
 *
 */
public abstract class AbstractDataConverterChannel {
    private ComponentId m_componentId;

    private SampleRate m_sampleRate = null;

    private long m_firstSampleTime;

    private TreeMap<Long, DataConverterTempFile> m_tempFiles = new TreeMap<Long, DataConverterTempFile>();

    private LongRangeList<TimeRange> m_dataRanges = new LongRangeList<TimeRange>();

    /**
     * Constructor
     *
     * @param componentId
     *            network, station, location and channel of this channel.
     */
    public AbstractDataConverterChannel(ComponentId componentId) {
        m_componentId = componentId;
    }

    /**
     * Returns the name of the format that this will be converted into.
     *
     * @return the format name.
     */
    public abstract String getDataFormatName();

    /**
     * Returns how long each temp file can be in seconds.
     *
     * @return maximum time in a file in seconds.
     */
    public abstract int getMaxTimeInFile();

    /**
     * Creates a temp file of this format.
     *
     * @param sampleRate
     *            Samples per second.
     * @param startTimeInNS
     *            to start the file
     * @param channel
     *            parent channel
     * @param numberOfSeconds
     *            length in seconds.
     *
     * @return new temp file
     */
    public abstract DataConverterTempFile createTempFile(SampleRate sampleRate, long startTimeInNS, AbstractDataConverterChannel channel,
            int numberOfSeconds) throws Exception;

    /**
     * Takes a block of continuous samples into the temp files. Each sample goes to the nearest
     * point of the channel's time grid.
     *
     * @param startTime
     *            time of the first sample in nanos.
     * @param sampleRate
     *            of the samples.
     * @param samples
     *            the samples.
     *
     * @exception Exception
     *                when a temp file can't be made or written.
     */
    public void addData(long startTime, SampleRate sampleRate, int[] samples) throws Exception {
        if (m_sampleRate == null) {
            m_sampleRate = sampleRate;
            m_firstSampleTime = startTime;
        }
        double rate = m_sampleRate.getSampleRateAsDouble();
        long samplesPerFile = Math.round(getMaxTimeInFile() * rate);
        long firstIndex = Math.round(Time.nanosToSeconds(startTime - m_firstSampleTime) * rate);

        int offset = 0;
        while (offset < samples.length) {
            long index = firstIndex + offset;
            long fileNumber = Math.floorDiv(index, samplesPerFile);
            int indexInFile = (int) Math.floorMod(index, samplesPerFile);
            int count = (int) Math.min(samples.length - offset, samplesPerFile - indexInFile);

            DataConverterTempFile tempFile = m_tempFiles.get(fileNumber);
            if (tempFile == null) {
                tempFile = createTempFile(m_sampleRate, m_firstSampleTime + fileNumber * getMaxTimeInFile() * Time.NANOS_PER_SECOND, this,
                        getMaxTimeInFile());
                Log.debug(this, 2, "Created temp file " + tempFile);
                m_tempFiles.put(fileNumber, tempFile);
            }
            tempFile.putSamples(indexInFile, samples, offset, count);
            offset += count;
        }
        m_dataRanges.add(new InclusiveExclusiveTimeRange(getGridTime(firstIndex), getGridTime(firstIndex + samples.length)));
    }

    /**
     * Gets the time of a point of the channel's time grid.
     *
     * @param index
     *            number of samples after the channel's first sample.
     *
     * @return the time in nanos.
     */
    private long getGridTime(long index) {
        return m_firstSampleTime + Math.round(index * Time.NANOS_PER_SECOND / m_sampleRate.getSampleRateAsDouble());
    }

    /**
     * Merges the time ranges of the data where they touch or overlap.
     *
     * @return the continuous ranges of data, in time order.
     */
    public LongRangeList<TimeRange> combineTimeRanges() {
        LongRangeList<TimeRange> combined = new LongRangeList<TimeRange>();
        TimeRange current = null;

        for (TimeRange range : m_dataRanges) {
            if (current == null) {
                current = range;
            } else if (range.getStart() <= current.getEnd()) {
                current = new InclusiveExclusiveTimeRange(current.getStart(), Math.max(current.getEnd(), range.getEnd()));
            } else {
                combined.add(current);
                current = range;
            }
        }
        if (current != null) {
            combined.add(current);
        }

        return combined;
    }

    /**
     * Gets the temp files that hold data of a time range.
     *
     * @param timeRange
     *            range of the data.
     *
     * @return the temp files overlapping the range.
     */
    public List<DataConverterTempFile> getTempFiles(TimeRange timeRange) {
        List<DataConverterTempFile> tempFiles = new ArrayList<DataConverterTempFile>();

        for (DataConverterTempFile tempFile : m_tempFiles.values()) {
            if (tempFile.getStartTime() < timeRange.getEnd() && tempFile.getEndTime() > timeRange.getStart()) {
                tempFiles.add(tempFile);
            }
        }

        return tempFiles;
    }

    /**
     * Deletes all the temp files of this channel.
     *
     * @exception Exception
     *                when a file can't be closed.
     */
    public void deleteTempFiles() throws Exception {
        for (DataConverterTempFile tempFile : m_tempFiles.values()) {
            tempFile.delete();
        }
        m_tempFiles.clear();
    }

    /**
     * Gets the component id.
     *
     * @return network, station, location and channel of this channel.
     */
    public ComponentId getComponentId() {
        return m_componentId;
    }

    /**
     * Gets the station name.
     *
     * @return station code.
     */
    public String getStationName() {
        return m_componentId.getStation();
    }

    /**
     * Gets the channel name.
     *
     * @return channel code.
     */
    public String getChannelName() {
        return m_componentId.getChannel();
    }
}
