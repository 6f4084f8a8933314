/*
 * Drives MainActivity under Robolectric through AppHost and checks the Devices list, connecting,
 * the details screen, starting and stopping a record, the Online screen and flash page reassembly
 * against Logger objects whose settings each test changes. A test usually starts the activity with
 * AppHost.start, builds loggers with logger(), advertises them and then runs the main looper with
 * AppHost.idle or AppHost.waitFor until the app's state or views reach the expected values. The
 * app's devices are read from the shared list activity.app.mMSRDeviceList. After each test, stop
 * closes the activity so that its polling does not run on into the next test.
 */
package ch.msr.msr_droid;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.pm.PackageManager;
import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRDevice;
import standin.Logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Devices list, connecting, details, recording and the Online screen, with stand-in loggers */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndOnlineTest {

    /**
     * AppHost.finish does nothing when the activity was not started through AppHost.start, as in
     * refusedLocationPermissionExplainsAndAsksAgain, which builds its own controller.
     */
    @After
    public void stop() {
        AppHost.finish();
    }

    /**
     * Every logger gets the same two channels, which the assertions below read as 21.5 C for Temp
     * (215 with one decimal) and 40 % for Humidity (40 with none).
     */
    private static Logger logger(String address, String name, int serial) {
        Logger logger = new Logger(address, name, serial);
        logger.channels.add(new Logger.Channel("Temp", "C", 215, 1));
        logger.channels.add(new Logger.Channel("Humidity", "%", 40, 0));
        return logger;
    }

    /** The refresh item's progress spinner in the action bar */
    private static boolean spinnerShown(View view) {
        // Searches the view tree depth first; isShown also needs every ancestor to be visible, so
        // a spinner inside a hidden action bar item counts as not shown.
        if (view instanceof android.widget.ProgressBar) return view.isShown();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((android.view.ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * The id names the list of whichever screen is shown, so the same call gives the devices, the
     * detail channels or the online channels depending on the screen.
     */
    private static ListView list(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    @Test
    public void scanListsLoggersOnly() {
        MainActivity activity = AppHost.start().get();
        AppHost.idle(50);
        // The refresh spinner is already expected right after start, before any logger advertises.
        assertTrue(spinnerShown(activity.getWindow().getDecorView()));

        logger("00:11:22:33:44:01", "MSR145", 12345).advertise();
        // The foreign device's scan record has byte 5 changed and is passed straight to every
        // registered LE scan callback rather than through advertise.
        Logger foreign = logger("00:11:22:33:44:02", "Headset", 777);
        byte[] record = foreign.scanRecord();
        record[5] = 0x0D;
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()
                .forEach(c -> c.onLeScan(foreign.getDevice(), -50, record));
        // A serial of 0 is also expected to be left out of the list.
        logger("00:11:22:33:44:03", "NoSerial", 0).advertise();
        Logger old = logger("00:11:22:33:44:04", "MSR165", 4242);
        // With a BLE version of 256, this logger is expected to be listed but marked as old.
        old.bleVersion = 256;
        old.advertise();
        AppHost.idle(50);

        ListView list = list(activity);
        // Only the first and the old logger give rows: two of the four advertisements are dropped.
        assertEquals(2, list.getAdapter().getCount());
        // The row texts come in the order name, "SN" plus serial, and the connection state text
        // from MSRState.toString.
        assertEquals(Arrays.asList("MSR145", "SN12345", "disconnected"), AppHost.row(list, 0));
        assertEquals("MSR165 " + activity.getString(R.string.ble_version_old), AppHost.row(list, 1).get(0));

        // Tapping the old logger must not connect it: after 300 ms it still has no link and its
        // device stays disconnected.
        list.performItemClick(null, 1, 1);
        AppHost.idle(300);
        assertFalse(old.isConnected());
        assertEquals(MSRState.STATE_DISCONNECTED, activity.app.mMSRDeviceList.getDevice(1).getConnectionState());
    }

    @Test
    public void autoconnectFlagConnectsAtOnce() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:05", "MSR145", 555);
        // The autoconnect flag alone is expected to connect the logger without any tap, as far as
        // STATE_CONNECTED_SERVICES_READY.
        logger.autoconnect = true;
        logger.advertise();
        AppHost.waitFor(() -> activity.app.mMSRDeviceList.getCount() == 1
                && activity.app.mMSRDeviceList.getDevice(0).getConnectionState() == MSRState.STATE_CONNECTED_SERVICES_READY, 5000);
        assertTrue(logger.isConnected());
    }

    @Test
    public void refusedLocationPermissionExplainsAndAsksAgain() {
        // No location permission is granted here, so the activity's setup is expected to request
        // it; Robolectric records that request as an activity started with
        // ACTION_REQUEST_PERMISSIONS.
        AppHost.prepareDevice(false);
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        DeviceListFragment fragment = (DeviceListFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_HOME);
        // The refusal of both permissions is delivered straight to the home fragment, as the
        // system would deliver it.
        fragment.onRequestPermissionsResult(0, new String[] {"c", "f"},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.info_permission_location), shadowOf(dialog).getMessage().toString());

        // No second request may come before the user confirms the explanation dialog; pressing its
        // positive button then asks again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(20);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void selectedLoggersAreDisconnectedAndRemoved() {
        MainActivity activity = AppHost.start().get();
        Logger first = logger("00:11:22:33:44:06", "MSR145", 601);
        // The second logger is only advertised and never connected, so the delete is expected to
        // handle both connected and unconnected devices.
        logger("00:11:22:33:44:07", "MSR145", 602).advertise();
        AppHost.connect(activity, first);

        ListView list = list(activity);
        list.setItemChecked(0, true);
        // Checking a row enters the list's contextual action mode, which the ListView keeps in its
        // private field mChoiceActionMode, read here by reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("One device selected", mode.getSubtitle());
        list.setItemChecked(1, true);
        assertEquals("2 devices selected", mode.getSubtitle());
        Menu menu = mode.getMenu();
        // Deleting the selection is expected to disconnect the connected logger and empty both the
        // device list and the adapter.
        menu.performIdentifierAction(R.id.contextual_delete, 0);
        AppHost.waitFor(() -> !first.isConnected(), 2000);
        assertEquals(0, activity.app.mMSRDeviceList.getCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tapConnectsAndReadsTheLogger() {
        MainActivity activity = AppHost.start().get();
        MSRDevice device = AppHost.connect(activity, logger("00:11:22:33:44:08", "MSR145", 12345));

        assertEquals(2, device.getChannels().size());
        assertEquals("Temp", device.getChannels().get(0).getName());
        assertEquals("%", device.getChannels().get(1).getUnit());
        // These values were read from the logger while connecting; record state 1 is the index of
        // ACTIVE in MSRRecordState.
        assertEquals(3, device.getDeviceClass());
        assertEquals(1, device.getRecordState());
        TextView status = (TextView) list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.device_status);
        // "ready" is the text of STATE_CONNECTED_SERVICES_READY_INFO, shown in holo_blue_dark.
        assertEquals("ready", status.getText().toString());
        assertEquals(activity.getResources().getColor(android.R.color.holo_blue_dark), status.getCurrentTextColor());
    }

    @Test
    public void loggersTappedOneAfterTheOtherBothGetReady() {
        MainActivity activity = AppHost.start().get();
        Logger first = logger("00:11:22:33:44:16", "MSR145", 1616);
        Logger second = logger("00:11:22:33:44:17", "MSR165", 1717);
        // descriptor writes answered later, as by a device, so that the two notification setups overlap
        first.descriptorDelayMs = second.descriptorDelayMs = 100;
        first.advertise();
        second.advertise();
        AppHost.idle(20);
        // The second row is tapped without waiting for the first logger, so both connections are
        // set up at the same time.
        list(activity).performItemClick(null, 0, 0);
        list(activity).performItemClick(null, 1, 1);
        AppHost.waitFor(() -> activity.app.mMSRDeviceList.getAllDevices().stream()
                .allMatch(d -> d.getConnectionState() == MSRState.STATE_CONNECTED_SERVICES_READY_INFO), 8000);
    }

    @Test
    public void loggerWithAnotherPasswordIsDisconnectedByTheTimeout() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:09", "MSR145", 909);
        // This password differs from the default "0000" that the type command carries, and the
        // connection is expected to stop at STATE_CONNECTED_SERVICES and then fall back to
        // disconnected within five seconds without reading any channels.
        logger.password = "4711";
        logger.advertise();
        AppHost.idle(50);
        list(activity).performItemClick(null, 0, 0);
        MSRDevice device = activity.app.mMSRDeviceList.getDevice(0);
        AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_CONNECTED_SERVICES, 2000);
        AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_DISCONNECTED, 5000);
        assertTrue(device.getChannels().isEmpty());
    }

    @Test
    public void loggerThatRefusesNotificationsIsDisconnected() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:20", "MSR145", 2020);
        logger.descriptorDelayMs = 50;
        // The notification descriptor write is answered with GATT_FAILURE after 50 ms.
        logger.descriptorStatus = android.bluetooth.BluetoothGatt.GATT_FAILURE;
        logger.advertise();
        AppHost.idle(50);
        list(activity).performItemClick(null, 0, 0);
        MSRDevice device = activity.app.mMSRDeviceList.getDevice(0);
        AppHost.waitFor(() -> device.getConnectionState() != MSRState.STATE_DISCONNECTED, 2000);
        AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_DISCONNECTED, 3000);
        // The extra idle time checks that the device stays disconnected and does not start another
        // connection.
        AppHost.idle(100);
        assertEquals(MSRState.STATE_DISCONNECTED, device.getConnectionState());
    }

    @Test
    public void channelTaskEndsQuietlyWhenTheServiceIsLost() throws Exception {
        // An empty list means that no thread threw an uncaught exception while the steps ran.
        assertEquals(new ArrayList<Throwable>(), AppHost.uncaughtDuring(() -> {
            MainActivity activity = AppHost.start().get();
            Logger logger = logger("00:11:22:33:44:21", "MSR145", 2121);
            // 0x05 is the command byte of getChannelUnit, so the logger answers the channel count
            // but never a channel unit.
            logger.unanswered = 0x05;
            logger.advertise();
            AppHost.idle(50);
            list(activity).performItemClick(null, 0, 0);
            MSRDevice device = activity.app.mMSRDeviceList.getDevice(0);
            AppHost.waitFor(() -> device.getNumChannel() == 2, 3000);
            AppHost.idle(50);
            // Each bound connection is told that the service has gone, as the system does when the
            // service process dies.
            for (android.content.ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
                connection.onServiceDisconnected(new android.content.ComponentName(activity, BluetoothLeService.class));
            }
            // the unanswered channel unit times out, which ends the channel task
            AppHost.waitFor(() -> device.getConnectionState() == MSRState.STATE_DISCONNECTED, 5000);
            AppHost.idle(200);
        }));
    }

    @Test
    public void detailsShowTheLoggerAndRefresh() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:10", "MSR145", 1010);
        // 120000 ms is two minutes, beyond the one-minute mark of Utils.readableTimeDiff, so the
        // difference is expected in red and beginning "+00:0", without the leading a.
        logger.clockOffsetMs = 120000;
        logger.channels.get(1).alarm = true;
        MSRDevice device = AppHost.openDetails(activity, logger);

        assertEquals("SN1010", ((TextView) activity.findViewById(R.id.detail_device_serial)).getText().toString());
        TextView record = activity.findViewById(R.id.detail_device_record);
        assertEquals("active", record.getText().toString());
        TextView diff = activity.findViewById(R.id.detail_device_timediff);
        assertTrue(diff.getText().toString().startsWith("+00:0"));
        assertEquals(Color.RED, diff.getCurrentTextColor());
        ListView channels = list(activity);
        // The channel rows start at position 1, so Humidity is at position 2; it is in alarm and
        // shows its alarm view, while Temp's stays gone.
        AppHost.waitFor(() -> AppHost.row(channels, 2).contains("40 %"), 4000);
        assertEquals(View.VISIBLE, channels.getAdapter().getView(2, null, channels).findViewById(R.id.detail_channel_alarm).getVisibility());
        assertEquals(View.GONE, channels.getAdapter().getView(1, null, channels).findViewById(R.id.detail_channel_alarm).getVisibility());
        AppHost.waitFor(() -> ((TextView) activity.findViewById(R.id.detail_device_signal)).getText().toString().equals("-60 dBm"), 3000);

        // -35 with one decimal reads -3.5 C.
        logger.channels.get(0).value = -35;
        AppHost.waitFor(() -> AppHost.row(channels, 1).contains("-3.5 C"), 4000);

        // Each click on Temp's row toggles its online flag: the first click clears it and the
        // second sets it again.
        channels.performItemClick(null, 1, 0);
        assertFalse(device.getChannels().get(0).isOnline());
        channels.performItemClick(null, 1, 0);
        assertTrue(device.getChannels().get(0).isOnline());

        // After the link is lost, a toast names the logger, and its channel names and record
        // button are expected to be disabled.
        logger.dropLink();
        AppHost.waitFor(() -> ("MSR145 " + activity.getString(R.string.device_disconnected)).equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertFalse(channels.getAdapter().getView(1, null, channels).findViewById(R.id.detail_channel_name).isEnabled());
        assertFalse(activity.findViewById(R.id.detail_device_record_button).isEnabled());
        // the refresh ends its passes instead of waiting for values from the lost logger
        AppHost.idle(1500);
        // Waits until no broadcast receiver of a DeviceDetailsFragment.OnlineTask class is still
        // registered, which shows that the task has unregistered its receiver.
        AppHost.waitFor(() -> shadowOf(activity.getApplication()).getRegisteredReceivers().stream().noneMatch(r ->
                r.broadcastReceiver.getClass().getName().startsWith(DeviceDetailsFragment.class.getName() + "$OnlineTask")), 3000);
    }

    @Test
    public void recordButtonStopsAndStartsRecording() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:11", "MSR145", 1111);
        AppHost.openDetails(activity, logger);
        Button button = activity.findViewById(R.id.detail_device_record_button);
        // The logger is recording by default, so the button offers Stop.
        assertEquals("Stop", button.getText().toString());

        button.performClick();
        // The button is disabled while the command is under way and enabled again once the reply
        // arrives.
        assertFalse(button.isEnabled());
        AppHost.waitFor(() -> button.isEnabled(), 4000);
        assertEquals(0, logger.recordState);
        assertEquals("Start", button.getText().toString());
        assertEquals("inactive", ((TextView) activity.findViewById(R.id.detail_device_record)).getText().toString());

        button.performClick();
        AppHost.waitFor(() -> button.isEnabled(), 4000);
        assertEquals(1, logger.recordState);
        assertEquals("Stop", button.getText().toString());
        // BLE 270: summer time and UTC offset come with the time
        assertEquals(0x0A, logger.lastStartCommand[0]);
        // 7 bytes for BLE 270: command, summer time flag, UTC offset and four time bytes, as built
        // by msrCMDsendCMDStartRecordTimeDiff.
        assertEquals(7, logger.lastStartCommand.length);
    }

    @Test
    public void loggersBelowBle270StartWithTheTimeAlone() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:12", "MSR145", 1212);
        // 266 is below 270, so the start command is expected to be 0x09 with the four time bytes
        // alone, which makes 5 bytes.
        logger.bleVersion = 266;
        logger.recordState = 0;
        AppHost.openDetails(activity, logger);
        Button button = activity.findViewById(R.id.detail_device_record_button);
        button.performClick();
        AppHost.waitFor(() -> button.isEnabled(), 4000);
        assertEquals(1, logger.recordState);
        assertEquals(0x09, logger.lastStartCommand[0]);
        assertEquals(5, logger.lastStartCommand.length);
    }

    @Test
    public void onlineScreenListsOnlineChannelsOfReadyLoggers() {
        MainActivity activity = AppHost.start().get();
        Logger first = logger("00:11:22:33:44:13", "MSR145", 1313);
        Logger second = logger("00:11:22:33:44:14", "MSR165", 1414);
        second.channels.get(0).alarm = true;
        AppHost.connect(activity, first);
        MSRDevice device = AppHost.connect(activity, second);
        // Switching off the second logger's Humidity on the app side leaves three online rows:
        // both channels of the first logger and Temp of the second.
        device.getChannels().get(1).setOnline(false);

        // Drawer item 1 opens the Online screen.
        activity.mDrawerList.performItemClick(null, 1, 1);
        AppHost.idle(50);
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        AppHost.waitFor(() -> AppHost.row(list, 2).contains("21.5 C"), 5000);
        List<String> row = AppHost.row(list, 2);
        // Each online row shows the device name, serial, channel name and value; the second
        // logger's Temp is in alarm, so its alarm view is shown.
        assertEquals(Arrays.asList("MSR165", "SN1414", "Temp", "21.5 C"), row);
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.online_alarm).getVisibility());

        first.channels.get(1).value = 55;
        // 55 with no decimals reads "55 %" in the first logger's Humidity row.
        AppHost.waitFor(() -> AppHost.row(list, 1).contains("55 %"), 5000);

        second.dropLink();
        // Losing the second logger removes its row, leaving two.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 3000);
        assertEquals("MSR165 " + activity.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
        // 123 with one decimal reads 12.3 C; this checks that the remaining logger is still being
        // polled.
        first.channels.get(0).value = 123;
        AppHost.waitFor(() -> AppHost.row(list, 0).contains("12.3 C"), 5000);
    }

    @Test
    public void pagePartsAreReassembledWhateverTheirOrder() {
        MainActivity activity = AppHost.start().get();
        Logger logger = logger("00:11:22:33:44:15", "MSR145", 1515);
        // The logger sends the parts of a page out of their order.
        logger.scrambleParts = true;
        MSRDevice device = AppHost.connect(activity, logger);
        // The memory info is set by hand in the order of Utils.convertTypeAndSize (memory type,
        // record type, page count, page size) so that the service knows how many page bytes to
        // expect.
        device.getRecordInfo().setTypeAndSize(new int[] {1, 2, logger.pagesCount, logger.pageSizeBytes});
        List<Intent> replies = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE));

        // The page request goes straight through the service, bypassing any screen.
        activity.mBluetoothLeService.sendCMD(device.msrGatt, Definitions.getFlashPage(7, logger.pageSizeBytes));
        AppHost.waitFor(() -> !replies.isEmpty(), 3000);
        AppHost.idle(100);
        // Exactly one broadcast is expected for the whole page, whatever the number of parts.
        assertEquals(1, replies.size());
        // The default of true makes a missing error extra fail the test.
        assertFalse(replies.get(0).getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true));
        byte[] data = replies.get(0).getByteArrayExtra(BluetoothLeService.DATA_MSR);
        assertArrayEquals(logger.page(7), Arrays.copyOf(data, logger.pageSizeBytes));
        // The data is the page bytes followed by their one CRC-8 byte, as the page format in
        // Definitions describes.
        assertEquals(logger.pageSizeBytes + 1, data.length);
    }
}
