// Stands in for the download library's error: an HTTP error status (server) or an I/O failure (connection).
package download;

public class DownloadError {
    private final boolean serverError;
    private final String message;

    DownloadError(boolean serverError, String message) {
        this.serverError = serverError;
        this.message = message;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return !serverError;
    }

    public String getMessage() {
        return message;
    }
}
