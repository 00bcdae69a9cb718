package ca.syberia.dataConverter;

import ca.syberia.geographic.Position;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts StoreData or miniSEED files into another data format. A StoreData file holds a data
 * header line, a binary RDF and miniSEED records; a miniSEED-only file holds the records alone.
 * The records of all the files are read into one set of stations, which the format then writes.
 *
 * @param <S>
 *            type of the stations.
 * @param <C>
 *            type of the channels.
 */
public abstract class AbstractDataConverter<S extends AbstractDataConverterStation<C>, C extends AbstractDataConverterChannel> {
    private static final String SEED_FILE_SUFFIX = ".seed";

    private List<File> m_files;

    private boolean m_createLog;

    private boolean m_isMiniSeedOnlyFile;

    private Map<String, S> m_stations = new HashMap<String, S>();

    private DataInputStream m_input = null;

    private String m_fileName = null;

    private Position m_stationPosition = null;

    private TimeRange m_timeRange = null;

    /**
     * Constructor
     *
     * @param files
     *            List containing all the files to convert.
     * @param createLog
     *            If true it creates a log file.
     * @param isMiniSeedOnlyFile
     *            if true it is just miniSeed.
     */
    public AbstractDataConverter(List<File> files, boolean createLog, boolean isMiniSeedOnlyFile) {
        m_files = files;
        m_createLog = createLog;
        m_isMiniSeedOnlyFile = isMiniSeedOnlyFile;
    }

    /**
     * Constructor
     *
     * @param file
     *            File to convert, or a directory whose .seed files are converted in name order.
     * @param createLog
     *            If true it creates a log file.
     * @param isMiniSeedOnlyFile
     *            if true it is just miniSeed.
     */
    public AbstractDataConverter(File file, boolean createLog, boolean isMiniSeedOnlyFile) {
        this(listFiles(file), createLog, isMiniSeedOnlyFile);
    }

    /**
     * Lists the files that a file or directory stands for.
     *
     * @param file
     *            file or directory.
     *
     * @return the file itself, or the .seed files of the directory in name order.
     */
    private static List<File> listFiles(File file) {
        if (!file.isDirectory()) {
            return Collections.singletonList(file);
        }
        File[] seedFiles = file.listFiles((directory, name) -> name.endsWith(SEED_FILE_SUFFIX));
        Arrays.sort(seedFiles);

        return Arrays.asList(seedFiles);
    }

    /**
     * Gets the name of the classpath resource that holds the version.
     *
     * @return resource name.
     */
    public abstract String getVersionFile();

    /**
     * Gets the name of the conversion, which also names the log file.
     *
     * @return conversion name.
     */
    public abstract String getFormatConversionName();

    /**
     * Writes the stations in the format.
     */
    protected abstract void writeFilesToFormat() throws Exception;

    /**
     * Checks that the data header of a StoreData file is of this format.
     *
     * @param dataHeader
     *            header for the data block read from the StoreData file.
     *
     * @throws Exception
     *             when it is not.
     */
    protected abstract void checkFormatSpecificHeaderInfo(String dataHeader) throws Exception;

    /**
     * Creates a station of the format.
     *
     * @param componentId
     *            identifies the network and station.
     *
     * @return new station
     */
    protected abstract S createStation(ComponentId componentId);

    /**
     * Sets whether the files are miniSEED only, without data header and RDF.
     *
     * @param isMiniSeedOnlyFile
     *            if true it is just miniSeed.
     */
    public void setMiniSeedFileOnly(boolean isMiniSeedOnlyFile) {
        m_isMiniSeedOnlyFile = isMiniSeedOnlyFile;
    }

    /**
     * Reads every file into the stations, writes them in the format and deletes the temp files.
     * Errors are logged.
     */
    public void doConversion() {
        try {
            if (m_createLog) {
                Log.openLogFile(getFormatConversionName() + ".log");
            }
            Log.info(this, 0, getFormatConversionName() + " version " + readVersion());

            for (File file : m_files) {
                try {
                    readFile(file);
                } catch (Exception e) {
                    Log.error(this, 1, "Error reading " + file + ": " + e.getMessage());
                }
            }
            writeFilesToFormat();
        } catch (Exception e) {
            Log.error(this, 1, "Error converting: " + e.getMessage());
        } finally {
            deleteTempFiles();
            Log.closeLogFile();
        }
    }

    /**
     * Reads the version from the resource named by getVersionFile.
     *
     * @return the version.
     */
    private String readVersion() throws IOException {
        InputStream resource = AbstractDataConverter.class.getClassLoader().getResourceAsStream(getVersionFile());
        if (resource == null) {
            throw new IOException("Missing resource " + getVersionFile());
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
            return reader.readLine();
        }
    }

    /**
     * Reads one file into the stations.
     *
     * @param file
     *            StoreData or miniSEED file.
     */
    private void readFile(File file) throws Exception {
        Log.verbose(this, 1, "Reading " + file);
        m_fileName = null;
        m_stationPosition = null;
        m_timeRange = null;

        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            m_input = input;
            if (!m_isMiniSeedOnlyFile) {
                checkFormatSpecificHeaderInfo(readDataHeader());
                processBinaryRDF();
            }
            while (hasMoreData()) {
                SeedRecord record = SeedRecord.read(input);
                if (record instanceof DataRecord) {
                    addRecord((DataRecord) record);
                }
            }
        } finally {
            m_input = null;
        }
    }

    /**
     * Reads the data header: one line of text ended by a newline.
     *
     * @return the line, without its newline.
     */
    private String readDataHeader() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int character;

        while ((character = m_input.read()) != -1 && character != '\n') {
            line.write(character);
        }

        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    /**
     * Tells whether the file being read has more bytes.
     *
     * @return true before the end of the file.
     */
    private boolean hasMoreData() throws IOException {
        m_input.mark(1);
        boolean hasMore = m_input.read() != -1;
        m_input.reset();

        return hasMore;
    }

    /**
     * Gives the samples of a record to its station, created when it is new.
     *
     * @param record
     *            miniSEED data record.
     */
    private void addRecord(DataRecord record) throws Exception {
        DataHeader header = record.getHeader();
        ComponentId componentId = new ComponentId(header.getNetworkCode(), header.getStationIdentifier(), header.getLocationIdentifier(),
                header.getChannelIdentifier());
        String key = componentId.getNetwork() + "." + componentId.getStation();

        S station = m_stations.get(key);
        if (station == null) {
            station = createStation(componentId);
            m_stations.put(key, station);
        }
        Instant start = record.getStartBtime().toInstant();
        station.addData(componentId, start.getEpochSecond() * Time.NANOS_PER_SECOND + start.getNano(), new SampleRate(record.getSampleRate()),
                record.decompress().getAsInt());
    }

    /**
     * Reads the binary RDF of the file being read: the output file name, the station position and
     * the requested time range.
     */
    protected void processBinaryRDF() {
        try {
            m_fileName = m_input.readUTF();
            m_stationPosition = new Position(m_input.readDouble(), m_input.readDouble(), m_input.readDouble());
            m_timeRange = new InclusiveExclusiveTimeRange(m_input.readLong(), m_input.readLong());
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the binary RDF", e);
        }
    }

    /**
     * Deletes the temp files of every channel.
     */
    private void deleteTempFiles() {
        for (S station : m_stations.values()) {
            for (C channel : station.getChannels().values()) {
                try {
                    channel.deleteTempFiles();
                } catch (Exception e) {
                    Log.error(this, 1, "Can't delete the temp files of " + channel.getComponentId() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Gets the stations, keyed by network and station code.
     *
     * @return the stations.
     */
    public Map<String, S> getStations() {
        return m_stations;
    }

    /**
     * Gets the output file name from the RDF.
     *
     * @return file name, or null when no RDF was read.
     */
    protected String getFileName() {
        return m_fileName;
    }

    /**
     * Gets the station position from the RDF.
     *
     * @return position, or null when no RDF was read.
     */
    protected Position getStationPosition() {
        return m_stationPosition;
    }

    /**
     * Gets the requested time range from the RDF.
     *
     * @return time range, or null when no RDF was read.
     */
    protected TimeRange getTimeRange() {
        return m_timeRange;
    }
}
