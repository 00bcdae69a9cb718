package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A seismic station to convert, holding one channel per location and channel code. When it has a
 * time range, only the samples inside it are kept.
 *
 * @param <C>
 *            type of the channels.
 */
public abstract class AbstractDataConverterStation<C extends AbstractDataConverterChannel> {
    private ComponentId m_componentId;

    private TimeRange m_timeRange;

    private Map<String, C> m_channels = new HashMap<String, C>();

    /**
     * Constructor
     *
     * @param componentId
     *            identifies the network and station.
     * @param timeRange
     *            range of the samples to keep, or null to keep all.
     */
    public AbstractDataConverterStation(ComponentId componentId, TimeRange timeRange) {
        m_componentId = componentId;
        m_timeRange = timeRange;
    }

    /**
     * Creates the correct channel type for the format.
     *
     * @param componentId
     *            for the channel.
     *
     * @return new channel
     */
    public abstract C createChannel(ComponentId componentId);

    /**
     * Gives a block of continuous samples to its channel, created when it is new. Samples outside
     * the station's time range are dropped.
     *
     * @param componentId
     *            channel of the samples.
     * @param startTime
     *            time of the first sample in nanos.
     * @param sampleRate
     *            of the samples.
     * @param samples
     *            the samples.
     *
     * @exception Exception
     *                when the samples can't be stored.
     */
    public void addData(ComponentId componentId, long startTime, SampleRate sampleRate, int[] samples) throws Exception {
        int first = 0;
        int end = samples.length;
        double nanosPerSample = Time.NANOS_PER_SECOND / sampleRate.getSampleRateAsDouble();

        if (m_timeRange != null) {
            // The first sample at or after each bound of the range.
            first = (int) Math.max(0, Math.min(end, Math.ceil((m_timeRange.getStart() - startTime) / nanosPerSample)));
            end = (int) Math.max(first, Math.min(end, Math.ceil((m_timeRange.getEnd() - startTime) / nanosPerSample)));
        }
        if (first == end) {
            return;
        }

        String key = componentId.getLocation() + "." + componentId.getChannel();
        C channel = m_channels.get(key);
        if (channel == null) {
            channel = createChannel(componentId);
            m_channels.put(key, channel);
        }
        channel.addData(startTime + Math.round(first * nanosPerSample), sampleRate, Arrays.copyOfRange(samples, first, end));
    }

    /**
     * Gets the channels, keyed by location and channel code.
     *
     * @return the channels.
     */
    public Map<String, C> getChannels() {
        return m_channels;
    }

    /**
     * Gets the network name.
     *
     * @return network code.
     */
    public String getNetworkName() {
        return m_componentId.getNetwork();
    }

    /**
     * Gets the station name.
     *
     * @return station code.
     */
    public String getStationName() {
        return m_componentId.getStation();
    }
}
