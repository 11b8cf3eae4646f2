/*
 * Reports network type changes to a single listener. On each connectivity broadcast, it reads the
 * current type and notifies the listener only when the type differs from the last one seen. The
 * last value is static and starts at 1.
 */
package im.weshine.funny.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import im.weshine.funny.util.DeviceUtil;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static int lastNetworkState = 1;
    private NetworkChangeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int type = DeviceUtil.getNetworkType();
            if (lastNetworkState != type) {
                if (listener != null) {
                    listener.onNetworkChanged(type);
                }
            }
            // The stored value is updated even when no listener is set.
            lastNetworkState = type;
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(int networkState);
    }

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }
}
