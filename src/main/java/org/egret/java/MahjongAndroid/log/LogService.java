/*
 * Captures this process's logcat output into size-limited, rotating files under the app's
 * "cuslogs" directory and uploads them as gzip archives on request. onCreate reads the file-count
 * and size limits and starts a daemon capture thread, and onStartCommand turns "start", "stop" and
 * ACTION_UPLOAD intents into starting, stopping or uploading. The capture thread appends lines to
 * the current file and calls createLogFileName to open a new one once the size limit is passed;
 * that call also prunes the oldest files. Uploading stops capture, compresses and posts each file
 * through OkHttpUtils, reports each outcome as a sticky LogEvent on EventBus, and then restarts
 * capture. The logThread field, read and written by the synchronized start and stop methods,
 * decides whether a new capture thread may be created.
 */
package org.egret.java.MahjongAndroid.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;

import org.egret.java.MahjongAndroid.events.LogEvent;
import org.egret.java.MahjongAndroid.net.OkHttpUtils;
import org.egret.java.MahjongAndroid.net.StringCallback;
import org.egret.java.MahjongAndroid.utils.Base64;
import org.egret.java.MahjongAndroid.utils.MD5Util;
import org.egret.java.MahjongAndroid.utils.SPUtil;
import org.greenrobot.eventbus.EventBus;

public class LogService extends Service {
    private static final String TAG = "LogService";
    public static final String ACTION_UPLOAD = "upload";

    /**
     * Holds the current capture thread. While it is non-null, startLogThread refuses to create
     * another one, and only stopLogThread clears it.
     */
    private Thread logThread;
    /**
     * Maximum number of files kept in cuslogs, read through SPUtil. createLogFileName prunes old
     * files once the count reaches this value.
     */
    private int mLogNum;
    /**
     * Size threshold in bytes, which is SPUtil's value times 1024. The capture thread moves to a
     * new file once the current file's length exceeds it.
     */
    private long mLogSize;

    private SharedPreferences mLogConfigSP;
    private SimpleDateFormat mSDF;

    public LogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so it is driven only by intents that
        // reach onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogConfigSP = getSharedPreferences("log_config", MODE_PRIVATE);
        mSDF = new SimpleDateFormat("yyyy-MM-dd");
        // 日志文件的最大数目
        mLogNum = SPUtil.getLogNum(this);
        // 日志文件的极限大小，KB
        mLogSize = SPUtil.getLogSize(this) * 1024L;

        // Capture starts as soon as the service is created, so both limits must already be set
        // here, because the thread reads mLogSize and createLogFileName reads mLogNum.
        startLogThread();
    }

    /**
     * Being synchronized with stopLogThread keeps the null check and the assignment of logThread
     * from interleaving with a stop.
     */
    private synchronized void startLogThread() {
        if (this.logThread != null) {
            Log.e(TAG, "不启动多个日志线程");
            return;
        }
        Log.e(TAG, "log thread will run ...");
        this.logThread = new Thread() {
            public void run() {
                // These are declared outside the try so the finally block can release whatever was
                // opened before a failure.
                BufferedReader reader = null;
                BufferedWriter writer = null;
                Process process = null;
                try {
                    // 判断应用是否声明了读log权限
                    if (!hasPermission(LogService.this, "android.permission.READ_LOGS")) {
                        Log.e(TAG, "no read_log permission ..");
                        return;
                    }
                    // The first file is made before logcat is launched, so if naming fails the
                    // thread ends without spawning a process.
                    File logFile = createLogFileName();
                    Log.e(TAG, "生成新的日志文件结果: " + logFile);
                    if (logFile == null) {
                        Log.e(TAG, "生成日志文件失败  ->  null，返回");
                        return;
                    }
                    // 日志命令行，管道由shell处理
                    String[] cmds = {"sh", "-c", "logcat -v threadtime | grep " + android.os.Process.myPid()};
                    // Running through sh -c lets the shell build the pipe. grep keeps only lines
                    // that contain this process id as text, which the threadtime format prints on
                    // each line.
                    process = Runtime.getRuntime().exec(cmds);
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // The writer opens in append mode, so any content already in a file with this
                    // name is kept.
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                    // The interrupt flag is checked only between lines, so a stop takes effect
                    // after the next line arrives or when readLine returns null at the end of
                    // logcat's output.
                    while (!isInterrupted()) {
                        String line = reader.readLine();
                        if (null == line) {
                            break;
                        }
                        writer.write(line);
                        writer.newLine();
                        // Flushing every line keeps logFile.length() below in step with what was
                        // written.
                        writer.flush();
                        long logSize = logFile.length();
                        // Example: with a limit of 512 KB, which is 524288 bytes, a file that
                        // reaches 524300 bytes is closed and a new file is opened. The line that
                        // crossed the limit stays in the old file.
                        if (logSize > mLogSize) {
                            Log.e(TAG, "日志文件大于约定大小: " + logSize + " > " + mLogSize);
                            closeStream(writer);
                            // 生成新的日志文件
                            logFile = createLogFileName();
                            Log.e(TAG, "生成新的日志文件结果: " + logFile);
                            if (logFile == null) {
                                Log.e(TAG, "生成日志文件失败  ->  null，返回");
                                return;
                            }
                            writer = new BufferedWriter(new FileWriter(logFile, true));
                        }
                    }
                } catch (Throwable th) {
                    // Any error, including a failed exec, ends capture here, and the finally block
                    // releases the streams and the process.
                    Log.e(TAG, "", th);
                } finally {
                    closeStream(writer);
                    closeStream(reader);
                    if (process != null) {
                        try {
                            // Each of the process's streams is closed in its own try, and destroy
                            // runs last, so one failure does not skip the remaining cleanup of the
                            // logcat shell.
                            process.getOutputStream().close();
                        } catch (IOException e) {
                        }
                        try {
                            process.getInputStream().close();
                        } catch (IOException e) {
                        }
                        try {
                            process.getErrorStream().close();
                        } catch (IOException e) {
                        }
                        try {
                            process.destroy();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        // As a daemon, this thread does not keep the process alive on its own.
        this.logThread.setDaemon(true);
        this.logThread.setPriority(Thread.MAX_PRIORITY);
        this.logThread.setName("LogThread");
        this.logThread.start();
    }

    /**
     * 生成一个新的日志文件名
     *
     * @return 返回新的日志文件，或者null
     */
    private File createLogFileName() {
        // Names are the current time in milliseconds, so sorting names as text puts files in
        // creation order as long as the timestamps have the same number of digits. Null is
        // returned only when an exception is thrown.
        try {
            // 日志文件根目录
            File logFileRootFolder = new File(getFilesDir(), "cuslogs");
            if (!logFileRootFolder.exists()) {
                logFileRootFolder.mkdirs();
            }
            // 生成新的日志文件
            File logFile = new File(logFileRootFolder, System.currentTimeMillis() + "");
            Log.e(TAG, "新建的日志文件: " + logFile);
            // 删除老的一些文件
            File[] logFiles = logFileRootFolder.listFiles();
            if (logFiles != null && logFiles.length >= 1) {
                Log.e(TAG, "当前日志文件数目: " + logFiles.length);
                if (logFiles.length >= mLogNum) {
                    // Keep mLogNum - 1 old files so the new one brings the total back to mLogNum.
                    // Example: mLogNum 5 and 7 files gives maxTotal 4, so the 3 oldest are
                    // deleted.
                    int maxTotal = mLogNum - 1;//后面删除处理后剩余的一个空间留给新生成的
                    List<File> logFilesList = Arrays.asList(logFiles);
                    //排序，获取最老的
                    Collections.sort(logFilesList, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    // Deletes from the oldest end until maxTotal files remain. With mLogNum 1,
                    // maxTotal is 0 and every old file is removed.
                    for (int i = 0; i < logFilesList.size() - maxTotal; i++) {
                        File oldFile = logFilesList.get(i);
                        Log.e(TAG, "删除老的文件 -> " + oldFile);
                        oldFile.delete();
                    }
                }
            } else {
                Log.e(TAG, "日志文件目录为空");
            }
            return logFile;
        } catch (Exception e) {
            Log.e(TAG, "生成日志文件名出错:", e);
        }
        return null;
    }

    /**
     * interrupt only sets a flag, so the thread actually ends after its next line or when the
     * logcat stream ends.
     */
    private synchronized void stopLogThread() {
        try {
            Log.e(TAG, "og thread will stop ...");
            if (this.logThread != null && this.logThread.isAlive()) {
                this.logThread.interrupt();
            }
            // The field is cleared even while the old thread is still finishing, so a later
            // startLogThread can create a fresh thread.
            this.logThread = null;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * 上传日志文件到服务器
     */
    private void uploadLog(final String gameId, final String userId, final String imei) {
        // Logging stops before the files are read, and the upload task restarts it once they are
        // compressed. stopLogThread clears logThread, which lets the startLogThread calls below
        // create a new thread; startLogThread returns early while a reference is held.
        stopLogThread();
        try {
            ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
            // The compression and posting run on a pool thread instead of the thread that
            // delivered the intent.
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 日志文件根目录
                        File logFileRootFolder = new File(getFilesDir(), "cuslogs");
                        if (!logFileRootFolder.exists()) {
                            Log.e(TAG, "要上传的cuslogs为空目录，返回");
                            return;
                        }
                        // 上传cuslogs目录下的文件
                        File[] logFiles = logFileRootFolder.listFiles();
                        if (logFiles == null || logFiles.length < 1) {
                            Log.e(TAG, "要上传的cuslogs为空目录2，返回");
                            return;
                        }
                        // Sorting by name means the files are compressed and posted from oldest to
                        // newest.
                        List<File> logFilesList = Arrays.asList(logFiles);
                        //排序
                        Collections.sort(logFilesList, new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                        for (int i = 0; i < logFilesList.size(); i++) {
                            final File logFile = logFilesList.get(i);
                            String logFileName = logFile.getName();
                            // 临时文件
                            final File logGZFile = new File(getFilesDir(), logFileName + "-log.gz");
                            if (logGZFile.exists()) {
                                logGZFile.delete();
                            }
                            // gz压缩
                            boolean result = gzFiles(logFile, logGZFile);
                            // A file that fails to compress is not sent and stays in cuslogs, so a
                            // later upload can try it again.
                            if (!result) {
                                Log.e(TAG, "gz压缩日志文件失败，跳过，继续下一个文件");
                                continue;
                            }
                            Log.e(TAG, "gz压缩日志文件完成: " + result);
                            // 使用md5生成值
                            String logGZFileMD5 = MD5Util.getFileMd5(logGZFile);
                            Log.e(TAG, "gz文件的md5: " + logGZFileMD5);
                            // 构造请求头
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("auth-app-id", gameId);
                            headers.put("dev-uuid", imei); //设备
                            headers.put("Content-Encoding", "gzip");
                            headers.put("log-file-name", logGZFile.getName());
                            // 参考http basic auth协议
                            String auth = "Basic " + Base64.encode((userId + ":" + logGZFileMD5).getBytes());
                            headers.put("Authorization", auth);
                            // The request is asynchronous, so its callbacks may run after this
                            // loop and the finally block have already restarted capture.
                            OkHttpUtils.getInstance().post("https://logs.upload.example/",
                                    null, headers, logGZFile, ACTION_UPLOAD, new StringCallback() {
                                        @Override
                                        public void onError(Call call, Exception e) {
                                            try {
                                                Log.e(TAG, "onError --> " + call, e);
                                                // A sticky post means a subscriber that registers
                                                // later still receives the last result. On error,
                                                // both files are kept.
                                                EventBus.getDefault().postSticky(new LogEvent(-1));
                                            } catch (Exception ex) {
                                                Log.e(TAG, "", ex);
                                            }
                                        }

                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                Log.e(TAG, "onResponse --> " + response);
                                                // A success event is posted once for each file that
                                                // uploads.
                                                EventBus.getDefault().postSticky(new LogEvent(0));
                                                // 删除该日志文件和临时文件
                                                logFile.delete();
                                                logGZFile.delete();
                                                Log.e(TAG, "重置日志保存时间为0，即下次启动日志收集后会删除日志");
                                                // If the finally block below has already restarted
                                                // capture, logThread is non-null and this call
                                                // returns early.
                                                startLogThread();
                                            } catch (Exception ex) {
                                                Log.e(TAG, "", ex);
                                            }
                                        }
                                    });
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                        try {
                            // This is reached when a failure happens before or while the posts are
                            // issued, so listeners get -1 instead of waiting.
                            EventBus.getDefault().postSticky(new LogEvent(-1));
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    } finally {
                        // Capture resumes once every post has been issued, not once they complete.
                        // It also resumes after the early returns for an empty or missing
                        // directory.
                        startLogThread();
                    }
                }

            });
        } catch (Exception e) {
            // If the task could not be submitted, its finally block never runs, so this path
            // reports -1 and restarts capture itself.
            Log.e(TAG, "", e);
            try {
                EventBus.getDefault().postSticky(new LogEvent(-1));
            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
            startLogThread();
        }
    }

    /**
     * gzip压缩文件
     *
     * @param srcFile 源文件
     * @param objFile 压缩后的目标文件
     * @return 压缩成功返回true
     */
    private boolean gzFiles(File srcFile, File objFile) throws IOException {
        GZIPOutputStream gos = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(objFile));
            gos = new GZIPOutputStream(bos);
            // The file is copied in 1024-byte chunks. Each flush pushes the compressed output for
            // that chunk through to the buffered file stream.
            byte[] data = new byte[1024];
            int len;
            Log.e(TAG, "gz压缩文件: " + srcFile + " --> " + objFile);
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            while (-1 != (len = bis.read(data, 0, 1024))) {
                gos.write(data, 0, len);
                gos.flush();
            }
            // Closing the gzip stream writes the gzip trailer, so a failure here returns false too.
            gos.close();
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
            return false;
        } finally {
            closeStream(bis);
            // Any exception while copying or closing returns false, and the caller skips that
            // file. These closes release the streams after such an exception.
            closeStream(gos);
            closeStream(bos);
        }
        // This is reached only when every chunk was written and the close that writes the gzip
        // trailer succeeded.
        return true;
    }

    /**
     * Accepts null and swallows close errors, so cleanup inside finally blocks cannot throw and
     * hide the earlier outcome.
     */
    private void closeStream(Closeable st) {
        if (st != null) {
            try {
                st.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it passes a null intent, so only the capture
        // started in onCreate runs then.
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared without regard to case, and any other action is ignored.
            if ("stop".equalsIgnoreCase(action)) {
                stopLogThread();
            } else if ("start".equalsIgnoreCase(action)) {
                startLogThread();
            } else if (ACTION_UPLOAD.equalsIgnoreCase(action)) {
                // Extras that are missing arrive as null and are passed into the upload headers
                // unchanged.
                uploadLog(intent.getStringExtra("gameId"), intent.getStringExtra("userId"), intent.getStringExtra("imei"));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts capture.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here interrupts the capture thread, which would otherwise keep reading logcat
        // after the service is gone.
        stopLogThread();
    }

    /**
     * Checks only whether the permission is declared in the app's manifest, through
     * requestedPermissions, not whether it has been granted.
     */
    public boolean hasPermission(Context context, String permission) {
        // A null context, a null permission or a name made only of spaces counts as not declared.
        if (context == null || permission == null || permission.trim().length() <= 0) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions == null) {
                return false;
            }
            for (String p : permissions) {
                if (permission.equals(p)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            // Any failure while reading the package info is treated as the permission not being
            // declared.
            th.printStackTrace();
            return false;
        }
        return false;
    }
}
