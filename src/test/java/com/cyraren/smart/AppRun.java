/*
 * Runs the app's main screen under Robolectric against a StubServer and reports what the screen
 * shows. The server is started and the recent-news service is registered for binding before the
 * account is saved and AppContext is initialised, and MainActivity is built only after all of
 * that. The run then waits for a dialog, prints the visible texts of the screen and of the dialog
 * along with the stored token, and draws the screen into a PNG.
 */
package com.cyraren.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyraren.smart.config.AppContext;
import com.cyraren.smart.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The app's start (not a test): `mvn -B -q test -Dtest=AppRun`. Starts the server stand-in, signs
 * in a saved account, opens MainActivity, prints the texts the screen shows and writes
 * target/app-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServer server = ServerTestSupport.startServer();
        ServerTestSupport.recentNewsServiceForBinding();
        // The account comes from the app.account system property and is "demo" when that property
        // is not set.
        AccountStorage.saveAccount(System.getProperty("app.account", "demo"));
        new AppContext(RuntimeEnvironment.getApplication()).init();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor advances the main looper's clock by two seconds, which runs tasks that were
        // posted with delays during startup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Throws an AssertionError naming the latest toast if no dialog appears within ten
        // seconds.
        ServerTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== dialog");
        print(dialog.getWindow().getDecorView());
        System.out.println("== token " + AccountStorage.getToken());

        // The bitmap is sized from the decor view's laid-out width and height, and NATIVE graphics
        // mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/app-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot target/app-main.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
        server.stop();
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all its
     * children, and empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
