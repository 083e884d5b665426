package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * 代理调用抛出异常时由应用处理的过滤器
 */
public interface ProxyExceptionFilter {

    /**
     * @return 需要抛出的异常，返回 null 则不抛出
     */
    Throwable filter(Throwable throwable, Object proxy, Object self, Method method, Object[] args);
}
