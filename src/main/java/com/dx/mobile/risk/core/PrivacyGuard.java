/*
 * Replaces LocationManager's private mService field with a dynamic proxy that implements the
 * field's declared interface, so every call on the location service passes through one handler.
 * The handler forwards each call to the service object read before the swap. When that call
 * throws, the InvocationTargetException goes to the SDK's unwrapInvocation, and whatever it
 * returns becomes the call's result. Reflection failures propagate out of attach.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 在 LocationManager 的系统服务前放置代理，代理调用抛出的异常交给 SDK 处理
 */
public class PrivacyGuard {

    public static void attach(final RiskSdkImpl sdk) throws Exception {
        LocationManager manager = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        final Object service = field.get(manager);
        Class<?> type = field.getType();
        // If attach runs twice, the second proxy wraps the first, because the field already holds
        // a proxy by then.
        field.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(service, args);
                        } catch (InvocationTargetException e) {
                            return sdk.unwrapInvocation(e, proxy, service, method, args);
                        }
                    }
                }));
    }
}
