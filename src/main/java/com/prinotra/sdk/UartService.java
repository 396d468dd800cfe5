/*
 * Connects to one BLE device over GATT and carries bytes both ways: writes go to RX, and TX
 * notifications are queued until read() drains them. Each stage is reported as a local broadcast,
 * so a client steps through initialize, connect, enableTXNotification after SERVICES_DISCOVERED,
 * and then writes. The callback and the public methods share mBluetoothGatt and mReceived, and
 * nothing here times out.
 */
package com.prinotra.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bound service for a BLE UART (RX write, TX notify) link. It reports what happens to
 * BleConnection through local broadcasts and queues the bytes that TX notifies.
 */
public class UartService extends Service {
    private static final String TAG = "UartService";

    /**
     * One service holds both characteristics: the app writes RX_CHAR_UUID and the device notifies
     * on TX_CHAR_UUID. CCCD is the standard Client Characteristic Configuration descriptor, which
     * switches notifications on at the device.
     */
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * The GATT callback fills this queue and read() and avaliable() drain it from the caller's
     * thread, so a concurrent queue lets add and poll run without a lock.
     */
    private final Queue<Byte> mReceived = new ConcurrentLinkedQueue<Byte>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public UartService getService() { return UartService.this; }
    }

    @Override public IBinder onBind(Intent intent) { return mBinder; }

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange : " + status + " : " + newState);
            // Discovery starts only after a connect, and its result comes back in
            // onServicesDiscovered. Connecting and disconnecting states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.prinotra.ble.ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.prinotra.ble.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so a client waiting for SERVICES_DISCOVERED hears
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED");
            else
                Log.w(TAG, "onServicesDiscovered : " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!TX_CHAR_UUID.equals(characteristic.getUuid()))
                return;
            // Bytes keep their arrival order, and one broadcast goes out per notification, so a
            // 20-byte notification queues 20 bytes and sends one DATA_AVAILABLE.
            for (byte b : characteristic.getValue())
                mReceived.add(b);
            broadcastUpdate("com.prinotra.ble.ACTION_DATA_AVAILABLE");
        }
    };

    /**
     * This must succeed before connect(), which uses mBluetoothAdapter without a check; false
     * means there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void connect(String address) {
        // Bytes left from an earlier link are dropped. With autoConnect false this is a direct
        // attempt, and the outcome arrives only through the callback.
        mReceived.clear();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    /**
     * The UART characteristic uuid on the connected GATT, or null (and DEVICE_DOES_NOT_SUPPORT_UART)
     * when the service or the characteristic is missing.
     */
    private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
        // getService gives null until services are discovered, so calling this before
        // SERVICES_DISCOVERED also broadcasts DEVICE_DOES_NOT_SUPPORT_UART.
        BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null)
            broadcastUpdate("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
        return characteristic;
    }

    public void enableTXNotification(String address) {
        BluetoothGattCharacteristic tx = uartCharacteristic(TX_CHAR_UUID);
        if (tx == null)
            return;
        // This only routes notifications to mGattCallback; the CCCD write is what asks the device
        // to send them, and without that descriptor it is never asked.
        mBluetoothGatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Throws when the value cannot be handed to the link, so the caller sees the data as unsent. */
    public void writeRXCharacteristic(byte[] value) throws IOException {
        BluetoothGattCharacteristic rx = uartCharacteristic(RX_CHAR_UUID);
        if (rx == null)
            throw new IOException("no UART RX characteristic");
        rx.setValue(value);
        // The whole array goes in one write; false, for example while another GATT operation is
        // pending, becomes the IOException.
        if (!mBluetoothGatt.writeCharacteristic(rx))
            throw new IOException("writeRXCharacteristic refused");
    }

    /** The oldest received byte, or null when none is waiting. */
    public Byte read() { return mReceived.poll(); }

    public int avaliable() { return mReceived.size(); }

    public void disconnectAndClose() {
        if (mBluetoothGatt == null)
            return;
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared first so a second call returns at the top; after this, connect()
        // must run again before any write.
        mBluetoothGatt = null;
        gatt.disconnect();
        gatt.close();
    }
}
