/*
 * The start command (README): runs the real TabloApplication and LaunchActivity under Robolectric
 * with the host stand-ins started and the settings pointing at them, until the app shows the
 * stand-in recorder; then prints the visible text of the screen and writes a PNG of it.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dui=tv    (or -Dui=phone)
 */
package com.raltania.stubs.hosts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class StartApp {

    private static final String UI = System.getProperty("ui", "phone");

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.10", 18810);
        if (UI.equals("tv")) AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void start() throws Exception {
        if (UI.equals("tv")) RuntimeEnvironment.setQualifiers(AppRun.TV);
        // The app opens a lone recorder at once unless the user disconnected last: so it lists it.
        AppRun.lastDisconnectWasManual();
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        boolean shown = AppRun.runUntil(() -> AppRun.findText(screen, sHosts.recorder.getName()) != null, 60_000);

        System.out.println("=== " + activity.getClass().getSimpleName() + " (ui=" + UI + "), visible text:");
        for (String text : AppRun.visibleText(screen)) System.out.println("  " + text);
        System.out.println("=== PNG: " + AppRun.writePng(screen, "start-" + UI + ".png"));
        assertTrue("the stand-in recorder is not shown", shown);
    }
}
