/*
 * Reads EBML variable-length integers, where the first set bit of the first byte gives a total
 * length of one to eight bytes. state records that the first byte has already been consumed. If
 * reading the remaining bytes throws, a retried call therefore continues from the stored first
 * byte instead of reading a new one.
 */
package media.ebml;

import java.io.IOException;

import com.google.android.exoplayer2.extractor.ExtractorInput;

final class VarintReader {
    private static final long[] masks = new long[]{128L, 64L, 32L, 16L, 8L, 4L, 2L, 1L};
    private final byte[] buffer;
    private int state;
    private int varintLength;

    public VarintReader() {
        this.buffer = new byte[8];
    }

    /**
     * removeMask clears the length marker, so one byte 0x81 decodes to 0x01, or to 0x81 when the
     * mask is kept.
     */
    public static long decode(byte[] bytes, int length, boolean removeMask) {
        long value = bytes[0] & 255L;
        if (removeMask) {
            value &= ~masks[length - 1];
        }

        for (int i = 1; i < length; ++i) {
            value <<= 8;
            value |= bytes[i] & 255L;
        }

        return value;
    }

    /**
     * Returns -1 only for a zero byte, because then no mask bit matches.
     */
    public static int lengthFromMask(int mask) {
        for (int i = 0; i < masks.length; ++i) {
            if ((masks[i] & mask) != 0L) {
                return i + 1;
            }
        }

        return -1;
    }

    public int getVarintLength() {
        return varintLength;
    }

    public long readVarint(ExtractorInput input, boolean canEOF, boolean removeMask, int maxLength) throws IOException {
        if (state == 0) {
            if (!input.readFully(this.buffer, 0, 1, canEOF)) {
                return -1L;
            }

            varintLength = lengthFromMask(buffer[0] & 255);

            if (varintLength == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }

            state = 1;
        }

        // Returns -2 and resets state, but the first byte stays consumed.
        if (varintLength > maxLength) {
            state = 0;

            return -2L;
        }

        if (varintLength != 1) {
            input.readFully(buffer, 1, varintLength - 1);
        }

        state = 0;

        return decode(buffer, varintLength, removeMask);
    }

    public void reset() {
        state = 0;
        varintLength = 0;
    }
}
