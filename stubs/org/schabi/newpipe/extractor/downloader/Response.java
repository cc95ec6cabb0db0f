// Stands in for NewPipe Extractor's Response.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Response {
    private final String responseBody;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        // Only the body is kept; NewPipe Extractor also keeps the code, message, headers and
        // latestUrl.
        this.responseBody = responseBody;
    }

    public String responseBody() { return responseBody; }
}
