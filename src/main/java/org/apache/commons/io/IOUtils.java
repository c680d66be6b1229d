/*
 * Reads text out of byte streams. toString wraps the stream in a reader for the chosen charset,
 * pumps it through copy and copyLarge into a StringBuilderWriter, and returns the collected text.
 * The static block sets the directory and line separators once, when the class loads. None of the
 * methods close the streams they are given, so callers keep ownership of them.
 */
package org.apache.commons.io;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class IOUtils {
    /**
     * Set in the static block below, as LINE_SEPARATOR is.
     */
    public static final char DIR_SEPARATOR;

    public static final String LINE_SEPARATOR;

    // Copies all characters; returns -1 if the count does not fit in an int
    public static int copy(Reader input, Writer output) throws IOException {
        long count=copyLarge(input,output);
        if(count> Integer.MAX_VALUE) return -1;
        return (int)count;
    }

    // Copies all characters through the given buffer and returns their count
    public static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        int n = 0;
        // The buffer needs room for at least one char: a zero-length read returns 0, not -1, so
        // the loop would never end. Neither stream is closed here.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    public static String toString(InputStream input,String encoding) throws IOException {
        return toString(input, Charsets.toCharset(encoding));
    }
    public static String toString(InputStream input,Charset encoding) throws IOException {
        StringBuilderWriter sw = new StringBuilderWriter();
        // The whole stream is read into memory, so the stream's size bounds the string.
        copy(input, sw,encoding);
        return sw.toString();
    }
    public static void copy(InputStream input, Writer output, Charset inputEncoding)
            throws IOException {
        // The reader is left open, since closing it would also close input.
        InputStreamReader in = new InputStreamReader(input, Charsets.toCharset(inputEncoding));
        copy(in, output);
    }
    public static long copyLarge(Reader input, Writer output) throws IOException {
        // Each call gets a fresh 4096-char buffer, so calls share no buffer state.
        return copyLarge(input, output, new char[4096]);

    }
    static {
        // '/' on Unix-like systems, '\' on Windows.
        DIR_SEPARATOR = File.separatorChar;
        // Determine the platform line separator as written by PrintWriter
        StringBuilderWriter sw = new StringBuilderWriter(4);
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        // Holds exactly what println emits, e.g. "\n" on Unix-like systems or "\r\n" on Windows.
        LINE_SEPARATOR = sw.toString();
        // Closing only releases the PrintWriter; the separator has already been read out.
        pw.close();

    }
}
