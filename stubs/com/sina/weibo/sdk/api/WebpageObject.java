package com.sina.weibo.sdk.api;

/**
 * Stand-in for the old Weibo share SDK's web page card (not served): the link and its thumbnail.
 */
public class WebpageObject {
    public byte[] thumbData;
    public String actionUrl;
}
