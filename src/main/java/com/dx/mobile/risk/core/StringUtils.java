/*
 * Static string helpers: an emptiness check, a hex digest of a byte array computed with
 * BufferCodec, and two joiners that place the delimiter only between elements. The digest and its
 * fallback value use strings decoded from ENCODED_STRINGS.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * String 处理相关的工具类
 */
public class StringUtils {

    private static final String ENCODED_STRINGS = "JTAyeA==~~";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Feeds the whole array to BufferCodec and renders the result byte by byte; an empty digest or
     * any Throwable yields the decoded fallback string.
     */
    public static String digestString(byte[] src) {
        String s;
        try {
            BufferCodec wrapper = new BufferCodec();
            wrapper.update(ByteBuffer.wrap(src));
            byte[] digest = wrapper.digest();
            if (digest == null || digest.length < 1) {
                return StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff formats each byte as unsigned, so -1 becomes 255 rather than a
                // negative number.
                sb.append(String.format(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/w".length() ^ 0x16).toString(), b & 0xff));
            }
            s = sb.toString();
        } catch (Throwable t) {
            return StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
        }
        return s;
    }

    /**
     * 用于拼接字符串
     *
     * @param delimiter 拼接符
     * @param elements  拼接的元素
     * @return 拼接之后的字符串
     */
    public static String join(CharSequence delimiter, CharSequence... elements) {
        // With delimiter "," and elements a, b, c this gives "a,b,c", with nothing after the last
        // element; a null array is caught and returns "".
        StringBuilder sb = new StringBuilder();
        try {
            int i = 0;
            while (i < elements.length) {
                if (i == elements.length - 1) {
                    sb.append(elements[i]);
                } else {
                    sb.append(elements[i]).append(delimiter);
                }
                i++;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 用于拼接可迭代的元素
     *
     * @param delimiter 拼接符
     * @param elements  拼接的元素
     * @return 拼接之后的字符串
     */
    public static String joinIterable(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
        StringBuilder sb = new StringBuilder();
        // Called outside the try, so a null Iterable throws instead of returning "".
        Iterator<? extends CharSequence> iterator = elements.iterator();
        try {
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                // The delimiter goes in only when another element follows, so an empty iterable
                // gives "" and a single element gives itself.
                if (iterator.hasNext()) {
                    sb.append(delimiter);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return sb.toString();
    }
}
