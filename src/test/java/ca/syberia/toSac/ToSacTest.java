/*
 * Exercises ToSac end to end: each test writes StoreData or miniSEED input into a temporary
 * folder, runs the same argument parsing and conversion as main (or the list constructor), then
 * reads the SAC output back and checks header fields and samples. Input records come from record,
 * which builds 512 byte big-endian INT32 records with the SeisFile classes, and storeData, which
 * puts a text header line and a binary block before them. readSac, assertStart, text and data read
 * big-endian SAC fields by byte offset. Log verbosity and the ToSac.log file in the working
 * directory are static state shared across tests, so a test that raises verbosity must reset it.
 */
package ca.syberia.toSac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.util.Log;

import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of ToSac as main joins it, on StoreData and miniSEED files made here, and reads
 * the SAC files back.
 *
 */
public class ToSacTest {
    /** 2026-08-01 (day 213) 12:30:15.250 UTC in nanoseconds. */
    private static final long START = Instant.parse("2026-08-01T12:30:15.250Z").toEpochMilli() * 1000000L;

    /**
     * One second in nanoseconds, the unit of START and of the ranges passed to storeData.
     */
    private static final long SECOND = 1000000000L;

    /**
     * Gives each test a fresh folder that is deleted afterwards, so output names like "out" never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void convertsStoreDataFileClippedToTheRequestedRange() throws Exception {
        // Values follow position: sample k of the 10 sps stream lies k/10 s after START, which
        // makes the clipped slice easy to check.
        int[] samples = ramp(0, 100);
        String rdfName = new File(m_folder.getRoot(), "quake").getPath();
        // The range runs from 1 s to 8 s after START; the records cover 0 to 4.9 s and 5 to 9.9 s,
        // so both are clipped.
        File input = storeData("StoreData SAC", rdfName, START + SECOND, START + 8 * SECOND,
                record("STA1", "HHZ", START, 10, Arrays.copyOfRange(samples, 0, 50)),
                record("STA1", "HHZ", START + 5 * SECOND, 10, Arrays.copyOfRange(samples, 50, 100)));

        convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath());

        // With no flags the SAC file is written under the name stored in the StoreData block, and
        // nothing under the output name.
        assertFalse(new File(m_folder.getRoot(), "out").exists());
        ByteBuffer sac = readSac(new File(rdfName), 70);
        // A delta of 0.1 s follows from the 10 sps rate.
        assertEquals(0.1f, sac.getFloat(0), 1e-7f);
        // START falls at second 15.250, so the clipped start 1 s later is 16.250.
        assertStart(sac, 16, 250);
        assertEquals(45.5f, sac.getFloat(124), 0f); // stla
        assertEquals(-73.25f, sac.getFloat(128), 0f); // stlo
        assertEquals("STA1    ", text(sac, 440));
        assertEquals("HHZ     ", text(sac, 600)); // kcmpnm
        assertEquals("XX      ", text(sac, 608)); // knetwk
        // Clip trace: 1 s at 10 sps is sample 10 and 8 s is sample 80, exclusive, giving the 70
        // samples that readSac checks.
        assertArrayEquals(Arrays.copyOfRange(samples, 10, 80), data(sac));
    }

    @Test
    public void convertsMiniSeedOfThreeChannelsAndDeletesTheTempFiles() throws Exception {
        // The third record is HHZ too, at location code 10: bytes 13 and 14 of the fixed header.
        byte[] located = record("STA2", "HHZ", START, 10, ramp(900, 30));
        located[13] = '1';
        located[14] = '0';
        File input = file("three.mseed", record("STA2", "HHZ", START, 10, ramp(0, 30)), record("STA2", "HHN", START, 10, ramp(500, 30)), located);

        convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath(), "x45ms");

        // With "x45ms", names are built from the output prefix, START's day of year and time, the
        // station and the channel.
        ByteBuffer z = readSac(new File(m_folder.getRoot(), "out_2026-213_12-30-15.250_STA2.HHZ.sac"), 30);
        ByteBuffer n = readSac(new File(m_folder.getRoot(), "out_2026-213_12-30-15.250_STA2.HHN.sac"), 30);
        // miniSEED input carries no coordinates, so latitude and longitude stay 0.
        assertEquals(0f, z.getFloat(124), 0f);
        assertEquals(0f, z.getFloat(128), 0f);
        assertArrayEquals(ramp(0, 30), data(z));
        assertArrayEquals(ramp(500, 30), data(n));
        // The location code goes into the name between station and channel, which keeps this file
        // apart from the plain HHZ one.
        assertArrayEquals(ramp(900, 30), data(readSac(new File(m_folder.getRoot(), "out_2026-213_12-30-15.250_STA2.10.HHZ.sac"), 30)));
        // Temp files are made in the system temp directory with the station in their names, so
        // none with STA2 should remain once the conversion ends.
        String[] tempFiles = new File(System.getProperty("java.io.tmpdir")).list((directory, name) -> name.contains("STA2"));
        assertEquals(0, tempFiles.length);
    }

    @Test
    public void namesEachSegmentOfOneChannel() throws Exception {
        // The second record starts 3 s after the first ends, and the third overlaps the second.
        File input = file("gap.mseed", record("STA3", "HHZ", START, 10, ramp(0, 20)), record("STA3", "HHZ", START + 5 * SECOND, 10, ramp(20, 20)),
                record("STA3", "HHZ", START + 6 * SECOND, 10, ramp(30, 20)));

        // The records cover 0 to 2 s, 5 to 7 s and 6 to 8 s after START.
        convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath(), "x45ms");

        // The 3 s gap ends the first segment, which is written under the plain output name.
        assertArrayEquals(ramp(0, 20), data(readSac(new File(m_folder.getRoot(), "out"), 20)));
        // The third record repeats values 30 to 39 for 6 to 7 s; the result holds 20 to 49 once
        // each, 30 samples in all.
        ByteBuffer second = readSac(new File(m_folder.getRoot(), "out.1"), 30);
        // The second segment starts 5 s after START, at second 20.250.
        assertStart(second, 20, 250);
        assertArrayEquals(ramp(20, 30), data(second));
        // The overlap does not open a third segment.
        assertFalse(new File(m_folder.getRoot(), "out.2").exists());
    }

    @Test
    public void convertsAllSeedFilesOfADirectoryTogether() throws Exception {
        // The later data comes first in name order; the other file is not read.
        file("a.seed", record("STA4", "HHZ", START + 2 * SECOND, 10, ramp(20, 20)));
        file("b.seed", record("STA4", "HHZ", START, 10, ramp(0, 20)));
        file("notes.txt", record("STA4", "HHE", START, 10, ramp(0, 20)));

        convert(m_folder.getRoot().getPath(), new File(m_folder.getRoot(), "out").getPath(), "x45ms");

        // b.seed covers 0 to 2 s and a.seed starts at 2 s, so both join into one 40 sample segment
        // whatever order the files are read in.
        assertArrayEquals(ramp(0, 40), data(readSac(new File(m_folder.getRoot(), "out"), 40)));
        assertFalse(new File(m_folder.getRoot(), "out.1").exists());
    }

    @Test
    public void libraryCallConvertsAListOfFiles() throws Exception {
        String rdfName = new File(m_folder.getRoot(), "library").getPath();
        // The 100 s range is longer than the 4 s of data, so nothing is clipped.
        File input = storeData("StoreData SAC", rdfName, START, START + 100 * SECOND, record("STA5", "BHZ", START, 10, ramp(7, 40)));

        // Builds the converter from a file list instead of from arguments.
        new ToSac(Arrays.asList(input), false).doConversion();

        assertArrayEquals(ramp(7, 40), data(readSac(new File(rdfName), 40)));
    }

    @Test
    public void logsVersionAndDebugLinesToTheLogFile() throws Exception {
        File input = file("log.mseed", record("STA6", "HHZ", START, 10, ramp(0, 10)));
        try {
            // Verbosity is static in Log, so the finally block restores INFO for later tests even
            // if the conversion throws.
            convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath(), "x45ms", "log=debug");
        } finally {
            Log.setVerbosity(Log.Verbosity.INFO);
        }

        // The log file is written to the working directory, not to the temporary folder.
        String log = new String(Files.readAllBytes(new File("ToSac.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("ToSac version 1.0"));
        assertTrue(log, log.contains("Writing 10 samples to"));
        // An unknown name logs an error and returns the current verbosity, which is INFO after the
        // reset.
        assertEquals(Log.Verbosity.INFO, Log.parseVerbosity("loud"));
    }

    @Test
    public void segmentSpanningTwoTempFilesKeepsAllSamples() throws Exception {
        // At 0.1 samples per second a 30 minute temp file holds 180 samples.
        File input = file("long.mseed", record("STA7", "LHZ", START, 0.1, ramp(0, 100)), record("STA7", "LHZ", START + 1000 * SECOND, 0.1, ramp(100, 100)));

        // 100 samples at 0.1 sps last 1000 s, so the second record follows with no gap and the 200
        // samples span 2000 s.
        convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath(), "x45ms");

        assertArrayEquals(ramp(0, 200), data(readSac(new File(m_folder.getRoot(), "out"), 200)));
    }

    @Test
    public void wrongDataHeaderWritesNoSacFile() throws Exception {
        String rdfName = new File(m_folder.getRoot(), "segy").getPath();
        // Same layout as a SAC StoreData file but with a SEGY header line.
        File input = storeData("StoreData SEGY", rdfName, START, START + 100 * SECOND, record("STA8", "HHZ", START, 10, ramp(0, 10)));

        convert(input.getPath(), new File(m_folder.getRoot(), "out").getPath());

        // Neither the stored name nor the output name gets a file.
        assertFalse(new File(rdfName).exists());
        assertFalse(new File(m_folder.getRoot(), "out").exists());
        String log = new String(Files.readAllBytes(new File("ToSac.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Improper SAC format type."));
    }

    /**
     * Runs the conversion as main does.
     */
    private static void convert(String... args) {
        // Arguments are the input path, the output prefix and any flags, as a command line would
        // give them.
        ToSac.parseArguments(args).doConversion();
    }

    /**
     * Makes count samples from first up, with a sign change so both signs are written.
     */
    private static int[] ramp(int first, int count) {
        // For first 0 the values are -70, -67 and so on, turning positive at i = 24 with value 2.
        return IntStream.range(first, first + count).map(i -> i * 3 - 70).toArray();
    }

    /**
     * Builds a 512 byte miniSEED record of network XX with INT32 samples.
     */
    private static byte[] record(String station, String channel, long startNanos, double rate, int[] samples) throws Exception {
        // Sequence number 1 and quality 'D'.
        DataHeader header = new DataHeader(1, 'D', false);
        header.setNetworkCode("XX");
        header.setStationIdentifier(station);
        header.setLocationIdentifier("");
        header.setChannelIdentifier(channel);
        // Instant.ofEpochSecond normalises the nanosecond count into seconds and a nano
        // adjustment.
        header.setStartBtime(new Btime(Instant.ofEpochSecond(0, startNanos)));
        header.setSampleRate(rate);
        // Cast to short; the counts used here are at most 100.
        header.setNumSamples((short) samples.length);
        DataRecord record = new DataRecord(header);
        Blockette1000 blockette = new Blockette1000();
        // Encoding 3 is 32-bit integers in SEED; the record length is a power of two exponent, 2^9
        // = 512 bytes.
        blockette.setEncodingFormat((byte) 3);
        blockette.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
        blockette.setDataRecordLength((byte) 9);
        record.addBlockette(blockette);
        // ByteBuffer is big-endian by default, which matches the word order set in the blockette.
        ByteBuffer data = ByteBuffer.allocate(samples.length * 4);
        data.asIntBuffer().put(samples);
        record.setData(data.array());

        return record.toByteArray();
    }

    /**
     * Writes a StoreData file: the data header line, the binary RDF and the records.
     */
    private File storeData(String dataHeader, String rdfName, long start, long end, byte[]... records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes keeps only the low byte of each char, so the header line is ASCII.
        out.writeBytes(dataHeader + "\n");
        // writeUTF writes a two byte length and then the name; latitude, longitude, a third double
        // and the start and end in nanoseconds follow.
        out.writeUTF(rdfName);
        out.writeDouble(45.5);
        out.writeDouble(-73.25);
        out.writeDouble(120);
        out.writeLong(start);
        out.writeLong(end);
        for (byte[] record : records) {
            // Records follow the block directly, with no padding.
            out.write(record);
        }

        return file("input.storeData", bytes.toByteArray());
    }

    /**
     * Writes the given byte arrays into one file of the folder.
     */
    private File file(String name, byte[]... parts) throws Exception {
        File file = new File(m_folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    /**
     * Reads a SAC file, checking its npts and that its length is the 632 byte header and npts data
     * words.
     */
    private static ByteBuffer readSac(File file, int npts) throws Exception {
        // wrap gives big-endian order, the order in which these checks read SAC words.
        ByteBuffer sac = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // npts is header word 79, at byte 316.
        assertEquals(npts, sac.getInt(316));
        assertEquals(632 + 4 * npts, sac.capacity());
        return sac;
    }

    /**
     * Checks the start time fields: day 213 of 2026 at 12:30.
     */
    private static void assertStart(ByteBuffer sac, int second, int millisecond) {
        // Words 70 to 75, bytes 280 to 300, hold year, day of year, hour, minute, second and
        // millisecond.
        assertArrayEquals(new int[] { 2026, 213, 12, 30, second, millisecond },
                IntStream.range(0, 6).map(i -> sac.getInt(280 + 4 * i)).toArray());
    }

    private static String text(ByteBuffer sac, int offset) {
        // SAC character fields are 8 bytes, space padded as the asserted values show.
        return new String(sac.array(), offset, 8, StandardCharsets.US_ASCII);
    }

    /**
     * Reads the data words that follow the header as ints.
     */
    private static int[] data(ByteBuffer sac) {
        // Samples are stored as floats; the small integers used here convert back exactly.
        return IntStream.range(0, sac.getInt(316)).map(i -> (int) sac.getFloat(632 + 4 * i)).toArray();
    }
}
