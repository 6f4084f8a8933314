/*
 * Checks how MainActivity starts: the normal case with the Devices page, four drawer entries and a
 * bound Bluetooth LE service, and the two ways it gives up when Bluetooth cannot be used. The
 * failure tests change the Robolectric Bluetooth adapter or package manager before building the
 * activity, because the activity reacts to them during setup, and @After calls AppHost.finish.
 */
package ch.msr.msr_droid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        AppHost.finish();
    }

    @Test
    public void opensOnDevicesWithDrawerAndBoundService() {
        MainActivity activity = AppHost.start().get();

        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME).isVisible());
        assertEquals("Datalogger v1.6.0 - Devices", activity.getActionBar().getTitle().toString());
        ListAdapter drawer = activity.mDrawerList.getAdapter();
        assertEquals(4, drawer.getCount());
        String[] entries = {"Devices", "Online", "Files", "Password"};
        // The drawer items are the row labels themselves, so they compare directly with the
        // strings.
        for (int i = 0; i < entries.length; i++) assertEquals(entries[i], drawer.getItem(i));
        // A non-null service shows the activity is bound to it by the end of setup.
        assertNotNull(activity.mBluetoothLeService);
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalFinishes() {
        AppHost.prepareDevice(true);
        // Bluetooth is turned off before setup, so setup asks for it to be enabled through a
        // result request instead of starting normally.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(activity.isFinishing());
        // Answering that request with RESULT_CANCELED stands for the user refusing, and the
        // activity then finishes.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBleToastsAndFinishes() {
        AppHost.prepareDevice(true);
        // Without the Bluetooth LE feature the activity shows the ble_not_supported toast and
        // finishes during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
