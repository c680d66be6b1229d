package org.apache.commons.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class b {
    public static final char a;

    public static final String b;

    // Copies all characters; returns -1 if the count does not fit in an int
    public static int a(Reader input, Writer output) throws IOException {
        long count=b(input,output);
        if(count> Integer.MAX_VALUE) return -1;
        return (int)count;
    }

    // Copies all characters through the given buffer and returns their count
    public static long a(Reader input, Writer output, char[] buffer) throws IOException {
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
    public static String a(InputStream input,String encoding) throws IOException {
        return a(input, a_2.a(encoding));
    }
    public static String a(InputStream input,Charset encoding) throws IOException {
        org.apache.commons.a.a.a_2 sw = new org.apache.commons.a.a.a_2();
        a(input, sw,encoding);
        return sw.toString();
    }
    public static void a(InputStream input, Writer output, Charset inputEncoding)
            throws IOException {
        InputStreamReader in = new InputStreamReader(input, a_2.a(inputEncoding));
        a(in, output);
    }
    public static long b(Reader input, Writer output) throws IOException {
        // Each call gets a fresh 4096-char buffer, so calls share no buffer state.
        return a(input, output, new char[4096]);

    }
    static {
        // '/' on Unix-like systems, '\' on Windows.
        a = File.separatorChar;
        // Determine the platform line separator as written by PrintWriter
        org.apache.commons.a.a.a_2 sw = new org.apache.commons.a.a.a_2(4);
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        // Holds exactly what println emits, e.g. "\n" on Unix-like systems or "\r\n" on Windows.
        b = sw.toString();
        pw.close();

    }
}
