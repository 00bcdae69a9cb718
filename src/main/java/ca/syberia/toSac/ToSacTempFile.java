package ca.syberia.toSac;

import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.DataConverterTempFile;
import ca.syberia.util.seismic.SampleRate;

/**
 * Stores seismic data in a temporary file to allow the data to be pushed into
 * the correct SAC file.
 *
 */
public class ToSacTempFile extends DataConverterTempFile {
    /**
     * Constructor.
     *
     * @param sampleRate
     *            of the data.
     * @param startTime
     *            time in nanos tof first data point
     * @param channel
     *            channel for this data.
     * @param fileLengthInSeconds
     *            how much data to store in the file.
     */
    public ToSacTempFile(SampleRate sampleRate, long startTime, AbstractDataConverterChannel channel, int fileLengthInSeconds) throws Exception {
        // All storage and sample lookup are inherited. The type exists so that createTempFile can
        // return a SAC-specific temp file with the arguments unchanged.
        super(sampleRate, startTime, channel, fileLengthInSeconds);
    }
}
