/*
 * Tests BTDriver over Robolectric's Bluetooth shadows. The socket shadow exposes a sink holding
 * what the driver writes and a feeder whose bytes the driver reads. The tests pin the driver's int
 * results: 0 on success, -1005 while not connected, -1007 for a read that gets nothing, and -1004
 * for a failed connect; read returns the byte count. A nested shadow makes every socket connect
 * throw, to cover an unreachable printer.
 */
package com.lvrenyang.rwbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BTDriverTest {

    @Test
    public void writeReadAndDisconnect() throws Exception {
        BTDriver driver = new BTDriver();
        byte[] data = {0x1B, 0x40, 'A'};
        // Before any connect, write gives -1005 instead of sending.
        assertEquals(-1005, driver.write(data, 0, data.length, 1000));

        // connect is only expected to succeed once the shadow adapter is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, driver.connect("00:11:22:33:44:55"));
        assertTrue(driver.isconnected());
        // mSocket is private, so reflection is needed to reach the socket's shadow; renaming the
        // field breaks this test.
        Field socket = BTDriver.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        ShadowBluetoothSocket printer = shadowOf((BluetoothSocket) socket.get(driver));

        assertEquals(0, driver.write(data, 0, data.length, 1000));
        byte[] sent = new byte[data.length];
        // The sink must hold exactly the three bytes written: ESC @ followed by 'A'.
        assertEquals(data.length, printer.getOutputStreamSink().read(sent));
        assertArrayEquals(data, sent);

        // Two bytes come where four are asked for: they are returned when the timeout ends.
        printer.getInputStreamFeeder().write(new byte[]{0x12, 0x34});
        byte[] buffer = new byte[5];
        assertEquals(2, driver.read(buffer, 1, 4, 200));
        // Offset 1 puts the two bytes at indexes 1 and 2, and the other slots keep their zeros.
        assertArrayEquals(new byte[]{0, 0x12, 0x34, 0, 0}, buffer);
        // The feeder is now empty, so a read returns -1007 rather than 0.
        assertEquals(-1007, driver.read(buffer, 0, 4, 100));

        assertEquals(0, driver.disconnect());
        assertFalse(driver.isconnected());
        // After disconnect, read gives the same -1005 as write did before connect.
        assertEquals(-1005, driver.read(buffer, 0, 4, 100));
    }

    /** A printer that is off or out of range: the socket's connect throws. */
    @Implements(BluetoothSocket.class)
    public static class ShadowUnreachableSocket extends ShadowBluetoothSocket {
        @Implementation
        protected void connect() throws IOException {
            throw new IOException("Host is down");
        }
    }

    @Test
    @Config(shadows = ShadowUnreachableSocket.class)
    public void connectFailsWhenThePrinterIsUnreachable() {
        BTDriver driver = new BTDriver();
        // With Bluetooth off no socket can be made at all.
        assertEquals(-1004, driver.connect("00:11:22:33:44:55"));
        assertFalse(driver.isconnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Here a socket can be made, but its connect throws. That gives the same -1004 as with
        // Bluetooth off, and the driver stays disconnected.
        assertEquals(-1004, driver.connect("00:11:22:33:44:55"));
        assertFalse(driver.isconnected());
    }
}
