/*
 * Answers Bluetooth pairing requests with a fixed PIN: onReceive acts only on the pairing-request
 * action, and when autoPairing is on and the intent carries a device it passes the bytes of
 * pairingCode to setPin, which calls the device's declared setPin(byte[]) by reflection.
 */
package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class AutoPairingReceiver extends BroadcastReceiver {

    public boolean autoPairing = true;
    public String pairingCode = "0000";

    public boolean setPin(BluetoothDevice btDevice, byte[] btPinCode) {
        try {
            Method m = btDevice.getClass().getDeclaredMethod("setPin", byte[].class);
            // Any failure, including a missing method or a null result that cannot unbox, is
            // caught and gives false; onReceive ignores this result.
            return (Boolean) m.invoke(btDevice, btPinCode);
        } catch (SecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            if (!this.autoPairing) return;

            if (device == null) return;

            // getBytes uses the platform default charset.
            setPin(device, pairingCode.getBytes());
        }
    }
}
