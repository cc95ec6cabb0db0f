// Stands in for the phone's surroundings in tests and the start: the outside servers, the route to them, MediaStore and the media decoders.
package standin;

import android.os.Environment;

import com.lorlarix.bmm823.App;

import org.robolectric.Robolectric;

import java.io.IOException;

public final class StandIns {
    /** What the app asks the user for on this SDK (SplashActivity's list), all of which the user grants. */
    public static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"};

    private StandIns() {}

    /**
     * Once per JVM (later calls return the same base URL): starts the stand-in server, routes the
     * app's outside hosts to it, and sets the system properties video.server and config.server.
     */
    public static String install() throws IOException {
        // The server starts first, because the routes and properties below need its base URL.
        String base = StandInServer.startOnce();
        UrlRoute.install(base);
        // Both properties name the same base, so one server answers both the video requests and
        // the config requests.
        System.setProperty("video.server", base);
        System.setProperty("config.server", base);
        return base;
    }

    /**
     * Per Robolectric test, after the application is created: the MediaStore provider and the media
     * decoder stand-ins, the server's default answers, and the app's Downloads path (the sandbox gives
     * each test its own storage, which a new run of the app would read anew).
     */
    public static void installDevice() {
        // "media" is MediaStore's authority, so the app's MediaStore queries reach
        // DownloadsProvider.
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        MediaShadows.install();
        // This clears answers a previous test set, so each test starts from the defaults.
        StandInServer.reset();
        App.downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }
}
