package com.sina.weibo.sdk.api;

/**
 * Stand-in for the old Weibo share SDK's text part of a message (that 4.x SDK is not served; the
 * served 11.x has another API).
 */
public class TextObject {
    public String text;
}
