package org.egret.java.MahjongAndroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the main process, waiting on the app's threads, a clean EventBus and Config. */
public final class TestSupport {

    /** Names this process after the package, as the app's main process, until destroyed. */
    public static Process mainProcess() throws Exception {
        Process process = new ProcessBuilder("bash", "-c", "exec -a org.egret.java.MahjongAndroid cat").start();
        ShadowProcess.setPid((int) process.pid());
        return process;
    }

    /** Writes the log to the logcat stand-in's buffer, each line with its time, pid and tid. */
    public static void logToLogcat() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
        ShadowLog.setTimeSupplier(() -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date())
                + " " + android.os.Process.myPid() + " " + android.os.Process.myTid());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Config.init on the app with these lines as its config.properties. */
    public static void initConfig(String properties) throws Exception {
        final AssetManager assets = Mockito.mock(AssetManager.class);
        Mockito.when(assets.open("config.properties")).thenReturn(new ByteArrayInputStream(properties.getBytes()));
        Config.getInstance().init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }

    public static void reset() {
        EventBus.getDefault().removeAllStickyEvents();
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
    }
}
