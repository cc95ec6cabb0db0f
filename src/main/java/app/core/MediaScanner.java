/*
 * Asks the Android media scanner to index a single file. The first call to scan creates a
 * connection and later calls reuse it. Each call stores the path in the shared filePath field and
 * then connects. Once connected, the client scans whatever filePath holds at that moment and
 * disconnects after the scan completes.
 */
package app.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner
{
    private String filePath;
    private Context context;
    private MediaScannerConnection connection;
    private MediaScannerConnection.MediaScannerConnectionClient connectionClient;

    private MediaScanner(Context context) {
        this.context = context;
    }

    public static MediaScanner create(Context context) {
        return new MediaScanner(context);
    }

    public void scan(final String pathToScan) {
        if (connection == null) {
            connectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // filePath is read when the connection is made, not when scan was called.
                    connection.scanFile(filePath, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    connection.disconnect();
                }
            };
            connection = new MediaScannerConnection(context, connectionClient);
        }
        filePath = pathToScan;
        connection.connect();
    }

    }
