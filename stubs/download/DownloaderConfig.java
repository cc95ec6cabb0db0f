// Stands in for the download library's configuration (only whether its database is enabled).
package download;

public class DownloaderConfig {
    final boolean databaseEnabled;

    private DownloaderConfig(boolean databaseEnabled) {
        this.databaseEnabled = databaseEnabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean databaseEnabled;

        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            this.databaseEnabled = databaseEnabled;
            return this;
        }

        public DownloaderConfig build() {
            return new DownloaderConfig(databaseEnabled);
        }
    }
}
