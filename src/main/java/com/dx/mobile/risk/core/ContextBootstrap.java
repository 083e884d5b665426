/*
 * Puts the given Context on RiskSdkImpl.INSTANCE; the code argument is never read.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

/**
 * 引导类：把 context 交给 SDK
 */
public class ContextBootstrap {

    public static void start(int code, Context context) {
        RiskSdkImpl.INSTANCE.context = context;
    }
}
