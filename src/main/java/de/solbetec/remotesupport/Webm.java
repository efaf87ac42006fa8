/*
 * Writes WebM in EBML by hand. header gives the fixed start of the stream for one frame size.
 * frame wraps each encoded VP8 frame in its own cluster with an absolute time in milliseconds.
 * Both build nested elements: uint, text and element each return a complete element, concat joins
 * siblings, and write emits id, size and body. Because every size takes eight bytes, each
 * element's header is its id plus eight bytes.
 */
package de.solbetec.remotesupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A live WebM stream: a header with a Segment of unknown size, then one Cluster per VP8 frame, so
 * a reader can start at the header and play the clusters as they arrive.
 */
final class Webm {
    private Webm() {}

    static byte[] header(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x1A45DFA3, concat(
                uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                text(0x4282, "webm"), uint(0x4287, 2), uint(0x4285, 2)));
        // The Segment's size is unknown (all ones) because the stream has no end yet.
        id(out, 0x18538067);
        out.write(0x01);
        for (int i = 0; i < 7; i++) out.write(0xFF);
        // Timecodes in milliseconds.
        write(out, 0x1549A966, concat(uint(0x2AD7B1, 1_000_000),
                text(0x4D80, "RemoteSupport"), text(0x5741, "RemoteSupport")));
        write(out, 0x1654AE6B, element(0xAE, concat(
                uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1), text(0x86, "V_VP8"),
                element(0xE0, concat(uint(0xB0, width), uint(0xBA, height))))));
        return out.toByteArray();
    }

    /** A Cluster at timeMs holding one SimpleBlock of track 1. */
    static byte[] frame(byte[] data, long timeMs, boolean keyFrame) {
        byte[] block = new byte[4 + data.length];
        // Track number 1 as a one-byte vint, relative timecode 0, key frame flag.
        block[0] = (byte) 0x81;
        // 0x80 in the flags byte marks a key frame; 0 marks a frame that needs earlier ones.
        block[3] = (byte) (keyFrame ? 0x80 : 0);
        System.arraycopy(data, 0, block, 4, data.length);
        // The block's relative time is 0, so the frame plays at the cluster's time: a frame at 40
        // ms gets a cluster time of 40.
        return element(0x1F43B675, concat(uint(0xE7, timeMs), element(0xA3, block)));
    }

    private static byte[] uint(int id, long value) {
        // Uses the fewest big-endian bytes that hold the value, at least one: 1_000_000 takes
        // three (0F 42 40), 720 takes two, and 0 takes one.
        int bytes = 1;
        while (bytes < 8 && value >>> (bytes * 8) != 0) bytes++;
        byte[] body = new byte[bytes];
        for (int i = 0; i < bytes; i++) body[i] = (byte) (value >>> ((bytes - 1 - i) * 8));
        return element(id, body);
    }

    private static byte[] text(int id, String value) {
        return element(id, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] element(int id, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, id, body);
        return out.toByteArray();
    }

    /** The id keeps its marker bits; the size is always an eight-byte vint. */
    private static void write(ByteArrayOutputStream out, int id, byte[] body) {
        id(out, id);
        out.write(0x01);
        // The 0x01 marks an eight-byte size with 56 value bits: a 5-byte body gets 01 00 00 00 00
        // 00 00 05.
        for (int i = 6; i >= 0; i--) out.write((int) ((long) body.length >>> (i * 8)));
        out.write(body, 0, body.length);
    }

    private static void id(ByteArrayOutputStream out, int id) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Skips only the leading zero bytes: 0xAE writes one byte, 0x4286 two and 0x1A45DFA3
            // four. A zero byte after the first non-zero one is still written.
            if (id >>> shift != 0) out.write(id >>> shift);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
