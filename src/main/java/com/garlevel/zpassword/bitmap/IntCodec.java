package com.garlevel.zpassword.bitmap;

import java.nio.ByteBuffer;

/** Encode an int as 4 big-endian bytes and back */
public class IntCodec {
    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int toInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }
}
