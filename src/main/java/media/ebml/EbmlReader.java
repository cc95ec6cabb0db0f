/*
 * Parser contract that reports elements to the EbmlListener passed to init.
 */
package media.ebml;

import java.io.IOException;

import com.google.android.exoplayer2.extractor.ExtractorInput;

interface EbmlReader {
    void init(EbmlListener eventHandler);

    void reset();

    boolean read(ExtractorInput input) throws IOException;
}
