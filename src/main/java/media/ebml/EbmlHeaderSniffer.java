/*
 * Decides whether an input starts with an EBML document, by peeking at bytes without consuming
 * them. sniff searches up to the first 1024 bytes, or the whole file if it is shorter, for the
 * header element ID and reads the header's size. It then walks each child as an ID varint and a
 * size varint, skipping the child's data. It succeeds only if the children end exactly at the
 * declared end of the header, with bytesRead tracking the peek offset throughout.
 */
package media.ebml;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

import com.google.android.exoplayer2.extractor.ExtractorInput;

final class EbmlHeaderSniffer {
    private final ParsableByteArray scratch;
    private int bytesRead;

    public EbmlHeaderSniffer() {
        scratch = new ParsableByteArray(8);
    }

    /**
     * The count of leading zero bits in the first byte says how many more bytes follow, and the
     * marker bit is cleared. For example, 0x42 0x86 has one leading zero, so the value is 0x02 <<
     * 8 | 0x86 = 0x0286. A zero first byte returns Long.MIN_VALUE as the invalid marker.
     */
    private long readVarint(ExtractorInput input) throws IOException {
        int value;

        input.peekFully(scratch.getData(), 0, 1);
        value = scratch.getData()[0] & 255;
        if (value == 0) {
            return Long.MIN_VALUE;
        }

        int mask = 128;
        int length = 0;
        while ((value & mask) == 0) {
            mask >>= 1;
            length++;
        }

        value &= ~mask;
        input.peekFully(scratch.getData(), 1, length);
        for (int i = 0; i < length; i++) {
            value <<= 8;
            value += scratch.getData()[i + 1] & 255;
        }

        bytesRead += length + 1;

        return value;
    }

    public boolean sniff(ExtractorInput input) throws IOException {
        long fileLength = input.getLength();
        long headerSizeLimit = fileLength != -1L && fileLength <= 1024L ? fileLength : 1024L;
        byte[] buffer = this.scratch.getData();
        int maxLength = (int) headerSizeLimit;

        input.peekFully(buffer, 0, 4);
        long tag = this.scratch.readUnsignedInt();
        bytesRead = 4;

        // Scan for the EBML header element ID (0x1A45DFA3).
        while (tag != 440786851L) {
            ++bytesRead;
            if (bytesRead == maxLength) {
                return false;
            }

            input.peekFully(this.scratch.getData(), 0, 1);
            // Slides the four-byte window forward by one byte, keeping the low three bytes and
            // appending the new one.
            tag = tag << 8 & 0xFFFFFF00L | this.scratch.getData()[0] & 255;
        }

        long dataSize = readVarint(input);
        long dataPosition = bytesRead;
        if (dataSize != Long.MIN_VALUE && (fileLength == -1L || dataPosition + dataSize < fileLength)) {

            long endPosition = dataPosition + dataSize;
            while (bytesRead < endPosition) {
                if (readVarint(input) == Long.MIN_VALUE) {
                    return false;
                }

                long len = readVarint(input);
                // Rejects the input rather than let the int cast below overflow.
                if (len < 0L || len > Integer.MAX_VALUE) {
                    return false;
                }

                if (len != 0L) {
                    int i = (int) len;
                    input.advancePeekPosition(i);
                    bytesRead += i;
                }
            }

            return bytesRead == endPosition;
        } else {
            return false;
        }
    }
}
