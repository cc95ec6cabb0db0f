package media.ebml;

import com.google.android.exoplayer2.util.b0_2;

import java.io.IOException;

import t2.i_2;

final class EbmlHeaderSniffer {
    private final b0_2 scratch;
    private int bytesRead;

    public EbmlHeaderSniffer() {
        scratch = new b0_2(8);
    }

    /**
     * The leading zero bits of the first byte give the count of extra bytes, and the marker bit is
     * cleared. E.g. 0x42 0x86 gives one extra byte and 0x0286 = 646. A zero first byte returns
     * Long.MIN_VALUE.
     */
    private long readVarint(i_2 input) throws IOException {
        int firstByte;

        input.r(scratch.d(), 0, 1);
        firstByte = scratch.d()[0] & 255;
        if (firstByte == 0) {
            return Long.MIN_VALUE;
        }

        int mask = 128;
        int length = 0;
        while ((firstByte & mask) == 0) {
            mask >>= 1;
            length++;
        }

        firstByte &= ~mask;
        input.r(scratch.d(), 1, length);
        for (int i = 0; i < length; i++) {
            firstByte <<= 8;
            firstByte += scratch.d()[i + 1] & 255;
        }

        bytesRead += length + 1;

        return firstByte;
    }

    public boolean sniff(i_2 input) throws IOException {
        long fileLength = input.getLength();
        // Searches the first 1024 bytes, or the whole file when its known length is shorter.
        long headerSizeLimit = fileLength != -1L && fileLength <= 1024L ? fileLength : 1024L;
        byte[] buffer = this.scratch.d();
        int maxLength = (int) headerSizeLimit;

        input.r(buffer, 0, 4);
        long tag = this.scratch.F();
        bytesRead = 4;

        // Scan for the EBML header element ID (0x1A45DFA3).
        while (tag != 440786851L) {
            ++bytesRead;
            if (bytesRead == maxLength) {
                return false;
            }

            input.r(this.scratch.d(), 0, 1);
            // Shifts the next byte into the low end of tag to test the following offset.
            tag = tag << 8 & -256L | this.scratch.d()[0] & 255;
        }

        long dataSize = readVarint(input);
        long dataPosition = bytesRead;
        // The header needs a readable size and, when the file length is known, must end inside the
        // file.
        if (dataSize != Long.MIN_VALUE && (fileLength == -1L || dataPosition + dataSize < fileLength)) {

            long endPosition = dataPosition + dataSize;
            // Walks the header's children, reading ID and size and skipping content. It succeeds
            // only if the walk lands exactly on the header end.
            while (bytesRead < endPosition) {
                if (readVarint(input) == Long.MIN_VALUE) {
                    return false;
                }

                long len = readVarint(input);
                // A size that is negative or above Integer.MAX_VALUE is rejected, since the skip
                // takes an int.
                if (len < 0L || len > 2147483647L) {
                    return false;
                }

                if (len != 0L) {
                    int i = (int) len;
                    input.i(i);
                    bytesRead += i;
                }
            }

            return bytesRead == endPosition;
        } else {
            return false;
        }
    }
}
