/*
 * Wraps one BluetoothGatt handle in a public field that callers can reassign.
 */
package ch.msr.msr_droid.bluetooth;

import android.bluetooth.BluetoothGatt;

public class MSRGatt {

    public MSRGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt   gatt;
}
