/*
 * Runs as an Android service that decides what the game starts with. It asks a primary config
 * endpoint first, then a secondary one, then a config file saved locally or bundled in assets, and
 * posts each result as a sticky AnalysisConfigEvent tagged 1, 2 or 3. The handler for that event
 * checks for a newer APK and compares game versions. It then prompts the UI, downloads a zip plus
 * the changed resources, or posts EnterGameEvent with the local config. Fields such as
 * mRemoteConfigJson, mDownloadedZipFile, mGameRootPath and the failed-download list are set by
 * earlier steps and read by later ones. The two download actions therefore depend on analysis
 * having run in the same service instance.
 */
package org.egret.java.MahjongAndroid.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.egret.java.MahjongAndroid.Config;
import org.egret.java.MahjongAndroid.VersionUpdateActivity;
import org.egret.java.MahjongAndroid.events.AnalysisConfigEvent;
import org.egret.java.MahjongAndroid.events.ApkUpdateEvent;
import org.egret.java.MahjongAndroid.events.EnterGameEvent;
import org.egret.java.MahjongAndroid.events.ShowFalseProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateRetryEvent;
import org.egret.java.MahjongAndroid.events.UpdateTipEvent;
import org.egret.java.MahjongAndroid.net.FileCallback;
import org.egret.java.MahjongAndroid.net.FileCallbackWithParam;
import org.egret.java.MahjongAndroid.net.OkHttpUtils;
import org.egret.java.MahjongAndroid.net.RetryIntercepter;
import org.egret.java.MahjongAndroid.net.StringCallback;
import org.egret.java.MahjongAndroid.utils.AppUtil;
import org.egret.java.MahjongAndroid.utils.FileUtil;
import org.egret.java.MahjongAndroid.utils.MD5Util;
import org.egret.java.MahjongAndroid.utils.SPUtil;
import org.egret.java.MahjongAndroid.utils.ZipUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A started service with no binder. Results leave through EventBus, and the service also
 * subscribes to its own sticky events, so network callbacks hand their config back to a
 * main-thread handler.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    /**
     * Any start action other than the two download actions, including a missing one, begins a full
     * config fetch in onStartCommand.
     */
    public static final String ACTION_UPDATE = "action_update";
    /**
     * Sent inside UpdateRetryEvent when the zip download fails with the update page shown.
     * Starting the service again with it reruns doDownloadZip on the stored mRemoteConfigJson.
     */
    public static final String ACTION_DOWNLOAD_ZIP = "action_download_zip";
    /**
     * Sent inside UpdateRetryEvent when some resource downloads fail. Starting the service again
     * with it runs doReDownloadRes over mShouldReDownloadResList.
     */
    public static final String ACTION_DOWNLOAD_RES = "action_download_res";

    /* 远程配置json */
    private JSONObject mRemoteConfigJson;
    /* 配置json的md5 */
    private String mConfigMd5;

    /* 是否是静默更新 */
    private boolean mIsQuietUpdate = true;
    /* 更新页面是否显示 */
    private boolean mIsUpdateActityShow = false;

    /* 需要下载的资源的总大小 */
    private long mShouldDownloadResSize = 0;
    /* 已经下载的资源的大小 */
    private int mDownloadedResSize = 0;

    /* 已经下载好的zip文件 */
    private File mDownloadedZipFile;
    /* 资源解压完成后所在的文件夹 */
    private File mGameRootPath;

    /**
     * Used only for the per-resource downloads, through the OkHttpUtils overload that takes a
     * client. Config and zip requests use the overload without a client argument.
     */
    private OkHttpClient mRetryClient;
    /* 下载资源失败后需要重试的列表 */
    private Vector<Map<String, String>> mShouldReDownloadResList;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration also delivers any sticky AnalysisConfigEvent or ApkUpdateEvent already
        // posted, because both handlers are declared sticky.
        EventBus.getDefault().register(this);

        // Each timeout is 10 seconds, and the RetryIntercepter is given 3. Built once per service
        // instance and shared by the first download round and every retry round.
        mRetryClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new RetryIntercepter(3))
                .build();

        // Created up front so download callbacks can add failures before any retry has run. The
        // callbacks still recreate it if it is null.
        mShouldReDownloadResList = new Vector<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing here and just returns the base result.
        if (intent != null) {
            String action = intent.getAction();
            // Read again on every start. Later steps use it to choose between posting an
            // UpdateRetryEvent for the visible update page and silently falling back to the local
            // config.
            mIsUpdateActityShow = intent.getBooleanExtra("isShowUpdateActity", false);
            Log.e(TAG, "onStartCommand action == " + action + ",    isShowUpdateActity == " + mIsUpdateActityShow);
            if(ACTION_DOWNLOAD_ZIP.equals(action)) {
                // Relies on mRemoteConfigJson from an earlier analysisConfig in this instance. If
                // it is null, configJson.getString in doDownloadZip throws and its catch loads the
                // local config.
                doDownloadZip(mRemoteConfigJson);
            } else if(ACTION_DOWNLOAD_RES.equals(action)) {
                // Retries only the entries left in mShouldReDownloadResList. mDownloadedZipFile
                // and mGameRootPath must still hold the values from the first doDownloadRes.
                doReDownloadRes(mRemoteConfigJson);
            } else {
                // Normal start: primary config, then a sticky event whose handler runs the
                // analysis on the main thread.
                getRemoteConfigMain();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops this destroyed instance from receiving further events. Sticky events stay in
        // EventBus and reach the next instance when it registers.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取远程config配置 -- 主要
     */
    private void getRemoteConfigMain() {
        // The current time is appended as v= so each request URL differs. The query uses '&',
        // while the later URLs use '?'.
        try {
            Log.e(TAG, "getRemoteConfigMain 获取远程config -- 主要");
            String urlMain = Config.getInstance().getConfigUrlMain() + "&v=" + System.currentTimeMillis();
            OkHttpUtils.getInstance().get(urlMain, new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Log.e(TAG, "", e);
                    // A transport error on the primary source moves straight to the secondary
                    // source.
                    getRemoteConfigMinor();
                }

                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "getRemoteConfigMain onResponse --> " + response);
                    try {
                        JSONObject responseJson = JSON.parseObject(response);
                        // A missing retcode or any retcode other than 0 counts as failure. The
                        // null test must come first because comparing the Integer with 0 unboxes
                        // it.
                        Integer rootRetcode = responseJson.getInteger("retcode");
                        Log.e(TAG, "getRemoteConfigMain onResponse retcode --> " + rootRetcode);
                        if(rootRetcode == null || rootRetcode != 0) {
                            getRemoteConfigMinor();
                            return;
                        }
                        // A missing data or config object makes the next lines throw. The catch
                        // below then moves to the secondary source, just as an empty config does.
                        JSONObject dataJson = responseJson.getJSONObject("data");
                        /* 接口返回的配置 */
                        final JSONObject configJson = dataJson.getJSONObject("config");
                        if(configJson.isEmpty()) {
                            Log.e(TAG, "接口获取的config字段为空");
                            getRemoteConfigMinor();
                            return;
                        }
                        // The config is serialised with sorted keys before hashing, so key order
                        // does not change the MD5. The hash is taken before nativeconfig or test
                        // values are merged in, and it later travels in EnterGameEvent.
                        mConfigMd5 = MD5Util.encodeMD5String(JSONObject.toJSONString(configJson, SerializerFeature.SortField));
                        Log.e(TAG, "getRemoteConfigMain onResponse cfgmd5 --> " + mConfigMd5);
                        // Published builds merge nativeconfig and finish here. Test builds make
                        // one more request before posting.
                        if(Config.getInstance().isPublished()) {
                            Log.e(TAG, "getRemoteConfigMain onResponse --> 正式版");
                            JSONObject nativeConfig = dataJson.getJSONObject("nativeconfig");
                            if(nativeConfig != null && nativeConfig.size() > 0) {
                                // putAll overwrites keys of the same name, so nativeconfig values
                                // win over config values.
                                configJson.putAll(nativeConfig);
                            }
                            Log.e(TAG, "getRemoteConfigMain onResponse allconfig --> \n" + JSON.toJSONString(configJson, true));
                            saveLocalConfig(configJson);
                            // Type 1 tells handleEvent this came from the primary source. That
                            // handler checks androidVersion before calling analysisConfig.
                            EventBus.getDefault().postSticky(new AnalysisConfigEvent(configJson, 1));
                        } else {
                            /* 测试版从config.config_url_test再次获取一次配置 */
                            String urlTest = configJson.getString("config_url_test")
                                    + "?v="
                                    + System.currentTimeMillis();
                            Log.e(TAG, "getRemoteConfigMain onResponse config_url_test --> " + urlTest);
                            // The test config is overlaid on the primary config. Any failure of
                            // this second call also drops to the secondary source rather than
                            // using the half-merged config.
                            OkHttpUtils.getInstance().get(urlTest, new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e) {
                                    Log.e(TAG, "", e);
                                    getRemoteConfigMinor();
                                }

                                @Override
                                public void onResponse(String response) {
                                    Log.e(TAG, "getRemoteConfigMain config_url_test onResponse --> \n" + response);
                                    try {
                                        JSONObject responseJson = JSON.parseObject(response);
                                        if (responseJson != null && responseJson.size() > 0) {
                                            // An empty or null response leaves configJson as it
                                            // was, and it is still saved and posted.
                                            configJson.putAll(responseJson);
                                        }
                                        Log.e(TAG, "getRemoteConfigMain config_url_test onResponse allconfig --> \n" + JSON.toJSONString(configJson, true));
                                        saveLocalConfig(configJson);
                                        EventBus.getDefault().postSticky(new AnalysisConfigEvent(configJson, 1));
                                    } catch (Exception e) {
                                        Log.e(TAG, "getRemoteConfigMain onResponse execption: ", e);
                                        getRemoteConfigMinor();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getRemoteConfigMain onResponse execption: ", e);
                        getRemoteConfigMinor();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building or queuing the request, not only inside callbacks, also
            // lead to the secondary source.
            Log.e(TAG, "getRemoteConfigMain execption: ", e);
            getRemoteConfigMinor();
        }
    }

    /**
     * 获取远程config配置 -- 次要
     */
    private void getRemoteConfigMinor() {
        try {
            // mIsQuietUpdate starts true and becomes false only in analysisConfig, so a first
            // fetch skips this branch. After a visible update was chosen, the local config is
            // posted at once and the secondary request still runs below.
            if(!mIsQuietUpdate) {
                Log.e(TAG, "getRemoteConfigMinor 获取远程config -- 次要，非静默更新，需要异步进入游戏");
                getLocalConfig();
            } else {
                Log.e(TAG, "getRemoteConfigMinor 获取远程config -- 次要，静默更新，不需要异步进入游戏");
            }
            String configUrlMinor = Config.getInstance().getConfigUrlMinor();
            // Unlike the primary URL, the timestamp is added with '?' here.
            String urlMinor = configUrlMinor + "?v=" + System.currentTimeMillis();
            OkHttpUtils.getInstance().get(urlMinor, new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Log.e(TAG, "", e);
                    // Transport errors on the secondary source fall back to the saved or bundled
                    // config.
                    getLocalConfig();
                }

                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "getRemoteConfigMinor --> \n" + response);
                    try {
                        JSONObject responseJson = JSON.parseObject(response);
                        // The secondary file holds a "default" block and optional blocks keyed by
                        // bundle id, and the bundle block overrides defaults. For example, default
                        // {"hot":1} with bundle {"hot":0} yields hot 0. A missing default block
                        // makes putAll or the MD5 step throw, which loads the local config.
                        JSONObject defaultJson = responseJson.getJSONObject("default");
                        JSONObject bundleJson = responseJson.getJSONObject(Config.getInstance().getBundleId());
                        Log.e(TAG, "getRemoteConfigMinor onResponse bundleId json --> " + bundleJson);
                        if(bundleJson != null && bundleJson.size() > 0) {
                            defaultJson.putAll(bundleJson);
                        }
                        // Hashed after the bundle merge but before the config_url overlay, so the
                        // MD5 reflects default plus bundle only.
                        mConfigMd5 = MD5Util.encodeMD5String(JSONObject.toJSONString(defaultJson, SerializerFeature.SortField));
                        Log.e(TAG, "getRemoteConfigMinor onResponse cfgmd5 --> " + mConfigMd5);
                        /* 需要判断是否需要更新apk */
                        JSONObject androidVersionDefaultJson = defaultJson.getJSONObject("androidVersion");
                        // Checks the merged androidVersion first, then a top-level one. If either
                        // has a higher VersionCode, ApkUpdateEvent is posted and no
                        // AnalysisConfigEvent follows.
                        if(androidVersionDefaultJson != null && isNeedUpdateApk(androidVersionDefaultJson)) {
                            Log.e(TAG, "getRemoteConfigMinor onResponse 需要下载apk进行覆盖更新 --> 各自版本");
                            return;
                        }
                        JSONObject androidVersionJson = responseJson.getJSONObject("androidVersion");
                        if(androidVersionJson != null && isNeedUpdateApk(androidVersionJson)) {
                            Log.e(TAG, "getRemoteConfigMinor onResponse 需要下载apk进行覆盖更新 --> 全部版本");
                            return;
                        }
                        Log.e(TAG, "getRemoteConfigMinor onResponse 不需要下载apk进行覆盖更新");

                        /* 客户端日志数量、日志大小、日志开关配置 */
                        int logNum = defaultJson.getIntValue("log_num");
                        // getIntValue and getLongValue return 0 for a missing key, so missing and
                        // 0 both become the defaults here: 5 for log_num, 1024 for log_size and 1
                        // for log_open.
                        logNum = (logNum == 0 ? 5 : logNum);
                        SPUtil.setLogNum(UpdateService.this, logNum);
                        long logSize = defaultJson.getLongValue("log_size");
                        logSize = (logSize == 0 ? 1024L : logSize);
                        SPUtil.setLogSize(UpdateService.this, logSize);
                        int logOpen = defaultJson.getIntValue("log_open");
                        logOpen = (logOpen == 0 ? 1 : logOpen);
                        SPUtil.setLogOpen(UpdateService.this, logOpen);

                        String configUrl;
                        // The same build switch as the primary path picks which URL supplies the
                        // final overlay.
                        if(Config.getInstance().isPublished()) {
                            Log.e(TAG, "getRemoteConfigMinor onResponse 正式版");
                            configUrl = defaultJson.getString("config_url") + "?v=" + System.currentTimeMillis();
                        } else {
                            Log.e(TAG, "getRemoteConfigMinor onResponse 测试版");
                            configUrl = defaultJson.getString("config_url_test") + "?v=" + System.currentTimeMillis();
                        }
                        Log.e(TAG, "getRemoteConfigMinor onResponse config_url --> " + configUrl);
                        // Third request in this chain. Its JSON is laid over the merged defaults,
                        // saved and posted. Any failure loads the local config instead.
                        OkHttpUtils.getInstance().get(configUrl, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {
                                Log.e(TAG, "", e);
                                getLocalConfig();
                            }

                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "getRemoteConfigMinor config_url json --> \n" + response);
                                try {
                                    JSONObject responseJson = JSON.parseObject(response);
                                    if(responseJson != null && responseJson.size() > 0) {
                                        defaultJson.putAll(responseJson);
                                    }
                                    // Saved before posting, so a later getLocalConfig reads this
                                    // merged result rather than the assets copy.
                                    saveLocalConfig(defaultJson);
                                    // Type 2 skips the androidVersion check in handleEvent,
                                    // because this path already did it above.
                                    EventBus.getDefault().postSticky(new AnalysisConfigEvent(defaultJson, 2));
                                } catch (Exception e) {
                                    Log.e(TAG, "getRemoteConfigMinor onResponse execption: ", e);
                                    getLocalConfig();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "getRemoteConfigMinor onResponse execption: ", e);
                        getLocalConfig();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "getRemoteConfigMinor execption: ", e);
            getLocalConfig();
        }
    }

    /**
     * 获取本地config
     */
    private void getLocalConfig() {
        // Both streams are declared outside the try so the finally block can close whichever was
        // opened.
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            Log.e(TAG, "getLocalConfig 获取本地config");
            JSONObject localConfigJson;
            boolean isNeedSaveLocalConfig = false;
            // getFileStreamPath and openFileOutput both resolve to the app's private files
            // directory, so this reads what saveLocalConfig writes.
            File configFile = getFileStreamPath("config.json");
            // No saved file yet, so the bundled assets copy is read instead. It still has the
            // default and bundle-id layout and must be flattened and saved.
            if(!configFile.exists() || !configFile.isFile()) {
                InputStream localConfigInputStream = getAssets().open("config.json");
                /* 从assets获取的config.json需要合并后保存到本地 */
                isNeedSaveLocalConfig = true;
                reader = new BufferedReader(new InputStreamReader(localConfigInputStream));
            } else {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
                // With a saved file, an MD5 already computed in this run is kept. Only an empty
                // one is filled from the value stored through SPUtil.
                if (TextUtils.isEmpty(mConfigMd5)) {
                    String configMd5InSp = SPUtil.getConfigMd5(this);
                    if (!TextUtils.isEmpty(configMd5InSp)) {
                        mConfigMd5 = configMd5InSp;
                    }
                }
            }
            StringBuilder localConfigBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves the JSON structure intact.
            while((line = reader.readLine()) != null) {
                localConfigBuilder.append(line);
            }
            localConfigJson = JSON.parseObject(localConfigBuilder.toString());
            if(isNeedSaveLocalConfig) {
                // Flattened the same way as the secondary source: bundle-id keys override default
                // keys. Only the merged object is saved and posted.
                JSONObject defaultJson = localConfigJson.getJSONObject("default");
                JSONObject bundleJson = localConfigJson.getJSONObject(Config.getInstance().getBundleId());
                if(bundleJson != null && bundleJson.size() > 0) {
                    defaultJson.putAll(bundleJson);
                }
                localConfigJson = defaultJson;
                // The MD5 is recomputed from the flattened assets config, so EnterGameEvent
                // carries a hash matching what was written.
                mConfigMd5 = MD5Util.encodeMD5String(JSONObject.toJSONString(localConfigJson, SerializerFeature.SortField));
                // Not flushed explicitly; closing the writer in the finally block flushes the
                // buffer.
                writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("config.json", Context.MODE_PRIVATE)));
                writer.write(localConfigJson.toJSONString());
            }
            // Type 3 skips analysis. handleEvent only makes sure update_url exists and then posts
            // EnterGameEvent.
            EventBus.getDefault().postSticky(new AnalysisConfigEvent(localConfigJson, 3));
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // Any failure here ends the app process, for example an unreadable saved file or a
            // missing assets copy. There is no further fallback.
            android.os.Process.killProcess(android.os.Process.myPid());
        } finally {
            // The writer is closed before the reader. Each close has its own try, so a failure
            // closing one still lets the other close.
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存本地config
     * @param configJson
     */
    private void saveLocalConfig(JSONObject configJson) {
        // Null or empty configs are skipped, so an existing saved file is never replaced by an
        // empty one.
        if(configJson == null || configJson.size() <= 0) {
            return;
        }
        BufferedWriter writer = null;
        try {
            // MODE_PRIVATE truncates the file, so the whole config is rewritten each time.
            writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("config.json", Context.MODE_PRIVATE)));
            writer.write(configJson.toJSONString());
            writer.flush();
        } catch (Exception e) {
            // Write failures are only logged. Callers go on to post their event with the in-memory
            // config.
            Log.e(TAG, "", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断是否需要下载apk进行覆盖更新
     * @param versionJson
     * @return
     */
    private boolean isNeedUpdateApk(JSONObject versionJson) {
        Log.e(TAG, "isNeedUpdateApk --> " + versionJson);
        // Compares only integer version codes. For example, local 12 and remote 13 posts the event
        // and returns true. Equal codes, or a missing VersionCode (read as 0), return false.
        if(versionJson != null) {
            int localCode = AppUtil.getVersionCode(this);
            String localName = AppUtil.getVersionName(this);
            int remoteCode = versionJson.getIntValue("VersionCode");
            String remoteName = versionJson.getString("VersionName");
            if (localCode < remoteCode) {
                Log.e(TAG, "isNeedUpdateApk 提示更新最新版本");
                String downUrl = versionJson.getString("app_down_Url");
                // Posted sticky and handled below by opening VersionUpdateActivity with both
                // version names and the download URL.
                EventBus.getDefault().postSticky(new ApkUpdateEvent(localName, remoteName, downUrl));
                return true;
            }else {
                Log.e(TAG, "isNeedUpdateApk 最新版本，不用下载apk更新");
            }
        }
        return false;
    }

    /**
     * 分析远程config配置
     * @param remoteConfigJson
     */
    private void analysisConfig(JSONObject remoteConfigJson) {
        try {
            Log.e(TAG, "分析配置 --> \n" + remoteConfigJson);

            // Only an explicit 0 disables the hot update. A missing hot, or any other value,
            // carries on with the checks below.
            Integer hot = remoteConfigJson.getInteger("hot");
            Log.e(TAG, "analysisConfig hot == " + hot);
            /* 不更新，直接使用本地配置； hot如果为0代表不更新，其他都更新 */
            if (hot != null && hot == 0) {
                Log.e(TAG, "analysisConfig hot为0，不热更");
                getLocalConfig();
                return;
            }

            /* 是否关闭原生渲染，未配置时为false */
            Boolean disableNativeRender = remoteConfigJson.getBoolean("disableNativeRender");
            // A missing flag is stored as false, so a value from an earlier config never carries
            // over.
            if(disableNativeRender == null) {
                Config.getInstance().setDisableNativeRender(false);
            } else {
                Config.getInstance().setDisableNativeRender(disableNativeRender);
            }

            /* 判断线上版本与本地版本是否相同，如果不相同再走下面逻辑 */
            String remoteGameVersion = remoteConfigJson.getString("min_version");
            // The versions are compared for equality only, not order. Any difference triggers an
            // update, including a remote min_version older than the local one or a missing one.
            String localGameVersion = SPUtil.getLocalGameVersion(this);
            Log.e(TAG, "analysisConfig 线上的游戏版本为：" + remoteGameVersion + ",    线下的游戏版本为：" + localGameVersion);
            if(localGameVersion.equals(remoteGameVersion)) {
                Log.e(TAG, "analysisConfig 线上线下游戏版本一致，无需更新");
                getLocalConfig();
                return;
            }
            Log.e(TAG, "analysisConfig 线上线下游戏版本不一致，需更新");

            // Reset before deciding. It ends true when quiet_update is set, or when the app
            // version saved after the last unzip differs from the installed one, as after an APK
            // upgrade.
            mIsQuietUpdate = false;
            /* 是否静默更新 */
            boolean quietUpdate = remoteConfigJson.getBooleanValue("quiet_update");
            Log.e(TAG, "analysisConfig quiet_update == " + quietUpdate);
            if (quietUpdate) {
                mIsQuietUpdate = true;
            } else {
                /* 本地保存的apk版本名与当前版本名不一致时切换至静默更新 */
                String localAppNameInSp = SPUtil.getAppVersion(this);
                String newAppName = AppUtil.getVersionName(this);
                Log.e(TAG, "analysisConfig appVersion == " + localAppNameInSp + ",    versionName == " + newAppName);
                if (!localAppNameInSp.equals(newAppName)) {
                    Log.e(TAG, "analysisConfig 本地保存的apk版本名与现在的不一致，需要静默更新");
                    mIsQuietUpdate = true;
                }
            }

            // Kept so later ACTION_DOWNLOAD_ZIP and ACTION_DOWNLOAD_RES starts can reuse it.
            // analysisConfig is the only place that sets it.
            mRemoteConfigJson = remoteConfigJson;
            /* 客户端日志数量、日志大小、日志开关配置 */
            int logNum = mRemoteConfigJson.getIntValue("log_num");
            // Same defaults as in the secondary path. This also covers configs from the primary
            // source, which never set these values before.
            logNum = (logNum == 0 ? 5 : logNum);
            SPUtil.setLogNum(UpdateService.this, logNum);
            long logSize = mRemoteConfigJson.getLongValue("log_size");
            logSize = (logSize == 0 ? 1024L : logSize);
            SPUtil.setLogSize(UpdateService.this, logSize);
            int logOpen = mRemoteConfigJson.getIntValue("log_open");
            logOpen = (logOpen == 0 ? 1 : logOpen);
            SPUtil.setLogOpen(UpdateService.this, logOpen);

            // Visible update: the UI gets the config through UpdateTipEvent. The zip download then
            // starts only when the service is started with ACTION_DOWNLOAD_ZIP.
            if(!mIsQuietUpdate) {
                Log.e(TAG, "analysisConfig 不需要静默更新，通知弹窗");
                EventBus.getDefault().postSticky(new UpdateTipEvent(remoteConfigJson));
                return;
            }

            /* 开始下载zip */
            mIsUpdateActityShow = false;
            // Quiet updates force mIsUpdateActityShow to false, so every failure below falls back
            // to the local config instead of asking the UI to retry.
            doDownloadZip(remoteConfigJson);
        } catch (Exception e) {
            // Failures during analysis, such as a null config, start the game on the local config.
            Log.e(TAG, "", e);
            /* 直接获取本地配置，走本地逻辑 */
            getLocalConfig();
        }
    }

    /**
     * 执行下载需要下载的zip文件（全量更新）
     * @param configJson
     */
    private void doDownloadZip(final JSONObject configJson) {
        try {
            Log.e(TAG, "doDownloadZip 做更新操作，下载zip");
            // code_url names the full zip. A missing value makes the request fail, and the error
            // is handled below.
            String zipUrl = configJson.getString("code_url");
            // The zip is saved as temp.zip in the app files directory and kept in
            // mDownloadedZipFile for unzipping after resources arrive.
            OkHttpUtils.getInstance().get(zipUrl, new FileCallback(getFilesDir().getAbsolutePath(), "temp.zip") {
                @Override
                public void onError(Call call, Exception e) {
                    Log.e(TAG, call.request().toString(), e);
                    // With the update page shown, the UI gets a retry event for this step.
                    // Otherwise the game starts on the local config.
                    if(mIsUpdateActityShow) {
                        EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_ZIP));
                    } else {
                        getLocalConfig();
                    }
                }
                @Override
                public void onResponse(File file) {
                    // A null or nonexistent file is treated like a network error.
                    if(file != null && file.exists()) {
                        Log.e(TAG, "doDownloadZip onResponse zip下载成功");
                        /* zip下载成功，并且zip有内容 */
                        mDownloadedZipFile = file;
                        doDownloadRes(configJson);
                    } else {
                        Log.e(TAG, "doDownloadZip onResponse zip下载失败");
                        if(mIsUpdateActityShow) {
                            EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_ZIP));
                        } else {
                            getLocalConfig();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "", e);
            getLocalConfig();
        }
    }

    /**
     * 执行下载需要下载的资源文件（增量更新）
     * @param configJson
     */
    private void doDownloadRes(final JSONObject configJson) {
        try {
            Log.e(TAG, "doDownloadZip 做更新操作，下载res");
            /* 下载资源文件 */
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        /* 读取下载下来的zip中的all.manifest */
                        String downloadedMFStr = ZipUtil.getZipFileContent(mDownloadedZipFile, "all.manifest");

                        if(!TextUtils.isEmpty(downloadedMFStr)) {
                            /* 游戏根目录名由update_url对应的index.html地址生成 */
                            String updateUrl = configJson.getString("update_url");
                            // The trailing slash is normalised first, so "base" and "base/" both
                            // become "base/index.html" and map to the same game folder.
                            String url4Md5 = updateUrl.endsWith("/") ? (updateUrl + "index.html") : (updateUrl + "/index.html");
                            String md5Str = AppUtil.getFileDirByUrl(url4Md5);
                            /* 解压到游戏根目录下 */
                            mGameRootPath = new File(Config.getInstance().getPreloadPath(), md5Str);
                            if (!mGameRootPath.exists()) {
                                mGameRootPath.mkdirs();
                            }
                            File oldMF = new File(mGameRootPath, "all.manifest");
                            String oldMFStr;
                            // The installed manifest lives in the game folder. Until an unzip has
                            // placed one there, the copy bundled in assets at game/all.manifest is
                            // used.
                            if(oldMF.exists()) {
                                oldMFStr = FileUtil.convertStreamToString(new FileInputStream(oldMF));
                            } else {
                                oldMFStr = FileUtil.convertStreamToString(getResources().getAssets().open("game/all.manifest"));
                            }
                            if(!TextUtils.isEmpty(oldMFStr)) {
                                JSONObject downloadedMFJson = JSON.parseObject(downloadedMFStr);
                                JSONObject oldMFJson = JSON.parseObject(oldMFStr);
                                // Also resets and refills mShouldDownloadResSize, which the
                                // progress events report as the total.
                                Vector<ResourceInfoBean> resourceDownloadUrlList = getResourceDownloadUrlList(downloadedMFJson, oldMFJson);
                                if (resourceDownloadUrlList != null && resourceDownloadUrlList.size() >= 1) {
                                    if(mIsUpdateActityShow) {
                                        /* 进度条归零，重新计算总量和当前量 */
                                        mDownloadedResSize = 0;
                                        // The downloaded count is zeroed, so the page restarts
                                        // from 0 out of the new total.
                                        EventBus.getDefault().post(new UpdateProgressEvent(mShouldDownloadResSize, mDownloadedResSize));
                                    }
                                    /* 开始下载资源 */
                                    final AtomicInteger downloadIndex = new AtomicInteger(0);
                                    final AtomicBoolean isDownloadSuccess = new AtomicBoolean(true);
                                    for (final ResourceInfoBean resourceInfoBean : resourceDownloadUrlList) {
                                        // The remote name is v, '_', s and the key's extension.
                                        // For example, key "a/b.png" with v "ab12" and s 120 gives
                                        // "ab12_120.png". Only keys containing a dot are listed,
                                        // so lastIndexOf never returns -1 here.
                                        String fileName = resourceInfoBean.v + "_" + resourceInfoBean.s + resourceInfoBean.key.substring(resourceInfoBean.key.lastIndexOf("."));
                                        // The first two characters of v choose the subfolder, "ab"
                                        // in the example. Listed entries all have v longer than
                                        // one character, so substring(0, 2) cannot throw.
                                        String resourceFileName = resourceInfoBean.v.substring(0, 2);
                                        String savePath = mGameRootPath.getAbsolutePath() + "/resource/" + resourceFileName + "/";
                                        String url = updateUrl + "/resource/" + resourceFileName + "/" + fileName;
                                        // Everything needed to repeat this download is kept in a
                                        // map. On failure the map goes into the retry list, and
                                        // doReDownloadRes needs no manifest.
                                        final Map<String, String> params = new HashMap<>();
                                        params.put("path", savePath);
                                        params.put("fileName", fileName);
                                        params.put("url", url);
                                        params.put("size", "" + resourceInfoBean.s);
                                        // All requests are queued at once on mRetryClient, so
                                        // callbacks may finish in any order.
                                        OkHttpUtils.getInstance().get(mRetryClient, url, new FileCallbackWithParam(savePath, fileName, params) {
                                            @Override
                                            public void onError(Call call, Exception e) {
                                                Log.e(TAG, call.request().toString(), e);
                                                /* 将此次下载需要的参数添加到下载失败列表中，后期重新下载 */
                                                if(mShouldReDownloadResList == null) {
                                                    mShouldReDownloadResList = new Vector<>();
                                                }
                                                // Added before the counter is bumped, so the list is
                                                // complete when the last callback posts the retry
                                                // event.
                                                mShouldReDownloadResList.add(params);
                                                isDownloadSuccess.set(false);
                                                // If the last callback to finish is an error, the
                                                // outcome is decided here: the local config quietly,
                                                // or a retry event when the page is shown.
                                                if (downloadIndex.incrementAndGet() == resourceDownloadUrlList.size()) {
                                                    /* 最后一个 */
                                                    if(!mIsUpdateActityShow) {
                                                        getLocalConfig();
                                                    } else {
                                                        EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_RES));
                                                    }
                                                }
                                            }
                                            @Override
                                            public void onResponse(File file) {
                                                Log.e(TAG, "下载成功：" + file.getAbsolutePath());
                                                /* 已经下载的资源的大小 */
                                                mDownloadedResSize += Integer.valueOf(params.get("size"));
                                                EventBus.getDefault().post(new UpdateProgressEvent(mShouldDownloadResSize, mDownloadedResSize));
                                                // The last callback to finish decides the outcome,
                                                // even if earlier ones failed.
                                                if (downloadIndex.incrementAndGet() == resourceDownloadUrlList.size()) {
                                                    if (isDownloadSuccess.get()) {
                                                        Log.e(TAG, "doDownloadRes回调里面 所有资源下载成功");
                                                        /* 将下载失败列表清空 */
                                                        if(mShouldReDownloadResList != null) {
                                                            // A fully successful round leaves nothing to retry.
                                                            mShouldReDownloadResList.clear();
                                                        }
                                                        // Posted before unzipping, which runs synchronously
                                                        // on this callback's thread.
                                                        EventBus.getDefault().post(new ShowFalseProgressEvent());
                                                        Log.e(TAG, "doDownloadRes 解压zip开始");
                                                        // The zip unpacks only after every listed resource
                                                        // arrived, so the new manifest is written over a
                                                        // complete resource set.
                                                        boolean isUnzipSuccess = ZipUtil.unzip(mDownloadedZipFile, mGameRootPath.getAbsolutePath());
                                                        Log.e(TAG, "doDownloadRes 解压zip结果：" + isUnzipSuccess);
                                                        if (isUnzipSuccess) {
                                                            /* 解压成功 */
                                                            String localAppName = AppUtil.getVersionName(UpdateService.this);
                                                            String localGameName = configJson.getString("min_version");
                                                            Log.e(TAG, "doDownloadRes 更新本地app版本为：" + localAppName + "，    游戏版本为：" + localGameName);
                                                            // Storing the app and game versions makes the next
                                                            // analysisConfig find matching versions and skip the
                                                            // update. After a failed unzip they stay unchanged,
                                                            // so the update runs again on a later start.
                                                            SPUtil.setAppVersion(UpdateService.this, localAppName);
                                                            SPUtil.setLocalGameVersion(UpdateService.this, localGameName);
                                                            getLocalConfig();
                                                        } else {
                                                            Log.e(TAG, "doDownloadRes 解压zip失败，本地资源进游戏");
                                                            /* 解压失败 */
                                                            getLocalConfig();
                                                        }
                                                    } else {
                                                        Log.e(TAG, "downloadRes回调里面 部分资源下载失败");
                                                        if(!mIsUpdateActityShow) {
                                                            getLocalConfig();
                                                        } else {
                                                            EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_RES));
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // No changed resources, so any failures left from an earlier
                                    // round no longer matter and the zip is unpacked straight
                                    // away.
                                    if(mShouldReDownloadResList != null) {
                                        /* 将之前的下载失败列表清空 */
                                        mShouldReDownloadResList.clear();
                                    }
                                    if(mIsUpdateActityShow) {
                                        /* 结束进度条 */
                                        EventBus.getDefault().post(new ShowFalseProgressEvent());
                                    }
                                    Log.e(TAG, "doDownloadRes 解压zip开始");
                                    boolean isUnzipSuccess = ZipUtil.unzip(mDownloadedZipFile, mGameRootPath.getAbsolutePath());
                                    Log.e(TAG, "doDownloadRes 解压zip结果：" + isUnzipSuccess);
                                    if (isUnzipSuccess) {
                                        /* 解压成功 */
                                        String localAppName = AppUtil.getVersionName(UpdateService.this);
                                        String localGameName = configJson.getString("min_version");
                                        Log.e(TAG, "doDownloadRes 更新本地app版本为：" + localAppName + "，    游戏版本为：" + localGameName);
                                        SPUtil.setAppVersion(UpdateService.this, localAppName);
                                        SPUtil.setLocalGameVersion(UpdateService.this, localGameName);
                                        getLocalConfig();
                                    } else {
                                        Log.e(TAG, "doDownloadRes 解压zip失败，本地资源进游戏");
                                        /* 解压失败 */
                                        getLocalConfig();
                                    }
                                }
                            } else {
                                // No installed manifest could be read, so there is nothing to diff
                                // against and the update is skipped.
                                Log.e(TAG, "doDownloadZip oldManifest is null");
                                getLocalConfig();
                            }
                        } else {
                            Log.e(TAG, "doDownloadRes 下载的zip文件中不存在all.manifest");
                            getLocalConfig();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        // An exception anywhere in this task, such as a bad manifest or an I/O
                        // error, is treated like a failed round.
                        if(mIsUpdateActityShow) {
                            EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_RES));
                        } else {
                            getLocalConfig();
                        }
                    }
                }
            });
            /* 任务执行完后结束线程 */
            executor.shutdown();
        } catch (Exception e) {
            // Only failures in creating or submitting the task land here. Errors inside the task
            // are handled by its own catch.
            Log.e(TAG, "", e);
            getLocalConfig();
        }
    }

    /**
     * 执行之前下载失败的资源重新下载
     * @param configJson
     */
    private void doReDownloadRes(final JSONObject configJson) {
        // Reposts the current totals so the page shows where the earlier round stopped before
        // retrying.
        if(mIsUpdateActityShow) {
            EventBus.getDefault().post(new UpdateProgressEvent(mShouldDownloadResSize, mDownloadedResSize));
        }
        if(mShouldReDownloadResList != null && mShouldReDownloadResList.size() > 0) {
            Log.e(TAG, "doReDownloadRes 资源下载失败列表不为空，需要重新下载");
            /* 开始下载资源 */
            final AtomicInteger reDownloadIndex = new AtomicInteger(0);
            final AtomicBoolean isReDownloadSuccess = new AtomicBoolean(true);
            // The count is fixed before the loop. Successful callbacks remove entries from the
            // live list, so the loop runs over a clone.
            final int reDownloadResSize = mShouldReDownloadResList.size();
            for (final Map<String, String> param : (Vector<Map<String, String>>)(mShouldReDownloadResList.clone())) {
                String url = param.get("url");
                OkHttpUtils.getInstance().get(mRetryClient, url, new FileCallbackWithParam(param.get("path"), param.get("fileName"), param) {
                    @Override
                    public void onError(Call call, Exception e) {
                        Log.e(TAG, call.request().toString(), e);
                        isReDownloadSuccess.set(false);
                        // Failed entries stay in mShouldReDownloadResList because only successes
                        // remove them. Another ACTION_DOWNLOAD_RES start retries just those.
                        if (reDownloadIndex.incrementAndGet() == reDownloadResSize) {
                            /* 最后一个 */
                            if(!mIsUpdateActityShow) {
                                getLocalConfig();
                            } else {
                                EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_RES));
                            }
                        }
                    }
                    @Override
                    public void onResponse(File file) {
                        Log.e(TAG, "下载成功：" + file.getAbsolutePath());
                        /* 已经下载的资源的大小 */
                        mDownloadedResSize += Integer.valueOf(params.get("size"));
                        // Removing by map equality drops exactly this entry, so the list shrinks
                        // to the downloads still missing.
                        mShouldReDownloadResList.remove(param);
                        Log.e(TAG, "------------------------------size == " + mShouldReDownloadResList.size() + "------------------------------");
                        EventBus.getDefault().post(new UpdateProgressEvent(mShouldDownloadResSize, mDownloadedResSize));
                        // As in doDownloadRes, the last callback to finish decides between
                        // unzipping and another retry.
                        if (reDownloadIndex.incrementAndGet() == reDownloadResSize) {
                            if (isReDownloadSuccess.get()) {
                                Log.e(TAG, "doReDownloadRes回调里面 所有资源下载成功");
                                /* 将下载失败列表清空 */
                                if(mShouldReDownloadResList != null) {
                                    mShouldReDownloadResList.clear();
                                }
                                EventBus.getDefault().post(new ShowFalseProgressEvent());
                                Log.e(TAG, "doReDownloadRes 解压zip开始");
                                // Uses the zip and game folder kept from doDownloadRes in this
                                // instance.
                                boolean isUnzipSuccess = ZipUtil.unzip(mDownloadedZipFile, mGameRootPath.getAbsolutePath());
                                Log.e(TAG, "doReDownloadRes 解压zip结果：" + isUnzipSuccess);
                                if (isUnzipSuccess) {
                                    /* 解压成功 */
                                    String localAppName = AppUtil.getVersionName(UpdateService.this);
                                    // min_version from the stored remote config becomes the local
                                    // game version, matching what analysisConfig compares next
                                    // time.
                                    String localGameName = configJson.getString("min_version");
                                    Log.e(TAG, "doReDownloadRes 更新本地app版本为：" + localAppName + "，    游戏版本为：" + localGameName);
                                    SPUtil.setAppVersion(UpdateService.this, localAppName);
                                    SPUtil.setLocalGameVersion(UpdateService.this, localGameName);
                                    getLocalConfig();
                                } else {
                                    Log.e(TAG, "doReDownloadRes 解压zip失败，本地资源进游戏");
                                    /* 解压失败 */
                                    getLocalConfig();
                                }
                            } else {
                                Log.e(TAG, "doReDownloadRes回调里面 部分资源下载失败");
                                if(!mIsUpdateActityShow) {
                                    getLocalConfig();
                                } else {
                                    EventBus.getDefault().post(new UpdateRetryEvent(ACTION_DOWNLOAD_RES));
                                }
                            }
                        }
                    }
                });
            }
        } else {
            // Nothing to retry, for example when a fresh instance has an empty list. The progress
            // ends and the game starts on the local config.
            Log.e(TAG, "doReDownloadRes 资源下载失败列表为空，不需要重新下载");
            /* 结束进度条 */
            EventBus.getDefault().post(new ShowFalseProgressEvent());
            getLocalConfig();
        }
    }


    /**
     * Returns the manifest entries that are new or changed and sums their s values into
     * mShouldDownloadResSize.
     */
    private Vector<ResourceInfoBean> getResourceDownloadUrlList(JSONObject newMf, JSONObject oldMf) {
        final Set<String> fileNames = newMf.keySet();
        final Vector<ResourceInfoBean> urls = new Vector<>();
        // Reset on each diff, so totals from an earlier round never carry over.
        mShouldDownloadResSize = 0;
        for (final String fileName : fileNames) {
            final JSONObject newFileJson = newMf.getJSONObject(fileName);
            // The installed manifest may lack a key. That case falls to the new-entry branch
            // below.
            final JSONObject oldFileJson = oldMf.getJSONObject(fileName);
            if (oldFileJson != null) {
                if(newFileJson != null) {
                    String oldMd5 = oldFileJson.getString("v");
                    int oldFileSize = oldFileJson.getIntValue("s");
                    String newMd5 = newFileJson.getString("v");
                    int newFileSize = newFileJson.getIntValue("s");
                    // Unchanged means the same v and the same s. For example, old {v:"ab12",s:120}
                    // against new {v:"ab12",s:120} is skipped. If s becomes 130, the entry is
                    // listed and 130 is added to the total.
                    if (oldMd5 != null && oldMd5.equals(newMd5) && oldFileSize == newFileSize) {
                        continue;
                    }
                    /* 只有文件file才会有md5，文件夹folder并没有md5 */
                    if (fileName.contains(".") && newMd5.length() > 1) {
                        mShouldDownloadResSize += newFileSize;
                        urls.add(new ResourceInfoBean(fileName, newMd5, newFileSize));
                    }
                }
            } else {
                // Keys missing from the installed manifest are downloaded whenever they pass the
                // same file test.
                if(newFileJson != null) {
                    String newMd5 = newFileJson.getString("v");
                    int newFileSize = newFileJson.getIntValue("s");
                    if (fileName.contains(".") && newMd5.length() > 1) {
                        mShouldDownloadResSize += newFileSize;
                        urls.add(new ResourceInfoBean(fileName, newMd5, newFileSize));
                    }
                }
            }
        }
        Log.e(TAG, "getResourceDownloadUrlList 要下载的资源的数量：" + urls.size() + ", 总的大小：" + mShouldDownloadResSize);
        // An empty result tells doDownloadRes to unzip without downloading anything.
        return urls;
    }

    /**
     * 收到分析配置通知
     * 三种类型：1 远程主要配置，2 远程次要配置，3 本地配置
     * @param event
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleEvent(AnalysisConfigEvent event) {
        // Runs on the main thread for every AnalysisConfigEvent, including a sticky one posted
        // before this instance registered.
        Log.e(TAG, "handleEvent --> " + event);
        try {
            // Each type falls back one level on error: type 1 to the secondary source and type 2
            // to the local config.
            switch (event.type) {
                case 1:
                    try {
                        /* 分析远程主要配置 */
                        Log.e(TAG, "分析远程主要配置");
                        /* 需要判断是否需要更新apk */
                        JSONObject androidVersionJson = event.configJson.getJSONObject("androidVersion");
                        if(androidVersionJson != null && isNeedUpdateApk(androidVersionJson)) {
                            Log.e(TAG, "getRemoteConfigMinor onResponse 需要下载apk进行覆盖更新 --> 各自版本");
                            return;
                        }
                        analysisConfig(event.configJson);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        // Any failure while analysing the primary config retries with the
                        // secondary source.
                        getRemoteConfigMinor();
                    }
                    break;
                case 2:
                    /* 分析远程次要配置 */
                    try {
                        Log.e(TAG, "分析远程次要配置");
                        // The secondary path already ran its APK checks before posting, so only
                        // analysis remains.
                        analysisConfig(event.configJson);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        getLocalConfig();
                    }
                    break;
                case 3:
                    /* 判断本地保存的配置中是否含有update_url，没有的话需要网络请求获取一次 */
                    String localConfigUpdateUrl = event.configJson.getString("update_url");
                    // A local config without update_url, such as the bundled assets copy, fetches
                    // config_url or config_url_test before the game can start.
                    if(TextUtils.isEmpty(localConfigUpdateUrl)) {
                        Log.e(TAG, "本地配置不含有update_url，网络请求获取update_url");
                        /* 需要获取远程update_url */
                        String urlLocal;
                        if(Config.getInstance().isPublished()) {
                            Log.e(TAG, "handleEventan AnalysisConfigEvent 正式版");
                            urlLocal = event.configJson.getString("config_url") + "?v=" + System.currentTimeMillis();
                        } else {
                            Log.e(TAG, "handleEventan AnalysisConfigEvent 测试版");
                            urlLocal = event.configJson.getString("config_url_test") + "?v=" + System.currentTimeMillis();
                        }
                        Log.e(TAG, "handleEventan AnalysisConfigEvent config_url --> " + urlLocal);
                        // The response is laid over the local config, saved, then sent with
                        // EnterGameEvent.
                        OkHttpUtils.getInstance().get(urlLocal, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {
                                // Failing to fetch update_url ends the process instead of starting
                                // without it.
                                Log.e(TAG, "", e);
                                /* 获取update_url失败，退出进程 */
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "handleEventan AnalysisConfigEvent get config_url onResponse --> " + response);
                                try {
                                    JSONObject urlJson = JSON.parseObject(response);
                                    if(urlJson != null && urlJson.size() > 0) {
                                        event.configJson.putAll(urlJson);
                                    }
                                    /* 获取update_url成功 */
                                    Log.e(TAG, "获取update_url成功，发送进入游戏事件");
                                    // Saved so the next local load already has update_url and
                                    // skips this request.
                                    saveLocalConfig(event.configJson);
                                    // The MD5 set by whichever source ran last goes with the
                                    // config to the game.
                                    EventBus.getDefault().postSticky(new EnterGameEvent(mConfigMd5, event.configJson));
                                } catch (Exception e) {
                                    Log.e(TAG, "handleEventan AnalysisConfigEvent get config_url onResponse execption: ", e);
                                    getLocalConfig();
                                }
                            }
                        });
                    } else {
                        Log.e(TAG, "本地配置含有update_url，直接发送进入游戏事件");
                        // update_url is already present, so the game starts at once on this
                        // config.
                        EventBus.getDefault().postSticky(new EnterGameEvent(mConfigMd5, event.configJson));
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // Errors in type 3 do not call getLocalConfig, because that would post another type 3
            // event and could repeat the failure.
            if(event.type != 3) {
                getLocalConfig();
            }
        }
    }

    /**
     * 收到apk更新事件
     * @param event
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleEvent(ApkUpdateEvent event) {
        Log.e(TAG, "handleEvent --> " + event);

        Intent intent = new Intent(this, VersionUpdateActivity.class);
        /* 从Service启动Activity需要新的任务栈 */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra keys version, newVersion and downUrl carry the installed name, the remote name
        // and the APK URL from isNeedUpdateApk.
        Bundle data = new Bundle();
        data.putString("version", event.version);
        data.putString("newVersion", event.newVersion);
        data.putString("downUrl", event.downUrl);
        intent.putExtras(data);
        // Starts the activity from the service context. The new-task flag above is what makes this
        // call allowed.
        startActivity(intent);
    }

}
