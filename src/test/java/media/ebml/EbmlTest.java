/*
 * Checks EbmlHeaderSniffer and VarintReader on hand-built byte arrays, each wrapped by input() as
 * a DefaultExtractorInput that starts at position 0. The varint test reuses one reader and one
 * input, so each readVarint starts where the last one stopped and the expected values depend on
 * the call order.
 */
package media.ebml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EbmlTest {
    private static ExtractorInput input(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so bytes from 0x80 to 0xFF can be written
            // unsigned; for example, 0xDF becomes -33.
            data[i] = (byte) bytes[i];
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // in::read fits ExoPlayer's DataReader, and ByteArrayInputStream's -1 at the end matches
        // C.RESULT_END_OF_INPUT, so a read past the data ends the input.
        return new DefaultExtractorInput(in::read, 0, data.length);
    }

    /** EBML header (version 1, DocType "webm") followed by the Segment ID. */
    private static final int[] WEBM_HEAD = {0x1A, 0x45, 0xDF, 0xA3, 0x8B,
            0x42, 0x86, 0x81, 0x01,
            0x42, 0x82, 0x84, 'w', 'e', 'b', 'm',
            0x18, 0x53, 0x80, 0x67};

    @Test
    public void sniffTellsWebmFromMp3() throws Exception {
        assertTrue(new EbmlHeaderSniffer().sniff(input(WEBM_HEAD)));
        // An MP3 head: ID3 tag header, then an MPEG frame header.
        assertFalse(new EbmlHeaderSniffer().sniff(input('I', 'D', '3', 3, 0, 0, 0, 0, 0, 0,
                0xFF, 0xFB, 0x90, 0x64, 0, 0, 0, 0, 0, 0, 0, 0)));
    }

    @Test
    public void sniffFindsHeaderAfterLeadingBytesAndRejectsTruncatedOne() throws Exception {
        // A new int array starts as zeros, so the header follows three zero bytes that the sniffer
        // has to search past.
        int[] shifted = new int[WEBM_HEAD.length + 3];
        System.arraycopy(WEBM_HEAD, 0, shifted, 3, WEBM_HEAD.length);
        assertTrue(new EbmlHeaderSniffer().sniff(input(shifted)));
        // The header's size runs past the end of the data.
        int[] cut = java.util.Arrays.copyOf(WEBM_HEAD, 14);
        // The size byte 0x8B encodes 11 content bytes, so the header needs 4 + 1 + 11 = 16 bytes,
        // but only 14 are kept.
        assertFalse(new EbmlHeaderSniffer().sniff(input(cut)));
    }

    @Test
    public void varintReaderDecodesKnownBytes() throws Exception {
        // 0x40 is the length marker of a two-byte varint: removing it leaves 0x0002 = 2, and
        // keeping it gives 0x4002 = 16386.
        assertEquals(2L, VarintReader.decode(new byte[]{0x40, 0x02}, 2, true));
        assertEquals(16386L, VarintReader.decode(new byte[]{0x40, 0x02}, 2, false));
        assertEquals(-1, VarintReader.lengthFromMask(0));

        VarintReader reader = new VarintReader();
        ExtractorInput in = input(0x42, 0x86, 0x81, 0x10, 0x00, 0x00, 0x01);
        // This reads 0x42 0x86 with the marker removed: 0x4286 - 0x4000 = 0x286.
        assertEquals(0x286L, reader.readVarint(in, false, true, 8));
        assertEquals(2, reader.getVarintLength());
        // The next byte, 0x81, is a whole one-byte varint: 0x81 - 0x80 = 1.
        assertEquals(1L, reader.readVarint(in, false, true, 8));
        // A four-byte varint is longer than allowed.
        assertEquals(-2L, reader.readVarint(in, false, true, 2));
        // The test expects -1 from an empty input when the second argument is true.
        assertEquals(-1L, reader.readVarint(input(), true, true, 8));
    }
}
