package ca.syberia.util.seismic;

/**
 * Sample rate of seismic data, in samples per second.
 *
 */
public class SampleRate {
    private double m_samplesPerSecond;

    /**
     * Constructor
     *
     * @param samplesPerSecond
     *            number of samples in one second.
     */
    public SampleRate(double samplesPerSecond) {
        m_samplesPerSecond = samplesPerSecond;
    }

    /**
     * Gets the sample rate.
     *
     * @return samples per second.
     */
    public double getSampleRateAsDouble() {
        return m_samplesPerSecond;
    }
}
