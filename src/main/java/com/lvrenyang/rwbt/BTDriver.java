/*
 * Keeps one RFCOMM socket to a device by address and writes to and reads from it, reporting
 * results as integer codes: 0 for success, -1004 for a connect or stream failure, -1005 when not
 * connected, -1007 when a read got no bytes, and -1008 when there is no adapter. connect, write
 * and read hold a static lock shared by every instance, so these calls on any driver run one at a
 * time; disconnect takes no lock. read and write work only after connect has set the connected
 * flag.
 */
package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTDriver {

    private BluetoothSocket mSocket;

    private static final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only from the socket state at the end of connect and cleared by disconnect; stream
     * errors in read or write leave it unchanged.
     */
    private boolean connected = false;

	private static final Object lock = new Object();

    public BTDriver() {

    }

    public int connect(String address) {
        synchronized (lock) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (bluetoothAdapter == null)
                return -1008;

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            try {
                // Opens RFCOMM channel 1 directly through the device's createRfcommSocket(int),
                // found by reflection.
                Method m = device.getClass().getMethod("createRfcommSocket",
                        int.class);
                try {
                    // Closes any earlier socket first; if the reflective call then fails, mSocket
                    // still holds that closed socket, which reports not connected.
                    disconnect();
                    mSocket = (BluetoothSocket) m.invoke(device, 1);
                    // Discovery is cancelled before connecting, since an ongoing scan slows a
                    // connection.
                    bluetoothAdapter.cancelDiscovery();

                    // 连线
                    try {
                        mSocket.connect();

                    } catch (IOException e) {
                        disconnect();
                        e.printStackTrace();
                    }

                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                } catch (IllegalAccessException e) {

                    e.printStackTrace();
                } catch (InvocationTargetException e) {

                    e.printStackTrace();
                }

            } catch (SecurityException e) {

                e.printStackTrace();
            } catch (NoSuchMethodException e) {

                e.printStackTrace();
            }

            // Every caught error above falls through to here, so each one ends as -1004.
            connected = mSocket != null && mSocket.isConnected();
            return connected ? 0 : -1004;
        }
    }

    public int disconnect() {
        // Cleared before closing, so the driver reads as disconnected even when close fails and
        // -1004 is returned.
        connected = false;
        if (mSocket == null)
            return 0;

        try {
            mSocket.close();
        } catch (IOException e) {
            return -1004;
        }

        return 0;
    }

    public int write(byte[] buffer, int offset, int count, int timeout) {
        synchronized (lock) {
            if (!isconnected())
                return -1005;

            try {
                // Any exception from the stream gives -1004.
                mSocket.getOutputStream().write(buffer, offset, count);
            } catch (Exception e) {
                return -1004;
            }

            return 0;
        }
    }

    public int read(byte[] buffer, int offset, int count, int timeout) {
        synchronized (lock) {
            if (!isconnected())
                return -1005;

            // Reads until count bytes have come or timeout ms have passed.
            int index = 0;
            long end = System.currentTimeMillis() + timeout;
            try {
                InputStream is = mSocket.getInputStream();
                // Polls available() and sleeps 1 ms when it is empty, so read does not block past
                // the deadline; with count 10 and timeout 500, chunks of 4 and 6 end the loop at
                // 10, while only 4 bytes in 500 ms return 4.
                while (index < count && System.currentTimeMillis() < end) {
                    int available = is.available();
                    if (available > 0)
                        index += is.read(buffer, offset + index, Math.min(available, count - index));
                    else
                        Thread.sleep(1);
                }
            } catch (Exception e) {
                // Bytes already copied into buffer are not reported when the stream throws.
                return -1004;
            }

            // Only an empty result is an error; a partial read returns its byte count.
            if (index == 0)
                return -1007;
            return index;
        }
    }

    public boolean isconnected() {
        return connected;
    }

}
