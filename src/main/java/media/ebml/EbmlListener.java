/*
 * Callback interface that an EBML reader drives. getElementType and isLevel1Element let the reader
 * classify IDs, the other methods receive parsed values, and master elements are bracketed by
 * start and end calls.
 */
package media.ebml;

import com.google.android.exoplayer2.ParserException;

import java.io.IOException;

import com.google.android.exoplayer2.extractor.ExtractorInput;

public interface EbmlListener {
    int getElementType(int id);

    boolean isLevel1Element(int id);

    void startMasterElement(int id, long contentPosition, long contentSize) throws ParserException;

    void endMasterElement(int id) throws ParserException;

    void binaryElement(int id, int contentSize, ExtractorInput input) throws IOException;

    void floatElement(int id, double value) throws ParserException;

    void stringElement(int id, String value) throws ParserException;

    void unsignedIntElement(int id, long value) throws ParserException;
}
