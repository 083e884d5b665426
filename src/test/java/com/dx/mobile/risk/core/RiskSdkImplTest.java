/*
 * Tests RiskSdkImpl under Robolectric with the engine library in target/native. Each test first
 * clears the static initialized and loaded flags, then initializes again, sets handle to 0 and
 * drops any exception filter, so one test's state cannot reach the next. Values written to the
 * engine are checked by reading them back through RiskNative.ef13fa9.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dx.mobile.risk.DXRiskErrorException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keys, separator and special package names are the SDK's own pieces, as they stand. */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkImplTest {

    /**
     * The keys, separator and special names are passed as they stand; APP_LIST_KEY is where the
     * app list is stored, and CHECKED_KEY is the report parameter whose value is validated.
     */
    private static final String APP_LIST_KEY = "Y2xpZW50Umlza0FwcExpc3Q=";
    private static final String SEPARATOR = "LA==";
    private static final String CHECKED_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";

    private Application app;
    private RiskSdkImpl sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // Static flags outlive each test instance, so they are reset before initialize runs again.
        RiskSdkImpl.initialized = false;
        RiskSdkImpl.loaded = false;
        sdk = (RiskSdkImpl) RiskSdkImpl.initialize(app);
        sdk.handle = 0;
        sdk.exceptionFilter = null;
    }

    @Test
    public void initializeLoadsTheEngineAndHandsOnTheContext() {
        assertSame(RiskSdkImpl.INSTANCE, sdk);
        assertSame(app, sdk.context);
        // With handle 5, the value written by eda9fef comes back from ef13fa9 for the same handle
        // and key.
        RiskNative.eda9fef(5, "key", "value");
        assertEquals("value", RiskNative.ef13fa9(5, "key"));

        RiskSdkImpl.initialized = false;
        RiskSdkImpl.loaded = false;
        try {
            // With the flags cleared again, a null context must be rejected with
            // DXRiskErrorException.
            RiskSdkImpl.initialize(null);
            fail();
        } catch (DXRiskErrorException expected) {
        }
    }

    @Test
    public void updateAppListStoresTheSortedNamesThatIntersectTokensReads() {
        // Input b, a, a is stored as "a" + SEPARATOR + "b", which shows the names are sorted, the
        // duplicate is dropped, and the rest are joined with the separator.
        sdk.updateAppList(Arrays.asList(packageNamed("b"), packageNamed("a"), packageNamed("a")));
        assertEquals("a" + SEPARATOR + "b", RiskNative.ef13fa9(0, APP_LIST_KEY));
        // intersectTokens keeps the query tokens found in the stored list, so for the query a, z
        // it keeps only a, and an empty query gives an empty set.
        assertEquals(Collections.singleton("a"), sdk.intersectTokens("a" + SEPARATOR + "z"));
        assertTrue(sdk.intersectTokens("").isEmpty());

        // Null and empty lists leave the stored value unchanged rather than clearing it.
        sdk.updateAppList(null);
        sdk.updateAppList(Collections.<PackageInfo>emptyList());
        assertEquals("a" + SEPARATOR + "b", RiskNative.ef13fa9(0, APP_LIST_KEY));

        sdk.handle = 99; // an engine with nothing stored
        // With nothing stored under handle 99, any query intersects to an empty set.
        assertTrue(sdk.intersectTokens("a").isEmpty());
    }

    @Test
    public void specialPackagesGoToTheEngineAndOtherListsToTheTask() throws InterruptedException {
        List<PackageInfo> before = new ArrayList<PackageInfo>();
        ListHolder.list = before;
        // After either special name, ListHolder still holds the very same list object 200 ms
        // later, so neither update replaced it through an AppListTask.
        sdk.updateAppList(Collections.singletonList(packageNamed("Y29tLnRvcGpvaG53dS5tYWdpc2s=")));
        sdk.updateAppList(Collections.singletonList(packageNamed("Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==")));
        Thread.sleep(200);
        assertSame(before, ListHolder.list);

        PackageInfo other = packageNamed("c");
        sdk.updateAppList(Collections.singletonList(other));
        // An ordinary name starts the task on another thread; this loop polls up to 100 times at
        // 50 ms, about 5 s in all, until the list changes.
        for (int i = 0; i < 100 && ListHolder.list == before; i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(other), ListHolder.list);
    }

    @Test
    public void reportChecksItsInputAndFlattensTheMap() {
        // A numeric value under CHECKED_KEY is accepted, while an empty appId with null params and
        // a non-numeric value each throw.
        sdk.report("app", Collections.singletonMap(CHECKED_KEY, "10"), 0L);
        assertReportFails("", null);
        assertReportFails("app", Collections.singletonMap(CHECKED_KEY, "soon"));

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("k1", "v1");
        params.put("k2", "v2");
        // Keys and values alternate in the map's iteration order, hence the LinkedHashMap; a null
        // map gives null, not an empty array.
        assertArrayEquals(new String[]{"k1", "v1", "k2", "v2"}, RiskSdkImpl.flattenMap(params));
        assertNull(RiskSdkImpl.flattenMap(null));
    }

    @Test
    public void getRiskAppKeepsOneAppPerId() {
        // The same id returns the same RiskApp, a new id returns a different one, and an empty id
        // throws.
        RiskApp first = sdk.getRiskApp("first");
        assertSame(first, sdk.getRiskApp("first"));
        assertNotSame(first, sdk.getRiskApp("second"));
        try {
            sdk.getRiskApp("");
            fail();
        } catch (DXRiskErrorException expected) {
        }
    }

    @Test
    public void setExtraHeadersKeepsACopyAndNullClears() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("k", "v");
        sdk.setExtraHeaders(headers);
        // Changing the caller's map afterwards leaves the stored value as "v", so the SDK keeps
        // its own copy; passing null sets the static field to null.
        headers.put("k", "changed");
        assertEquals("v", RiskSdkImpl.extraHeaders.get("k"));
        sdk.setExtraHeaders(null);
        assertNull(RiskSdkImpl.extraHeaders);
    }

    @Test
    public void privacyBitGuardsTheLocationServiceThroughTheAppsFilter() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        List<String> providers = Collections.singletonList("gps");
        IllegalStateException failure = new IllegalStateException();
        // The fake service answers getAllProviders and throws failure for every other method, so a
        // forwarded success and a forwarded error can be told apart.
        ILocationManager real = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[]{ILocationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAllProviders")) {
                        return providers;
                    }
                    throw failure;
                });
        field.set(manager, real);
        // Bit 0x400 leaves mService untouched, while bit 0x800 swaps in a proxy that still
        // forwards getAllProviders to the fake service.
        sdk.setAllowPrivacyList(0x400);
        assertSame(real, field.get(manager));

        sdk.setAllowPrivacyList(0x800);
        ILocationManager guarded = (ILocationManager) field.get(manager);
        assertNotSame(real, guarded);
        assertEquals(providers, guarded.getAllProviders());
        SecurityException replaced = new SecurityException();
        // The filter receives the original throwable and the wrapped service as self, and the
        // throwable it returns is thrown in place of the failure.
        sdk.exceptionFilter = (t, proxy, self, method, args) -> t == failure && self == real ? replaced : t;
        try {
            guarded.getBestProvider(null, true);
            fail();
        } catch (SecurityException e) {
            assertSame(replaced, e);
        }
        // A null result from the filter makes the proxied call return null instead of throwing.
        sdk.exceptionFilter = (t, proxy, self, method, args) -> null;
        assertNull(guarded.getBestProvider(null, true));
        // When the filter itself throws, its error is dropped and the original failure reaches the
        // caller.
        sdk.exceptionFilter = (t, proxy, self, method, args) -> {
            throw new AssertionError();
        };
        try {
            guarded.getBestProvider(null, true);
            fail();
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
    }

    @Test
    public void unwrapInvocationDropsOnlyLocationListenerAbstractMethodErrors() throws Throwable {
        Method onLocationChanged = LocationListener.class.getMethod("onLocationChanged", Location.class);
        // null comes back only for an AbstractMethodError from LocationListener.onLocationChanged.
        // The same error from another method, or another error from that method, is rethrown
        // unwrapped.
        assertNull(sdk.unwrapInvocation(new InvocationTargetException(new AbstractMethodError()),
                null, null, onLocationChanged, null));
        assertRethrown(new AbstractMethodError(), Object.class.getMethod("toString"));
        assertRethrown(new IllegalStateException(), onLocationChanged);
    }

    private void assertRethrown(Throwable target, Method method) throws Throwable {
        try {
            // fail() throws an AssertionError, which this catch also takes, so assertSame then
            // fails and a missing rethrow is still reported.
            sdk.unwrapInvocation(new InvocationTargetException(target), null, null, method, null);
            fail();
        } catch (Throwable e) {
            assertSame(target, e);
        }
    }

    private void assertReportFails(String appId, Map<String, String> params) {
        try {
            // Only DXRiskErrorException is swallowed; any other exception propagates and fails the
            // test.
            sdk.report(appId, params, 0L);
            fail();
        } catch (DXRiskErrorException expected) {
        }
    }

    private static PackageInfo packageNamed(String name) {
        // Only packageName is set; every other PackageInfo field keeps its default.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
