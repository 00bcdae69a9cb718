package ca.syberia.toSac;

import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.DataConverterOutputStream;
import ca.syberia.dataConverter.DataConverterTempFile;
import ca.syberia.geographic.Position;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Contains all the information pertaining to the seismic channels. All channels
 * can have many segments of data and must be able to output all this into a Sac
 * formated file.
 *
 */
public class ToSacChannel extends AbstractDataConverterChannel implements Comparable<ToSacChannel> {
    /**
     * SAC marks an undefined header field with -12345, and the float, int and string forms below
     * all carry that marker.
     */
    private static final float UNUSED_FLOAT = -12345.0f;

    private static final int UNUSED_INT = -12345;

    private static final String UNUSED_STRING = "-12345";

    /**
     * SAC logical fields are stored as ints, with 0 for false and 1 for true.
     */
    private static final int UNUSED_LOGICAL = 0;

    // Types for time files and data.
    private static final int IFTYPE_ITIME = 1; // Time series file.

    private static final int IDEP_IUNKN = 5; // Unknown type of measurement.

    private static final int IZTYPE_IB = 9; // Reference time equivalent to
    // starting time.

    // Lengths of different fields in SAC.
    private static final int LENGTH_STRING = 8;

    private static final int LENGTH_EVENT_NAME = 16;

    /**
     * The nvhdr value tells SAC readers which header layout follows.
     */
    private static final int SAC_HEADER_VERSION = 6;

    private static final int TRUE = 1;

    private static final String TIME_ZONE = "GMT";

    private static final String FORMAT_NAME = "SAC";

    /**
     * Returned by getMaxTimeInFile, so each temp file holds at most 30 minutes of samples.
     */
    private static final int MAX_TIME_IN_FILE = 1800; // in seconds: 1800 = 30
    // minutes.

    private static final long NS_PER_MILLISEC = 1000000L;

    private Position m_stationPosition;

    /**
     * Constructor. Sets the station name, channel name and network name to match
     * name in component id
     *
     * @param componentId
     *            class containing all the channel information about this
     *            component. Station, Network, Channel.
     * @param stationPosition
     *            position of the station.
     */
    public ToSacChannel(ComponentId componentId, Position stationPosition) {
        super(componentId);

        setStationPosition(stationPosition);
    }

    /**
     * Returns the name of the format that this will be converted into.
     *
     * @return the format name.
     */
    public String getDataFormatName() {
        return FORMAT_NAME;
    }

    /**
     * Returns how long each sac file can be in seconds.
     *
     * @return maximum time in a file in seconds.
     */
    public int getMaxTimeInFile() {
        return MAX_TIME_IN_FILE;
    }

    /**
     * Creates the temp file correctly given the inputs.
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
     * @return new ToSacTempFile
     */
    public DataConverterTempFile createTempFile(SampleRate sampleRate, long startTimeInNS,
            AbstractDataConverterChannel channel, int numberOfSeconds) throws Exception {
        return new ToSacTempFile(sampleRate, startTimeInNS, channel, numberOfSeconds);
    }

    /**
     * Writes this channel to a SAC file with the given file name.
     *
     * @param outputFileName
     *            the file name without extension or anything. The class will
     *            add these.
     * @param isMultiChannel
     *            True is the output file name needs to be changed to include
     *            the station info and channel.
     */
    public void writeChannel(String outputFileName, boolean isMultiChannel) throws Exception {
        // Each combined time range becomes its own SAC file. The segment number only shows up in
        // the name when isMultiChannel is false.
        LongRangeList<TimeRange> timeRanges = combineTimeRanges();

        int segmentNumber = 0;
        for (TimeRange timeRange : timeRanges) {
            Log.debug(this, 1, "Writing range: " + timeRange.toString());
            List<DataConverterTempFile> tempFiles = getTempFiles(timeRange);
            // Temp files are sorted so that their samples are appended in time order after the
            // header.
            Collections.sort(tempFiles);

            // The header's npts is computed before any data is written, so it must equal the total
            // number of samples the clipped writes below produce.
            int numberOfSamples = getNumberOfSamples(timeRange, tempFiles);
            Calendar startTimeCalendar = makeCalendar(timeRange);
            String fileName = makeFileName(outputFileName, startTimeCalendar, segmentNumber, isMultiChannel);
            DataConverterOutputStream out = new DataConverterOutputStream(fileName);

            Log.debug(this, 2, "Writing " + numberOfSamples + " samples to " + fileName);
            writeHeader(out, numberOfSamples, getSampleInterval(tempFiles), startTimeCalendar);

            for (DataConverterTempFile tempFile : tempFiles) {
                Log.debug(this, 3, "Writing from tempFile: " + tempFile.toString());

                // Clip the range to the part covered by this temp file.
                TimeRange range = timeRange;

                // A range can span several temp files, so it is trimmed to the part each file
                // covers. For example, a 0 to 3600 s range against a temp file covering 1800 to
                // 3600 s writes only 1800 to 3600 s.
                if (range.getStart() < tempFile.getStartTime()) {
                    range = new InclusiveExclusiveTimeRange(tempFile.getStartTime(), range.getEnd());
                }
                if (range.getEnd() > tempFile.getEndTime()) {
                    range = new InclusiveExclusiveTimeRange(range.getStart(), tempFile.getEndTime());
                }
                Log.debug(this, 3, "Writing partial range: " + range.toString());

                writeData(out, range, tempFile);
            }

            out.close();
            segmentNumber++;
        }
    }

    /**
     * Changes a time in nanos to a calendar.
     *
     * @param timeRange
     *            in nanos to be converted to a calendar
     *
     * @return the calendar equivalent
     */
    protected Calendar makeCalendar(TimeRange timeRange) {
        Calendar startTimeCalendar = new GregorianCalendar();
        // Dividing nanoseconds by 1,000,000 truncates below the millisecond, so 1,500,000,999 ns
        // becomes 1500 ms. Setting the time zone afterwards keeps the instant and makes the fields
        // read in GMT.
        startTimeCalendar.setTimeInMillis(timeRange.getStart() / NS_PER_MILLISEC);
        startTimeCalendar.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));

        return startTimeCalendar;
    }

    /**
     * Changes the filename to be correct and unique.
     *
     * @param outputFileName
     *            user input file name.
     * @param calendar
     *            start time for file.
     * @param fileNumber
     *            order in file.
     * @param isMultiChannel
     *            if more than 1 channel/station present in file
     *
     * @return new file name
     */
    private String makeFileName(String outputFileName, Calendar calendar, int fileNumber, boolean isMultiChannel) {
        // Multi-channel names follow the pattern base_YYYY-DDD_HH-MM-SS.mmm_STATION.CHANNEL.sac,
        // with the location code before the channel when there is one (STATION.LOCATION.CHANNEL).
        // Uniqueness rests on the start time to the millisecond plus the station, location and
        // channel, not on the segment number.
        if (isMultiChannel) {
            NumberFormat twoDigit = NumberFormat.getInstance();
            twoDigit.setMaximumFractionDigits(0);
            twoDigit.setMinimumIntegerDigits(2);
            twoDigit.setMaximumIntegerDigits(2);

            NumberFormat threeDigit = NumberFormat.getInstance();
            threeDigit.setMaximumFractionDigits(0);
            threeDigit.setMinimumIntegerDigits(3);
            threeDigit.setMaximumIntegerDigits(3);

            return outputFileName + "_" + calendar.get(Calendar.YEAR) + "-" + threeDigit.format(calendar.get(Calendar.DAY_OF_YEAR)) + "_"
                    + twoDigit.format(calendar.get(Calendar.HOUR_OF_DAY)) + "-" + twoDigit.format(calendar.get(Calendar.MINUTE))
                    + "-" + twoDigit.format(calendar.get(Calendar.SECOND)) + "." + threeDigit.format(calendar.get(Calendar.MILLISECOND)) + "_"
                    + getStationName() + "." + (getComponentId().getLocation().length() > 0 ? getComponentId().getLocation() + "." : "")
                    + getChannelName() + ".sac";
        }

        // For a single channel the first segment keeps the bare name, and later segments become
        // name.1, name.2 and so on.
        if (fileNumber > 0) { // only increments with segments if names
            // wouldn't be unique.
            return outputFileName + "." + fileNumber;
        }

        return outputFileName;
    }

    protected SampleRate getSampleRate(List<DataConverterTempFile> tempFiles) {
        // The first temp file speaks for all of them, so every temp file in the list must share
        // one sample rate. An empty list throws IndexOutOfBoundsException.
        return tempFiles.get(0).getSampleRate();
    }

    protected int getNumberOfSamples(TimeRange timeRange, List<DataConverterTempFile> tempFiles) throws Exception {
        // The duration is converted to seconds as a double, multiplied by the rate and rounded to
        // the nearest sample. For example, 1800 s at 100 samples per second gives 180000.
        return (int) Math
                .round(Time.nanosToSeconds((1.0 * timeRange.getEnd()) - timeRange.getStart()) * getSampleRate(tempFiles).getSampleRateAsDouble());
    }

    /**
     * Writes the actual seismic data into the file.
     *
     * @param out
     *            to write the data to.
     * @param timeRange
     *            range associated with data
     * @param tempFile
     *            with the data in it.
     */
    protected void writeData(DataConverterOutputStream out, TimeRange timeRange, DataConverterTempFile tempFile) throws Exception {
        int samples[] = tempFile.getSamples(timeRange);

        for (int sample : samples) {
            // Integer samples are widened to float, so values above 2^24 in magnitude are rounded
            // to the nearest representable float.
            out.writeFloat(sample);
        }
    }

    /**
     * Gets the first time range associated with this channel.
     *
     * @return time range
     */
    protected TimeRange getFirstTimeRange() throws Exception {
        LongRangeList<TimeRange> timeRanges = combineTimeRanges();

        return timeRanges.get(0);
    }

    /**
     * returns sample interval from temp file list. Gets first one. (all should
     * be same sample rate).
     *
     * @param tempFiles
     *            to extract info from.
     *
     * @return the sample interval for all temp files.
     */
    protected float getSampleInterval(List<DataConverterTempFile> tempFiles) {
        // The interval is the reciprocal of the rate, so 100 samples per second gives 0.01 s.
        return (float) (1.0 / getSampleRate(tempFiles).getSampleRateAsDouble());
    }

    /**
     * Writes the sac header to the file.
     *
     * @param out
     *            to write data to.
     * @param numberOfSamples
     *            in files.
     * @param sampleInterval
     *            in files.
     * @param calendar
     *            for start time.
     *
     * @exception IOException
     *                on read or write error.
     */
    protected void writeHeader(DataConverterOutputStream out, int numberOfSamples, float sampleInterval, Calendar calendar) throws IOException {
        // Field order and widths must follow the SAC binary header exactly, because readers locate
        // each field by its position.
        out.writeFloat(sampleInterval); // delta - required
        out.writeFloat(UNUSED_FLOAT); // depmin
        out.writeFloat(UNUSED_FLOAT); // depmax
        out.writeFloat(UNUSED_FLOAT); // scale
        out.writeFloat(UNUSED_FLOAT); // odelta
        out.writeFloat(0.0f); // b - required
        // With b fixed at 0, e is the offset of the last sample. For example, 1000 samples at 0.01
        // s give 9.99.
        out.writeFloat((numberOfSamples - 1) * sampleInterval); // e -
        // required

        out.writeFloat(UNUSED_FLOAT); // o
        out.writeFloat(UNUSED_FLOAT); // a
        out.writeFloat(UNUSED_FLOAT);
        out.writeFloat(UNUSED_FLOAT); // t0
        out.writeFloat(UNUSED_FLOAT); // t1
        out.writeFloat(UNUSED_FLOAT); // t2
        out.writeFloat(UNUSED_FLOAT); // t3
        out.writeFloat(UNUSED_FLOAT); // t4
        out.writeFloat(UNUSED_FLOAT); // t5
        out.writeFloat(UNUSED_FLOAT); // t6
        out.writeFloat(UNUSED_FLOAT); // t7
        out.writeFloat(UNUSED_FLOAT); // t8
        out.writeFloat(UNUSED_FLOAT); // t9
        out.writeFloat(UNUSED_FLOAT); // f
        out.writeFloat(UNUSED_FLOAT); // resp0
        out.writeFloat(UNUSED_FLOAT); // resp1
        out.writeFloat(UNUSED_FLOAT); // resp2
        out.writeFloat(UNUSED_FLOAT); // resp3
        out.writeFloat(UNUSED_FLOAT); // resp4
        out.writeFloat(UNUSED_FLOAT); // resp5
        out.writeFloat(UNUSED_FLOAT); // resp6
        out.writeFloat(UNUSED_FLOAT); // resp7
        out.writeFloat(UNUSED_FLOAT); // resp8
        out.writeFloat(UNUSED_FLOAT); // resp9
        out.writeFloat((float) getStationPosition().getLatitudeDegrees()); // stla -
        // required
        out.writeFloat((float) getStationPosition().getLongitudeDegrees()); // stlo -
        // required
        out.writeFloat(UNUSED_FLOAT); // stel
        out.writeFloat(UNUSED_FLOAT); // stdp
        out.writeFloat(UNUSED_FLOAT); // evla
        out.writeFloat(UNUSED_FLOAT); // evlo
        out.writeFloat(UNUSED_FLOAT); // evel
        out.writeFloat(UNUSED_FLOAT); // evdp
        out.writeFloat(UNUSED_FLOAT); // mag
        out.writeFloat(UNUSED_FLOAT); // user0
        out.writeFloat(UNUSED_FLOAT); // user1
        out.writeFloat(UNUSED_FLOAT); // user2
        out.writeFloat(UNUSED_FLOAT); // user3
        out.writeFloat(UNUSED_FLOAT); // user4
        out.writeFloat(UNUSED_FLOAT); // user5
        out.writeFloat(UNUSED_FLOAT); // user6
        out.writeFloat(UNUSED_FLOAT); // user7
        out.writeFloat(UNUSED_FLOAT); // user8
        out.writeFloat(UNUSED_FLOAT); // user9
        out.writeFloat(UNUSED_FLOAT); // dist
        out.writeFloat(UNUSED_FLOAT); // az
        out.writeFloat(UNUSED_FLOAT); // baz
        out.writeFloat(UNUSED_FLOAT); // gcarc
        out.writeFloat(UNUSED_FLOAT); // sb
        out.writeFloat(UNUSED_FLOAT); // sdelta
        out.writeFloat(UNUSED_FLOAT); // depmen
        out.writeFloat(UNUSED_FLOAT); // cmpaz
        out.writeFloat(UNUSED_FLOAT); // cmpinc
        out.writeFloat(UNUSED_FLOAT); // xminimum
        out.writeFloat(UNUSED_FLOAT); // xmaximum
        out.writeFloat(UNUSED_FLOAT); // yminimum
        out.writeFloat(UNUSED_FLOAT); // ymaximum
        out.writeFloat(UNUSED_FLOAT); // unused1
        out.writeFloat(UNUSED_FLOAT); // unused2
        out.writeFloat(UNUSED_FLOAT); // unused3
        out.writeFloat(UNUSED_FLOAT); // unused4
        out.writeFloat(UNUSED_FLOAT); // unused5
        out.writeFloat(UNUSED_FLOAT); // unused6
        out.writeFloat(UNUSED_FLOAT); // unused7

        // The calendar is in GMT, and DAY_OF_YEAR counts from 1 for the first of January, matching
        // nzjday.
        out.writeInt(calendar.get(Calendar.YEAR)); // nzyear - required
        out.writeInt(calendar.get(Calendar.DAY_OF_YEAR)); // nzjday -
        // required
        out.writeInt(calendar.get(Calendar.HOUR_OF_DAY)); // nzhour -
        // required
        out.writeInt(calendar.get(Calendar.MINUTE)); // nzmin - required
        out.writeInt(calendar.get(Calendar.SECOND)); // nzsec - required
        out.writeInt(calendar.get(Calendar.MILLISECOND)); // nzmsec -
        // required
        out.writeInt(SAC_HEADER_VERSION); // nvhdr - required
        out.writeInt(UNUSED_INT); // norid
        out.writeInt(UNUSED_INT); // nevid
        out.writeInt(numberOfSamples); // npts - required
        out.writeInt(UNUSED_INT); // nsnpts
        out.writeInt(UNUSED_INT); // nwfid
        out.writeInt(UNUSED_INT); // nxsize
        out.writeInt(UNUSED_INT); // nysize
        out.writeInt(UNUSED_INT); // unused8
        out.writeInt(IFTYPE_ITIME); // iftype - required
        out.writeInt(IDEP_IUNKN); // idep
        // IB puts the reference time at the first sample, which is why the nz fields hold the
        // range start and b is 0.
        out.writeInt(IZTYPE_IB); // iztype - required for nzyear
        out.writeInt(UNUSED_INT); // iinst
        out.writeInt(UNUSED_INT); // istreg
        out.writeInt(UNUSED_INT); // ievreg
        out.writeInt(UNUSED_INT); // ievtyp
        out.writeInt(UNUSED_INT); // iqual
        out.writeInt(UNUSED_INT); // isynth
        out.writeInt(UNUSED_INT); // unused9
        out.writeInt(UNUSED_INT); // unused10
        out.writeInt(UNUSED_INT); // unused11
        out.writeInt(UNUSED_INT); // unused12
        out.writeInt(UNUSED_INT); // unused13
        out.writeInt(UNUSED_INT); // unused14
        out.writeInt(UNUSED_INT); // unused15
        out.writeInt(UNUSED_INT); // unused16
        out.writeInt(UNUSED_INT); // unused17
        out.writeInt(UNUSED_INT); // unused18
        out.writeInt(UNUSED_INT); // unused19
        // leven true declares evenly spaced samples, so delta alone defines the time of every
        // sample.
        out.writeInt(TRUE); // leven - required (just set to TRUE)
        out.writeInt(UNUSED_LOGICAL); // lpspol
        out.writeInt(UNUSED_LOGICAL); // lovrok / no unused hole yet
        out.writeInt(UNUSED_LOGICAL); // lcalda
        out.writeInt(UNUSED_LOGICAL); // unused21
        // Beginning of the string data
        out.writeString(getStationName(), LENGTH_STRING); // kstnm -
        // required
        out.writeString(UNUSED_STRING, LENGTH_EVENT_NAME); // kevnm -
        // required
        out.writeString(UNUSED_STRING, LENGTH_STRING); // khole - no
        // unused holes yet
        out.writeString(UNUSED_STRING, LENGTH_STRING); // ko
        out.writeString(UNUSED_STRING, LENGTH_STRING); // ka
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(UNUSED_STRING, LENGTH_STRING);
        out.writeString(getChannelName(), LENGTH_STRING); // kcmpnm -
        // required
        out.writeString(getComponentId().getNetwork(), LENGTH_STRING); // knetwk/network
        out.writeString(UNUSED_STRING, LENGTH_STRING); // kdatrd
        out.writeString(UNUSED_STRING, LENGTH_STRING); // kinst
    }

    /**
     * Compares a ToSacChannel to this ToSacChannel by unique id.
     *
     * @param compareMe
     *            other ToSacChannel used in comparison
     *
     * @return negative if earlier, zero is equal, positive if later.
     */
    public int compareTo(ToSacChannel compareMe) {
        // Only station and channel names form the key, and the network is left out. Channels with
        // the same station and channel name in different networks compare as equal.
        String channel1Comparator = getStationName() + getChannelName();
        String channel2Comparator = compareMe.getStationName() + compareMe.getChannelName();

        return channel1Comparator.compareTo(channel2Comparator);
    }

    /**
     * Gets the position of the station
     *
     * @return stationPosition.
     */
    private Position getStationPosition() {
        return m_stationPosition;
    }

    /**
     * Sets the position of this channel/station
     *
     * @param position
     *            for this channel.
     */
    private void setStationPosition(Position position) {
        m_stationPosition = position;
    }
}
