/*
 * Connects to one controller, switches to a second through quick_con, checks the second
 * controller's readings, and then has the second controller drop the link. The service should
 * broadcast the disconnection and go idle.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickConnectTest extends AppRun {

    @Test
    public void quickConnectsToAnotherControllerUntilItDropsTheLink() throws Exception {
        ControllerStandIn first = new ControllerStandIn("MPPT-A", "00:11:22:33:44:55");
        ControllerStandIn second = new ControllerStandIn("MPPT-B", "66:77:88:99:AA:BB");
        first.readings[0] = 100;
        second.readings[0] = 200;
        start(true);
        pick(first);
        await(() -> GlobalVars.pvVoltage.equals("10.00 V"));

        GlobalVars.newDeviceAddress = second.mac;
        // quick_con connects to whichever address is in newDeviceAddress, so the address has to be
        // set first.
        GlobalVars.deviceDataServiceStat = "quick_con";
        await(() -> GlobalVars.pvVoltage.equals("20.00 V"));
        assertTrue(second.isConnected());

        second.dropLink();
        await(() -> broadcasts.contains("BOOT_SERVICE_BLE_DISCONNECTED"));
        assertFalse(GlobalVars.mConnected);
        assertEquals("idle", GlobalVars.deviceDataServiceStat);
    }
}
