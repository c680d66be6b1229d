package org.apache.commons.a;

import java.nio.charset.Charset;

// Charset helpers for b: a null name or charset stands for the platform default.
public class a_2 {
    public static Charset a(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    public static Charset a(String charsetName) {
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }
}
