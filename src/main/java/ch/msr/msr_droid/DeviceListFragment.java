/*
 * Scans for Bluetooth LE devices whose raw advertisement carries the 16-bit id "fef0", and lists
 * them from the device list held on the application object. The serial number, two version numbers
 * and an autoconnect flag are read from fixed byte offsets in that advertisement. Scanning, the
 * service broadcast receiver and the keep-screen-on flag all start in onResume and stop in
 * onPause. Each broadcast from BluetoothLeService redraws the list, and a disconnect also restarts
 * the scan. Rows picked in a multi-choice action mode can be deleted, which disconnects each
 * device and stops its scheduler before it leaves the shared list.
 */
package ch.msr.msr_droid;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.utilities.Utils;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class DeviceListFragment extends ListFragment {

    private static final String TAG = "DeviceListFragment";
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult reads their
     * results in this order: index 0 is coarse, index 1 is fine.
     */
    private static final String[] PERMISSIONS_BLUETOOTH = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request code that links requestBluetoothPermissions to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_BLUETOOTH = 0;
    private MainActivity mActivity;

    /**
     * True from scanLeDevice(true) until scanLeDevice(false); both menu callbacks read it to
     * decide whether the refresh item shows a progress view.
     */
    private boolean mScanning;
    /**
     * Rebuilt on every onResume; the broadcast receiver, the scan callback and the list-item
     * handlers all use the current instance.
     */
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * Covers all six service actions; mGattUpdateReceiver redraws the list for each of them.
     */
    private static IntentFilter createMSRBroadcastReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_CONNECTING);
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE);
        intentFilter.setPriority(0);
        return intentFilter;
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only sees broadcasts while the
     * fragment is resumed.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_MSR_CONNECTED.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            } else if (BluetoothLeService.ACTION_MSR_CONNECTING.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            } else if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
                // The scan is stopped and then started again with the same callback, so the
                // fragment keeps scanning after a device drops.
                scanLeDevice(false);
                scanLeDevice(true);
            } else if (BluetoothLeService.ACTION_MSR_SERVICES_DISCOVERED.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            } else if (BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE.equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    public DeviceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, because its Bluetooth adapter, LE service, app object
        // and drawer are used directly throughout this class.
        mActivity = (MainActivity) this.getActivity();
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; if either location permission is missing, both are requested.
        checkBluetoothPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");
        // Row data lives in the app-wide device list, so the rows come back after a pause, but the
        // selection held inside the adapter starts empty.
        mDeviceListAdapter = new DeviceListAdapter();
        setListAdapter(mDeviceListAdapter);

        final ListView listView = getListView();
        // In modal multi-choice mode a long press opens an action mode that uses the listener
        // below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The list view's count already includes this change. For example, checking a
                // third row gives 3 and the subtitle "3 devices selected".
                final int checkedCount = getListView().getCheckedItemCount();
                switch (checkedCount) {
                    case 0:
                        mode.setSubtitle(null);
                        break;
                    case 1:
                        mode.setSubtitle("One device selected");
                        break;
                    default:
                        mode.setSubtitle("" + checkedCount + " devices selected");
                        break;
                }
                // Mirrors the checked state into the adapter so getView can highlight the row.
                mDeviceListAdapter.select(position, checked);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.contextual_delete:
                        mDeviceListAdapter.removeSelectedDevices();
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // adapter's selection.
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_device_list, menu);
                mode.setTitle("Select Devices");
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mDeviceListAdapter.clearSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }
        });

        // Order is register receiver, start scan, keep screen on; onPause undoes these steps.
        mActivity.registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
        scanLeDevice(true);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
        // The scan stops before the receiver is unregistered.
        scanLeDevice(false);
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final MSRDevice device = mDeviceListAdapter.getDevice(position);
        // Positions with no device, and devices that report themselves unsupported, do not open
        // the details view.
        if (device == null) return;

        if (!device.isSupported()) {
            return;
        }

        // The activity gets the list position, which matches the index in the shared device list.
        mActivity.loadDeviceDetails(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_device_list, menu);
        // While scanning, the refresh item shows the progress layout in place of its icon.
        if (!mScanning) {
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_progress);
        }

        // The scan and stop items are hidden here and in onPrepareOptionsMenu.
        menu.findItem(R.id.menu_stop).setVisible(false);
        menu.findItem(R.id.menu_scan).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG + ":" + Utils.getLineNumber(), "Menuitem: " + item.getItemId() + " selected");

        switch (item.getItemId()) {
            case R.id.menu_scan:
                scanLeDevice(true);
                return true;
            case R.id.menu_stop:
                scanLeDevice(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While the activity's drawer is open, the progress view is removed whatever the scan
        // state.
        if (!mActivity.mDrawerLayout.isDrawerOpen(mActivity.mDrawerList)) {
            if (!mScanning) {
                menu.findItem(R.id.menu_refresh).setActionView(null);
            } else {
                menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_progress);
            }
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(null);
        }

        menu.findItem(R.id.menu_stop).setVisible(false);
        menu.findItem(R.id.menu_scan).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_BLUETOOTH) {
            // A missing result, or a denial at index 0 (coarse) or index 1 (fine), shows an
            // explanation. Pressing OK runs the check again, so the user is asked again until both
            // are granted.
            if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_DENIED
                    || grantResults[1] == PackageManager.PERMISSION_DENIED) {

                String info = getResources().getString(R.string.info_permission_location);
                new AlertDialog.Builder(getActivity())
                        .setMessage(info)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkBluetoothPermissions();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    private void checkBluetoothPermissions() {
        // The request is made if either permission is missing; when both are already granted,
        // nothing happens.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            requestBluetoothPermissions();
        }
    }


    private void requestBluetoothPermissions() {
        FragmentCompat.requestPermissions(this, PERMISSIONS_BLUETOOTH, REQUEST_BLUETOOTH);
    }

    /**
     * Start and stop use the same mLeScanCallback, so stopLeScan ends the scan that startLeScan
     * began.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            mActivity.mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mActivity.mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
        // Redraws the action bar so onPrepareOptionsMenu can show or hide the progress view for
        // the new mScanning value.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Cached in the row's tag so findViewById runs only when a row is first inflated, not each
     * time it is recycled.
     */
    private static class DeviceListViewHolder {
        TextView deviceName;
        TextView deviceSerial;
        TextView deviceStatus;
    }

    private class DeviceListAdapter extends BaseAdapter {

        /**
         * Keyed by list position; an entry can hold false after a row is unchecked.
         */
        private SparseBooleanArray mSelection = new SparseBooleanArray();
        private LayoutInflater mInflator;

        public DeviceListAdapter() {
            super();
            mInflator = mActivity.getLayoutInflater();
        }

        /**
         * The adapter keeps no rows of its own, so devices added here are visible to anything else
         * that uses the app's list.
         */
        public void addDevice(MSRDevice device) {
            mActivity.app.mMSRDeviceList.addDevice(device);
        }

        /**
         * A non-null device is disconnected and its scheduler stopped before it leaves the list;
         * the list's result is returned.
         */
        public boolean removeDevice(MSRDevice dev) {
            if (dev != null) {
                mActivity.mBluetoothLeService.disconnect(dev.msrGatt);
                dev.stopScheduler();
            }

            return mActivity.app.mMSRDeviceList.removeDevice(dev);
        }

        public void removeSelectedDevices() {
            // Devices are gathered first and then removed by object. Removing while still walking
            // the positions would shift the list, so later keys would point to other devices. For
            // example, with rows 1 and 3 of 5 picked, both devices are collected before either is
            // removed.
            ArrayList<MSRDevice> devicesToBeRemoved = new ArrayList<MSRDevice>();

            for (int i = 0; i < mSelection.size(); i++) {
                int itemNumber = mSelection.keyAt(i);
                // Unchecked rows can still have entries holding false, so only true values are
                // collected.
                if (mSelection.get(itemNumber)) {
                    devicesToBeRemoved.add(getDevice(itemNumber));
                }
            }
            for (MSRDevice dev : devicesToBeRemoved) {
                removeDevice(dev);
            }
        }

        public MSRDevice getDevice(int position) {
            return mActivity.app.mMSRDeviceList.getDevice(position);
        }

        @Override
        public int getCount() {
            return mActivity.app.mMSRDeviceList.getCount();
        }

        @Override
        public Object getItem(int i) {
            return getDevice(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceListViewHolder deviceListViewHolder;

            if (view == null) {
                view = mInflator.inflate(R.layout.fragment_device_list_row, viewGroup, false);
                deviceListViewHolder = new DeviceListViewHolder();
                deviceListViewHolder.deviceSerial = (TextView) view.findViewById(R.id.device_serial);
                deviceListViewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceListViewHolder.deviceStatus = (TextView) view.findViewById(R.id.device_status);
                view.setTag(deviceListViewHolder);
            } else {
                deviceListViewHolder = (DeviceListViewHolder) view.getTag();
            }

            MSRDevice device = getDevice(i);
            final String deviceName = device.getName();

            // A null or empty name shows the unknown-device string.
            if (deviceName != null && deviceName.length() > 0)
                deviceListViewHolder.deviceName.setText(deviceName);
            else
                deviceListViewHolder.deviceName.setText(R.string.unknown_device);
            deviceListViewHolder.deviceSerial.setText(device.getSerialString());
            deviceListViewHolder.deviceStatus.setText(device.getConnectionState().toString());

            // Only STATE_CONNECTED_SERVICES_READY_INFO gets the dark blue text; every other state
            // uses the app's own colour.
            if (device.getConnectionState() == Definitions.MSRState.STATE_CONNECTED_SERVICES_READY_INFO) {
                deviceListViewHolder.deviceStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            } else {
                deviceListViewHolder.deviceStatus.setTextColor(getResources().getColor(R.color.msrcolor));
            }

            // Positions with no entry in mSelection read as false, so those rows stay transparent.
            if (mSelection.get(i)) {
                view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
            } else {
                view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            return view;
        }

        public void select(int position, boolean value) {
            // A second call for the same position overwrites the earlier value.
            mSelection.append(position, value);
            notifyDataSetChanged();
        }

        public void clearSelection() {
            // Replacing the array drops every entry, and the redraw then clears all highlights.
            mSelection = new SparseBooleanArray();
            notifyDataSetChanged();
        }
    }

    /**
     * All work is posted to the UI thread, because it touches the adapter and the shared list.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An advertisement is dropped unless it carries the expected id and a positive
                    // serial number.
                    if (!hasMSRService(scanRecord)) {
                        return;
                    }

                    Log.d(TAG + ":" + Utils.getLineNumber(), "Scan Record: " + Utils.bytesToHexString(scanRecord) + "/" + Arrays.toString(scanRecord));

                    int sn = getSN(scanRecord);
                    if (sn <= 0) {
                        return;
                    }

                    boolean autoconnect = getMSRAutoconnect(scanRecord);

                    Log.i(TAG + ":" + Utils.getLineNumber(), "add device sn: " + sn);
                    // For an address already in the list, only the autoconnect flag is updated;
                    // the RSSI and versions from the first sighting are kept.
                    if (mActivity.app.mMSRDeviceList.getDevice(device.getAddress()) != null) {
                        mActivity.app.mMSRDeviceList.getDevice(device.getAddress()).setAutoconnect(autoconnect);
                    } else {
                        mDeviceListAdapter.addDevice(new MSRDevice(device, autoconnect, sn, rssi, getMSRVersion(scanRecord), getMSRVersionBLE(scanRecord)));
                    }

                    // A connect is asked for each time an advertisement with the flag set is seen,
                    // as long as the device is listed and supported.
                    if (autoconnect) {
                        Log.i(TAG + ":" + Utils.getLineNumber(), "autoconnect device sn: " + sn);
                        if (mActivity.app.mMSRDeviceList.getDevice(device.getAddress()) != null && mActivity.app.mMSRDeviceList.getDevice(device.getAddress()).isSupported()) {
                            mActivity.mBluetoothLeService.connect(mActivity.app.mMSRDeviceList.getDevice(device.getAddress()).msrGatt, device.getAddress());
                        }
                    }
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };


    /**
     * The record stores the 16-bit id low byte first, so bytes 5 and 6 are reversed before the hex
     * comparison. For example, F0 FE becomes FE F0, which reads "fef0". A record shorter than 5
     * bytes makes copyOfRange throw, and that case returns false.
     */
    private boolean hasMSRService(byte[] scanRecord) {
        try {
            byte[] uuid = Arrays.copyOfRange(scanRecord, 5, 7); // UUID
            Utils.reverseByteArray(uuid);
            String uuidString = Utils.bytesToHexString(uuid);
            return "fef0".equalsIgnoreCase(uuidString);
        }
        catch (Exception ex) {
            return false;
        }
    }

    private int getSN(byte[] scanRecord) {
        // Bytes 18 to 21 go to Utils.convertSerial; the scan callback drops any result of zero or
        // below.
        byte[] sn = Arrays.copyOfRange(scanRecord, 18, 22); // 18, 19, 20, 21 serial number
        return Utils.convertSerial(sn, 0);
    }

    private int getMSRVersion(byte[] scanRecord) {
        // Bytes 24 and 25 are read as little-endian, so 0x05 then 0x01 gives 0x0105, which is 261.
        byte[] msrversion = Arrays.copyOfRange(scanRecord, 24,  26); // 24, 25
        int returnMSRVersion = 0;
        if (msrversion != null) {
            returnMSRVersion = Utils.convertByteArrayToInt(msrversion, 0, msrversion.length, ByteOrder.LITTLE_ENDIAN);
        }
        Log.i(TAG + ":" + Utils.getLineNumber(), "MSR Version: " + returnMSRVersion);
        return returnMSRVersion;
    }

    private int getMSRVersionBLE(byte[] scanRecord) {
        // Bytes 26 and 27 are read with the same little-endian rule as getMSRVersion.
        byte[] msrversion = Arrays.copyOfRange(scanRecord, 26,  28); // 26, 27
        int returnMSRVersion = 0;
        if (msrversion != null) {
            returnMSRVersion = Utils.convertByteArrayToInt(msrversion, 0, msrversion.length, ByteOrder.LITTLE_ENDIAN);
        }
        Log.i(TAG + ":" + Utils.getLineNumber(), "MSR Version BLE: " + returnMSRVersion);
        return returnMSRVersion;
    }

    private boolean getMSRAutoconnect(byte[] scanRecord) {
        // After the reversal, statusflags[0] holds byte 31 of the record. Autoconnect is true only
        // when every bit set in the first MSR_AUTOCONNECT byte is also set there.
        byte[] statusflags = Arrays.copyOfRange(scanRecord, 30, 32); // 30, 31
        Utils.reverseByteArray(statusflags); // reverse byte order
        Log.i(TAG + ":" + Utils.getLineNumber(), "State: " + Utils.bytesToReadableHexString(statusflags));
        if (statusflags == null) {
            return false;
        }

        return (statusflags[0] & Definitions.MSR_AUTOCONNECT[0]) == Definitions.MSR_AUTOCONNECT[0];
    }
}
