/*
 * Starts the activity that the manifest names as launcher and polls until its event list has rows
 * or an activity start is recorded. A recorded start is treated as the crash report and replayed
 * in a CrashActivity. Then the current activity's decor view is drawn into a bitmap and written
 * out as a PNG.
 */
package ph.edu.up.itdc.y4it_2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run by name (README.md), not a test: Robolectric, as the device, launches the
 * activity that the manifest declares as the launcher, waits for the events feed, and saves a
 * picture of the screen. When the feed fails, the crash report that ExceptionHandler starts is
 * shown instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenshot {

    @Test
    public void start() throws Exception {
        // holdExit parks a thread that exits with status 10 instead of ending the run, so the
        // crash screen can still be drawn.
        System.setSecurityManager(Y4iTAppTest.holdExit());

        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // The class is loaded by name from the launch intent, so this follows the manifest rather
        // than naming an activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();

        // Until the list has the feed's rows, or the only activity that can start here, the crash report.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Intent crash = null;
        // At most 200 rounds of 50 ms, about 10 s. Each sleep lets background threads progress,
        // and each idle runs what they posted. After the limit the screen is drawn as it stands.
        for (int i = 0; i < 200 && list.getCount() == 0 && crash == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking leaves the intent recorded; it is only read here.
            crash = shadowOf(application).peekNextStartedActivity();
        }
        if (crash != null) {
            activity = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view. PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File file = new File("target/launch.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
