/*
 * Feeds ByteBuffers into one MD5 digest. The constructor declares NoSuchAlgorithmException because
 * the field initializer can throw it, and digest returns 16 bytes and resets for reuse.
 */
package com.dx.mobile.risk.core;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class BufferCodec {

    private final MessageDigest md = MessageDigest.getInstance("MD5");

    public BufferCodec() throws NoSuchAlgorithmException {
    }

    public void update(ByteBuffer buffer) {
        md.update(buffer);
    }

    public byte[] digest() {
        return md.digest();
    }
}
