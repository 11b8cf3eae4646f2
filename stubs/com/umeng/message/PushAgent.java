// Stand-in for Umeng push (com.umeng.message.PushAgent): push is a server that commands devices, which
// this machine must not reach. It records what it is told, keeps the aliases in memory and hands out a
// device token it makes on registration.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;
    private final Map<String, String> aliases = new HashMap<>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "registered, device token " + token);
        callback.onSuccess(token);
    }

    public void onAppStart() {
        Log.i(TAG, "app start");
    }

    public void addExclusiveAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliases.put(type, alias);
        Log.i(TAG, "alias " + type + "=" + alias);
        callBack.onMessage(true, "");
    }

    public void removeAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean removed = alias != null && alias.equals(aliases.get(type));
        if (removed) {
            aliases.remove(type);
        }
        Log.i(TAG, "remove alias " + type + "=" + alias + (removed ? "" : " (not set)"));
        callBack.onMessage(removed, "");
    }
}
