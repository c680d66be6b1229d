/*
 * Collects written characters in memory for IOUtils.toString. flush and close do nothing, so the
 * text can still be read after close, and writing after close still appends.
 */
package org.apache.commons.io.output;

import java.io.Writer;

// A Writer that collects its characters in a StringBuilder; toString gives them back.
public class StringBuilderWriter extends Writer {
    private final StringBuilder builder;

    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public void write(char[] value, int offset, int length) {
        builder.append(value, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
