// Stands in for NewPipe Extractor's NewPipe: holds the registered Downloader and the video server's address.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

/** The video server is System property {@code video.server} (default http://127.0.0.1:8090); see SearchInfo and StreamInfo for its protocol. */
public class NewPipe {
    private static Downloader downloader;
    private static Localization localization;

    public static void init(Downloader d, Localization l) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() { return downloader; }

    /**
     * Any id gives a new service here; NewPipe Extractor throws ExtractionException for an unknown
     * id.
     */
    public static StreamingService getService(int serviceId) { return new StreamingService(serviceId); }

    public static String serverUrl() { return System.getProperty("video.server", "http://127.0.0.1:8090"); }
}
