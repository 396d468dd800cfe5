/*
 * Tests the BLE path end to end under Robolectric. The launched app binds to a UartService created
 * here, and the test plays the device by adding a UART-shaped GATT service and firing callbacks
 * through the GATT shadow.
 */
package com.prinotra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;

import com.prinotra.task2.AppStart;
import com.prinotra.task2.Harness;
import com.prinotra.task2.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    private static final String ADDRESS = "C8:FD:19:4A:00:01";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private UnityPlayerNativeActivity activity;
    private BluetoothDevice device;

    @Before
    public void launchWithUartService() throws Exception {
        activity = AppStart.launch().get();
        Application app = activity.getApplication();
        UartService service = Robolectric.setupService(UartService.class);
        // Robolectric answers a bindService for UartService with this instance's binder, so the
        // test and the app share one service and its byte queue.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    private static UUID uart(int n) {
        // uart(1), uart(2) and uart(3) give the service, RX and TX UUIDs that UartService looks
        // up; n must be a single digit.
        return UUID.fromString(String.format("6e40000%d-b5a3-f393-e0a9-e50e24dcca9e", n));
    }

    @Test
    public void connectsWritesRxAndReadsTx() throws Exception {
        activity.DoConnectBluetooth(ADDRESS);
        // The app may open the GATT after posted or background work, so the test idles until one
        // appears.
        Harness.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 3000);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uart(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uart(2),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uart(3),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports STATE_CONNECTED, which makes UartService discover services and find the UART
        // service added above.
        shadowOf(gatt).notifyConnection(ADDRESS);

        Harness.idleUntil(() -> Harness.unity().contains("ConnectBluetooth(True)"), 3000);
        // By the time ConnectBluetooth(True) arrives, the app has enabled TX notifications through
        // its CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(CCCD).getValue());
        activity.WriteString("M1");
        assertArrayEquals("M1".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // With a busy result writeCharacteristic returns false and writeRXCharacteristic throws
        // IOException, so the app's latest message must be LostConnection.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        activity.WriteString("M2");
        List<String> sent = Harness.unity();
        assertTrue(sent.get(sent.size() - 1).startsWith("LostConnection("));

        tx.setValue(new byte[] {0x4f, 0x4b});
        // Calls the app's own GATT callback as a notification would, which queues 0x4f and 0x4b,
        // so two bytes are available and read back in order.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        assertEquals(2, activity.AvailableCount());
        assertArrayEquals(new byte[] {0x4f, 0x4b}, activity.ReadBuffer(new byte[2], 0, 2));
        assertTrue(activity.IsOpen());
    }

    @Test
    public void silentDeviceTimesOut() throws Exception {
        // No connection is ever notified, so only the app's own timeout can end the attempt; the
        // wait allows it 8 seconds.
        activity.DoConnectBluetooth(ADDRESS);
        Harness.idleUntil(() -> Harness.unity().contains("ConnectBluetooth(False)"), 8000);
        assertEquals(false, activity.IsOpen());
    }
}
