/*
 * Shared set-up and polling for the search tests. Before each test it starts TestServer, reports
 * an active wifi connection, empties history and resets the hot page to 0, so every test opens on
 * the same first page with no words saved. await and rows let tests wait for, and then read, what
 * the lists actually show.
 */
package im.weshine.funny.search;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.TestServer;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.util.CachePaths;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device for the search tests: the stand-in server, wifi, no history, the first hot page. */
abstract class SearchTestBase {

    @Before
    public void device() {
        TestServer.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected wifi network as the active one, so connectivity checks on the screen
        // see a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Saving null empties history, which the tests rely on when they find no words on first
        // open.
        UserPrefs.saveSearchHistory(null, 10);
        CachePaths.hotWordPage = 0;
    }

    /**
     * Each round advances the main looper by 20 ms and checks the condition. It then sleeps 10 ms
     * of real time so that network threads can deliver, and fails after 300 rounds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The text_content of each row a list shows. */
    static List<String> rows(View list) {
        RecyclerView rv = (RecyclerView) list;
        List<String> out = new ArrayList<>();
        // Only attached children are read, so the result is what is laid out, not the adapter's
        // full item count.
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.text_content)).getText().toString());
        }
        return out;
    }
}
