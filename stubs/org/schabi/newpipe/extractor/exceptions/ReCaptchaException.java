// Stands in for NewPipe Extractor's ReCaptchaException.
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message, String url) {
        // The url goes into the message; NewPipe Extractor keeps it for getUrl().
        super(message + " (" + url + ")");
    }
}
