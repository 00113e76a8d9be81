/*
 * A background loop reads the Pos port in 256-byte chunks. While reading is on, it appends each
 * chunk to a shared buffer and wakes any caller blocked in read(). read() runs on the caller's
 * thread and takes bytes from the front of that buffer, keeping any surplus for the next call. The
 * flags are volatile so the loop sees startread, pauseread and quit made from other threads;
 * waitforloopready lets a caller wait until run() has begun.
 */
package com.lvrenyang.pos;

import java.io.ByteArrayOutputStream;

/**
 * Keeps reading the port of a Pos. What arrives between startread() and pauseread() is
 * collected for read(); what arrives otherwise is dropped.
 */
public class ReadThread extends Thread {

    /**
     * Both the timeout of each port read and the sleep while the port is closed, so quit is seen
     * within roughly one such period.
     */
    private static final int READ_TIMEOUT = 100;

    private final Pos mPos;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean loopready = false;
    private volatile boolean reading = false;
    private volatile boolean quit = false;

    public ReadThread(Pos pos) {
        mPos = pos;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        // Set before the first read, so waitforloopready returns as soon as the loop is running,
        // even if the port is not open yet.
        loopready = true;
        while (!quit) {
            // The thread may be started before the port opens. It polls until then, and an
            // interrupt during this sleep ends the thread.
            if (!mPos.POS_IsOpen()) {
                try {
                    Thread.sleep(READ_TIMEOUT);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            int ret = mPos.mSerial.pl2303_read(mPos.serialPort, buffer, 0, buffer.length, READ_TIMEOUT);
            // A timeout gives ret <= 0, and data read while reading is off is discarded, so
            // clear() plus startread() starts a fresh reply.
            if (ret > 0 && reading) {
                synchronized (received) {
                    received.write(buffer, 0, ret);
                    received.notifyAll();
                }
            }
        }
    }

    public void waitforloopready() {
        while (!loopready) {
            Thread.yield();
        }
    }

    public void startread() {
        reading = true;
    }

    public void pauseread() {
        reading = false;
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    /**
     * Waits until count bytes are collected or timeout ms pass, then copies what it has.
     * Returns the number of bytes copied.
     */
    public int read(byte[] buffer, int offset, int count, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (received) {
            long left = timeout;
            // Rechecks the size after every wakeup and recomputes the time left. An interrupt
            // stops the wait early, and whatever has arrived is returned.
            while (received.size() < count && left > 0) {
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            // Example: 7 bytes collected, count 4 gives n = 4. Bytes 0 to 3 are copied out, and
            // bytes 4 to 6 are rewritten as the new front of the buffer.
            byte[] data = received.toByteArray();
            int n = Math.min(count, data.length);
            System.arraycopy(data, 0, buffer, offset, n);
            received.reset();
            received.write(data, n, data.length - n);
            return n;
        }
    }

    /**
     * Takes effect only after the current port read or sleep returns.
     */
    public void quit() {
        quit = true;
    }
}
