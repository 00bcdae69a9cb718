package ca.syberia.dataConverter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an output file of a data format: big-endian numbers and fixed-width ASCII strings.
 *
 */
public class DataConverterOutputStream extends DataOutputStream {
    /**
     * Constructor. Creates or replaces the file.
     *
     * @param fileName
     *            name of the file to write.
     *
     * @exception IOException
     *                when the file can't be created.
     */
    public DataConverterOutputStream(String fileName) throws IOException {
        super(new BufferedOutputStream(new FileOutputStream(fileName)));
    }

    /**
     * Writes a string as ASCII in exactly the given number of characters, padded with spaces or
     * cut.
     *
     * @param value
     *            string to write.
     * @param length
     *            number of characters written.
     *
     * @exception IOException
     *                on write error.
     */
    public void writeString(String value, int length) throws IOException {
        StringBuilder text = new StringBuilder(value);
        while (text.length() < length) {
            text.append(' ');
        }
        writeBytes(text.substring(0, length));
    }
}
