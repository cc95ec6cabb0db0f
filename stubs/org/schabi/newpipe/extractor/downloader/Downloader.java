// Stands in for NewPipe Extractor's Downloader: the app registers one; every request goes through it.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {
    public Response get(String url) throws IOException, ReCaptchaException {
        // No headers and no localization are sent, unlike NewPipe Extractor, which passes its
        // preferred localization.
        return execute(new Request("GET", url, Collections.emptyMap(), null));
    }

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
