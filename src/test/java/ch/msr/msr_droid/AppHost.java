package ch.msr.msr_droid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRDevice;
import standin.Logger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host for the app under Robolectric: the device's Bluetooth and BLE feature, the
 * permissions a user grants, the service binding, and the main looper the app's tasks wait on.
 */
public class AppHost {

    public static void prepareDevice(boolean grantLocation) {
        if (Boolean.getBoolean("app.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    /** Starts MainActivity as the launcher does, on a prepared device */
    public static ActivityController<MainActivity> start() {
        prepareDevice(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        running = controller;
        waitFor(() -> controller.get().mBluetoothLeService != null, 2000);
        return controller;
    }

    private static ActivityController<MainActivity> running;

    /** Closes the activity a test started, so that its screens stop polling the loggers */
    public static void finish() {
        if (running == null) return;
        try {
            running.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already finished by the test
        }
        running = null;
        idle(20);
    }

    /** Taps the logger's row on the Devices screen and waits until it is ready */
    public static MSRDevice connect(MainActivity activity, Logger logger) {
        logger.advertise();
        idle(50);
        MSRDevice device = activity.app.mMSRDeviceList.getDevice(logger.address);
        ListView list = activity.findViewById(android.R.id.list);
        int position = activity.app.mMSRDeviceList.getAllDevices().indexOf(device);
        list.performItemClick(null, position, position);
        waitFor(() -> device.getConnectionState() == MSRState.STATE_CONNECTED_SERVICES_READY_INFO, 8000);
        return device;
    }

    /** Connects the logger and opens its details */
    public static MSRDevice openDetails(MainActivity activity, Logger logger) {
        MSRDevice device = connect(activity, logger);
        int position = activity.app.mMSRDeviceList.getAllDevices().indexOf(device);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_DEVICE_DETAILS) != null, 2000);
        return device;
    }

    /** Opens the Password screen, long-presses its title and types a word into the command dialog */
    public static void command(MainActivity activity, String word) {
        activity.mDrawerList.performItemClick(null, 3, 3);
        idle(20);
        activity.findViewById(R.id.password_title).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
    }

    /** The texts of a list row as the list's adapter shows it */
    public static List<String> row(ListView list, int position) {
        List<String> out = new ArrayList<>();
        texts(list.getAdapter().getView(position, null, list), out);
        return out;
    }

    /** Steps of a test that may throw */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps and returns what the app's threads threw and did not catch meanwhile, which ends an app on Android */
    public static List<Throwable> uncaughtDuring(Steps steps) throws Exception {
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return new ArrayList<>(uncaught);
    }

    /** Runs the main looper until the condition holds */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in " + timeoutMs + " ms");
            idle(10);
        }
    }

    /** Runs the main looper for a while, as the app's frames and background tasks go on */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Collects the texts of the shown text views below a view */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
