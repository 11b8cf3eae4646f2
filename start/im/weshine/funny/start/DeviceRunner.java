package im.weshine.funny.start;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.android.internal.RoboMonitoringInstrumentation;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import javax.inject.Named;

/**
 * Robolectric as the app's host, for the start and the tests: where Robolectric creates the
 * application it also gives it what a device gives and Robolectric leaves unset or unlike a phone,
 * before the application's onCreate runs: the directory of the app's native libraries, a connected
 * Wi-Fi network and mounted external storage.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector()
                .bind(AndroidSandbox.TestEnvironmentSpec.class, new AndroidSandbox.TestEnvironmentSpec(Device.class))
                .build());
    }

    /** A connected Wi-Fi network. */
    static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    public static class Device extends AndroidTestEnvironment {
        public Device(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                      ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        }

        @Override
        protected Instrumentation pickInstrumentation() {
            return new RoboMonitoringInstrumentation() {
                @Override
                public void callApplicationOnCreate(Application app) {
                    File lib = new File(app.getApplicationInfo().dataDir, "lib");
                    lib.mkdirs();
                    app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
                    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Shadows.shadowOf(cm).setActiveNetworkInfo(wifi());
                    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                    super.callApplicationOnCreate(app);
                }
            };
        }
    }
}
