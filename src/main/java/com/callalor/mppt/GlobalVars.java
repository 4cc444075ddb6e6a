package com.callalor.mppt;

import android.bluetooth.BluetoothAdapter;

/**
 * This class holds app-wide static state. volatile makes each single write visible to other
 * threads, but a group of fields read together may mix values from two packets.
 */
public class GlobalVars {
    public static DBHelper mydb;
    public static String testVar;
    public static Boolean welcomeNotify = false;
    public static Boolean userDetailsEntered = false;
    public static Boolean deviceAdded = false;
    public static String language = "NONE";
    public static String CurrentGroupToBeViewed = "All Devices";
    public static Boolean groupIsBeingAdded = false;
    public static Boolean newInstall = false;
    public static Boolean autoConnect = false;
    public static volatile Boolean mConnected = false;
    public static volatile Boolean mBleConReady = false;
    public static Boolean productRegisterSkipped = false;
    public static Boolean productRegistered = false;
    public static volatile Boolean bleBusy = false; //ble-net-data send busy flag
    public static Boolean hDataArrived = false; //ble-historical-data receive flag
    public static Boolean bleQuickConnect = false; //Flag set on quick connect request
    public static volatile Boolean bleScanConnect = false; //Flag set on Scan and connect request
    public static Boolean bleCommError = false; //Flag set on ble comm. errors

    //---------------- Register Product Global Variables ----------------------
    //Register Product variables

    public static String newProductModel = "";
    public static String newProductSerial = "";
    public static String newProductPurchaseDate = "";
    public static String newDeviceName = "";
    public static String newDeviceAddress = "";
    //--------------------------------------------------------------

    //---------------------Application Global Variables---------------------------

    public static BluetoothAdapter mBluetoothAdapter;

    public static BluetoothLeService mBluetoothLeService;

    //Device data variables
    public static volatile String pvVoltage = "";
    public static volatile String pvCurrent = "";
    public static volatile String battVoltage = "";
    public static volatile String battCurrentIn = "";
    public static volatile String battCurrentOut = "";
    public static volatile String gridVoltage = "";
    public static volatile String gridCurrent = "";
    public static volatile String loadVoltage = "";
    public static volatile String loadCurrent = "";
    public static volatile String temperatureCelsius = "";
    public static volatile String humidityPercent = "";
    public static volatile String yieldToday_PVGeneration = "";
    public static volatile String yieldToday_Consumption = "";
    public static volatile String yieldToday_GridImport = "";
    public static volatile String yieldToday_BatteryIn = "";
    public static volatile String yieldToday_BatteryOut = "";
    public static volatile String yieldMonth_PVGeneration = "";
    public static volatile String yieldMonth_Consumption = "";
    public static volatile String yieldMonth_GridImport = "";
    public static volatile String yieldMonth_BatteryIn = "";
    public static volatile String yieldMonth_BatteryOut = "";
    public static String yieldCum_PVGeneration = "";
    public static String yieldCum_Consumption = "";
    public static String yieldCum_GridImport = "";
    public static String yieldCum_BatteryIn = "";
    public static String yieldCum_BatteryOut = "";
    public static volatile Boolean status_UnderVoltage = false;
    public static volatile Boolean status_OverLoad = false;
    public static volatile Boolean status_SolarCharging = false;
    public static volatile Boolean status_MainsCharging = false;
    public static volatile Boolean status_LowBalance = false;
    public static volatile Boolean status_ZeroBalance = false;
    public static volatile Boolean status_onOff = false;

    //Extra variables useful in communication implementation
    public static volatile String deviceDataServiceStat = "";

    //-----------------------Holds values of Callalor Command and number of packets expected-----------------
    public static volatile int hCounter = 0, sCounter = 0;
    public static volatile String callalorCmdType = "";

    //--------------------------Data Packets-----------------------------------
    public static volatile Integer dataPacketSize = 0;
    public static volatile Integer dataLogCount = 0;
    /**
     * This buffer holds 98304 bytes, which is 96 * 1024.
     */
    public static volatile byte[] dataLogPacket = new byte[98304];
    public static volatile Integer dataLogPacketSize = 0;
    public static volatile byte[] dataPacket = new byte[100];
//------------------------------------------------------------------------------------------------------------

    ///Function Implementations

    //Function to extract data from the "DATA" packet
    public static boolean extractCallalorData(byte[] inputData) { //returns true if data is 'callalor data'
        // This returns false and leaves every global unchanged when the header is not '/S'.
        // inputData must not be null and needs at least two bytes for the header test.
        boolean isCallalorData = true;    //Local Variable for return value
        // Besides skipping the '/S' header, this offset is also the index of the status byte.
        // Measurement pairs start one byte later, at index 3.
        final int pktHdrOffset = 2;     //offset used to account data packet header chars i.e., '/S'

        //inputData[0] = '/' , inputData[1] = 'S'
        if ((inputData[0] == 47) && (inputData[1] == 83)) {

            // Only slots 0 to 42 are used; the rest stay zero.
            int extractedData[] = new int[50];

            //Absorb the data into the array taking care of pktHdrOffset
            for (int i = pktHdrOffset; i <= 42; i++) {
                // Indices are kept, not shifted, so extractedData[i] matches inputData[i] and
                // slots 0 and 1 stay zero. Reading up to index 42 means inputData must hold at
                // least 43 bytes, or this throws ArrayIndexOutOfBoundsException. The +256 turns a
                // signed byte back into 0..255; for example, 0xC8 reads as -56 and becomes 200.
                extractedData[i] = inputData[i];
                //This is required cause JAVA interprets bytes as SIGNED i.e., 128(unsigned) as -128(signed)
                if (inputData[i] < 0)
                    extractedData[i] = inputData[i] + 256;
            }

            //Calculate actual data values and assign it to corresponding global variables
            pvVoltage = String.format("%.2f", (double) ((extractedData[3] * 256) + extractedData[4]) / 10) + " V";
            pvCurrent = String.format("%.2f", (double) ((extractedData[5] * 256) + extractedData[6]) / 10) + " A";
            battVoltage = String.format("%.2f", (double) ((extractedData[7] * 256) + extractedData[8]) / 10) + " V";
            // Unlike the volt and kWh fields, this pair is not divided by 10. Bytes 0x01 and 0xF4
            // give "500.00 W".
            battCurrentIn = String.format("%.2f", (double) ((extractedData[9] * 256) + extractedData[10])) + " W";
            battCurrentOut = String.format("%.2f", (double) ((extractedData[11] * 256) + extractedData[12])) + " W";
            gridVoltage = String.format("%.2f", (double) ((extractedData[13] * 256) + extractedData[14]) / 10) + " V";
            gridCurrent = String.format("%.2f", (double) ((extractedData[15] * 256) + extractedData[16]) / 10) + " A";
            // This field gets the raw undivided pair with a W suffix, like battCurrentIn.
            // loadVoltage is not set by this method.
            loadCurrent = String.format("%.2f", (double) ((extractedData[17] * 256) + extractedData[18])) + " W";
            temperatureCelsius = String.format("%.2f", (double) ((extractedData[19] * 256) + extractedData[20]) / 10) + "°C";
            humidityPercent = String.format("%.2f", (double) ((extractedData[21] * 256) + extractedData[22]) / 10) + "%";
            yieldToday_PVGeneration = String.format("%.2f", (double) ((extractedData[23] * 256) + extractedData[24]) / 10) + " kWh";
            yieldToday_Consumption = String.format("%.2f", (double) ((extractedData[25] * 256) + extractedData[26]) / 10) + " kWh";
            yieldToday_GridImport = String.format("%.2f", (double) ((extractedData[27] * 256) + extractedData[28]) / 10) + " kWh";
            yieldToday_BatteryIn = String.format("%.2f", (double) ((extractedData[29] * 256) + extractedData[30]) / 10) + " kWh";
            yieldToday_BatteryOut = String.format("%.2f", (double) ((extractedData[31] * 256) + extractedData[32]) / 10) + " kWh";
            yieldMonth_PVGeneration = String.format("%.2f", (double) ((extractedData[33] * 256) + extractedData[34]) / 10) + " kWh";
            yieldMonth_Consumption = String.format("%.2f", (double) ((extractedData[35] * 256) + extractedData[36]) / 10) + " kWh";
            yieldMonth_GridImport = String.format("%.2f", (double) ((extractedData[37] * 256) + extractedData[38]) / 10) + " kWh";
            yieldMonth_BatteryIn = String.format("%.2f", (double) ((extractedData[39] * 256) + extractedData[40]) / 10) + " kWh";
            yieldMonth_BatteryOut = String.format("%.2f", (double) ((extractedData[41] * 256) + extractedData[42]) / 10) + " kWh";

            //------------SSR Status---------------------------------

            //XXXXXXX1 - Under-voltage,
            //XXXXXX1X - Overload,
            //XXXXX1XX - Solar Charging,
            //XXXX1XXX - Grid Charging,
            //XXX1XXXX - Low Balance,
            //XX1XXXXX - Zero Balance,
            //X1XXXXXX - on/off

            //Mask with 00000001 to find status of Under Voltage SSR
            if ((extractedData[pktHdrOffset] & 0b00000001) == 0b00000001)
                status_UnderVoltage = true;
            else
                status_UnderVoltage = false;

            //Mask with 00000010 to find status of Over Load SSR
            if ((extractedData[pktHdrOffset] & 0b00000010) == 0b00000010)
                status_OverLoad = true;
            else
                status_OverLoad = false;

            //Mask with 00000100 to find status of Solar Charging SSR
            if ((extractedData[pktHdrOffset] & 0b00000100) == 0b00000100)
                status_SolarCharging = true;
            else
                status_SolarCharging = false;

            //Mask with 00001000 to find status of Grid Charging SSR
            if ((extractedData[pktHdrOffset] & 0b00001000) == 0b00001000)
                status_MainsCharging = true;
            else
                status_MainsCharging = false;

            //Mask with 00010000 to find status of Low Balance SSR
            if ((extractedData[pktHdrOffset] & 0b00010000) == 0b00010000)
                status_LowBalance = true;
            else
                status_LowBalance = false;

            //Mask with 00100000 to find status of Zero Balance SSR
            if ((extractedData[pktHdrOffset] & 0b00100000) == 0b00100000)
                status_ZeroBalance = true;
            else
                status_ZeroBalance = false;

            //Mask with 01000000 to find on/off status; an all-zero status byte counts as on
            if (extractedData[pktHdrOffset] == 0b00000000)
                status_onOff = true;
            else if ((extractedData[pktHdrOffset] & 0b01000000) == 0b01000000)
                status_onOff = false;
            else
                status_onOff = true;

            //-------------------------------------------------------------

        } else isCallalorData = false;   //Function return value

        // Status bit 7 is never read, so only bits 0 to 6 affect the flags.
        return isCallalorData;
    }


}
