// Stand-in for Umeng push (com.umeng.message.UTrack): only the callback type the app passes.
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
