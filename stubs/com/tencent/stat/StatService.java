// Stand-in for Tencent MTA (com.tencent.stat.StatService): the real SDK sends to an outside server,
// which this machine must not reach. It records what it is told as log lines.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    private static final String TAG = "StatService";

    public static void trackBeginPage(Context context, String page) {
        Log.i(TAG, "begin page " + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.i(TAG, "end page " + page);
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        Log.i(TAG, "event " + event + " " + properties);
    }
}
