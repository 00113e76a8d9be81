package com.lvrenyang.rw;

/**
 * Line settings of a serial port. The ordinal of each enum value is the code that the CDC
 * SET_LINE_CODING request carries.
 */
public class TTYTermios {

    public enum FlowControl {
        NONE
    }

    public enum Parity {
        NONE
    }

    public enum StopBits {
        ONE
    }

    public int baudrate;
    public FlowControl flowControl;
    public Parity parity;
    public StopBits stopBits;
    public int dataBits;

    public TTYTermios(int baudrate, FlowControl flowControl, Parity parity,
                      StopBits stopBits, int dataBits) {
        this.baudrate = baudrate;
        this.flowControl = flowControl;
        this.parity = parity;
        this.stopBits = stopBits;
        this.dataBits = dataBits;
    }
}
