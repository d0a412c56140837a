/*
 * Two groups of static members. CMD holds fixed action names as string constants. CONST holds
 * mutable static fields without accessors, readable and writable from anywhere in the process. Its
 * string fields start empty except BATTERT_INFO, which starts null, and its int fields start at
 * zero.
 */
package org.egret.java.MahjongAndroid;

public class Constants {

    /**
     * None of these fields is final and none is synchronized, so a write from any thread replaces
     * the single process-wide value.
     */
    public static class CONST {
        public static int PLAT_ID;
        public static String GAMEORDER = "";
        public static String UID = "";
        public static int PRICE;
        public static String WX_SHOP_ID = "";
        public static String WX_APP_ID = "";

        /**
         * Starts null, unlike the other strings here, so readers must check for null before it is
         * first set.
         */
        public static String BATTERT_INFO;
    }

    /**
     * Matching uses the string values, not the field names, and they differ in form. JOIN_QQ_GROUP
     * holds "QQGroupInfo", OPENWX is all lower case, and several others use underscores where the
     * rest use camel case, so each command must be compared against its exact value.
     */
    public static class CMD {
        public static final String EXITGAME = "exitGame"; // 游戏退出
        public static final String NATIVECOPY = "nativeCopy"; // Native复制到剪切板
        public static final String GETCONFIG = "getConfig"; // 游戏config信息
        public static final String INIT = "init"; // 初始化
        public static final String OPENWEB = "openWeb"; // 打开网页
        public static final String LOGIN = "login"; // 登录
        public static final String PAY = "pay"; // 支付

        public static final String VIBRATE = "vibrate"; // 震动
        public static final String BATTERY = "battery"; // 电池
        public static final String LOCATIONINFO = "locationInfo";
        public static final String SHARE = "share"; // 分享
        public static final String RESTART = "restart"; // 重启
        public static final String PICK_PHOTO = "pickPhoto"; // 图片
        public static final String UPDATE = "update"; // 更新
        public static final String LAUNCH_WX_MINIGAME = "launchWxMiniGame"; // 跳转小游戏
        public static final String GETNATIVEBOARD = "getNativeBoard"; // 原生面板值
        public static final String NATIVE_WIDTH_HEIGHT = "native_width_height"; // 原生控件在网页上的坐标
        public static final String NET_STATE = "netState"; // 网络状态
        public static final String OPENWX = "openwx"; // 打开微信
        public static final String JOIN_QQ_GROUP = "QQGroupInfo"; // 加QQ群
        public static final String PAY_PMD = "pay_pmd"; // 跑马灯
        public static final String HIDE_VK = "hide_vk"; // 隐藏键盘
        public static final String OPEN_KF = "open_kf"; // 打开客服
        public static final String UPDATE_LOG = "update_log"; // 更新日志
        public static final String RECORD_INIT = "recordInit"; // 录制-初始化设备
        public static final String RECORD_START = "recordStart"; // 录制-开启麦克风录制
        public static final String RECORD_STOP = "recordStop"; // 录制-关闭麦克风录制
        public static final String RECORD_PLAY = "recordPlay"; // 录制-播放
        public static final String RECORD_PLAY_STOP = "recordPlayStop"; // 录制-停止
    }
}
