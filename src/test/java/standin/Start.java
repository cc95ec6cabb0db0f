// The start command (README): launches the app under Robolectric as the phone's system would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorlarix.bmm823.MainActivity;
import com.lorlarix.bmm823.SplashActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make View.draw render real pixels, so the screenshot in start() is not blank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Runs the main looper until the current activity starts another one (or the time runs out). */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The paused main looper advances 100 ms of its clock, then the real sleep lets
            // background threads post work; a wait of millis therefore runs at most about
            // millis/50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The shadow's queue is consumed, so each started intent is returned once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Idles the main looper for real time, letting background work post back. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Depth first: an INVISIBLE or GONE view hides its whole subtree; for example, a visible
     * TextView "Hi" adds "Hi | ".
     */
    private static void printTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces, so the whole screen prints on one line.
            out.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        StandIns.install();
        // This comes after install() and relies on the application Robolectric created before the
        // test ran.
        StandIns.installDevice();
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for.
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (!(activity instanceof MainActivity)) {
            Intent next = nextStarted(activity, 15000);
            if (next == null) {
                throw new AssertionError("stuck at " + activity.getClass().getSimpleName());
            }
            System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            // Each next activity is built with the started intent, so its extras arrive, and
            // setup() runs it through create, start and resume.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Three seconds let MainActivity's background loads post their results before the texts
        // and the screenshot are taken.
        settle(3000);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        printTexts(root, texts);
        System.out.println("screen: " + texts);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
