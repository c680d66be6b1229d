package org.apache.commons.a.a;

import java.io.Writer;

// A Writer that collects its characters in a StringBuilder; toString gives them back.
public class a_2 extends Writer {
    private final StringBuilder a;

    public a_2() {
        a = new StringBuilder();
    }

    public a_2(int capacity) {
        a = new StringBuilder(capacity);
    }

    @Override
    public void write(char[] value, int offset, int length) {
        a.append(value, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
