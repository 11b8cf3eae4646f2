package com.sina.weibo.sdk.api;

/**
 * Stand-in for the old Weibo share SDK's image part of a message (not served): a local image file.
 */
public class ImageObject {
    public String imagePath;
}
