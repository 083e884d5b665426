/*
 * Holds the latest package list; it starts empty, not null, and volatile makes each new assignment
 * visible across threads.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近一次处理的已安装应用列表
 */
public class ListHolder {

    public static volatile List<PackageInfo> list = new ArrayList<PackageInfo>();
}
