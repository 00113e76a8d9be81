/*
 * Stand-in device, not the real thing: a PL2303 USB-serial cable with a Fujitsu microcontroller
 * behind it, as a Robolectric shadow of UsbDeviceConnection. It answers the in-system
 * programming commands that UpdateFujitsuISP sends and keeps what it received.
 */
package com.lvrenyang.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

@Implements(UsbDeviceConnection.class)
public class ShadowPL2303Cable extends ShadowUsbDeviceConnection {

    /** The line rate of the last SET_LINE_CODING request. */
    public int lineRate;
    /** The download data (the loader) last accepted. */
    public byte[] loader;
    /** Programmed flash bytes by address; erase clears it. */
    public final TreeMap<Integer, Byte> flash = new TreeMap<>();

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private byte[] crData = new byte[4];
    private int downloadLength = -1;
    private int programAddress = -1;

    /** Attaches the cable to usbManager, with permission granted, and returns its device. */
    public static UsbDevice attach(UsbManager usbManager) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0,
                null, null, "3.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The flash from address on, 0xFF where nothing is programmed. */
    public synchronized byte[] readFlash(int address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = flash.getOrDefault(address + i, (byte) 0xFF);
        return data;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        // Ignores value, index and timeout, and returns length for any request, so no control
        // transfer fails here. On a real device, UsbDeviceConnection returns a negative value when
        // a transfer fails.
        if (requestType == 0x21 && request == 0x20 && length == 7)
            lineRate = le32(buffer, 0);
        return length;
    }

    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset,
                                            int length, int timeout) {
        // An outgoing transfer here always returns its full length at once and ignores timeout. A
        // real bulkTransfer can return a negative value on failure or timeout.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command.write(buffer, offset, length);
            parse();
            notifyAll();
            return length;
        }
        long end = System.currentTimeMillis() + timeout;
        while (reply.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return -1;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        byte[] pending = reply.toByteArray();
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, n);
        reply.reset();
        reply.write(pending, n, pending.length - n);
        return n;
    }

    /** Answers every whole command that has come, keeping the rest for the next transfer. */
    private void parse() {
        byte[] in = command.toByteArray();
        int used = 0;
        while (used < in.length) {
            int n = answer(in, used, in.length - used);
            if (n == 0)
                break;
            used += n;
        }
        command.reset();
        command.write(in, used, in.length - used);
    }

    /** Answers the command at in[at], returns the bytes it took, 0 when it is not whole yet. */
    private int answer(byte[] in, int at, int available) {
        if (programAddress >= 0) {
            // The transfer after a program command is the data.
            for (int i = 0; i < available; i++)
                flash.put(programAddress + i, in[at + i]);
            programAddress = -1;
            reply(0x30, 0x31);
            return available;
        }
        if (downloadLength >= 0) {
            if (available < downloadLength + 1)
                return 0;
            byte sum = 0;
            for (int i = 0; i < downloadLength; i++)
                sum += in[at + i];
            if (sum == in[at + downloadLength]) {
                loader = Arrays.copyOfRange(in, at, at + downloadLength);
                reply(0x01);
            } else {
                reply(0x02);
            }
            int n = downloadLength + 1;
            downloadLength = -1;
            return n;
        }
        switch (in[at] & 0xFF) {
            case 0x18: // reset
            case 0xE8:
                reply(in[at] == 0x18 ? 0x11 : 0x31);
                return 1;
            case 0x00: { // download header
                if (available < 10)
                    return 0;
                byte sum = 0;
                for (int i = 0; i < 9; i++)
                    sum += in[at + i];
                if (sum == in[at + 9]) {
                    downloadLength = le32(in, at + 5);
                    reply(0x01);
                } else {
                    reply(0x02);
                }
                return 10;
            }
            case 0x40: // baud rate
                if (available < 10)
                    return 0;
                reply(0x31);
                return 10;
            case 0x39: // CR data read
                if (available < 5)
                    return 0;
                reply(0x30, crData[0], crData[1], crData[2], crData[3], 0x31);
                return 5;
            case 0x3A: // CR data set
                if (available < 5)
                    return 0;
                crData = Arrays.copyOfRange(in, at + 1, at + 5);
                reply(0x30, 0x31);
                return 5;
            case 0x38: // chip erase
                if (available < 5)
                    return 0;
                flash.clear();
                reply(0x30, 0x31);
                return 5;
            case 0x48: // blank check of [start, end)
                if (available < 9)
                    return 0;
                boolean blank = flash.subMap(le32(in, at + 1), le32(in, at + 5)).isEmpty();
                reply(0x30, blank ? 0x31 : 0x34);
                return 9;
            case 0x08: // program
                if (available < 5)
                    return 0;
                programAddress = le32(in, at + 1);
                reply(0x30, 0x31);
                return 5;
            default:
                return 1;
        }
    }

    private void reply(int... bytes) {
        for (int b : bytes)
            reply.write(b);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
