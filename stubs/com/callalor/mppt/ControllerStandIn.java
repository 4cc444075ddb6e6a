/*
 * Stand-in for the MPPT charge controller's BLE serial module (service FFE0, characteristic
 * FFE1), for runs under Robolectric, whose Bluetooth shadows carry it. It is not the device: it
 * advertises its name and MAC to the app's LE scans, takes the app's GATT connection and answers
 * each command from its own state: /S its readings and status byte, /ON and /OFF switch it,
 * /H its log.
 */
package com.callalor.mppt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class ControllerStandIn {
    public static final int OFF = 0b01000000; // status bit set while the controller is off

    public final String name;
    public final String mac;
    /** The 20 values of the status packet, in tenths where the app divides by 10. */
    public final int[] readings = new int[20];
    /** The SSR status byte. */
    public volatile int status;
    public byte[] log = new byte[0];

    private final BluetoothDevice device;
    private BluetoothGatt gatt;

    public ControllerStandIn(String name, String mac) {
        this.name = name;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Hands one advertisement to each LE scan running now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The controller drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERIAL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] reply = answer(new String(c.getValue(), StandardCharsets.US_ASCII));
                for (int i = 0; i < reply.length; i += 20) {
                    byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                    c.setValue(chunk);
                    app.onCharacteristicChanged(g, c, chunk);
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
    }

    private byte[] answer(String command) {
        switch (command) {
            case "/S":
                byte[] packet = new byte[BluetoothLeService.STATUS_PACKET_SIZE];
                packet[0] = '/';
                packet[1] = 'S';
                packet[2] = (byte) status;
                for (int i = 0; i < readings.length; i++) {
                    packet[3 + 2 * i] = (byte) (readings[i] >> 8);
                    packet[4 + 2 * i] = (byte) readings[i];
                }
                return packet;
            case "/ON":
                status &= ~OFF;
                return new byte[0];
            case "/OFF":
                status |= OFF;
                return new byte[0];
            case "/H":
                byte[] history = new byte[BluetoothLeService.HISTORY_HEADER_SIZE + log.length];
                history[0] = '/';
                history[1] = 'H';
                history[2] = (byte) (log.length >> 8);
                history[3] = (byte) log.length;
                System.arraycopy(log, 0, history, BluetoothLeService.HISTORY_HEADER_SIZE, log.length);
                return history;
            default:
                return new byte[0];
        }
    }
}
