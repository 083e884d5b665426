/*
 * Singleton implementation of the SDK: initialize checks the context and API level, loads two
 * native libraries through NativeLibLoader, hands the context to ContextBootstrap and returns the
 * shared INSTANCE. Instance methods then forward work to RiskNative along with the handle field.
 * report sends an app id with flattened parameters, updateAppList stores a sorted, joined package
 * list that intersectTokens later reads back under the same key, and setAllowPrivacyList passes a
 * flag on and may attach PrivacyGuard. unwrapInvocation handles exceptions from reflective proxy
 * calls by trimming stack frames and applying the optional exceptionFilter. Every message, key and
 * name comes from ENCODED_STRINGS through StringDecoder.decode.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

// --------------------------- RiskSdkImpl ---------------------------------------

/**
 * SDK 核心实现类，负责加载 native 库、更新应用列表和处理代理异常
 */
public final class RiskSdkImpl extends RiskSdk {

    /**
     * 是否已加载 native 库
     */
    public static volatile boolean loaded = false;

    /**
     * 是否已执行初始化
     */
    public static boolean initialized = false;


    public static PackageInfo cachedPackageInfo;


    /**
     * 传给 native 方法的句柄
     */
    public long handle = 0;

    /**
     * 上下文
     */
    public Context context;

    /**
     * Shared singleton, returned by initialize and handed to PrivacyGuard.attach in
     * setAllowPrivacyList.
     */
    public static RiskSdkImpl INSTANCE = new RiskSdkImpl();

    /**
     * 上次更新的应用列表
     */
    public List<PackageInfo> appList;


    /**
     * 额外的头
     */
    public static Map<String, String> extraHeaders;

    /**
     * Per-app-id cache filled lazily by getRiskApp; access goes through that synchronized method.
     */
    public Map<String, RiskApp> riskApps = new HashMap<String, RiskApp>();

    /**
     * Consulted by unwrapInvocation only when non-null; it may replace the exception or return
     * null to suppress it.
     */
    public ProxyExceptionFilter exceptionFilter;

    /**
     * Separator-joined table that StringDecoder.decode indexes; each call site computes its index
     * as the length of a fixed path string XOR a constant.
     */
    private static final String ENCODED_STRINGS = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~RFhSaXNrLXY3XzdfOHJfNDVhNjNjNzk=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~ZmFpbCB0byBsb2FkIERYUmlzay12N183XzhyXzQ1YTYzYzc5LCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~djdfN184cl80NWE2M2M3OQ==~S0VZX0RFTEFZX01TX1RJTUU=~LA==~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfN184cl80NWE2M2M3OQ==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~RFhSaXNrQ29tbS12N183XzhyXzQ1YTYzYzc5~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";

    /**
     * 返回sdk可识别的数组结构
     *
     * @param params 参数map
     * @return 转换后数组
     */
    public static String[] flattenMap(Map<String, String> params) {
        // A null map yields null rather than an empty array.
        String[] ret = null;
        if (params != null) {
            // Keys and values alternate, so {a=1, b=2} becomes [a, 1, b, 2], in the map's
            // iteration order.
            ret = new String[params.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                ret[i++] = entry.getKey();
                ret[i++] = entry.getValue();
            }
        }
        return ret;
    }

    /**
     * The config key is optional; when present, its value must parse as an int, so "500" passes
     * while "5s" or a null value fails.
     */
    public static void validateConfig(Map<String, String> params) {
        // 检查该配置项的值能否解析为整数
        if (params != null && params.containsKey(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x21c).toString())) {
            try {
                String key = StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x21c).toString();
                // The parsed value is discarded; the call only checks the format, and any parse
                // failure is rethrown below as DXRiskErrorException with the cause attached.
                Integer.parseInt(params.get(key));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x277).toString(), e);
            }
        }
    }


    public static void requireNonEmpty(String s) {
        // Rejects both null and "", throwing DXRiskErrorException.
        if (TextUtils.isEmpty(s)) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x1d5).toString());
        }
    }


    /**
     * 获取 SDK 的方法，并在过程中加载所需的 native 库
     *
     * @param context 上下文
     * @return SDK 对象
     */
    public static RiskSdk initialize(Context context) {
        if (!initialized) {
            // 验证 context
            if (context == null) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2f6).toString());
            }

            // Runs before any library is loaded, so an unsupported device fails without touching
            // native code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //本SDK只支持API level 14+
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x37).toString());
            }

            try {
                // A LinkageError from the second library is converted into DXRiskErrorException;
                // the initialized flag stays false.
                loadLibraries(context);
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x45).toString(), e);
            }

            // Runs only after the libraries loaded, since the guard is started after native code
            // is available.
            startGuard(context);
            // Set only once all steps succeeded, so a failed call is retried by the next one.
            initialized = true;
        }

        // Every call returns the same singleton, whether or not this call did the setup.
        return INSTANCE;
    }


    /**
     * 本地加载 so 库
     *
     * @param context 上下文
     */
    public synchronized static void loadLibraries(Context context) throws LinkageError {
        if (!loaded) {
            // Builds an informational log line from four decoded pieces; it is logged only and
            // does not affect loading.
            String message = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0xbd).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x97).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x17f).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x1e7).toString();

            Log.i(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(), message);

            // 第一个库加载失败时只记录警告，不影响后续执行
            try {
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0xae).toString());
            } catch (LinkageError e) {
                Log.w(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(),
                        StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x178).toString());

            } catch (Exception e) {
                Log.w(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(),
                        StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x178).toString());
            }

            // 第二个库加载失败时抛出异常
            try {
                // A LinkageError here aborts loading; other exceptions from this call propagate
                // unchanged.
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2ad).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x23e).toString(), e);
            }
            // Set only after the second library loaded, so a failed load is retried by a later
            // call. The synchronized modifier makes concurrent callers load only once.
            loaded = true;
        }
    }

    /**
     * 将 context 交给引导类处理
     *
     * @param context 上下文
     */
    public static void startGuard(Context context) {
        // The context is passed along with a fixed first argument; no further state is kept here.
        ContextBootstrap.start(89, context);
    }


    public final Set<String> intersectTokens(String commontoken) {
        // Uses the same key that updateAppList passes to RiskNative.eda9fef, so the stored value
        // read here is the list that method writes.
        String appListKey = StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x1ce).toString();
        String storedAppList = RiskNative.ef13fa9(handle, appListKey);
        if (StringUtils.isEmpty(storedAppList)
                || StringUtils.isEmpty(commontoken)) {
            // If either side is missing, an immutable empty set comes back; otherwise the caller
            // gets a mutable HashSet.
            return Collections.emptySet();
        } else {
            // Same separator that updateAppList joins with; String.split treats it as a regular
            // expression.
            String sep = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x235).toString();
            Set<String> s1 = new HashSet<String>(Arrays.asList(storedAppList.split(sep)));
            Set<String> s2 = new HashSet<String>(Arrays.asList(commontoken.split(sep)));
            // Keeps only names present in both lists, so "a,b,c" against "b,c,d" with a comma
            // separator gives {b, c}.
            s1.retainAll(s2);
            return s1;
        }
    }

    /**
     * 需要预处理安卓 InvocationHandler 抛出异常的堆栈信息
     */
    public Object unwrapInvocation(InvocationTargetException e, Object proxy, Object self,
                                   Method method, Object[] args) throws Throwable {
        // Unwraps the exception thrown by the invoked method; everything below acts on it rather
        // than on the wrapper.
        Throwable targetException = e.getTargetException();
        try {
            StackTraceElement[] callStack = new Throwable().getStackTrace();
            // Drops the frame of this method and of its caller, leaving the stack shared with the
            // target exception's trace.
            StackTraceElement[] stackTrace = Arrays.copyOfRange(callStack, 2, callStack.length);
            StackTraceElement[] actualTrace = targetException.getStackTrace();
            boolean needAdjust = false;
            // Adjusting needs the target trace to be deeper than the shared stack and the shared
            // part to hold more than three frames.
            if (actualTrace.length > stackTrace.length && stackTrace.length > 3) {
                needAdjust = true;
                try {
                    // Walks from the bottom up, aligning each shared frame with the matching tail
                    // frame of the target trace.
                    for (int i = stackTrace.length - 1; i >= 0; i--) {
                        StackTraceElement currentTop = stackTrace[i];
                        StackTraceElement actualTop = actualTrace[actualTrace.length - stackTrace.length + i];
                        // The topmost shared frame is matched by class, file and method only,
                        // since its line number differs between the two traces.
                        if (i == 0) {
                            if (!currentTop.getClassName().equals(actualTop.getClassName())) {
                                needAdjust = false;
                                break;
                            }
                            if (!currentTop.getFileName().equals(actualTop.getFileName())) {
                                needAdjust = false;
                                break;
                            }
                            if (!currentTop.getMethodName().equals(actualTop.getMethodName())) {
                                needAdjust = false;
                                break;
                            }
                        } else {
                            if (!currentTop.equals(actualTop)) {
                                needAdjust = false;
                                break;
                            }
                        }
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {
                    // 比较过程中出错时保留当前的判断结果
                }
            }
            if (needAdjust) {
                // Number of frames the target trace has above the shared part; the frames just
                // below that point are checked against the decoded names.
                int methodLevel = actualTrace.length - stackTrace.length;
                // The first condition keeps methodLevel + 2 in range for the copy below, and
                // methodLevel >= 1 keeps methodLevel - 1 valid.
                if (methodLevel + 2 < actualTrace.length
                        && methodLevel >= 1
                        && StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString()
                        .equals(actualTrace[methodLevel - 1].getMethodName())
                        && StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x10d).toString()
                        .equals(actualTrace[methodLevel - 1].getClassName())
                        && StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString()
                        .equals(actualTrace[methodLevel].getMethodName())
                        && StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString()
                        .equals(actualTrace[methodLevel + 1].getMethodName())
                        && StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x16).toString()
                        .equals(actualTrace[methodLevel + 1].getClassName())) {
                    // Removes four frames, indices methodLevel-1 to methodLevel+2; with 10 frames
                    // and methodLevel 5, frames 0-3 and 8-9 remain, for 6 in all.
                    StackTraceElement[] newActualTrace = new StackTraceElement[actualTrace.length - 4];
                    System.arraycopy(actualTrace, 0, newActualTrace, 0, methodLevel - 1);
                    System.arraycopy(actualTrace, methodLevel + 3, newActualTrace, methodLevel - 1, newActualTrace.length - (methodLevel - 1));
                    targetException.setStackTrace(newActualTrace);
                }
            }
        } catch (Throwable ignored) {
        }
        // 若为 AbstractMethodError，且方法声明在 LocationListener 中，
        // 吞掉异常，不往外抛出
        boolean swallow = false;
        if (targetException instanceof AbstractMethodError) {
            Class<?> declaringClass = method.getDeclaringClass();
            if (LocationListener.class.equals(declaringClass)) {
                swallow = true;
            }
        }
        // 异常过滤器对异常进行解析、过滤
        if (exceptionFilter != null) {
            try {
                // If the filter itself throws, the exception it received is kept.
                targetException = exceptionFilter.filter(targetException, proxy, self, method, args);
            } catch (Throwable ignored) {
            }
        }
        // A swallowed LocationListener AbstractMethodError, or a filter that returned null, gives
        // the proxy caller null instead of an exception.
        if (swallow || targetException == null) {
            return null;
        }
        throw targetException;
    }

    /**
     * Validates before calling native code; any Throwable from RiskNative.e5ba099 is wrapped in
     * DXRiskErrorException with its cause.
     */
    public void report(String appId, Map<String, String> params, long privacyFlag) throws DXRiskErrorException {
        // 参数检测
        requireNonEmpty(appId);

        validateConfig(params);

        try {
            RiskNative.e5ba099(handle, appId, flattenMap(params), privacyFlag);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x114).toString(), e);
        }
    }

    @Override
    public synchronized RiskApp getRiskApp(String appId) {
        requireNonEmpty(appId);

        RiskApp app = riskApps.get(appId);

        if (app == null) {
            app = new RiskApp(appId, this);
            riskApps.put(appId, app);
        }

        return app;
    }

    @Override
    public void setAllowPrivacyList(long flag) throws DXRiskErrorException {
        try {
            // A LinkageError here is ignored, so the bit check below still runs.
            RiskNative.e63ee40(flag);
        } catch (LinkageError ignored) {
            // 不影响后续逻辑正常执行
        }

        // Only bit 0x800 triggers PrivacyGuard; for example 0x801 attaches it and 0x001 does not.
        if ((flag & 0x800L) != 0) {
            try {
                // Attaching is limited to API level 18 and higher; any error it raises is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    PrivacyGuard.attach(RiskSdkImpl.INSTANCE);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException {
        // Null or empty input returns early, keeping the previous appList and the stored value.
        if (packages == null || packages.isEmpty()) {
            return;
        }

        // TreeSet removes duplicate package names and sorts them, so the joined string is ordered
        // and stable.
        Set<String> appList = new TreeSet<String>();
        // Copied before the branch so the background task gets this list even if the caller
        // changes its collection.
        this.appList = new ArrayList<PackageInfo>(packages);

        for (PackageInfo pkg : packages) {
            appList.add(pkg.packageName);
        }

        String appListJoin = StringUtils.joinIterable(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x235).toString(), appList);

        // 读取 ListHolder 的静态列表，结果未使用
        List<?> sharedList = ListHolder.list;

        // 列表中含有特定包名时直接交给 native 处理，否则在新线程中处理应用列表
        if (appList.contains(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x288).toString())) {
            RiskNative.e513ceb(8, 32, StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0xcf).toString());
        } else if (appList.contains(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x9c).toString())) {
            RiskNative.e513ceb(8, 33, StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x12a).toString());
        } else {
            // Runs only when neither checked name is present; in the two other branches the list
            // is not handed to AppListTask.
            new Thread(new AppListTask(this.appList)).start();
        }

        String appListKey = StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x1ce).toString();
        // Runs in every branch after the early return, storing the joined names that
        // intersectTokens reads.
        RiskNative.eda9fef(handle, appListKey, appListJoin);
    }

    @Override
    public void setExtraHeaders(Map<String, String> headers) {
        // Copies the map into a static field shared by all instances; null clears it.
        if (headers != null) {
            extraHeaders = new HashMap<String, String>(headers);
        } else {
            extraHeaders = null;
        }
    }

}
