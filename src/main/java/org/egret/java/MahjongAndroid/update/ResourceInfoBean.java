/*
 * Immutable value: all three fields are public, final and set only by the constructor.
 */
package org.egret.java.MahjongAndroid.update;

/**
 * all.manifest中的一个资源：文件名key，md5值v，大小s
 */
public class ResourceInfoBean {
    public final String key;
    public final String v;
    public final int s;

    public ResourceInfoBean(String key, String v, int s) {
        this.key = key;
        this.v = v;
        this.s = s;
    }
}
