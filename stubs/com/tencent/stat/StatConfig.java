// Stand-in for Tencent MTA (com.tencent.stat.StatConfig): keeps the custom user id it is given.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatConfig {
    private static String customUserId;

    public static void setCustomUserId(Context context, String userId) {
        customUserId = userId;
        Log.i("StatConfig", "custom user id " + userId);
    }
}
