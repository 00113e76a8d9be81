/*
 * On the first pl2303_open the driver opens the device, claims interface 0, and stores its bulk
 * endpoints and connection in the USBSerialPort. Every call then sends the line settings. Reads
 * and writes are plain bulk transfers on those endpoints and use port.connection directly, so they
 * need a successful open first. All state lives in the port object, so one driver instance can
 * serve several ports.
 */
package com.lvrenyang.rw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Driver of a PL2303 USB-serial cable over Android's USB host API.
 */
public class PL2303Driver {

    /**
     * 0x21 is a host-to-device class request to an interface; 0x20 is the CDC SET_LINE_CODING
     * request.
     */
    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int TIMEOUT = 1000;

    /**
     * Opens the port on the first call and sets the line coding from port.termios on every call.
     * Returns 0 when the port is open.
     */
    public int pl2303_open(USBSerialPort port, TTYTermios oldtermios) {
        // A later call skips to the line coding, so changing port.termios and calling again
        // changes the rate of an open port.
        if (port.connection == null) {
            UsbDeviceConnection connection = port.mUsbManager.openDevice(port.mUsbDevice);
            if (connection == null)
                return -1;

            UsbInterface intf = port.mUsbDevice.getInterface(0);
            // Passing true forces the claim. Each failure closes the connection and leaves
            // port.connection null, so a later call starts over.
            if (!connection.claimInterface(intf, true)) {
                connection.close();
                return -2;
            }

            // Non-bulk endpoints are skipped. If a direction has several bulk endpoints, the last
            // one found is kept.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    port.endpointIn = endpoint;
                else
                    port.endpointOut = endpoint;
            }
            if (port.endpointIn == null || port.endpointOut == null) {
                connection.close();
                return -3;
            }
            port.connection = connection;
        }

        TTYTermios termios = port.termios;
        // Seven bytes: the rate as 32-bit little-endian, then stop bits, parity and data bits. For
        // example, 115200 = 0x0001C200 gives 00 C2 01 00 followed by 00 00 08 for ONE, NONE, 8.
        byte[] coding = {(byte) (termios.baudrate & 0xFF), (byte) ((termios.baudrate >> 8) & 0xFF),
                (byte) ((termios.baudrate >> 16) & 0xFF), (byte) ((termios.baudrate >> 24) & 0xFF),
                (byte) termios.stopBits.ordinal(), (byte) termios.parity.ordinal(), (byte) termios.dataBits};
        // A negative result means the transfer failed; the function returns -4 but the port stays
        // open.
        if (port.connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, 0,
                coding, coding.length, TIMEOUT) < 0)
            return -4;

        return 0;
    }

    /**
     * Returns bulkTransfer's result: the bytes moved, or a negative value on failure or timeout.
     */
    public int pl2303_write(USBSerialPort port, byte[] buffer, int offset, int count, int timeout) {
        return port.connection.bulkTransfer(port.endpointOut, buffer, offset, count, timeout);
    }

    public int pl2303_read(USBSerialPort port, byte[] buffer, int offset, int count, int timeout) {
        return port.connection.bulkTransfer(port.endpointIn, buffer, offset, count, timeout);
    }
}
