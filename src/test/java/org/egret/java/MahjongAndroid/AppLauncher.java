/*
 * Robolectric harness that runs the app from MainActivity and acts as the service host. In each
 * polling round it creates and starts every service requested so far, runs pending main-thread
 * work, and checks for a sticky EnterGameEvent. It stops at that event or after 60 seconds, then
 * prints the collected log and the result.
 */
package org.egret.java.MahjongAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.egret.java.MahjongAndroid.events.EnterGameEvent;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The README's Run command: launches the app in its main process with Robolectric as the host,
 * starts the services it asks for, and waits up to 60 s for EnterGameEvent. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // File that TestSupport.logToLogcat streams log lines into; it is printed at the end.
        String logFile = System.getenv("LOGCAT_FILE");
        Process process = TestSupport.mainProcess();
        TestSupport.logToLogcat();
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        EnterGameEvent enterGame = null;
        try {
            // setup runs onCreate, which requests UpdateService.
            Robolectric.buildActivity(MainActivity.class).setup();
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 60000;
            while (enterGame == null && System.currentTimeMillis() < end) {
                Intent intent;
                // Robolectric only records startService calls, so each recorded intent is drained
                // and delivered by hand, including intents requested by services started earlier
                // in the same pass.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    String name = intent.getComponent().getClassName();
                    // One controller per service class is created once, so repeated intents reach
                    // the same service instance, as they would on a device.
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                    }
                    services.get(name).withIntent(intent).startCommand(0, 0);
                }
                // Runs main-thread work such as EventBus MAIN deliveries and posted handlers.
                shadowOf(Looper.getMainLooper()).idle();
                // The event is sticky, so one posted between polls is still found.
                enterGame = EventBus.getDefault().getStickyEvent(EnterGameEvent.class);
                // Gives background threads, such as OkHttp callbacks, time to work between rounds.
                Thread.sleep(50);
            }
        } finally {
            // Ends the renamed process even if the run throws.
            process.destroy();
        }
        System.out.println(new String(Files.readAllBytes(Paths.get(logFile)), "UTF-8"));
        System.out.println(enterGame == null ? "60 秒内没有进入游戏" : "进入游戏 EnterGameEvent configMd5=" + enterGame.configMd5 + " config=" + enterGame.configJson);
    }
}
