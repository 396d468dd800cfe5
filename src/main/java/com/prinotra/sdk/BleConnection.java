/*
 * Wraps a bound BLE UART service behind the Connection interface. The constructor registers a
 * local broadcast receiver and binds UartService, then polls the volatile state flag until a
 * broadcast changes it or the wait runs out. When the service binds, its callback initializes it
 * and asks it to connect to the address. Disconnect and service-discovery broadcasts are handed to
 * the app handler, which either tears the link down or enables TX notification and marks the link
 * connected. Byte reads, writes and buffer checks all go through the bound service.
 */
package com.prinotra.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinotra.task2.MyApp;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class BleConnection extends Connection {

    protected static final String TAG = "ROBOTIS_BLE";

    private UartService mService = null;

    // -1: pending, 0: disconnected, 1: connected
    private volatile int connected = -1;

    public BleConnection(MyApp myApp, String address) throws Exception {
        if(address != null) {
            this.myApp = myApp;
            this.address = address;
            Log.w(TAG, "Try BleConnection : " + this.address);
            initBLEService();
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            mDevice = mAdapter.getRemoteDevice(address);

            // wait up to about 5 seconds for the GATT services to be discovered
            int count = 0;
            // The loop also ends early when a disconnect broadcast sets the state to 0, not only
            // when it becomes 1.
            while (connected == -1) {
                if (count >= 500) {
                    break;
                }
                count++;
                Thread.sleep(10);
            }
            Log.w(TAG, "Result BleConnection : " + this.address + " : " + connected);
            // A disconnect (0) and no answer at all (still -1) both close and throw
            // TimeoutException, so callers cannot tell them apart.
            if (connected != 1) {
                close();
                throw new TimeoutException();
            }
        }
    }

    //UART service connected/disconnected
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast relies on the binder coming from UartService's LocalBinder.
            mService = ((UartService.LocalBinder) rawBinder).getService();
            Log.w(TAG, "onServiceConnected : mService : " + mService);
            if (!mService.initialize()) {
                Log.w(TAG, "!mService.initialize()");
            } else {
                // Connecting is attempted only after a successful initialize; if initialize fails,
                // the state stays -1 and the constructor times out.
                mService.connect(address);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "onServiceDisconnected : mService : " + mService);
            mService = null;
        }
    };

    private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != "com.prinotra.ble.ACTION_DATA_AVAILABLE")
                Log.w(TAG, "onReceive_action : " + action);

            if (action.equals("com.prinotra.ble.ACTION_GATT_CONNECTED")) {
            }

            if (action.equals("com.prinotra.ble.ACTION_GATT_DISCONNECTED")) {
                connected = 0;

                myApp.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "ACTION_GATT_DISCONNECTED");
                        mService.disconnectAndClose();
                    }
                });
            }

            if (action.equals("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED")) {
                myApp.handler.post(new Runnable() {
                    public void run() {
                        mService.enableTXNotification(address);
                        // The state becomes 1 only after TX notification has been enabled on the
                        // handler thread, so the constructor waits for that as well as for
                        // discovery.
                        connected = 1;
                    }
                });
            }

            if (action.equals("com.prinotra.ble.ACTION_DATA_AVAILABLE")) {
            }

            if (action.equals("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART")) {
                Log.w(TAG, "DEVICE_DOES_NOT_SUPPORT_UART");
            }
        }
    };

    private boolean registered = false;
    private void initBLEService() {

        // Cleaning first means a repeated call rebinds from scratch instead of registering the
        // receiver twice.
        cleanBLEService();

        if(!registered) {
            LocalBroadcastManager.getInstance(myApp)
                    .registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
            Log.w(TAG, "registerReceiver()");

            Intent bindIntent = new Intent( myApp.viewActivity, UartService.class);
            myApp.viewActivity.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.w(TAG, "bindService()");
            registered = true;
        }
    }

    public void cleanBLEService() {

        // The BLE link is dropped here only when lanuncherActivity is null; otherwise only the
        // binding and receiver are released.
        if(myApp.lanuncherActivity == null) {
            if (mService != null) {
                Log.w(TAG, "Disconnect BLE");
                mService.disconnectAndClose();
            }
        }

        // The registered flag pairs each unbind and unregister with an earlier bind and register,
        // so a second call does nothing.
        if(registered) {
            myApp.viewActivity.unbindService(mServiceConnection);
            Log.w(TAG, "unbindService()");
            LocalBroadcastManager.getInstance(myApp).unregisterReceiver(mUARTStatusChangeReceiver);
            Log.w(TAG, "unregisterReceiver()");

            registered = false;
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.prinotra.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * This reports whether the service is bound, not whether the BLE link is up.
     */
    @Override public boolean IsOpen() throws IOException { return mService != null; }

    @Override public void close() throws IOException {
        // An instance made with a null address has nothing to release.
        if(myApp == null)
            return;
        cleanBLEService();
        // Unbinding does not clear mService, since only onServiceDisconnected does, so the service
        // is still told to disconnect after cleanBLEService.
        if(mService != null) {
            Log.w(TAG, "Disconnect BLE");
            mService.disconnectAndClose();
        }
    }

    @Override public boolean discardInBuffer() throws IOException {
        // Reads one byte per call to the service; for example, av = 3 makes three read calls and
        // returns true.
        int av = available();
        if(av > 0) {
            for(int n = 0 ; n < av ; n++)
            {
                mService.read();
            }
            return true;
        }
        else
            return false;
    }

    @Override public int available() throws IOException {
        return mService.avaliable();
    }

    @Override public int read(byte[] data, int offset, int count) throws IOException {
        int c = 0;
        while(c < count)
        {
            // A null from the service means no queued byte, so the loop stops early; with count 8
            // and 5 bytes queued, it returns 5.
            Byte b = mService.read();
            if(b == null)
                break;
            else
                data[offset++] = b;
            ++c;
        }

        return c;
    }

    @Override public void write(byte[] data, int offset, int count) throws IOException {
        // When count equals the array length, the whole array is sent and offset is ignored;
        // otherwise the slice is copied out, so length 10, offset 2 and count 4 sends bytes 2 to
        // 5.
        if(data.length == count)
        {
            mService.writeRXCharacteristic(data);
        }
        else
        {
            byte[] tdata = new byte[count];
            System.arraycopy(data, offset, tdata, 0, count);
            mService.writeRXCharacteristic(tdata);
        }
    }
}
