/*
 * Feeds extractCallalorData hand-built packets. For a /S packet it checks the values: big-endian
 * pairs from byte 3, divided by ten except battery in, formatted with two decimals, plus the
 * status flags. For any other packet it checks that the readings stay as they were.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalVarsTest {

    @Test
    public void decodesAStatusPacket() {
        byte[] packet = new byte[43];
        packet[0] = '/';
        packet[1] = 'S';
        // Bit 6 is the off bit, so status_onOff comes out false, and bit 1 sets the overload flag.
        packet[2] = 0b01000010;                   // overload, off
        // Bytes 3 and 4 give 0x00F5, which is 245 tenths, or 24.50 V.
        packet[4] = (byte) 0xF5;                  // PV 24.5 V
        packet[9] = 0x01;
        // Bytes 9 and 10 give 0x01F4, which is 500 and is shown without being divided.
        packet[10] = (byte) 0xF4;                 // battery in 500, not divided
        packet[20] = (byte) 0xFA;                 // 25.0 degrees
        // Bytes 41 and 42 give 0xC800, which is 51200 tenths, or 5120.00 kWh.
        packet[41] = (byte) 0xC8;                 // month's battery out 0xC800 tenths
        assertTrue(GlobalVars.extractCallalorData(packet));
        assertEquals("24.50 V", GlobalVars.pvVoltage);
        assertEquals("500.00 W", GlobalVars.battCurrentIn);
        assertEquals("25.00°C", GlobalVars.temperatureCelsius);
        assertEquals("5120.00 kWh", GlobalVars.yieldMonth_BatteryOut);
        assertEquals("0.00 A", GlobalVars.pvCurrent);
        assertTrue(GlobalVars.status_OverLoad);
        assertFalse(GlobalVars.status_onOff || GlobalVars.status_UnderVoltage || GlobalVars.status_SolarCharging
                || GlobalVars.status_MainsCharging || GlobalVars.status_LowBalance || GlobalVars.status_ZeroBalance);
    }

    @Test
    public void leavesTheReadingsAloneForOtherPackets() {
        GlobalVars.pvVoltage = "12.00 V";
        GlobalVars.status_onOff = true;
        byte[] history = new byte[43];
        history[0] = '/';
        history[1] = 'H';
        history[2] = 0b01000000;
        assertFalse(GlobalVars.extractCallalorData(history));
        assertEquals("12.00 V", GlobalVars.pvVoltage);
        assertTrue(GlobalVars.status_onOff);
    }
}
