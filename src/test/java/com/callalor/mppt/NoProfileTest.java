/*
 * A saved user with no saved devices gets BOOT_SERVICE_BLE_NO_PROFILE instead of a scan, followed
 * by the no-device path.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class NoProfileTest extends AppRun {

    @Test
    public void reportsNoProfileForAUserWithoutDevices() throws Exception {
        new DBHelper(app).saveUserDetails("Asha", "1 Main St", "Pune", "MH", "411001", "9800000000", "a@example.com");
        start(true);
        await(() -> broadcasts.size() == 7);
        assertEquals(Arrays.asList("BOOT_SERVICE_STARTED", "BOOT_WELCOME", "BOOT_SERVICE_DATABASE",
                "BOOT_SERVICE_GET_DEVICES", "BOOT_SERVICE_BLE_NO_PROFILE", "BOOT_SERVICE_NO_DEVICE", "BOOT_PROCEED"),
                broadcasts);
    }
}
