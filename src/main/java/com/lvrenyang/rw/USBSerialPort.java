package com.lvrenyang.rw;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * A USB serial port: the device, the line settings to use, and what the driver opens on it.
 */
public class USBSerialPort {

    public UsbManager mUsbManager;
    public UsbDevice mUsbDevice;
    public TTYTermios termios;

    // Set by the driver once the device is open.
    public UsbDeviceConnection connection;
    public UsbEndpoint endpointIn;
    public UsbEndpoint endpointOut;

    public USBSerialPort(UsbManager usbManager, UsbDevice usbDevice) {
        mUsbManager = usbManager;
        mUsbDevice = usbDevice;
    }
}
