/*
 * Hosts the Unity player inside a NativeActivity and passes it lifecycle, focus, configuration and
 * multi-key events, then adds a Bluetooth layer on top. The Bluetooth layer lists bonded devices,
 * runs discovery, turns the adapter on or off, connects to a device and reads and writes bytes.
 * Results go back to Unity through UnityEvent.Send rather than return values wherever the work is
 * asynchronous. All I/O goes through the connection stored on the MyApp application object, which
 * ConnectToDevice replaces and Close clears. The adapter field is filled in onStart, so the
 * Bluetooth methods that use it expect to run after that point; read and write methods expect a
 * successful connect first.
 */
package com.prinotra.task2;

import android.app.NativeActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prinotra.sdk.BleConnection;
import com.prinotra.sdk.BtConection;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class UnityPlayerNativeActivity extends NativeActivity
{
    protected UnityPlayer mUnityPlayer;
    /**
     * Request code passed to startActivityForResult by SetBluetoothEnable and matched again in
     * onActivityResult.
     */
    public final int bluetoothEnableResultCode = 817;
    protected MyApp application = null;
    protected BluetoothAdapter adapter = null;
    protected String connectedDeviceAddress;
    /**
     * Display entries of the form "name\naddress". GetBondedBT rebuilds this list from scratch,
     * while NotifyScanDevice appends to it without duplicates.
     */
    protected List<String> deviceList = new ArrayList<String>();
    /**
     * Compared with BluetoothClass.toString() so that only devices whose class string matches
     * exactly are listed.
     */
    public final static String bluetoothClassName = "1f00";

    public static final String bluetoothTag = "BluetoothLog";
    public static final String unityClassName = "_Platform Plugins";
    public static final String failSignal = "##FAIL";
    /**
     * Static switch for PrintData, shared by every caller. DiscardInBuffer and the download thread
     * save it, turn it off and put it back afterwards.
     */
    public static boolean debugPrint = false;
    /**
     * Selects the PrintData format: true logs the bytes as ASCII text, false logs them as a hex
     * list. Each read or write entry point sets it before moving data.
     */
    public static boolean stringOrPacketDebug = true;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The cast assumes the manifest declares MyApp as the application class. The activity and
        // a Handler are published there, where shared code can reach them.
        application = ((MyApp) getApplicationContext());
        application.handler = new Handler();
        application.viewActivity = this;
        MyApp.appActivity = this;

        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        mUnityPlayer = new UnityPlayer(this);
        // Defaults to full screen when the player settings hold no "hide_status_bar" entry.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)) {
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();

        // The same receiver is registered once for each of five actions. onDestroy undoes all of
        // them with a single unregisterReceiver call, because that call removes every filter
        // registered for the receiver.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));

        Log.i(UnityEvent.LifeCycle, "onCreate Native");
    }

    @Override protected  void onStart() {
        super.onStart();
        // onStart already runs on the UI thread, so runOnUiThread runs the block at once, and the
        // adapter is set before onStart returns. The null check keeps the first adapter across
        // restarts.
        if(adapter == null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = BluetoothAdapter.getDefaultAdapter();
                }
            });
        }
        Log.i(UnityEvent.LifeCycle, "  onStart Native");
    }

    @Override protected void onResume ()
    {
        // Resume the Unity engine
        super.onResume();
        mUnityPlayer.resume();

        // file access
        Log.w("FILE", "Get Direct Load Info! : "+MyApp.DirectlyLoad.NewOrOpen+" : " + MyApp.DirectlyLoad.Path);
        // A pending file request is delivered to Unity only once. Clearing Path and NewOrOpen
        // afterwards stops the same file from being sent again on the next resume. A new-file
        // request also sends the package name, and it is sent before the path.
        if(MyApp.DirectlyLoad.Path != null) {
            if (MyApp.DirectlyLoad.NewOrOpen) {
                UnityEvent.Send(UnityEvent.PackageName, MyApp.DirectlyLoad.PackageName);
                UnityEvent.Send(UnityEvent.NewFile, MyApp.DirectlyLoad.Path);
            }
            else
                UnityEvent.Send(UnityEvent.LoadFile, MyApp.DirectlyLoad.Path);

            MyApp.DirectlyLoad.Path = null;
            MyApp.DirectlyLoad.NewOrOpen = false;
        }

        UnityEvent.Send(UnityEvent.LifeCycle, "Resume");
        Log.i(UnityEvent.LifeCycle, "    onResume Native");
    }

    @Override protected void onPause ()
    {
        super.onPause();
        mUnityPlayer.pause();
        Log.i(UnityEvent.LifeCycle, "    onPause Native");
    }

    @Override protected void onStop() {
        super.onStop();
        Log.i(UnityEvent.LifeCycle, "  onStop Native");
    }

    @Override protected void onDestroy ()
    {
        // The receiver is unregistered before the player quits, so no Bluetooth broadcast reaches
        // a player that is shutting down.
        unregisterReceiver(bluetoothReceiver);
        mUnityPlayer.quit();
        super.onDestroy();
        Log.i(UnityEvent.LifeCycle, "onDestroy Native");
    }

    // Get the new state of Windows to Unity
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Get the new state of Configuration to Unity
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    /**
     * Only ACTION_MULTIPLE events go to Unity's onKeyMultiple. Every other key event takes the
     * normal activity dispatch path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
        return super.dispatchKeyEvent(event);
    }



    //BluetoothLE

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result of the enable request started in SetBluetoothEnable. Cancel reports
        // "False" and OK reports "True" to Unity. Any other result code or request code is only
        // logged.
        switch(requestCode){
            case bluetoothEnableResultCode:
                if(resultCode==RESULT_CANCELED){
                    UnityEvent.Send(UnityEvent.SetBluetoothEnable, "False");
                }
                else if(resultCode==RESULT_OK){
                    UnityEvent.Send(UnityEvent.SetBluetoothEnable, "True");
                }
                else {
                    Log.w(bluetoothTag, "unknown resultCode : "+resultCode);
                }
                break;
            default :
                Log.w(bluetoothTag, "unknown requestCode : "+requestCode);
        }
    }

    public boolean IsNotSupportedBLE()
    {
        // Returns true when the API level is below KITKAT or the device lacks the Bluetooth LE
        // system feature. The receiver uses this to decide whether to filter found devices by
        // address.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * A true result makes ConnectToDevice use BtConection, and false makes it use BleConnection.
     * Three fixed prefixes always give true. Otherwise the first octet is parsed from its two hex
     * characters. For example "A4:…" gives 10<<4|4 = 164 < 192, so true, while "C8:…" gives 200,
     * so false. The string needs at least two hex characters, or parsing throws.
     */
    public static boolean IsClassicOrBle(String MACstr)
    {
        if(MACstr.startsWith("00:19:01") || MACstr.startsWith("B8:63:BC") ||
                MACstr.startsWith("B2:10:FF"))
            return true;
        else
        {
            int high = Integer.parseInt(Character.toString(MACstr.charAt(0)),16);
            int low = Integer.parseInt(Character.toString(MACstr.charAt(1)),16);

            return ((high << 4) | low) < 192;
        }
    }

    /**
     * The list stays free of duplicates, but Unity gets a FindedDevice event on every call,
     * including repeats of a device it has already seen.
     */
    public void NotifyScanDevice(String deviceName)
    {
        if (deviceList.indexOf(deviceName) < 0) {
            deviceList.add(deviceName);
        }

        UnityEvent.Send(UnityEvent.FindedDevice, deviceName);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
                BluetoothDevice device  = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Found devices are passed on only when their class string matches
                // bluetoothClassName. With BLE support every match is reported. Without it, only
                // addresses for which IsClassicOrBle is true are reported.
                if(device.getBluetoothClass().toString().equals(bluetoothClassName)) {
                    String deviceAddress = device.getAddress();
                    String str = device.getName()+"\n"+deviceAddress;

                    if (!IsNotSupportedBLE())
                        NotifyScanDevice(str);
                    else if (IsClassicOrBle(deviceAddress))
                        NotifyScanDevice(str);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
                Log.w(bluetoothTag, "ACTION_DISCOVERY_FINISHED");
            }
            else if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action))
            {
                Log.w(bluetoothTag, "Connect!!");
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action))
            {
                Log.w(bluetoothTag, "Disconnect!!  "+action);
                UnityEvent.Send(UnityEvent.LostConnection, action);
            }
            else {
                Log.w(bluetoothTag, "UNKNOWN ACTION : " + action);
            }
        }
    };

    /**
     * Rebuilds deviceList from the adapter's bonded devices, keeping only those with the matching
     * class string. The device whose address equals connectedDeviceAddress is moved to index 0 so
     * that it comes first. The list is then copied into an array in the same order.
     */
    public String[] GetBondedBT()
    {
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        deviceList.clear();

        for(BluetoothDevice device : paired){
            if( !device.getBluetoothClass().toString().equals(bluetoothClassName) )
                continue;


            String btName = device.getName()+"\n"+device.getAddress();
            if(device.getAddress().equals(connectedDeviceAddress)){
                deviceList.add(0, btName);
            }
            else {
                deviceList.add(btName);
            }
        }
        String[] strBonded = new String[deviceList.size()];
        for (int i=0; i<strBonded.length; i++)
        {
            strBonded[i] = deviceList.get(i);
        }

        return strBonded;
    }

    /**
     * Enabling either opens the system enable prompt, whose answer arrives in onActivityResult, or
     * reports "True" at once if Bluetooth is already on. Disabling calls adapter.disable() and
     * sends no event itself. "False" is sent only when the adapter was already off.
     */
    public void SetBluetoothEnable(boolean enable)
    {
        if(enable)
        {
            if( !adapter.isEnabled() )
            {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, bluetoothEnableResultCode);
            }
            else
            {
                UnityEvent.Send(UnityEvent.SetBluetoothEnable, "True");
            }
        }
        else
        {
            if( adapter.isEnabled() )
                adapter.disable();
            else
                UnityEvent.Send(UnityEvent.SetBluetoothEnable, "False");
        }
    }

    public String[] DoSearchBluetooth()
    {
        // Any discovery in progress is cancelled before a new one starts. Devices found later
        // arrive through the receiver, while the return value holds only the bonded devices known
        // right now.
        if ( adapter.isDiscovering() )
            adapter.cancelDiscovery();

        Log.w(bluetoothTag, "startDiscovery");
        adapter.startDiscovery();

        return GetBondedBT();
    }

    public void DoConnectBluetooth(String deviceAddress)
    {
        // The connection type is decided from the address string here, before the task is created.
        final boolean isClassicOrBle = IsClassicOrBle(deviceAddress);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is set on the UI thread before the task runs, because doInBackground
                // reads connectedDeviceAddress rather than taking it as a parameter. The execute
                // arguments are not read by the task.
                connectedDeviceAddress = deviceAddress;

                ConnectToDevice connectTask = new ConnectToDevice(isClassicOrBle);
                connectTask.execute("", null, null);
            }
        });
    }

    protected class ConnectToDevice extends AsyncTask<String, Void, Void> {
        private boolean connected;
        private boolean isClassicOrBLE = true;
        public ConnectToDevice(boolean isClassicOrBLE)
        {
            this.isClassicOrBLE = isClassicOrBLE;
        }

        /**
         * onPreExecute runs on the UI thread before the background work, so
         * application.isConnected reads false for the whole attempt.
         */
        @Override protected void onPreExecute() {
            connected = false;
            application.isConnected = false;
        }

        @Override protected Void doInBackground(String... params)
        {
            // Any earlier connection is closed and dropped first. A close failure is only logged
            // and does not stop the new attempt.
            if(application.connection != null) {
                try {
                    application.connection.close();
                } catch (IOException e) {
                    Log.e(bluetoothTag, e.toString());
                }
            }
            application.connection = null;

            try {
                if (isClassicOrBLE)
                    application.connection = new BtConection(application, connectedDeviceAddress);
                else
                {
                    BluetoothManager manager = (BluetoothManager) UnityPlayerNativeActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothDevice device = adapter.getRemoteDevice(connectedDeviceAddress);
                    // A BLE connection is only created when GATT reports STATE_DISCONNECTED. In
                    // any other state the connection stays null, and the attempt ends as not
                    // connected.
                    int state = manager.getConnectionState(device, BluetoothProfile.GATT);
                    if (state == BluetoothProfile.STATE_DISCONNECTED)
                        application.connection = new BleConnection(application, connectedDeviceAddress);

                    Log.w("BT", "Current BLE State : "+state);
                }

                if (application.connection != null)
                    connected = true;
            } catch (Exception e) {
                application.connection = null;
                Log.e(bluetoothTag, e.toString());
            }
            return null;
        }

        /**
         * Runs on the UI thread. It publishes the outcome to application.isConnected and sends
         * Connected "True" or "False" to Unity.
         */
        @Override protected void onPostExecute(Void result) {
            application.isConnected = connected;

            if(!connected) {
                UnityEvent.Send(UnityEvent.Connected, "False");
            }
            else {
                UnityEvent.Send(UnityEvent.Connected, "True");
            }
        }
    }

    /**
     * The connection is cleared even when close() throws, so later calls see no connection.
     */
    public void Close() {
        try{
            if(application.connection != null)
                application.connection.close();
        }
        catch(IOException ex){
            Log.e(bluetoothTag, "Close : " + ex.toString());
        }
        application.connection = null;
    }
    /**
     * Returns false when there is no application or no connection, or when the connection's own
     * check throws IOException.
     */
    public boolean IsOpen(){
        boolean isOpen = false;
        try{
            if(application != null && application.connection != null)
                isOpen = application.connection.IsOpen();
        }
        catch(IOException ex){
            Log.e(bluetoothTag, "IsOpen : " + ex.toString());
            isOpen = false;
        }
        return isOpen;
    }
    /**
     * Returns the connection's available byte count. It returns -1 on any exception, including the
     * case where no connection exists.
     */
    public int AvailableCount()
    {
        int result = -1;
        try{
            result = application.connection.available();
        }
        catch(Exception ex){
            Log.e(bluetoothTag,ex.toString());
            result = -1;
        }
        return result;
    }

    /**
     * Polls available() every 10 ms until count bytes are read or more than readTimeout ms have
     * passed, adding each partial chunk at dstIndex. The return value is the number of bytes
     * stored. For example, with count 4, 3 bytes read, then a timeout: retVal = 4 − 1 = 3. On
     * success the original count is returned.
     */
    private int _Read(byte[] buffer, int offset, int count)
    {
        int dstIndex = offset;
        int retVal = count;

        int time = 0;
        try {
            while(application.readTimeout >= time)
            {
                int DataSize = application.connection.available();
                if(DataSize > 0)
                {
                    // Once enough bytes are waiting, exactly the remaining count is read, and the
                    // loop exits before time grows. Because of that, the timeout check below does
                    // not fire.
                    if(DataSize >= count)
                    {
                        dstIndex += application.connection.read(buffer, dstIndex, count);
                        PrintData("Read", buffer);
                        break;
                    }
                    else
                    {
                        dstIndex += application.connection.read(buffer, dstIndex, DataSize);
                        count -= DataSize;
                    }
                }

                time += 10;
                Thread.sleep(10); //ms
            }

            // The loop can also end by running out of time. The exception sends that case into the
            // shared handler, which takes the unread remainder off retVal.
            if(application.readTimeout < time) {
                throw new TimeoutException();
            }
        }
        catch (IOException e) { retVal -= count; if(debugPrint) Log.w(bluetoothTag, e.toString()+":"+application.readTimeout);}
        catch (InterruptedException e) { retVal -= count; if(debugPrint) Log.w(bluetoothTag, e.toString()+":"+application.readTimeout);}
        catch (TimeoutException e) { retVal -= count; if(debugPrint) Log.w(bluetoothTag, e.toString()+":"+application.readTimeout);}

        return retVal;
    }

    /**
     * The returned copy spans from index 0 to offset+readCount, so bytes before offset are
     * included. For example, offset 2 and 3 bytes read give a 5-element array.
     */
    public byte[] ReadBuffer(byte[] buffer, int offset, int count) {
        stringOrPacketDebug = false;
        int readCount = _Read(buffer, offset, count);
        return  Arrays.copyOf(buffer, offset+readCount);
    }

    /**
     * Returns the byte as 0..255, or -1 when nothing arrived within the read timeout or the read
     * failed.
     */
    public int ReadByte() {
        stringOrPacketDebug = false;
        int retVal = -1;
        byte[] buffer = new byte[1];
        int count = _Read(buffer, 0, 1);
        if(count == 1)
            retVal = buffer[0] & 0xFF;
        return retVal;
    }

    private boolean _Write(byte[] buffer, int offset, int count)
    {
        try{
            application.connection.write(buffer, offset, count);
            PrintData("Write:", buffer);
            return true;
        }
        catch(Exception e) {
            // Any write failure is reported to Unity as a lost connection and returns false.
            // Nothing is thrown to the caller.
            UnityEvent.Send(UnityEvent.LostConnection, e.toString());
            return false;
        }
    }

    /**
     * The result of _Write is dropped here. A failure is visible to Unity only through the
     * LostConnection event.
     */
    public void WriteBuffer(byte[] buffer, int offset, int count) {
        stringOrPacketDebug = false;
        _Write(buffer, offset, count);
    }

    public void WriteString(String data) {
        stringOrPacketDebug = true;
        byte[] sBuffer = data.getBytes(Charset.forName("US-ASCII"));

        // A string made of a single "\n" is sent as a carriage return (0x0D) instead of a line
        // feed. Any other string is sent unchanged as US-ASCII bytes.
        if(data.equals("\n"))
            sBuffer[0] = 0x0D;
        _Write(sBuffer, 0, sBuffer.length);
    }

    /**
     * Sends data on a separate thread in 32-byte units, with an 8 ms pause between units, and
     * finishes with one DownloadBigData event. For 100 bytes, writeCount is 68, so units start at
     * 0, 32 and 64, and the final 4 bytes (96..99) go in one last write. An input shorter than 32
     * bytes, or null, writes nothing and ends as "False".
     */
    public void DoDownloadBigData(byte[] data) {
        Thread thread = new Thread(new Runnable() {
            protected boolean prevDebugState;
            protected int unitSize = 32;
            protected int unitSleep = 8;
            protected byte[] bigBuffer = data;
            protected boolean retVal = false;

            public void run() {
                // Debug logging is saved and turned off for the transfer. It is put back after the
                // loop, but stringOrPacketDebug is left false.
                prevDebugState = debugPrint;

                debugPrint = false;
                stringOrPacketDebug = false;
                try {
                    // The input buffer is cleared between two short pauses, so any byte that
                    // arrives during the transfer can be treated as a reply from the device.
                    Thread.sleep(100);
                    DiscardInBuffer();
                    Thread.sleep(100);

                    if (bigBuffer != null && bigBuffer.length >= unitSize) {
                        retVal = true;
                        int sleepCount = 0;
                        int writeCount = bigBuffer.length - unitSize;
                        int i = 0;

                        for (; i < writeCount; i += unitSize) {
                            if (!_Write(bigBuffer, i, unitSize)) {
                                retVal = false;
                                break;
                            }

                            // report progress every 4 units
                            if ((sleepCount += unitSize) >= unitSize * 4) {
                                sleepCount = 0;
                                UnityEvent.Send(UnityEvent.DownloadProgress, String.format("%d", i));
                            }


                            Thread.sleep(unitSleep);

                            //Read Check
                            if (AvailableCount() > 0) {
                                byte[] buf = new byte[AvailableCount()];
                                ReadBuffer(buf, 0, buf.length);

                                Log.i(bluetoothTag, "controller Timeout : " + GetAsciiString(buf));
                                retVal = false;
                                break;
                            }
                        }

                        // After the loop, i points at the first byte not yet sent, and the
                        // remainder goes out in one write. For a 32-byte input the loop never
                        // runs, so all 32 bytes are sent here.
                        if (retVal && bigBuffer.length > i) {
                            retVal = _Write(bigBuffer, i, bigBuffer.length - i);
                        }
                    }
                } catch (Exception e) {
                    Log.e(bluetoothTag, "DownloadBigData : " + e);
                    retVal = false;
                }

                debugPrint = prevDebugState;
                // Success waits 500 ms before reporting "True". Failure waits 4 s, then clears the
                // input buffer again before reporting "False".
                if (retVal) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    UnityEvent.Send(UnityEvent.DownloadBigData, "True");
                } else {
                    Log.e(bluetoothTag, "DownloadBigData : Controller Timeout");
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    DiscardInBuffer();
                    UnityEvent.Send(UnityEvent.DownloadBigData, "False");
                }

                bigBuffer = null;
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("ACME DOWNLOAD");
        thread.start();
    }

    /**
     * Exceptions, including the case where no connection exists, are only logged. Debug logging is
     * off during the call and restored to its previous value afterwards.
     */
    public void DiscardInBuffer()
    {
        boolean prevDebugState = debugPrint;
        debugPrint = false;
        try{
            boolean clear = application.connection.discardInBuffer();
            if(clear) Log.w(bluetoothTag, "DiscardInBuffer");
        }
        catch(Exception ex){
            Log.e(bluetoothTag, "DiscardInBuffer " + ex.toString());
        }
        debugPrint = prevDebugState;
    }
    /**
     * Calls BluetoothDevice.removeBond by reflection. Lookup and invocation exceptions propagate
     * to the caller, and the boxed result is unboxed to the returned boolean.
     */
    public boolean removeBond(BluetoothDevice btDevice)
            throws Exception
    {
        Class deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method removeBondMethod = deviceClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    /**
     * Same reflective pattern as removeBond, but for createBond.
     */
    public boolean createBond(BluetoothDevice btDevice)
            throws Exception
    {
        Class deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = deviceClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    /**
     * Each value is written as a decimal number followed by ", ", including after the last one.
     * For example {1, 2} gives "1, 2, ", and an empty array gives "".
     */
    public static String GetStringData(int[] Data)
    {
        StringBuilder sb = new StringBuilder();
        for(int v : Data)
            sb.append(String.format("%d",v)+", ");
        return sb.toString();
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits plus ", ". For example
     * {-1, 10} gives "ff, 0a, ".
     */
    public static String GetStringData(byte[] Data)
    {
        StringBuilder sb = new StringBuilder();
        for(byte v : Data)
            sb.append(String.format("%02x",0xFF&v).toLowerCase()+", ");
        return sb.toString();
    }

    /**
     * Falls back to the hex list form if the ASCII charset name is not supported.
     */
    public static String GetAsciiString(byte[] data)
    {
        String rtnStr = null;
        try {
            rtnStr = new String(data,"ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e(bluetoothTag, e.toString());
            rtnStr = GetStringData(data);
        }

        return rtnStr;
    }

    /**
     * Logs nothing unless debugPrint is on. The format follows stringOrPacketDebug, which is set
     * by whichever read or write entry point ran most recently.
     */
    public static void PrintData(String func, byte[] data)
    {
        if(!debugPrint)
            return;
        else if(stringOrPacketDebug)
            Log.i(bluetoothTag, func+" : "+GetAsciiString(data));
        else
            Log.i(bluetoothTag, func+" : "+GetStringData(data));
    }

}
