// Stand-in for Walle (com.meituan.android.walle.WalleChannelReader): reads the channel written into the
// installed package's signing block. Packages here carry none, so it answers no channel.
package com.meituan.android.walle;

import android.content.Context;

public class WalleChannelReader {
    public static String getChannel(Context context) {
        return null;
    }
}
