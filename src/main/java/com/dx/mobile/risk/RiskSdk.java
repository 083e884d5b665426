/*
 * Contract of the SDK's public API. Implementations hand out a RiskApp per appId, take privacy
 * flag bits, the installed-package list and extra request headers, and report bad input with
 * DXRiskErrorException.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.RiskApp;

import java.util.Collection;
import java.util.Map;

/**
 * SDK 对外接口
 */
public abstract class RiskSdk {

    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long flag) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> headers);
}
