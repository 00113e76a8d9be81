/*
 * Checks that AutoPairingReceiver answers a pairing-request broadcast by setting pairingCode as
 * the device PIN. Once autoPairing is false it must leave the PIN unset. Robolectric's device
 * shadow records the PIN, and getPin reads it back.
 */
package com.lvrenyang.rwbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoPairingReceiverTest {

    /**
     * Broadcasts ACTION_PAIRING_REQUEST for a device at address and idles the main looper, so the
     * receiver's onReceive has run before the device is returned.
     */
    private BluetoothDevice requestPairing(Context context, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void answersPairingRequestWhileAutoPairing() {
        Context context = RuntimeEnvironment.getApplication();
        AutoPairingReceiver receiver = new AutoPairingReceiver();
        receiver.pairingCode = "1234";
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

        BluetoothDevice device = requestPairing(context, "00:11:22:33:44:55");
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());

        // The second request uses a new address, so a null PIN shows the receiver did not answer
        // rather than a PIN left over from the first device.
        receiver.autoPairing = false;
        device = requestPairing(context, "00:11:22:33:44:66");
        assertNull(shadowOf(device).getPin());
    }
}
