package com.callalor.mppt;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

public class DeviceDataService extends IntentService {
    public DeviceDataService() {
        super(DeviceDataService.class.getName());
    }

    public static final String ACTION_BOOT_SERVICE_STARTED = "com.callalor.mppt.ACTION_BOOT_SERVICE_STARTED";
    public static final String ACTION_BOOT_WELCOME = "com.callalor.mppt.ACTION_BOOT_WELCOME";
    public static final String ACTION_BOOT_SERVICE_DATABASE = "com.callalor.mppt.ACTION_BOOT_SERVICE_DATABASE";
    public static final String ACTION_BOOT_SERVICE_NEW_INSTALL = "com.callalor.mppt.ACTION_BOOT_SERVICE_NEW_INSTALL";
    public static final String ACTION_DEVICE_AUTO_CONNECTED = "com.callalor.mppt.ACTION_DEVICE_AUTO_CONNECTED";
    public static final String ACTION_BOOT_SERVICE_ATTEMPT_CONNECTION = "com.callalor.mppt.ACTION_BOOT_SERVICE_ATTEMPT_CONNECTION";
    public static final String ACTION_BOOT_SERVICE_GET_DEVICES = "com.callalor.mppt.ACTION_BOOT_SERVICE_GET_DEVICES";
    public static final String ACTION_BOOT_SERVICE_BLE_SCAN = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_SCAN";
    public static final String ACTION_BOOT_SERVICE_BLE_FOUND = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_FOUND";
    public static final String ACTION_BOOT_SERVICE_BLE_NO_MATCH = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_NO_MATCH";
    public static final String ACTION_BOOT_SERVICE_BLE_NO_PROFILE = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_NO_PROFILE";
    public static final String ACTION_BOOT_SERVICE_BLE_NOT_CONNECTED = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_NOT_CONNECTED";
    public static final String ACTION_BOOT_SERVICE_BLE_NOT_FOUND = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_NOT_FOUND";
    public static final String ACTION_BOOT_SERVICE_BLE_CONNECTED = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_CONNECTED";
    public static final String ACTION_BOOT_SERVICE_BLE_DISCONNECTED = "com.callalor.mppt.ACTION_BOOT_SERVICE_BLE_DISCONNECTED";

    public static final String ACTION_BOOT_SERVICE_PROCEED = "com.callalor.mppt.ACTION_BOOT_PROCEED";
    public static final String ACTION_BOOT_SERVICE_JUMP = "com.callalor.mppt.ACTION_BOOT_JUMP";
    public static final String ACTION_BOOT_LIC_NA = "com.callalor.mppt.ACTION_BOOT_LIC_NA";
    public static final String ACTION_BOOT_SERVICE_NO_DEVICE = "com.callalor.mppt.ACTION_BOOT_SERVICE_NO_DEVICE";
    public static final String ACTION_BOOT_SERVICE_ABORT = "com.callalor.mppt.ACTION_BOOT_ABORT";

    // ble return
    String bleName;
    String bleMac;
    String bleNickName;
    String bleAutoConnect;
    String bleConPriority;
    String bleRefreshRate;
    private int counter = 0;
    Intent deviceIntent;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ArrayList<BluetoothDevice> mLeDevices;
    private Handler mHandler;
    private boolean mScanning;
    private static final long SCAN_PERIOD = 9000;


    @Override
    protected void onHandleIntent(final Intent intent) {

        deviceIntent = new Intent();
        mLeScanCallback =  new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (!mLeDevices.contains(device)) {
                    mLeDevices.add(device);
                }
            }
        };
        mHandler = new Handler();
        mLeDevices = new ArrayList<>();

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Check if BLE feature is supported on DEVICE!  Abort any further operations.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            deviceIntent.setAction(ACTION_BOOT_SERVICE_ABORT);
            sendBroadcast(deviceIntent);
            timeDelay(200);
            unregisterReceiver(mGattUpdateReceiver);
            return;
        } else {
            GlobalVars.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // BLE feature IS supported, now power cycle bluetooth.
            timeDelay(100);
            if (GlobalVars.mBluetoothAdapter.isEnabled()) {
                GlobalVars.mBluetoothAdapter.disable();  // disable BT if it is on
                timeDelay(1000);
                GlobalVars.mBluetoothAdapter.enable();  // enable BT
            } else {
                GlobalVars.mBluetoothAdapter.enable();  // enable BT
            }

            // broadcast to activity SERVICE HAS STARTED!
            deviceIntent.setAction(ACTION_BOOT_SERVICE_STARTED);
            sendBroadcast(deviceIntent);
            timeDelay(50);

            // broadcast to continue to WELCOME screen
            deviceIntent.setAction(ACTION_BOOT_WELCOME);
            sendBroadcast(deviceIntent);
            timeDelay(200);

            // broadcast check database dialog!
            deviceIntent.setAction(ACTION_BOOT_SERVICE_DATABASE);
            sendBroadcast(deviceIntent);
            timeDelay(50);

            // Initiate database
            GlobalVars.mydb = new DBHelper(this);

            //  check if a new installation or not
            if (GlobalVars.mydb.isNewInstall()) {
                GlobalVars.newInstall = true;

                // Broadcast that this is a new installation
                deviceIntent.setAction(ACTION_BOOT_SERVICE_NEW_INSTALL);
                sendBroadcast(deviceIntent);
                timeDelay(200);

                // Broadcast that this service can proceed to the next step
                deviceIntent.setAction(ACTION_BOOT_SERVICE_PROCEED);
                sendBroadcast(deviceIntent);
            } else {

                // broadcast to activity SERVICE getting devices
                deviceIntent.setAction(ACTION_BOOT_SERVICE_GET_DEVICES);
                sendBroadcast(deviceIntent);
                timeDelay(200);

                // Get all devices in array (10 columns per device)
                ArrayList profileDevices = GlobalVars.mydb.getAllDevices();

                if ((profileDevices.size() / 10) == 0) {  // if NO devices in profile

                    // broadcast to activity SERVICE sending no profiles back
                    deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_NO_PROFILE);
                    sendBroadcast(deviceIntent);
                    timeDelay(200);

                } else { // There are custom named devices in profile
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    GlobalVars.mBluetoothAdapter = bluetoothManager.getAdapter();

                    // Checks if Bluetooth is supported on the device.
                    if (GlobalVars.mBluetoothAdapter == null) {
                        deviceIntent.setAction(ACTION_BOOT_SERVICE_ABORT);
                        sendBroadcast(deviceIntent);
                        timeDelay(200);
                    } else {
                        // broadcast to activity SERVICE sending BLE SCAN!
                        deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_SCAN);
                        sendBroadcast(deviceIntent);

                        mLeDevices.clear();
                        scanLeDevice(true);  // start BLE scan
                        timeDelay(10000);  // delay to let BLE scan
                        scanLeDevice(false); // stop BLE scan

                        if (mLeDevices.size() != 0) {  // if BLE scan returned devices, check profile
                            profile:
                            for (int i = 0; i < profileDevices.size(); i = i + 10) {
                                bleName = profileDevices.get(i + 4).toString();
                                bleMac = profileDevices.get(i + 5).toString();
                                bleNickName = profileDevices.get(i + 6).toString();
                                bleAutoConnect = profileDevices.get(i + 7).toString();
                                bleConPriority = profileDevices.get(i + 8).toString();
                                bleRefreshRate = profileDevices.get(i + 9).toString();

                                if (bleAutoConnect.equals("true")) {
                                    for (int j = 0; j < mLeDevices.size(); j++) {
                                        if (mLeDevices.get(j).getName() != null) {
                                            if (bleName.equals(mLeDevices.get(j).getName()) && bleMac.equals(mLeDevices.get(j).getAddress())) {

                                                // BLE scan returned a match
                                                deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_FOUND);
                                                sendBroadcast(deviceIntent);
                                                timeDelay(200);

                                                // Tell activity a connection is being attempted
                                                deviceIntent.setAction(ACTION_BOOT_SERVICE_ATTEMPT_CONNECTION);
                                                sendBroadcast(deviceIntent);

                                                // Name & Mac match, save globalvars
                                                GlobalVars.newProductModel = profileDevices.get(i + 1).toString();
                                                GlobalVars.newProductSerial = profileDevices.get(i + 3).toString();
                                                GlobalVars.newProductPurchaseDate = profileDevices.get(i + 2).toString();
                                                GlobalVars.newDeviceName = bleName;
                                                GlobalVars.newDeviceAddress = bleMac;

                                                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                                                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                                                GlobalVars.autoConnect = true;
                                                break profile; // connect to the first match: bleMac is read when the service binds
                                            }// if device names match
                                        } // if device name !null
                                    }//for
                                }// if autoconnect
                            } // for array
                        }// if scan returned values
                        else {

                            // BLE scan found no devices, tell ACTIVITY there is no match
                            deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_NO_MATCH);
                            sendBroadcast(deviceIntent);
                            timeDelay(200);
                        }
                    }// if BLE adapter exists
                }// if NO devices else there are devices in profile
            }// if new install else not first install
        }// if supported feature else non supported feature


        if (GlobalVars.autoConnect == false) {
            manualConnect();
        }
        while (GlobalVars.mConnected == false) {
            // WAIT FOR BLE CONNECTION
            // Loop continuously until success
        }

        while (GlobalVars.mBleConReady == false) {
                // WAIT FOR SYSTEM TO PREPARE BLE COMMUNICATION
            }// while

        // Jump straight in to communication with statusrequest
        GlobalVars.deviceDataServiceStat = "s_comm";

        // loop continuously allow ble service to call for commands.............
        while (true) {
            if (GlobalVars.bleBusy == false) {
                if (GlobalVars.deviceDataServiceStat.equals("s_comm")) { // Let ble service know to send status SMS, then exit method, loop continues
                    GlobalVars.mBluetoothLeService.sendStatusCommand();
                    timeDelay(1500);
                } else if (GlobalVars.deviceDataServiceStat.equals("h_comm")) { // Let ble service know to send history SMS, then exit method, loop continues
                    GlobalVars.mBluetoothLeService.sendHistoryCommand();
                    timeDelay(1000);
                } else if (GlobalVars.deviceDataServiceStat.equals("quick_con")) { // Let ble service connect to the newly selected device, loop continues
                    if (GlobalVars.bleScanConnect) {// New device location has been scanned, initiate a BLE connection
                        bleMac = GlobalVars.newDeviceAddress; // set new address
                        GlobalVars.mBluetoothLeService.initialize();
                        GlobalVars.mBluetoothLeService.connect(bleMac);
                        GlobalVars.deviceDataServiceStat = "idle";
                    }
                } else if (GlobalVars.deviceDataServiceStat.equals("on_comm")) { // Let ble service know to send 10 ON SMS, then exit method, loop continues
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOnCommand();
                    timeDelay(200);
                    GlobalVars.deviceDataServiceStat = "s_comm"; // reset to status command after 10 ON commands
                } else if (GlobalVars.deviceDataServiceStat.equals("off_comm")) { // Let ble service know to send 10 OFF SMS, then exit method, loop continues
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.mBluetoothLeService.sendOffCommand();
                    timeDelay(200);
                    GlobalVars.deviceDataServiceStat = "s_comm"; // reset to status command after 10 OFF commands
                } else if(GlobalVars.deviceDataServiceStat.equals("idle")){
                    GlobalVars.bleBusy = false;
                }
            }// if possible
        }// while
    }//onhandleintent

    public void manualConnect() {
        // No BLE devices from profile Tell ACTIVITY to proceed to manual connect!
        deviceIntent.setAction(ACTION_BOOT_SERVICE_NO_DEVICE);
        sendBroadcast(deviceIntent);
        timeDelay(300);

        deviceIntent.setAction(ACTION_BOOT_SERVICE_PROCEED);
        sendBroadcast(deviceIntent);

        while (GlobalVars.bleScanConnect == false) {
            // Do Nothing - wait for user to select a device.
        }
        // bleScanConnect = true after user scanned and selected a device

        bleMac = GlobalVars.newDeviceAddress;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        GlobalVars.autoConnect = false;
    }

    // deviceIntent is reused for every broadcast: send a copy, so each receiver sees its own action.
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }

    public void timeDelay(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    GlobalVars.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            // start BLE scan
            GlobalVars.mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            GlobalVars.mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            GlobalVars.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!GlobalVars.mBluetoothLeService.initialize()) {
                // General Error
                deviceIntent.setAction(ACTION_BOOT_SERVICE_ABORT);
                sendBroadcast(deviceIntent);
                return;
            }
            GlobalVars.mBluetoothLeService.connect(bleMac);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            GlobalVars.mBluetoothLeService = null;
        }
    };

    // This code intercepts all GATT actions recurring during a BLE connection.
    // From here, we report status.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.callalor.mppt.ACTION_GATT_CONNECTED".equals(action)) {
                GlobalVars.mConnected = true;
                GlobalVars.bleBusy = false;

                // Jump back to Activity
                deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_CONNECTED);
                sendBroadcast(deviceIntent);

                // Jump back to Activity
                deviceIntent.setAction(ACTION_BOOT_SERVICE_JUMP);
                sendBroadcast(deviceIntent);


            } else if ("com.callalor.mppt.ACTION_GATT_DISCONNECTED".equals(action)) {
                GlobalVars.mConnected = false;
                GlobalVars.bleBusy = false;
                GlobalVars.deviceDataServiceStat = "idle";

                // Broadcast that the device disconnected
                deviceIntent.setAction(ACTION_BOOT_SERVICE_BLE_DISCONNECTED);
                sendBroadcast(deviceIntent);
                timeDelay(300);

            } else if ("com.callalor.mppt.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                GlobalVars.mBleConReady = true;

                GlobalVars.deviceDataServiceStat = "s_comm";

                deviceIntent.setAction(ACTION_DEVICE_AUTO_CONNECTED);
                sendBroadcast(deviceIntent);

            } else if ("com.callalor.mppt.ACTION_DATA_AVAILABLE".equals(action)) {

            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.callalor.mppt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.callalor.mppt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.callalor.mppt.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }
}
