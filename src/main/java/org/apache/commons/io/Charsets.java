/*
 * An unknown charset name makes Charset.forName throw an unchecked exception rather than fall
 * back, so only null selects the default.
 */
package org.apache.commons.io;

import java.nio.charset.Charset;

// Charset helpers for IOUtils: a null name or charset stands for the platform default.
public class Charsets {
    public static Charset toCharset(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    public static Charset toCharset(String charsetName) {
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }
}
