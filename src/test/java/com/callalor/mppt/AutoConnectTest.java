/*
 * Boots with a saved user and three saved controllers, of which only one advertises. The test
 * expects an automatic connection to that controller and expects its saved model, serial, purchase
 * date, name and MAC to be copied into GlobalVars.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class AutoConnectTest extends AppRun {

    @Test
    public void connectsToTheSavedControllerFoundOnTheAir() throws Exception {
        ControllerStandIn controller = new ControllerStandIn("MPPT-A", "00:11:22:33:44:55");
        onAir.add(controller);
        DBHelper db = new DBHelper(app);
        db.saveUserDetails("Asha", "1 Main St", "Pune", "MH", "411001", "9800000000", "a@example.com");
        db.saveProductDetails("M-40", "SN-7", "2026-01-02", "Other", "66:77:88:99:AA:BB", "shed", "true", "2", "5");
        // Only this row's MAC is on the air. The rows around it show that the row to use is picked
        // from among several saved ones.
        db.saveProductDetails("M-60", "SN-9", "2026-03-04", controller.name, controller.mac, "roof", "true", "1", "5");
        db.saveProductDetails("M-20", "SN-3", "2026-05-06", "Spare", "CC:DD:EE:FF:00:11", "barn", "true", "3", "5");
        start(true);
        await(() -> GlobalVars.mBleConReady);
        // This is the full boot sequence for a saved controller that is found by the scan, from
        // start to the automatic connection.
        assertEquals(Arrays.asList("BOOT_SERVICE_STARTED", "BOOT_WELCOME", "BOOT_SERVICE_DATABASE",
                "BOOT_SERVICE_GET_DEVICES", "BOOT_SERVICE_BLE_SCAN", "BOOT_SERVICE_BLE_FOUND",
                "BOOT_SERVICE_ATTEMPT_CONNECTION", "BOOT_SERVICE_BLE_CONNECTED", "BOOT_JUMP",
                "DEVICE_AUTO_CONNECTED"), broadcasts);
        assertEquals("M-60", GlobalVars.newProductModel);
        assertEquals("SN-9", GlobalVars.newProductSerial);
        assertEquals("2026-03-04", GlobalVars.newProductPurchaseDate);
        assertEquals(controller.name, GlobalVars.newDeviceName);
        assertEquals(controller.mac, GlobalVars.newDeviceAddress);
        assertTrue(GlobalVars.autoConnect && controller.isConnected());
    }
}
