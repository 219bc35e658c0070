package com.torbetro.still;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a capture time into an MP4's container: the creation and modification times of mvhd and
 * of every tkhd and mdhd, in place.
 */
final class Mp4Dates {
    /**
     * Seconds from 1904-01-01, the MP4 epoch, to 1970-01-01.
     */
    static final long EPOCH = 2082844800L;

    private Mp4Dates() {}

    static void write(File file, long millis) throws IOException {
        try (RandomAccessFile mp4 = new RandomAccessFile(file, "rw")) {
            boxes(mp4, 0, mp4.length(), millis / 1000 + EPOCH);
        }
    }

    static void boxes(RandomAccessFile mp4, long from, long to, long seconds) throws IOException {
        for (long at = from; at + 8 <= to; ) {
            mp4.seek(at);
            long size = mp4.readInt() & 0xffffffffL;
            String type = new String(new byte[]{mp4.readByte(), mp4.readByte(), mp4.readByte(), mp4.readByte()}, "ISO-8859-1");
            int header = 8;
            if (size == 1) { size = mp4.readLong(); header = 16; } else if (size == 0) size = to - at;
            if (size < header) throw new IOException("Broken MP4 box " + type);
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) boxes(mp4, at + header, at + size, seconds);
            else if (type.equals("mvhd") || type.equals("tkhd") || type.equals("mdhd")) {
                mp4.seek(at + header);
                // A version 1 box holds 64-bit times, version 0 32-bit ones, after the 4-byte
                // version and flags.
                boolean wide = mp4.readByte() == 1;
                mp4.seek(at + header + 4);
                for (int i = 0; i < 2; i++) if (wide) mp4.writeLong(seconds); else mp4.writeInt((int) seconds);
            }
            at += size;
        }
    }
}
