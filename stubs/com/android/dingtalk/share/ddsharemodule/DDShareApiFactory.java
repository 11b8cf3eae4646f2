package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

/**
 * Stand-in for DingTalk's share API factory (DingTalk's share SDK is not served, and there is no
 * DingTalk app here). The API it makes plays the DingTalk app: it is there and up to date, and it
 * takes a request that holds what DingTalk shows (an image link, or a page link) and refuses any
 * other. DingTalk's own answer goes to an entry activity this app does not have, so none is sent.
 */
public class DDShareApiFactory {

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean log) {
        return new StandInApi(appId, log);
    }

    private static class StandInApi implements IDDShareApi {
        private final String appId;
        private final boolean log;

        StandInApi(String appId, boolean log) {
            this.appId = appId;
            this.log = log;
        }

        @Override
        public boolean isDDAppInstalled() {
            return true;
        }

        @Override
        public boolean isDDSupportAPI() {
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToDD.Req req) {
            boolean taken = appId != null && req != null && req.checkArgs();
            if (log) {
                Log.i("DDShareApi", "dingtalk share " + (taken ? "taken" : "refused"));
            }
            return taken;
        }
    }
}
