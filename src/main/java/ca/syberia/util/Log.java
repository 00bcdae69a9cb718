package ca.syberia.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the program's messages to the console, and to a log file when one is open. Errors always
 * show; the other levels show when the verbosity is at least their own.
 *
 */
public class Log {
    /**
     * The verbosities, from the least to the most talkative.
     */
    public enum Verbosity {
        INFO, VERBOSE, DEBUG
    }

    private static final String INDENT = "  ";

    private static Verbosity m_verbosity = Verbosity.INFO;

    private static PrintWriter m_logFile = null;

    /**
     * Reads a verbosity name, ignoring case. An unknown name is reported as an error and the
     * current verbosity is returned.
     *
     * @param verbosity
     *            name of the verbosity.
     *
     * @return the verbosity named.
     */
    public static Verbosity parseVerbosity(String verbosity) {
        for (Verbosity value : Verbosity.values()) {
            if (value.name().equalsIgnoreCase(verbosity)) {
                return value;
            }
        }
        error(Log.class, 0, "Unknown log verbosity: " + verbosity + ", keeping " + m_verbosity);

        return m_verbosity;
    }

    /**
     * Sets the verbosity.
     *
     * @param verbosity
     *            the most talkative level to show.
     */
    public static void setVerbosity(Verbosity verbosity) {
        m_verbosity = verbosity;
    }

    /**
     * Opens the log file, which then receives every message shown.
     *
     * @param fileName
     *            name of the log file.
     *
     * @exception IOException
     *                when the file can't be written.
     */
    public static void openLogFile(String fileName) throws IOException {
        closeLogFile();
        m_logFile = new PrintWriter(new FileWriter(fileName));
    }

    /**
     * Closes the log file, if one is open.
     */
    public static void closeLogFile() {
        if (m_logFile != null) {
            m_logFile.close();
            m_logFile = null;
        }
    }

    /**
     * Logs an error. Errors always show.
     *
     * @param source
     *            object or class that reports.
     * @param indent
     *            depth of the message.
     * @param message
     *            text of the message.
     */
    public static void error(Object source, int indent, String message) {
        write("ERROR", source, indent, message);
    }

    /**
     * Logs a message at INFO verbosity.
     *
     * @param source
     *            object or class that reports.
     * @param indent
     *            depth of the message.
     * @param message
     *            text of the message.
     */
    public static void info(Object source, int indent, String message) {
        log(Verbosity.INFO, source, indent, message);
    }

    /**
     * Logs a message at VERBOSE verbosity.
     *
     * @param source
     *            object or class that reports.
     * @param indent
     *            depth of the message.
     * @param message
     *            text of the message.
     */
    public static void verbose(Object source, int indent, String message) {
        log(Verbosity.VERBOSE, source, indent, message);
    }

    /**
     * Logs a message at DEBUG verbosity.
     *
     * @param source
     *            object or class that reports.
     * @param indent
     *            depth of the message.
     * @param message
     *            text of the message.
     */
    public static void debug(Object source, int indent, String message) {
        log(Verbosity.DEBUG, source, indent, message);
    }

    /**
     * Writes the message when the verbosity shows its level.
     */
    private static void log(Verbosity level, Object source, int indent, String message) {
        if (level.compareTo(m_verbosity) <= 0) {
            write(level.name(), source, indent, message);
        }
    }

    /**
     * Writes one line to the console and to the log file.
     */
    private static void write(String level, Object source, int indent, String message) {
        Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
        String line = level + " " + sourceClass.getSimpleName() + ": " + INDENT.repeat(Math.max(indent, 0)) + message;

        if (level.equals("ERROR")) {
            System.err.println(line);
        } else {
            System.out.println(line);
        }
        if (m_logFile != null) {
            m_logFile.println(line);
            m_logFile.flush();
        }
    }
}
