/*
 * On an empty database the boot stops at new-install and no-device states. The controller is then
 * picked by hand, and its first status reply is checked as the service decoded it into GlobalVars.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class NewInstallTest extends AppRun {

    @Test
    public void bootsThenConnectsToThePickedControllerAndReadsItsStatus() throws Exception {
        ControllerStandIn controller = new ControllerStandIn("MPPT-A", "00:11:22:33:44:55");
        controller.readings[0] = 245;     // PV 24.5 V
        controller.readings[3] = 500;     // battery in, not divided
        // 0x1234 is 4660 tenths, so the month's battery out reads 466.00 kWh.
        controller.readings[19] = 0x1234; // month's battery out, both bytes
        // Bit 6 is clear here, so the controller also counts as on.
        controller.status = 0b00000101;   // under-voltage, solar charging
        onAir.add(controller);
        start(true);
        // Seven broadcasts end the boot without a saved device, and the next three come from the
        // pick.
        await(() -> broadcasts.size() == 7);
        assertEquals(Arrays.asList("BOOT_SERVICE_STARTED", "BOOT_WELCOME", "BOOT_SERVICE_DATABASE",
                "BOOT_SERVICE_NEW_INSTALL", "BOOT_PROCEED", "BOOT_SERVICE_NO_DEVICE", "BOOT_PROCEED"), broadcasts);
        assertTrue(GlobalVars.newInstall);

        pick(controller);
        assertEquals(Arrays.asList("BOOT_SERVICE_BLE_CONNECTED", "BOOT_JUMP", "DEVICE_AUTO_CONNECTED"),
                broadcasts.subList(7, broadcasts.size()));
        assertTrue(GlobalVars.mConnected);
        await(() -> !GlobalVars.pvVoltage.isEmpty());
        assertEquals("s_comm", GlobalVars.deviceDataServiceStat);
        assertEquals("24.50 V", GlobalVars.pvVoltage);
        assertEquals("500.00 W", GlobalVars.battCurrentIn);
        assertEquals("466.00 kWh", GlobalVars.yieldMonth_BatteryOut);
        assertTrue(GlobalVars.status_UnderVoltage && GlobalVars.status_SolarCharging && GlobalVars.status_onOff);
        assertTrue(!GlobalVars.status_OverLoad && !GlobalVars.status_MainsCharging);
    }
}
