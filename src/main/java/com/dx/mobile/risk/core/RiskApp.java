/*
 * Immutable holder that pairs an appId with its RiskSdkImpl; both fields are public and final.
 */
package com.dx.mobile.risk.core;

/**
 * 每个 appId 对应的对象
 */
public class RiskApp {

    public final String appId;

    public final RiskSdkImpl sdk;

    public RiskApp(String appId, RiskSdkImpl sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }
}
