/*
 * Native entry points that take a long handle, keys or flags. Any call made before the engine
 * library is loaded throws UnsatisfiedLinkError.
 */
package com.dx.mobile.risk.core;

/**
 * native 引擎的 Java 接口
 */
public class RiskNative {

    public static native String ef13fa9(long handle, String key);

    public static native void eda9fef(long handle, String key, String value);

    public static native void e5ba099(long handle, String appId, String[] params, long privacyFlag);

    public static native void e63ee40(long flag);

    public static native void e513ceb(int type, int code, String message);
}
