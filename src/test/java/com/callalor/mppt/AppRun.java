package com.callalor.mppt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: the launcher Activity starts DeviceDataService,
 * whose onHandleIntent runs on its own thread and never returns, so a class holds one run. The
 * test thread plays the main looper and the air, where the controllers in {@link #onAir} advertise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    static final String PREFIX = "com.callalor.mppt.ACTION_";

    final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts in order, without PREFIX. */
    final List<String> broadcasts = new ArrayList<>();
    final List<ControllerStandIn> onAir = new ArrayList<>();
    DeviceDataService service;

    void start(boolean bluetoothLe) throws IllegalAccessException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        IntentFilter filter = new IntentFilter();
        for (Field action : DeviceDataService.class.getFields()) {
            if (action.getName().startsWith("ACTION_")) {
                filter.addAction((String) action.get(null));
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Robolectric.buildActivity(LauncherActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(DeviceDataService.class, started).create().startCommand(0, 1).get();
    }

    /** Delivers main-looper work and advertisements until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; broadcasts " + broadcasts, System.currentTimeMillis() < end);
            for (ControllerStandIn controller : onAir) {
                controller.advertise();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Picks the controller as the device picker does and waits until the link is ready. */
    void pick(ControllerStandIn controller) throws InterruptedException {
        GlobalVars.newDeviceAddress = controller.mac;
        GlobalVars.bleScanConnect = true;
        await(() -> GlobalVars.mBleConReady);
    }
}
