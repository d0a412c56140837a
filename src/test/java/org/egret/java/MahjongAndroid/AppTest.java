/*
 * Robolectric tests for App and Config. In the main process, startup loads config and takes over
 * crash handling; in another process it does neither. Further tests check that the log service
 * follows visible activities and that config validation accepts or rejects the URL keys.
 */
package org.egret.java.MahjongAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;


import java.security.InvalidParameterException;

import org.egret.java.MahjongAndroid.log.LogService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {

    /**
     * Saved before each test so tearDown can restore whatever handler App replaced.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        // Clears sticky events and the Config singleton so each test starts from a fresh state.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void mainProcessLoadsConfigAndCrashHandling() throws Exception {
        // Gives the current process the package's name, so the application is treated as the main
        // process.
        Process process = TestSupport.mainProcess();
        final Throwable[] chained = new Throwable[1];
        // Installed before the app is created, so App should keep this handler and pass crashes on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> chained[0] = ex);
        try {
            // With lazy loading, the application is created here, after the process name and the
            // handler are set.
            App app = (App) RuntimeEnvironment.getApplication();
            assertEquals("mahjong_1.0.0", Config.getInstance().getBundleId());
            assertEquals("http://127.0.0.1:18765/main_config.json?game_id=1&bundle=mahjong_1.0.0",
                    Config.getInstance().getConfigUrlMain());
            // App registers itself as the default uncaught exception handler.
            assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
            assertTrue(ShadowLog.getLogsForTag("CrashReport").get(0).msg.contains("appId=mahjong-local"));

            RuntimeException crash = new RuntimeException();
            app.uncaughtException(Thread.currentThread(), crash);
            // A crash turns log_open on in log_config.
            assertEquals(1, app.getSharedPreferences("log_config", Context.MODE_PRIVATE).getInt("log_open", 0));
            // The crash is then forwarded to the handler that was installed before the app.
            assertSame(crash, chained[0]);
        } finally {
            process.destroy();
        }
    }

    @Test
    public void otherProcessSkipsConfigAndCrashHandling() {
        // No renamed process is running here, so the app starts as a non-main process.
        App app = (App) RuntimeEnvironment.getApplication();
        assertNull(Config.getInstance().getBundleId());
        assertNotSame(app, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ShadowLog.getLogsForTag("CrashReport").isEmpty());
    }

    @Test
    public void logServiceFollowsVisibleActivities() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Two visible activities, yet only one LogService start is expected.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(LogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.pause().stop();
        // Stopping one of the two activities leaves the service running.
        assertNull(shadowOf(app).getNextStoppedService());
        second.pause().stop();
        assertEquals(LogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void configRules() throws Exception {
        // The %s placeholders in the main URL are filled in, here with 0 and default, as the next
        // assertion shows.
        TestSupport.initConfig("get_config_url_main=m/%s/%s\nget_config_url_minor=n\n");
        assertEquals("m/0/default", Config.getInstance().getConfigUrlMain());
        assertTrue(Config.getInstance().isPublished());
        // Each URL key given on its own must be rejected with InvalidParameterException.
        for (String properties : new String[]{"get_config_url_minor=n", "get_config_url_main=m"}) {
            try {
                TestSupport.initConfig(properties);
                // Reached only if init accepted the incomplete properties.
                throw new AssertionError(properties);
            } catch (InvalidParameterException expected) {
            }
        }
    }
}
