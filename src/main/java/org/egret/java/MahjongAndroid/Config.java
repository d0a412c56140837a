/*
 * Lazily created singleton holding settings read once by init(Context) from the config.properties
 * asset. Before init runs, every getter returns null or false. init fills the fields in order and
 * derives several of them: the bundle id gets the app version appended, the main config URL is
 * formatted from the game id and bundle id, and the files directory gives the preload path. A
 * missing URL key throws out of init and leaves the later fields unset, while an unreadable asset
 * ends the process.
 */
package org.egret.java.MahjongAndroid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Properties;

import org.egret.java.MahjongAndroid.utils.AppUtil;

public final class Config {

    private static final String TAG = "Config";

    private static Config instance;
    private Config() {

    }
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }


    /**
     * Context passed to init; App passes the Application, which lives as long as the process.
     */
    private Context mContext;


    private Properties mProperties;

    /**
     * 从config.properties中读取的本地游戏id
     */
    private String localGameId;
    /**
     * 如果不是默认bundle，会给bundle加上版本号
     */
    private String bundleId;


    private String configUrlMain; // 主要config地址
    private String configUrlMinor; // 次要config地址

    private boolean isPublished; // 读取的config是临时或正式
    private String gameVersion;

    private boolean hideMenu;

    private String preloadPath; // 游戏资源路径

    private String tdTag;
    private String tdGaKey;
    private String tdAdKey;
    private String buglyAppid;

    private boolean disableNativeRender;

    public void init(Context context) {
        mContext = context;
        mProperties = new Properties();
        try {
            mProperties.load(mContext.getAssets().open("config.properties"));
            localGameId = mProperties.getProperty("local_game_id", "0");
            bundleId = mProperties.getProperty("bundle", "default");
            if (!"default".equals(bundleId)) {
                // For example, bundle=foo with version name 1.2.0 gives "foo_1.2.0"; "default" is
                // kept unchanged.
                bundleId = bundleId + "_" + AppUtil.getVersionName(mContext);
            }

            String configMainUrl = mProperties.getProperty("get_config_url_main", "");
            if(TextUtils.isEmpty(configMainUrl)){
                // InvalidParameterException is unchecked, so the IOException handler below does
                // not catch it. It reaches the caller of init, and every field after this point
                // stays unset.
                throw new InvalidParameterException("获取主要config的地址失败，请检查配置");
            }

            // The template receives two arguments, the game id then the bundle id. For example,
            // "%s/%s.json" with game id 7 and bundle "default" gives "7/default.json".
            configUrlMain = String.format(configMainUrl, getLocalGameId(), getBundleId());

            String configMinorUrl = mProperties.getProperty("get_config_url_minor", "");
            if(TextUtils.isEmpty(configMinorUrl)){
                throw new InvalidParameterException("获取次要config的地址失败，请检查配置");
            }
            // Unlike the main URL, the minor URL is stored as written, without formatting.
            configUrlMinor = configMinorUrl;

            // A missing key counts as published; any value other than "1" gives false. hide_menu
            // defaults the other way.
            isPublished = mProperties.getProperty("published", "1").equals("1");
            gameVersion = mProperties.getProperty("game_version", "");
            hideMenu = mProperties.getProperty("hide_menu", "0").equals("1");
            // Ends with a slash, so callers can append names directly.
            preloadPath = context.getFilesDir().getAbsolutePath() + "/egretGames/";
            tdTag = mProperties.getProperty("td_tag", "");
            tdGaKey = mProperties.getProperty("td_ga_key", "");
            tdAdKey = mProperties.getProperty("td_ad_key", "");
            buglyAppid = mProperties.getProperty("bugly_appid", "");
            // Always false after init; only the setter changes it.
            disableNativeRender = false;

        } catch (IOException e) {
            Log.e(TAG, "读取配置文件失败：", e);
            //直接杀死进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public String getLocalGameId() {
        return localGameId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getConfigUrlMain() {
        return configUrlMain;
    }

    public String getConfigUrlMinor() {
        return configUrlMinor;
    }
    public boolean isPublished() {
        return isPublished;
    }
    public String getGameVersion() {
        return gameVersion;
    }
    public boolean isHideMenu() {
        return hideMenu;
    }
    public String getPreloadPath() {
        return preloadPath;
    }
    public String getTdTag() {
        return tdTag;
    }
    public String getTdGaKey() {
        return tdGaKey;
    }
    public String getTdAdKey() {
        return tdAdKey;
    }
    public String getBuglyAppid() {
        return buglyAppid;
    }
    public boolean isDisableNativeRender() {
        return disableNativeRender;
    }
    public void setDisableNativeRender(boolean disableNativeRender) {
        this.disableNativeRender = disableNativeRender;
    }
}
