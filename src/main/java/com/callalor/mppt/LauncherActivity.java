/*
 * Starts DeviceDataService when the activity is created, without setting any layout of its own.
 */
package com.callalor.mppt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, DeviceDataService.class));
    }
}
