/*
 * Drives MainActivity under Robolectric through AppHost to check the password page, the
 * service-command dialog, back-key navigation and the restore of the device list after the
 * activity is destroyed. Each test starts its own activity with AppHost.start, and the @After hook
 * calls AppHost.finish. Small helpers click drawer rows, then call AppHost.idle so the app acts on
 * each click before the test checks it. Logger objects supply the Bluetooth devices the app talks
 * to, and a CloudServer receives the upload.
 */
package ch.msr.msr_droid;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.utilities.CommandManager;
import standin.CloudServer;
import standin.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The password, the service commands, navigation and recreating the activity */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndNavigationTest {

    /**
     * The CloudServer in the command test stores uploads in this folder, so counting its entries
     * shows when an upload has arrived; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stop() {
        AppHost.finish();
    }

    /**
     * The title reads "Datalogger v1.6.0 - " followed by either the current page name or, while
     * any are on, the names of the active commands.
     */
    private static String title(MainActivity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    /**
     * Drawer position 3 is the Password entry, the fourth of Devices, Online, Files and Password;
     * the 20 ms idle lets the page change happen before the caller checks it.
     */
    private static void openPassword(MainActivity activity) {
        activity.mDrawerList.performItemClick(null, 3, 3);
        AppHost.idle(20);
    }

    /**
     * Types the password and presses save; the caller checks the toast or the stored password only
     * after the idle.
     */
    private static void save(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.password_save_button).performClick();
        AppHost.idle(20);
    }

    @Test
    public void savedPasswordGoesIntoGetType() {
        MainActivity activity = AppHost.start().get();
        openPassword(activity);
        // A password that was never saved shows as "0000".
        assertEquals("0000", ((EditText) activity.findViewById(R.id.password_edit)).getText().toString());

        // Three digits are rejected with a toast and leave the stored password at "0000"; four
        // digits are accepted.
        save(activity, "471");
        assertEquals(activity.getString(R.string.error_password_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals("0000", activity.getPasswordString());

        save(activity, "4711");
        assertEquals("4711", activity.getPasswordString());
        // After a good save the app returns to Devices and disables and greys the Password row, so
        // clicking it again leaves Devices showing.
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME).isVisible());
        assertFalse(activity.mDrawerList.getAdapter().isEnabled(3));
        TextView entry = (TextView) activity.mDrawerList.getAdapter().getView(3, null, activity.mDrawerList);
        assertEquals(Color.GRAY, entry.getCurrentTextColor());
        openPassword(activity);
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME).isVisible());

        // same carries the saved password "4711", and old is given none; connecting to old is
        // expected to reach its services and then fall back to disconnected within five seconds.
        Logger same = new Logger("00:11:22:33:66:01", "MSR145", 6601);
        same.password = "4711";
        AppHost.connect(activity, same);
        Logger old = new Logger("00:11:22:33:66:02", "MSR145", 6602);
        old.advertise();
        AppHost.idle(20);
        // The device is looked up before the click so both waits poll this one object; list row 1
        // is the second entry, after same.
        MSRDevice device = activity.app.mMSRDeviceList.getDevice(old.address);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_CONNECTED_SERVICES, 2000);
        AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_DISCONNECTED, 5000);
    }

    @Test
    public void commandDialogSwitchesCommandsOnAndOff() throws Exception {
        MainActivity activity = AppHost.start().get();
        openPassword(activity);
        assertEquals("Datalogger v1.6.0 - Password", title(activity));
        // Each AppHost.command call switches one command; SAVE_RAW and TEST_CLOUD stay on and are
        // listed in the title, while REBOOT leaves the title as it was.
        AppHost.command(activity, "SAVE_RAW");
        assertTrue(CommandManager.getInstance().isCommandActive(CommandManager.Command.SAVE_RAW));
        assertEquals("Datalogger v1.6.0 - SAVE_RAW", title(activity));
        AppHost.command(activity, "TEST_CLOUD");
        assertEquals("Datalogger v1.6.0 - SAVE_RAW TEST_CLOUD", title(activity));
        AppHost.command(activity, "REBOOT");
        assertEquals("Datalogger v1.6.0 - SAVE_RAW TEST_CLOUD", title(activity));
        // A second SAVE_RAW switches it off again.
        AppHost.command(activity, "SAVE_RAW");
        assertFalse(CommandManager.getInstance().isCommandActive(CommandManager.Command.SAVE_RAW));
        assertEquals("Datalogger v1.6.0 - TEST_CLOUD", title(activity));

        // TEST_CLOUD uploads go to the test server address
        CloudServer server = new CloudServer(cloud.getRoot());
        try {
            // A one-byte raw file is put in the files dir, the Files page (drawer row 2) is opened
            // and its first row clicked to upload it; the upload counts as done once the folder
            // holds one entry, stored under the name with "android_" in front.
            Files.write(new File(activity.getFilesDir(), "5_t.raw").toPath(), new byte[] {9});
            activity.mDrawerList.performItemClick(null, 2, 2);
            AppHost.idle(20);
            ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            AppHost.waitFor(() -> cloud.getRoot().list().length == 1, 5000);
            assertNotNull(server.file("android_5_t.raw"));
        } finally {
            // Closed in finally so the server is shut down even when a wait or assertion fails.
            server.close();
        }

        // The lowercase name still switches TEST_CLOUD off, so command names match regardless of
        // case; with no command on, the title shows the page name again.
        AppHost.command(activity, "test_cloud");
        assertFalse(CommandManager.getInstance().isCommandActive(CommandManager.Command.TEST_CLOUD));
        assertEquals("Datalogger v1.6.0 - Password", title(activity));
    }

    /**
     * Calls onKeyDown directly with a back key-down event and returns whether the activity handled
     * it, idling 20 ms so any page change is done.
     */
    private static boolean back(MainActivity activity) {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle(20);
        return handled;
    }

    @Test
    public void backReturnsToDevicesOrDetailsAndFinishesOnDevices() {
        MainActivity activity = AppHost.start().get();
        AppHost.openDetails(activity, new Logger("00:11:22:33:66:03", "MSR145", 6603));
        // From the upload view opened on the details page, back returns to the details page and
        // then to Devices.
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AppHost.idle(20);
        assertTrue(back(activity));
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_DEVICE_DETAILS).isVisible());
        assertTrue(back(activity));
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME).isVisible());

        // Row 1 is Online; back from it goes to Devices, and back on Devices is handled by
        // finishing the activity.
        activity.mDrawerList.performItemClick(null, 1, 1);
        AppHost.idle(20);
        assertTrue(back(activity));
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME).isVisible());
        assertEquals("Datalogger v1.6.0 - Devices", title(activity));
        assertFalse(activity.isFinishing());
        assertTrue(back(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceListSurvivesRecreation() {
        // The controller is kept so the activity can be paused, saved, stopped and destroyed in
        // the order the system uses.
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        Logger logger = new Logger("00:11:22:33:66:04", "MSR145", 6604);
        logger.channels.add(new Logger.Channel("Temp", "C", 215, 1));
        MSRDevice before = AppHost.connect(activity, logger);
        // One channel is switched offline so the restore can be seen to keep a value changed in
        // the app.
        before.getChannels().get(0).setOnline(false);

        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Writing the Bundle to a Parcel and reading it back sends every saved value through real
        // parceling, as a process restore does; MainActivity's class loader lets the app's own
        // Parcelable types be found.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());
        parcel.recycle();

        // A new activity is set up from the restored Bundle; the checks below compare it with the
        // device held by before.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        assertEquals(1, again.app.mMSRDeviceList.getCount());
        MSRDevice after = again.app.mMSRDeviceList.getDevice(0);
        assertEquals(6604, after.getSerial());
        assertEquals(logger.address, after.getAddress());
        assertEquals(MSRState.STATE_CONNECTED_SERVICES_READY_INFO, after.getConnectionState());
        assertEquals(1, after.getRecordState());
        assertEquals(3, after.getDeviceClass());
        assertEquals(270, after.getMSRVersionBLE());
        assertEquals("Temp", after.getChannels().get(0).getName());
        assertEquals("C", after.getChannels().get(0).getUnit());
        assertFalse(after.getChannels().get(0).isOnline());
        // The second text of row 0 is the serial with "SN" in front.
        assertEquals("SN6604", AppHost.row((ListView) again.findViewById(android.R.id.list), 0).get(1));
    }
}
