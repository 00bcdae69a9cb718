package ca.syberia.toSac;

import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.geographic.Position;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts rdf data into Sac format.
 *
 */
public class ToSac extends AbstractDataConverter<ToSacStation, ToSacChannel> {
    private static final String VERSION_FILE = "ToSac-version";

    private static final String FORMAT_NAME = "ToSac";

    private static final String STORE_DATA_FORMAT = "SAC";

    /**
     * The header must hold the text "SAC" starting at character 10, so characters 10 to 12 are
     * compared against STORE_DATA_FORMAT.
     */
    private static final int STORE_DATA_POSITION = 10;

    private String m_outputFileName = null;

    /**
     * Constructor
     *
     * @param files
     *            List containing all the files to convert.
     */
    public ToSac(List<File> files) {
        this(files, true);
    }

    /**
     * Constructor
     *
     * @param files
     *            List containing all the files to convert.
     * @param createLog
     *            If true it creates a log file.
     */
    public ToSac(List<File> files, boolean createLog) {
        this(files, createLog, false);
    }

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
    public ToSac(List<File> files, boolean createLog, boolean isMiniSeedOnlyFile) {
        super(files, createLog, isMiniSeedOnlyFile);
    }

    /**
     * Constructor
     *
     * @param storeDataFileName
     *            File to interpret.
     * @param outputFileName
     *            Output file name.
     */
    public ToSac(String storeDataFileName, String outputFileName) {
        this(new File(storeDataFileName), outputFileName);
    }

    /**
     * Constructor
     *
     * @param storeDataFileName
     *            File to interpret.
     * @param outputFileName
     *            Output file name.
     */
    public ToSac(File storeDataFileName, String outputFileName) {
        this(storeDataFileName, outputFileName, true);
    }

    /**
     * Constructor
     *
     * @param storeDataFileName
     *            File to interpret.
     * @param outputFileName
     *            Output file name.
     * @param createLog
     *            If true it creates a log file.
     */
    public ToSac(File storeDataFileName, String outputFileName, boolean createLog) {
        this(storeDataFileName, outputFileName, createLog, false);
    }

    /**
     * Constructor
     *
     * @param storeDataFileName
     *            File to interpret.
     * @param outputFileName
     *            Output file name.
     * @param createLog
     *            If true it creates a log file.
     * @param isMiniSeedOnlyFile
     *            if true it is just miniSeed.
     */
    public ToSac(File storeDataFileName, String outputFileName, boolean createLog, boolean isMiniSeedOnlyFile) {
        super(storeDataFileName, createLog, isMiniSeedOnlyFile);

        setOutputFileName(outputFileName);
    }

    public String getVersionFile() {
        return VERSION_FILE;
    }

    public String getFormatConversionName() {
        return FORMAT_NAME;
    }

    /**
     * Converts files into specific format. This method is where each format
     * class implements is format specific code.
     */
    protected void writeFilesToFormat() throws Exception {
        // The output name may differ from the constructor argument, because processBinaryRDF
        // replaces it when the input supplies a non-empty file name.
        writeStations(getOutputFileName(), isMultiChannel());
    }

    /**
     * Write out all the stations in the Store Data file
     *
     * @param outputFileName
     *            Name of the output file
     * @param isMultiChannel
     *            True if multiple channels or stations write files differently.
     */
    protected void writeStations(String outputFileName, boolean isMultiChannel) throws Exception {
        for (ToSacStation station : getStationsSorted()) {
            station.writeStation(outputFileName, isMultiChannel);
        }
    }

    /**
     * Get all the stations and then sort them.
     *
     * @return List of ToSacStations sorted.
     */
    protected List<ToSacStation> getStationsSorted() {
        List<ToSacStation> stations = new ArrayList<ToSacStation>(getStations().values());
        // Sorting uses ToSacStation.compareTo, so stations are written in order of network name
        // followed by station name.
        Collections.sort(stations);

        return stations;
    }

    /**
     * Returns true if there is more than one channel in this file.
     *
     * @return True if there is more than one channel. False if only one.
     */
    protected boolean isMultiChannel() {
        int count = 0;

        for (ToSacStation station : getStations().values()) {
            count += station.getChannels().size();
        }

        // The count covers every station. Two stations with one channel each still count as
        // multi-channel, and each output then gets a time-stamped name with the station and
        // channel appended.
        return count > 1;
    }

    /**
     * Checks the header information to assure that it is SAC format.
     *
     * @param dataHeader
     *            header for the data block read from the StoreData file.
     *
     * @throws Exception
     *             on error
     */
    protected void checkFormatSpecificHeaderInfo(String dataHeader) throws Exception {
        // A header shorter than 13 characters makes substring throw
        // StringIndexOutOfBoundsException, which leaves this method just as the format exception
        // would.
        String sacString = dataHeader.substring(STORE_DATA_POSITION, STORE_DATA_POSITION + STORE_DATA_FORMAT.length());
        if (!sacString.equals(STORE_DATA_FORMAT)) {
            throw new Exception("Improper SAC format type.");
        }
    }

    /**
     * Basically this will try to process the binary rdf and find the file name.
     * This is used as the basis of the SAC file name.
     *
     */
    protected void processBinaryRDF() {
        // The base processing runs first, because getFileName below depends on what it reads.
        super.processBinaryRDF();

        // A null or empty name, or any exception from getFileName, keeps the current output name,
        // so a failed lookup never stops the conversion.
        try {
            String fileName = getFileName();
            if (fileName != null && fileName.length() > 0) {
                setOutputFileName(fileName);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Create a new ToSacStation passing in the ComponentId that has all the
     * Station, Network and Channel information needed.
     *
     * @param componentId
     *            class containing all the Station, Network and Channel
     *            information
     * @return complete ToSacStation ready to be added to the vector.
     */
    protected ToSacStation createStation(ComponentId componentId) {
        return new ToSacStation(componentId, getStationPosition(), getTimeRange());
    }

    /**
     * Gets the output file name.
     *
     * @return the output file name.
     */
    public String getOutputFileName() {
        return m_outputFileName;
    }

    /**
     * Sets the output file name.
     *
     * @param outputFileName
     *            name of the output file.
     */
    public void setOutputFileName(String outputFileName) {
        m_outputFileName = outputFileName;
    }

    /**
     * Returns the position of the station, or a zero position if none is
     * available.
     *
     * @return the station position.
     */
    protected Position getStationPosition() {
        // The returned position is never null. Channels write its latitude and longitude straight
        // into the SAC stla and stlo fields, so a missing position becomes 0, 0, 0.
        Position position;

        try {
            position = super.getStationPosition();
            if (position == null) {
                position = new Position(0, 0, 0);
            }
        } catch (Exception e) {
            position = new Position(0, 0, 0);
        }

        return position;
    }

    public static void main(String args[]) {
        // Input and output are positional and both are required. With fewer than two arguments the
        // program exits with status 1 before any file is opened.
        if (args.length < 2) {
            printUsage();
            System.exit(1);
        }

        ToSac toSac = parseArguments(args);
        toSac.doConversion();
    }

    /**
     * Parse the command line arguments
     *
     * @param args
     *            list of arguments
     */
    protected static ToSac parseArguments(String[] args) {
        // The converter is built before the options are read, so x45ms has to be applied
        // afterwards through setMiniSeedFileOnly.
        ToSac toSac = new ToSac(args[0], args[1]);
        int countOptions = 0;

        for (int i = 2; i < args.length; i++) {
            String arg = args[i];

            int indexOfEqualSign = arg.indexOf("=");
            if (indexOfEqualSign != -1) {
                // A "key=value" argument whose key is not "log" is not counted. That makes the
                // check after the loop fail, so it still ends in usage and exit.
                if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase("log")) {
                    Log.setVerbosity(Log.parseVerbosity(arg.substring(indexOfEqualSign + 1)));
                    countOptions++;
                }
            } else if (arg.equals("x45ms")) {
                toSac.setMiniSeedFileOnly(true);
                countOptions++;
            } else {
                Log.error(ToSac.class, 1, "Unexpected option in the command line: " + arg);
                printUsage();
                System.exit(1);
            }
        }

        // Every argument after the first two must be a recognised option. For example, "in out
        // log=DEBUG foo=1" gives 4 - 1 = 3, so the program prints usage and exits.
        if (args.length - countOptions != 2) {
            printUsage();
            System.exit(1);
        }

        return toSac;
    }

    /**
     * Prints the usage string.
     */
    public static void printUsage() {
        System.out.println("Usage: [StoreData|MiniSeed]ToSac Input Output [options]");
        System.out.println("Input - File or directory to convert.");
        System.out.println("        For a directory it will convert all the files with the suffix .seed");
        System.out.println("Output - The output file name.");
        System.out.println("Options:");
        System.out.println("    log=[INFO|VERBOSE|DEBUG]");
        System.out.println("        Sets the log verbosity.");
    }
}
