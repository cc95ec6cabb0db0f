package media.ebml;

import java.io.IOException;

import t2.i_2;

/**
 * Reads EBML elements from an input and reports them to the listener given to init.
 */
interface EbmlReader {
    void init(EbmlListener eventHandler);

    void reset();

    boolean read(i_2 input) throws IOException;
}
