/*
 * Runs the SDK end to end under Robolectric and prints each step rather than asserting. It points
 * the native library directory at target/native and initializes. It then asks for a RiskApp,
 * stores an app list and queries it, sets headers and a privacy bit, and finally reports.
 */
package com.dx.mobile.risk;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.RiskSdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's example: an app using the SDK, with the engine's stand-in that the build made.
 * Strings of the SDK's own (the list separator, the config key) are used as they stand.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android's package manager points this at the app's native libraries.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();

        RiskSdkImpl sdk = (RiskSdkImpl) RiskSdkImpl.initialize(app);
        // The printed comparison shows whether initialize handed the application to the SDK as its
        // context.
        System.out.println("initialize: " + sdk + ", context set: " + (sdk.context == app));
        System.out.println("getRiskApp: " + sdk.getRiskApp("demo-app").appId);

        sdk.updateAppList(Arrays.asList(packageNamed("com.example.mail"), packageNamed("com.example.bank")));
        // The query joins com.example.bank and com.example.game with the separator as it stands.
        // Only the bank name was stored by updateAppList, so the set should hold just that name.
        System.out.println("intersectTokens: " + sdk.intersectTokens("com.example.bankLA==com.example.game"));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Trace", "42");
        sdk.setExtraHeaders(headers);
        System.out.println("setExtraHeaders: " + RiskSdkImpl.extraHeaders);

        // Per RiskSdkImplTest, bit 0x800 is what makes the SDK place its guard proxy in front of
        // the location service.
        sdk.setAllowPrivacyList(0x800);
        System.out.println("setAllowPrivacyList(0x800): done");

        // The value under this key must be numeric; the tests show "soon" makes report throw,
        // while "500" passes.
        sdk.report("demo-app", Collections.singletonMap("S0VZX0RFTEFZX01TX1RJTUU=", "500"), 1L);
        System.out.println("report: handed to the engine");
    }

    private static PackageInfo packageNamed(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
