/*
 * Launches the activity named in the launcher intent from LauncherDriver and walks the first run:
 * splash, then onboarding once time passes, then sign-in after the action button is clicked. Each
 * step checks the fragment on screen with screen() and saves a PNG of the window into
 * target/screens. A fresh driver is built before each test and stopped after it. The test uses
 * native graphics mode and a fixed 360x640 dp xhdpi screen, so the drawn images show real pixels.
 */
package com.bellalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bellalia.fragment.launcher.LoginFragment;
import com.bellalia.fragment.launcher.OnBoardingFragment;
import com.bellalia.fragment.launcher.SplashFragment;
import com.bellalia.launcher.LauncherDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static com.bellalia.launcher.LauncherDriver.click;
import static com.bellalia.launcher.LauncherDriver.pass;
import static com.bellalia.launcher.LauncherDriver.screen;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (README's start command): the API stand-in, then the manifest's launcher
 * activity from the launcher intent. On the first run the splash leads to the onboarding pages and
 * their action to sign-in; each screen reached is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /**
     * Shared by setUp and tearDown only; the test reaches the driver through its static helpers.
     */
    private LauncherDriver driver;

    @Before
    public void setUp() throws IOException {
        driver = new LauncherDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void startShowsSplashThenOnBoardingThenSignIn() throws Exception {
        Intent intent = LauncherDriver.launchIntent();
        // The class comes from the intent's component name; asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> launcherClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the first fragment is
        // already attached when screen() is read; the cast fails if the launcher class is not
        // LauncherActivity.
        LauncherActivity launcher = (LauncherActivity) Robolectric.buildActivity(launcherClass, intent).setup().get();
        assertTrue(screen(launcher) instanceof SplashFragment);
        screenshot(launcher, "1-splash");

        // The splash is expected to move on within the 2000 ms that pass() lets go by.
        pass(2000);
        assertTrue(screen(launcher) instanceof OnBoardingFragment);
        screenshot(launcher, "2-onboarding");

        click(launcher, R.id.tvAction);
        pass(1000);
        assertTrue(screen(launcher) instanceof LoginFragment);
        screenshot(launcher, "3-sign-in");
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // At xhdpi (density 2) a decor view filling the 360x640 dp screen gives a 720x1280 px
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory; mkdirs returns false when it already
        // exists, and that result is not needed.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
