/*
 * Tests the classic Bluetooth calls that Unity makes on UnityPlayerNativeActivity, with
 * Robolectric shadows in place of the adapter, the devices and the system broadcasts. Each test
 * starts from a launched app with the adapter on and checks, in order, the messages Unity
 * received.
 */
package com.prinotra.task2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prinotra.sdk.BtConection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private UnityPlayerNativeActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void launch() throws Exception {
        activity = AppStart.launch().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The tests pass 0x1f00 for devices the app lists and 0x5a020c for ones it filters out.
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the receiver now, since broadcasts are delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String address, String result) throws InterruptedException {
        activity.DoConnectBluetooth(address);
        // The result can come after posted work, so the helper idles up to 3 seconds for
        // ConnectBluetooth(True) or ConnectBluetooth(False).
        Harness.idleUntil(() -> Harness.unity().contains("ConnectBluetooth(" + result + ")"), 3000);
    }

    @Test
    public void setBluetoothEnable() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the app asks the user through ACTION_REQUEST_ENABLE and answers
        // Unity from the activity result: True for RESULT_OK and False for RESULT_CANCELED.
        activity.SetBluetoothEnable(true);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        activity.SetBluetoothEnable(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        shadowOf(adapter).setEnabled(true);
        // With the adapter on, enabling again reports True at once and disabling reports False and
        // turns it off. Disabling an adapter that is already off sends no message, which is why
        // the expected list has five entries.
        activity.SetBluetoothEnable(true);
        activity.SetBluetoothEnable(false);
        assertFalse(adapter.isEnabled());
        activity.SetBluetoothEnable(false);
        assertEquals(asList("LifeCycle(Resume)", "SetBluetoothEnable(True)", "SetBluetoothEnable(False)",
                "SetBluetoothEnable(True)", "SetBluetoothEnable(False)"), Harness.unity());
    }

    @Test
    public void searchListsControllersConnectedFirst() throws Exception {
        BluetoothDevice first = device("00:19:01:00:00:01", "CM-A", 0x1f00);
        BluetoothDevice connected = device("00:19:01:00:00:02", "CM-B", 0x1f00);
        BluetoothDevice phone = device("00:19:01:00:00:03", "Phone", 0x5a020c);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(asList(first, connected, phone)));
        // The connect makes CM-B the connected device, which the search then puts first.
        connect(connected.getAddress(), "True");

        // Each entry is name, newline, address. The phone among the bonded devices is left out,
        // and searching also starts discovery.
        assertArrayEquals(new String[] {"CM-B\n00:19:01:00:00:02", "CM-A\n00:19:01:00:00:01"},
                activity.DoSearchBluetooth());
        assertTrue(adapter.isDiscovering());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice ble = device("C8:00:00:00:00:04", "CM-BLE", 0x1f00);
        // With BLE present, the found CM-BLE is sent to Unity and Phone2 is not.
        broadcast(BluetoothDevice.ACTION_FOUND, ble);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:19:01:00:00:05", "Phone2", 0x5a020c));
        // A phone without BLE lists only the addresses that IsClassicOrBle accepts.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        broadcast(BluetoothDevice.ACTION_FOUND, ble);
        broadcast(BluetoothDevice.ACTION_FOUND, device("A4:00:00:00:00:06", "CM-C", 0x1f00));

        List<String> sent = Harness.unity();
        // subList(2) skips LifeCycle(Resume) and ConnectBluetooth(True); of the four ACTION_FOUND
        // broadcasts, only CM-BLE's first one and CM-C reach Unity.
        assertEquals(asList("SearchBluetooth(CM-BLE\nC8:00:00:00:00:04)", "SearchBluetooth(CM-C\nA4:00:00:00:00:06)"),
                sent.subList(2, sent.size()));
    }

    @Test
    public void connectClassicAndFailedConnectLeavesNone() throws Exception {
        MyApp app = (MyApp) activity.getApplication();
        connect("00:19:01:AA:BB:01", "True");
        // A classic address gives a BtConection in the application's connection field.
        assertTrue(app.connection instanceof BtConection);
        assertTrue(activity.IsOpen());

        // With Bluetooth off, RFCOMM channel 1 can't be opened and the SPP socket that Robolectric
        // hands out instead refuses, as it does once closed.
        shadowOf(adapter).setEnabled(false);
        adapter.getRemoteDevice("00:19:01:AA:BB:02").createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        connect("00:19:01:AA:BB:02", "False");
        assertFalse(activity.IsOpen());
    }

    @Test
    public void aclDisconnectSendsLostConnection() {
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:19:01:00:00:01", "CM-A", 0x1f00));
        // Index 1 follows LifeCycle(Resume), and the lost-connection parameter is the broadcast
        // action itself.
        assertEquals("LostConnection(" + BluetoothDevice.ACTION_ACL_DISCONNECTED + ")", Harness.unity().get(1));
    }

    @Test
    public void pairAndUnpair() throws Exception {
        BluetoothDevice device = device("00:19:01:00:00:01", "CM-A", 0x1f00);
        // createBond reports the shadow's result: false until setCreatedBond(true), then true with
        // the device bonded; removeBond returns it to BOND_NONE.
        assertFalse(activity.createBond(device));
        shadowOf(device).setCreatedBond(true);
        assertTrue(activity.createBond(device));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(activity.removeBond(device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}
