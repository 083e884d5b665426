/*
 * Example: decode("ab~cd", 3) gives "cd" because no '~' follows. An offset past the table's length
 * throws StringIndexOutOfBoundsException.
 */
package com.dx.mobile.risk.core.shield.com.security.shell._sre_;

/**
 * 读取字符串表中的片段：从 offset 起到下一个 '~' 之前，原样返回，不做解码
 */
public class StringDecoder {

    public static String decode(String table, int offset) {
        int end = table.indexOf('~', offset);
        return end < 0 ? table.substring(offset) : table.substring(offset, end);
    }
}
