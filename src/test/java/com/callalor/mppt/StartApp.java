package com.callalor.mppt;

import org.junit.Test;

/**
 * Starts the app under Robolectric with the controller stand-in on the air and walks it through
 * what its users do: run with {@code mvn -q test -Dtest=StartApp}.
 */
public class StartApp extends AppRun {

    @Test
    public void run() throws Exception {
        ControllerStandIn controller = new ControllerStandIn("MPPT-A", "00:11:22:33:44:55");
        controller.readings[0] = 362;  // PV 36.2 V
        controller.readings[1] = 48;   // PV 4.8 A
        controller.readings[2] = 254;  // battery 25.4 V
        controller.readings[8] = 311;  // 31.1 degrees
        controller.readings[9] = 457;  // humidity 45.7 %
        controller.readings[10] = 63;  // today's PV yield 6.3 kWh
        controller.status = 0b00000100;
        controller.log = new byte[300];
        onAir.add(controller);
        start(true);
        await(() -> broadcasts.size() == 7);
        System.out.println("boot: " + broadcasts);

        pick(controller);
        await(() -> !GlobalVars.pvVoltage.isEmpty());
        System.out.println("after picking " + controller.name + ": " + broadcasts);
        System.out.println("PV " + GlobalVars.pvVoltage + ", " + GlobalVars.pvCurrent + "; battery "
                + GlobalVars.battVoltage + "; " + GlobalVars.temperatureCelsius + ", " + GlobalVars.humidityPercent
                + "; PV today " + GlobalVars.yieldToday_PVGeneration + "; solar charging "
                + GlobalVars.status_SolarCharging + ", on " + GlobalVars.status_onOff);

        GlobalVars.deviceDataServiceStat = "off_comm";
        await(() -> !GlobalVars.status_onOff);
        System.out.println("switched off: on " + GlobalVars.status_onOff);
        GlobalVars.deviceDataServiceStat = "on_comm";
        await(() -> GlobalVars.status_onOff);
        System.out.println("switched on: on " + GlobalVars.status_onOff);

        GlobalVars.deviceDataServiceStat = "h_comm";
        await(() -> GlobalVars.hDataArrived);
        System.out.println("history: " + GlobalVars.dataLogPacketSize + " bytes");
    }
}
