/*
 * A Runnable that, on whatever thread runs it, publishes the list it was given to the volatile
 * ListHolder.list, as the same list object.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;

import java.util.List;

/**
 * 在新线程中处理应用列表
 */
public class AppListTask implements Runnable {

    private final List<PackageInfo> installed;

    public AppListTask(List<PackageInfo> installed) {
        this.installed = installed;
    }

    @Override
    public void run() {
        ListHolder.list = installed;
    }
}
