/*
 * Keeps one GATT link to a controller's serial characteristic and turns the replies it notifies
 * into shared state in GlobalVars. initialize must succeed before connect can do anything. After a
 * connection, onServicesDiscovered stores the characteristic and turns on notifications. Only
 * after that can the send methods write their ASCII commands. Each notification goes to receive,
 * and callalorCmdType chooses whether it belongs to a status or a history reply. bleBusy stays
 * true from the moment a status or history command is sent until its reply is complete or a write
 * fails.
 */
package com.callalor.mppt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the GATT link to the controller's BLE serial module: commands are ASCII written to its
 * characteristic, replies come back as notifications of at most 20 bytes.
 */
public class BluetoothLeService extends Service {

    /**
     * FFE0 and FFE1 are 16-bit UUIDs on the Bluetooth base UUID, and 0x2902 is the standard Client
     * Characteristic Configuration descriptor used to switch on notifications.
     */
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // '/S', status byte and 20 big-endian pairs, as extractCallalorData reads them
    public static final int STATUS_PACKET_SIZE = 43;
    // '/H' and a 2-byte big-endian log length come before the log
    public static final int HISTORY_HEADER_SIZE = 4;

    /**
     * Clients bound in the same process reach this instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * This stays null from each connect until services are discovered, and every write fails while
     * it is null.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This returns false when the system gives no BluetoothManager or no adapter, and connect then
     * refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The old link is closed before a new one opens, so only one GATT client is held. Clearing
        // mCharacteristic makes writes fail until the new link's services are found.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mCharacteristic = null;
        // With autoConnect false this is a direct attempt. True means only that the attempt
        // started, because the result comes later in onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * The counters and the command type are reset before the write. That way receive fills
     * dataPacket from offset 0 and counts the reply's notifications from zero.
     */
    public boolean sendStatusCommand() {
        GlobalVars.bleBusy = true;
        GlobalVars.callalorCmdType = "/S";
        GlobalVars.sCounter = 0;
        GlobalVars.dataPacketSize = 0;
        return write("/S");
    }

    /**
     * hCounter is reset to 0, which makes receive read the length header from the next
     * notification.
     */
    public boolean sendHistoryCommand() {
        GlobalVars.bleBusy = true;
        GlobalVars.callalorCmdType = "/H";
        GlobalVars.hCounter = 0;
        GlobalVars.dataLogCount = 0;
        GlobalVars.dataLogPacketSize = 0;
        return write("/H");
    }

    /**
     * No reply is gathered for /ON or /OFF, so neither bleBusy nor callalorCmdType is touched.
     */
    public boolean sendOnCommand() {
        return write("/ON");
    }

    public boolean sendOffCommand() {
        return write("/OFF");
    }

    private boolean write(String command) {
        // Short-circuiting means nothing is written before a characteristic exists. Any failure
        // raises bleCommError and clears bleBusy, because no notification will end the wait.
        boolean sent = mCharacteristic != null
                && mCharacteristic.setValue(command.getBytes(StandardCharsets.US_ASCII))
                && mBluetoothGatt.writeCharacteristic(mCharacteristic);
        if (!sent) {
            GlobalVars.bleCommError = true;
            GlobalVars.bleBusy = false;  // no reply will come
        }
        return sent;
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    // Gathers the notifications of the reply to the command in flight.
    private void receive(byte[] data) {
        if (GlobalVars.callalorCmdType.equals("/S")) {
            GlobalVars.sCounter++;
            // The copy is capped to the room left in dataPacket, so surplus bytes are dropped. For
            // example, a 43-byte reply in chunks of 20, 20 and 3 brings the size to 20, 40 and
            // then 43, and the reply is complete on the third chunk.
            int n = Math.min(data.length, GlobalVars.dataPacket.length - GlobalVars.dataPacketSize);
            System.arraycopy(data, 0, GlobalVars.dataPacket, GlobalVars.dataPacketSize, n);
            GlobalVars.dataPacketSize += n;
            if (GlobalVars.dataPacketSize >= STATUS_PACKET_SIZE) {
                // The type is cleared before decoding, so any later notifications are ignored
                // until the next command.
                GlobalVars.callalorCmdType = "";
                GlobalVars.extractCallalorData(GlobalVars.dataPacket);
                GlobalVars.bleBusy = false;
                broadcastUpdate("com.callalor.mppt.ACTION_DATA_AVAILABLE");
            }
        } else if (GlobalVars.callalorCmdType.equals("/H")) {
            int from = 0;
            // The post-increment checks the old count, so only the first notification of a reply
            // is read as the header. That notification needs at least four bytes.
            if (GlobalVars.hCounter++ == 0) {  // the first notification opens with the header
                // Bytes 2 and 3 hold the log length, big-endian. For example, 0x00 0x46 gives 70.
                GlobalVars.dataLogPacketSize = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                from = HISTORY_HEADER_SIZE;
            }
            // The copy is capped by what is still owed. A 70-byte log comes as a 74-byte reply in
            // chunks of 20, 20, 20 and 14, which give 16, 20, 20 and 14 log bytes. For a zero
            // length, n is 0 and the reply completes at once.
            int n = Math.min(data.length - from, GlobalVars.dataLogPacketSize - GlobalVars.dataLogCount);
            System.arraycopy(data, from, GlobalVars.dataLogPacket, GlobalVars.dataLogCount, n);
            GlobalVars.dataLogCount += n;
            if (GlobalVars.dataLogCount >= GlobalVars.dataLogPacketSize) {
                GlobalVars.callalorCmdType = "";
                GlobalVars.hDataArrived = true;
                GlobalVars.bleBusy = false;
                // Completing the history also sets deviceDataServiceStat back to s_comm.
                GlobalVars.deviceDataServiceStat = "s_comm";
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failing status only flags the error. The new state is still acted on below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                GlobalVars.bleCommError = true;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.callalor.mppt.ACTION_GATT_CONNECTED");
                // Services are discovered only once the link is up, and the result comes to
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.callalor.mppt.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
            // When the serial service is missing, mCharacteristic stays null, so every later write
            // fails.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                GlobalVars.bleCommError = true;
                return;
            }
            mCharacteristic = service.getCharacteristic(SERIAL_CHARACTERISTIC);
            // Notifications need both the local enable and writing ENABLE_NOTIFICATION_VALUE to
            // the descriptor on the peripheral.
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            broadcastUpdate("com.callalor.mppt.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write means no reply is coming, so the busy flag is cleared here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                GlobalVars.bleCommError = true;
                GlobalVars.bleBusy = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is passed to receive as raw bytes, and receive does all the
            // gathering.
            receive(characteristic.getValue());
        }
    };
}
