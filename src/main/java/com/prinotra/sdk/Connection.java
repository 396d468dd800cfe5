package com.prinotra.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prinotra.task2.MyApp;

import java.io.IOException;

/**
 * Common transport for the SDK. Subclass constructors fill mAdapter, mDevice, address and myApp.
 */
public abstract class Connection {
    protected BluetoothAdapter mAdapter = null;
    protected BluetoothDevice mDevice = null; // 연결을 위한 블루투스 장치

    protected String address = null;


    protected MyApp myApp = null;


    // 연결된 장치와의 연결과 스트림을 해제한다.
    public abstract void close() throws IOException ;
    /**
     * data is addressed from offset for count bytes. read returns how many bytes it stored.
     */
    public abstract void write(byte[] data, int offset, int count) throws IOException;
    public abstract int read(byte[] data, int offset, int count) throws IOException;
    public abstract boolean IsOpen() throws IOException;




    // 입력 버퍼를 초기화하기 전에 들어온 데이터의 크기를 확인한다.
    // 그리고 해당 데이터의 크기 만큼 읽어서 없앤다.
    public abstract boolean discardInBuffer() throws IOException;
    public abstract int available() throws IOException;


    /**
     * Null when the subclass was built with a null address.
     */
    public BluetoothDevice GetDevice() { return mDevice; }

}
