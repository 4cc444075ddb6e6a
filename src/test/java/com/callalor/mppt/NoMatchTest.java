/*
 * With a saved controller that never advertises, the scan reports no match and the boot moves on
 * to the no-device path.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class NoMatchTest extends AppRun {

    @Test
    public void fallsBackToManualConnectWhenNothingIsOnTheAir() throws Exception {
        DBHelper db = new DBHelper(app);
        db.saveUserDetails("Asha", "1 Main St", "Pune", "MH", "411001", "9800000000", "a@example.com");
        db.saveProductDetails("M-60", "SN-9", "2026-03-04", "MPPT-A", "00:11:22:33:44:55", "roof", "true", "1", "5");
        start(true);
        // Eight broadcasts cover the scan without a match and the fallback to manual connection.
        await(() -> broadcasts.size() == 8);
        assertEquals(Arrays.asList("BOOT_SERVICE_STARTED", "BOOT_WELCOME", "BOOT_SERVICE_DATABASE",
                "BOOT_SERVICE_GET_DEVICES", "BOOT_SERVICE_BLE_SCAN", "BOOT_SERVICE_BLE_NO_MATCH",
                "BOOT_SERVICE_NO_DEVICE", "BOOT_PROCEED"), broadcasts);
    }
}
