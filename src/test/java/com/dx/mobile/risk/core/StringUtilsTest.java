/*
 * Checks StringUtils. digestString yields one format piece, as it stands, per byte of the digest,
 * which is sixteen for the three-byte input, and "" for null. join and joinIterable place the
 * delimiter only between elements, and a join of nothing gives "".
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class StringUtilsTest {

    @Test
    public void digestStringGivesOneFormatPiecePerDigestByteAndTheFallbackForNull() {
        assertEquals("JTAyeA==".repeat(16), StringUtils.digestString(new byte[]{1, 2, 3}));
        assertEquals("", StringUtils.digestString(null));
    }

    @Test
    public void joinsPutTheDelimiterOnlyBetweenElements() {
        assertEquals("a,b,c", StringUtils.join(",", "a", "b", "c"));
        assertEquals("", StringUtils.join(","));
        assertEquals("a,b", StringUtils.joinIterable(",", Arrays.asList("a", "b")));
    }
}
