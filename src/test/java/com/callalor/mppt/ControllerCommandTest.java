/*
 * Connects to the controller, switches it off and on by setting deviceDataServiceStat, and then
 * fetches a history log over several notifications. It checks the controller's status bit, the
 * state the service returns to, and every byte of the log.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ControllerCommandTest extends AppRun {

    @Test
    public void switchesTheControllerOffAndOnThenFetchesItsHistory() throws Exception {
        ControllerStandIn controller = new ControllerStandIn("MPPT-A", "00:11:22:33:44:55");
        // A 70-byte log plus the 4-byte header makes 74 bytes, so the reply arrives as 20, 20, 20
        // and 14.
        controller.log = new byte[70];   // four notifications after the header
        for (int i = 0; i < controller.log.length; i++) {
            // The bytes run from 200 down to 131, so a shifted or reordered chunk would show up as
            // a mismatch.
            controller.log[i] = (byte) (200 - i);
        }
        start(true);
        pick(controller);
        await(() -> GlobalVars.status_onOff);

        // Setting this value is how a command is requested, and the service goes back to s_comm
        // once the command has been handled.
        GlobalVars.deviceDataServiceStat = "off_comm";
        await(() -> !GlobalVars.status_onOff);
        assertEquals(ControllerStandIn.OFF, controller.status);
        assertEquals("s_comm", GlobalVars.deviceDataServiceStat);
        GlobalVars.deviceDataServiceStat = "on_comm";
        await(() -> GlobalVars.status_onOff);
        assertEquals(0, controller.status);

        GlobalVars.deviceDataServiceStat = "h_comm";
        await(() -> GlobalVars.hDataArrived);
        assertEquals("s_comm", GlobalVars.deviceDataServiceStat);
        assertEquals(70, (int) GlobalVars.dataLogPacketSize);
        assertArrayEquals(controller.log, Arrays.copyOf(GlobalVars.dataLogPacket, 70));
        assertFalse(GlobalVars.bleCommError);
        assertTrue(GlobalVars.mConnected);
    }
}
