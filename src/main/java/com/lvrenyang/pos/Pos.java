package com.lvrenyang.pos;

import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.USBSerialPort;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A printer on a USB serial port. The app opens the port with
 * mSerial.pl2303_open(serialPort, oldtermios) after setting serialPort.termios.
 */
public class Pos {

    public USBSerialPort serialPort;
    public PL2303Driver mSerial;

    public Pos(USBSerialPort serialPort, PL2303Driver mSerial) {
        this.serialPort = serialPort;
        this.mSerial = mSerial;
    }

    public boolean POS_IsOpen() {
        return serialPort != null && serialPort.connection != null;
    }

    /**
     * Returns the number of bytes written, -1 when the port is not open.
     */
    public int POS_Write(byte[] buffer, int offset, int count, int timeout) {
        if (!POS_IsOpen())
            return -1;
        return mSerial.pl2303_write(serialPort, buffer, offset, count, timeout);
    }

    /**
     * Appends text to file; does nothing when file is null. Returns 0, -1 on an I/O error.
     */
    public int POS_WriteToFile(String text, String file) {
        if (file == null)
            return 0;
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(text.getBytes());
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
