/*
 * Reads a stream to its end into a byte array, or copies it into another stream in 64 KiB chunks;
 * neither method closes either stream, so callers own them.
 */
package com.torbetro.still;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by opening, saving, publishing and update checks.
 */
final class IO {
    private IO() {}

    /**
     * An empty input gives an empty array.
     */
    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }
}
