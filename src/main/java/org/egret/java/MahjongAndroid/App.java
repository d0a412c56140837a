/*
 * Sets up each process of the app. In the main process, found by matching the name read from
 * /proc/<pid>/cmdline against the package name, it loads Config and installs itself as the default
 * uncaught-exception handler, forwarding to the handler it replaced. Bugly crash reporting starts
 * only when Config yields an app id. Activity lifecycle callbacks keep a static count of started
 * activities: LogService is started while the count is above zero and stopped when it drops back
 * to zero.
 */
package org.egret.java.MahjongAndroid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.egret.java.MahjongAndroid.log.LogService;
import org.egret.java.MahjongAndroid.utils.SPUtil;

public class App extends Application implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "App";

    /**
     * Handler that was in place before this one. It is saved only in the main process; elsewhere
     * it stays null and uncaughtException forwards nothing.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        String packageName = this.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());

        // If reading the process name fails it is null, so that process skips Config loading and
        // the handler swap.
        if (packageName != null && packageName.equals(processName)) {
            Config.getInstance().init(this);

            // Saving the old handler before replacing it matters: reading it afterwards would
            // return this object, and forwarding would loop back here.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        initBugly(packageName,processName);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {

                // Android stops the old activity only after the new one has started, so going from
                // A to B moves the count 1, 2, 1 and LogService is not stopped in between.
                mActivityNum--;
                try {
                    if (isAppBackground()) {
                        stopService(new Intent(getApplicationContext(), LogService.class));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

                mActivityNum++;
                try {
                    if (!isAppBackground()) {
                        // Runs on every activity start while the count is nonzero; repeated
                        // startService calls reach the running service rather than making a second
                        // one.
                        startService(new Intent(getApplicationContext(), LogService.class));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initBugly(String packageName,String processName) {
        // Returns null until Config.init has run, and isEmpty treats null as empty, so Bugly is
        // skipped in that case.
        String appid = Config.getInstance().getBuglyAppid();
        if (TextUtils.isEmpty(appid)) {
            return;
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        // Uploads only from the main process, or when the process name could not be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(this, appid, true, strategy);
    }

    /**
     * Number of activities between onStart and onStop; zero means background.
     */
    private static int mActivityNum = 0;

    public synchronized static boolean isAppBackground() {
        return mActivityNum == 0;
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds the process name followed by NUL bytes, and readLine keeps them; trim
            // removes characters at or below space, NUL included.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only after a failure; null means the process name is unknown.
        return null;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // This stores the log-upload switch as 1, then hands the exception on to the previous
        // handler, which ends the process. Any error while storing is swallowed.
        try{
            Log.e(TAG, "uncaughtException 设置日志自动上传开关为: " + 1);
            SPUtil.setLogOpen(this, 1);
        }catch(Exception e){
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, ex);
        }
    }
}
