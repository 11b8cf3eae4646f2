package com.sina.weibo.sdk.utils;

/**
 * Stand-in for the old Weibo share SDK's Base64 helper (not served); the platform's decoder does
 * the work.
 */
public class Base64 {
    public static byte[] decode(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
