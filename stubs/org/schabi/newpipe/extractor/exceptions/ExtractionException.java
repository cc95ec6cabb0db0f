// Stands in for NewPipe Extractor's ExtractionException.
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) { super(message); }
    public ExtractionException(Throwable cause) { super(cause); }
}
