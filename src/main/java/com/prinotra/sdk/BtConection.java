package com.prinotra.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.prinotra.task2.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP) connection over an RFCOMM socket.
 */
@SuppressWarnings("UnusedDeclaration")
public class BtConection extends Connection
{
    public static final String TAG = "BLUETOOTH_CLASSIC";

    // SPP UUID 서비스
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket; // 블루투스 소켓
    private OutputStream outputStream; // 블루투스에 데이터를 출력하기 위한 출력 스트림
    private InputStream inputStream; // 블루투스에 데이터를 입력하기 위한 입력 스트림

    /**
     * With a null address nothing is set up and IsOpen reports false. Connect failures propagate
     * as exceptions.
     */
    public BtConection(MyApp myApp, String address) throws Exception {
        if(address != null)
        {
            this.myApp = myApp;
            this.address = address;
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            mDevice = mAdapter.getRemoteDevice(address);

            try {
                // Reflection opens RFCOMM channel 1 directly. If the lookup or call throws, it
                // falls back to the SPP UUID service record.
                Method m = mDevice.getClass().getMethod("createRfcommSocket", int.class);
                mSocket = (BluetoothSocket) m.invoke(mDevice, 1);

                if (mSocket == null) {
                    Log.d(TAG, "Try new socket1! => Null");
                } else {
                    Log.d(TAG, "Try new socket1! => Not Null");
                }
            }
            catch(Exception e)
            {
                mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                Log.e( TAG , e.toString());
            }
            // 연결하기 전에 검색 기능을 중지한다.
            if (mAdapter.isDiscovering()) {
                // An ongoing discovery slows the connection, so it is stopped first.
                mAdapter.cancelDiscovery();
            }

            // RFCOMM 채널을 통한 연결
            try {
                mSocket.connect();
            } catch (IOException e) {
                // A failed connect closes the socket before the exception reaches the caller.
                mSocket.close();
                throw e;
            }
            // 데이터를 주고 받기 위한 스트림 연결
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();

            Log.i(TAG, "Connect : SUCCESS");
        }
    }

// 연결된 장치와의 연결과 스트림을 해제한다.
    @Override
    public void close() throws IOException {
        // Closing the socket also ends its input and output streams. A null address made none.
        if(mSocket != null)
            mSocket.close();
    }

    @Override
    public void write(byte[] data, int offset, int count) throws IOException {
        outputStream.write(data, offset, count);
        // Flushed after every write so each packet goes out at once.
        outputStream.flush();
    }

    @Override
    public int read(byte[] data, int offset, int count) throws IOException {
        return inputStream.read(data, offset, count);
    }

    /**
     * Only tells whether a socket was created, not whether it is still connected.
     */
    @Override public boolean IsOpen() throws IOException { return mSocket != null; }

// 입력 버퍼를 초기화하기 전에 들어온 데이터의 크기를 확인한다.
// 그리고 해당 데이터의 크기 만큼 읽어서 없앤다.
    @Override
    public boolean discardInBuffer() throws IOException {
        int av = available();
        if(av > 0)
        {
            byte[] temp = new byte[av];
            // A single read() may return fewer than av bytes, and any remainder stays buffered.
            inputStream.read(temp);
            return true;
        }
        else
            return false;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }
}
