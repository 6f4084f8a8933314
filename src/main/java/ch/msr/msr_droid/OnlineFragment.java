/*
 * Shows a live table of the channels marked online on every device in the ready state, refreshed
 * by polling each channel over Bluetooth LE about once a second. On resume the adapter is rebuilt
 * from the device list, a redraw receiver is registered, and a helper thread waits for the service
 * before scheduling OnlineTask. Each pass registers its own receiver, then for each row requests
 * the channel value and spins until that receiver sets the shared hasChannelValue flag, copying
 * the value and alarm into the row map. Pause and stop shut the scheduler down, empty the send
 * queue and swap in a fresh list.
 */
package ch.msr.msr_droid;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.device.MSRChannel;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OnlineFragment extends ListFragment {

    private static final String TAG = OnlineFragment.class.getSimpleName();

    private OnlineListAdapter mOnlineListAdapter;
    private ScheduledExecutorService mScheduler;
    private MainActivity mActivity;

    /**
     * Keys of each row's HashMap. Every value is a string: the channel id, e.g. "3", is parsed
     * back in run, and the alarm, "true" or "false", is parsed in getView.
     */
    public static final String ONLINE_LOGGER_NAME = "ch.msr.msr_droid.ONLINE_LOGGER_NAME";
    public static final String ONLINE_LOGGER_SERIAL = "ch.msr.msr_droid.ONLINE_LOGGER_SERIAL";
    public static final String ONLINE_LOGGER_ADDRESS = "ch.msr.msr_droid.ONLINE_LOGGER_ADDRESS";
    public static final String ONLINE_LOGGER_CHANNEL_ID = "ch.msr.msr_droid.ONLINE_LOGGER_CHANNEL_ID";
    public static final String ONLINE_LOGGER_CHANNEL_NAME = "ch.msr.msr_droid.ONLINE_LOGGER_CHANNEL_NAME";
    public static final String ONLINE_LOGGER_CHANNEL_UNIT = "ch.msr.msr_droid.ONLINE_LOGGER_CHANNEL_UNIT";
    public static final String ONLINE_LOGGER_CHANNEL_VALUE = "ch.msr.msr_droid.ONLINE_LOGGER_CHANNEL_VALUE";
    public static final String ONLINE_LOGGER_CHANNEL_ALARM = "ch.msr.msr_droid.ONLINE_LOGGER_CHANNEL_ALARM";

    /**
     * One polling pass per run. It is scheduled at a fixed 1000 ms rate on a single-thread
     * scheduler, so passes never overlap, and a pass that runs long delays the next one.
     */
    private class OnlineTask implements Runnable {
        /**
         * Device of the previous row, so the online command goes out only when the device changes.
         * Rows of one device sit together because loadChannels adds each device's channels in one
         * go.
         */
        private MSRDevice oldMSR = null;
        private ArrayList<HashMap<String, String>> onlineList = new ArrayList<>();
        /**
         * Volatile because the receiver sets it on the main thread while run reads it in its spin
         * loop on the scheduler thread.
         */
        private volatile boolean hasChannelValue = false;
        /**
         * Channel the pass is waiting on. The receiver only accepts a reply whose command matches
         * this id.
         */
        private int currCHID = 0;

        public OnlineTask() {
        }

        private final BroadcastReceiver mMSRDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The device is looked up by the address extra; a broadcast whose address is not
                // in the device list is ignored.
                final MSRDevice currentDevice = mActivity.app.mMSRDeviceList.getDevice(intent
                        .getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR));
                if (currentDevice != null) {
                    // On disconnect the channel values are blanked to "-", the rows are rebuilt,
                    // and the flag is raised so that a pass waiting on this device stops spinning.
                    if (action.equals(BluetoothLeService.ACTION_MSR_DISCONNECTED)) {
                        Log.i(TAG + ":" + Utils.getLineNumber(),
                                intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR) + " Disconnected");
                        if (currentDevice != null) {
                            for (int i = 0; i < currentDevice.getChannels().size(); i++) {
                                currentDevice.getChannels().get(i).setValue("-");
                            }
                            mOnlineListAdapter.removeOnline(currentDevice.getSerialString());
                        }
                        hasChannelValue = true;
                    } else if (action.equals(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE)) {
                        Log.d(TAG + ":" + Utils.getLineNumber(),
                                currentDevice.getSerialString() + " Data received");
                        // The error extra defaults to true, so a reply without the flag counts as
                        // an error. An error also raises the flag, ending the wait with the old
                        // value.
                        boolean error = intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true);
                        if (!error) {
                            int[] cmd = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
                            byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);
                            // Command arrays are compared by content. Only the reply to the
                            // channel being waited on stores a value; the online acknowledgement
                            // is only logged.
                            if (Arrays.equals(cmd, Definitions.getChannelValue(currCHID))) {
                                Log.i(TAG + ":" + Utils.getLineNumber(), "Set Channel Value");
                                // The channel id is used directly as the index into the device's
                                // channel list.
                                currentDevice.getChannels().get(currCHID).setValue(Utils.convertChannelValue(data));
                                hasChannelValue = true;
                            } else if (Arrays.equals(cmd, Definitions.msrCMDsendCMDOnline)) {
                                Log.i(TAG + ":" + Utils.getLineNumber(), "Online values refreshed");
                            }
                        } else {
                            Log.e(TAG + ":" + Utils.getLineNumber(), "--- Data ERROR received ---");
                            hasChannelValue = true;
                        }
                    }
                }
            }
        };

        private IntentFilter createMSRBroadcastDataReceiverFilter() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
            filter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
            // Priority 10, against the fragment receiver's 0, which orders delivery when the
            // broadcast is ordered.
            filter.setPriority(10);
            return filter;
        }

        @Override
        public void run() {
            Log.i(TAG + ":" + Utils.getLineNumber(), "run online task");
            // Registered at the start of every pass and unregistered at its end, so it is live
            // only while a pass waits for replies.
            mActivity.registerReceiver(mMSRDataReceiver, createMSRBroadcastDataReceiverFilter());
            onlineList = mOnlineListAdapter.getOnlineList();
            oldMSR = null;
            // The pass walks the list it started with: a disconnect or pause puts a new list in the
            // adapter (see clear) and leaves this one as it is.
            for (int i = 0; i < onlineList.size(); i++) {
                HashMap<String, String> online = onlineList.get(i);
                MSRDevice currentMSR = mActivity.app.mMSRDeviceList.getDevice(online.get(ONLINE_LOGGER_ADDRESS));
                Log.i(TAG + ":" + Utils.getLineNumber(), "get MSR");
                // Example: rows A/1, A/2, B/1 send the online command to A before A/1 and to B
                // before B/1, but not before A/2.
                if (oldMSR == null || !oldMSR.equals(currentMSR)) {
                    oldMSR = currentMSR;
                    mActivity.mBluetoothLeService.sendCMD(currentMSR.msrGatt, Definitions.msrCMDsendCMDOnline);
                    Log.i(TAG + ":" + Utils.getLineNumber(), "Send cmd online " + Arrays.toString(Definitions.msrCMDsendCMDOnline));
                }
                try {
                    // Reset before sending, so a flag left true by the previous channel cannot end
                    // this wait early.
                    hasChannelValue = false;
                    currCHID = Integer.valueOf(online.get(ONLINE_LOGGER_CHANNEL_ID));
                    // A command that can't be queued (the device is gone) gets no reply to wait for
                    if (!mActivity.mBluetoothLeService.sendCMD(currentMSR.msrGatt, Definitions.getChannelValue(currCHID))) {
                        continue;
                    }
                    // Polls every 10 ms. Only a matching reply, an error or a disconnect from the
                    // receiver ends the loop.
                    while (!hasChannelValue) {
                        Thread.sleep(10);
                    }
                    // updateOnline finds the row by map equality in the adapter's current list;
                    // after a rebuild, a row whose value or alarm now differ is not found and
                    // nothing is written.
                    mOnlineListAdapter.updateOnline(online, currentMSR.getChannels().get(currCHID));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is swallowed here.
            try {
                mActivity.unregisterReceiver(mMSRDataReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    /**
     * Runs on the main thread. The polling pass writes into the row maps without notifying the
     * adapter, so each data broadcast triggers a redraw here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
                MSRDevice currentDevice = mActivity.app.mMSRDeviceList.getDevice(intent
                        .getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR));
                if (currentDevice != null) {
                    Toast.makeText(context,
                            currentDevice.getName() + " " + context.getString(R.string.device_disconnected),
                            Toast.LENGTH_LONG).show();
                    // The list is rebuilt from the device list, dropping the rows of devices that
                    // are no longer ready.
                    mOnlineListAdapter.removeOnline(currentDevice.getSerialString());
                }
                mOnlineListAdapter.notifyDataSetChanged();
            } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
                mOnlineListAdapter.notifyDataSetChanged();
            }
        }
    };

    private static IntentFilter createMSRBroadcastReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
        filter.setPriority(0);
        return filter;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is only usable inside MainActivity: this cast fails for any other host, and
        // the activity's app, service and device list are used throughout.
        mActivity = (MainActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online, container, false);
    }

    public void onResume() {
        super.onResume();

        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");
        // A new adapter on every resume, so the rows reflect the device states at this point.
        mOnlineListAdapter = new OnlineListAdapter();
        setListAdapter(mOnlineListAdapter);
        loadChannels();
        mActivity.registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
        // The service may not be bound yet. A background thread polls every 10 ms until it is, and
        // only then starts polling. An interrupt, or a pause meanwhile, stops it without scheduling
        // anything.
        ExecutorService waitForService = Executors.newSingleThreadExecutor();
        waitForService.execute(new Runnable() {
            @Override
            public void run() {
                while (mActivity.mBluetoothLeService == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // A pause that happens while waiting for the service prevents the scheduler from
                // being created, so nothing polls after onPause.
                if (!isResumed()) {
                    return;
                }
                mScheduler = Executors.newSingleThreadScheduledExecutor();
                // Initial delay 0, so the first pass starts as soon as the service is available.
                mScheduler.scheduleAtFixedRate(new OnlineTask(), 0, 1000, TimeUnit.MILLISECONDS);
            }
        });
        // shutdown lets the submitted waiting task finish and then releases the helper thread.
        waitForService.shutdown();
    }

    private void loadChannels() {
        for (MSRDevice currentDevice : mActivity.app.mMSRDeviceList.getAllDevices()) {
            // Only devices in this state add rows; connecting or disconnected devices are left
            // out.
            if (currentDevice.getConnectionState().equals(Definitions.MSRState.STATE_CONNECTED_SERVICES_READY_INFO)) {
                for (MSRChannel currentChannel : currentDevice.getChannels()) {
                    if (currentChannel.isOnline()) {
                        final HashMap<String, String> onlineItem = new HashMap<>();
                        onlineItem.put(ONLINE_LOGGER_NAME, currentDevice.getName());
                        onlineItem.put(ONLINE_LOGGER_SERIAL, currentDevice.getSerialString());
                        onlineItem.put(ONLINE_LOGGER_ADDRESS, currentDevice.getAddress());
                        onlineItem.put(ONLINE_LOGGER_CHANNEL_ID, String.valueOf(currentChannel.getChid()));
                        onlineItem.put(ONLINE_LOGGER_CHANNEL_NAME, currentChannel.getName());
                        // The row starts with whatever value the channel last stored, until the
                        // first poll replaces it.
                        onlineItem.put(ONLINE_LOGGER_CHANNEL_VALUE, currentChannel.getValue());
                        onlineItem.put(ONLINE_LOGGER_CHANNEL_UNIT, currentChannel.getUnit());
                        onlineItem.put(ONLINE_LOGGER_CHANNEL_ALARM,
                                String.valueOf(currentChannel.hasAlarm()));
                        mOnlineListAdapter.addOnline(onlineItem);
                    }
                }
            }
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // NOP
    }

    public void onPause() {
        super.onPause();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
        // Null when the service was never bound before the pause, or when the pause came first.
        if (mScheduler != null)
            mScheduler.shutdown();
        if (mActivity.mBluetoothLeService != null)
            mActivity.mBluetoothLeService.emptySendQueue();
        mOnlineListAdapter.clear();
        // Unregistered only here, matching the registration in onResume; onStop repeats the rest
        // because it may run without a matching resume.
        mActivity.unregisterReceiver(mGattUpdateReceiver);
    }

    public void onStop() {
        super.onStop();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
        if (mScheduler != null)
            mScheduler.shutdown();
        if (mActivity.mBluetoothLeService != null)
            mActivity.mBluetoothLeService.emptySendQueue();
        mOnlineListAdapter.clear();
    }

    /**
     * Row views cached in the row's tag so getView does not have to search for them again on
     * reuse.
     */
    private static class OnlineListViewHolder {
        TextView deviceName;
        TextView deviceSerial;
        TextView channelName;
        TextView channelValue;
        ImageView alarm;
        ImageView alarm2;
    }

    /*
     * Adapter for the online channel values of the connected devices.
     */
    private class OnlineListAdapter extends BaseAdapter {
        /**
         * Replaced by clear rather than emptied. A running pass keeps the reference it got from
         * getOnlineList.
         */
        ArrayList<HashMap<String, String>> onlineList;
        private LayoutInflater mInflator;

        public OnlineListAdapter() {
            super();
            onlineList = new ArrayList<>();
            mInflator = mActivity.getLayoutInflater();
        }

        public void addOnline(HashMap<String, String> onlineMSR) {
            // contains compares maps by content, so a second map with identical keys and values is
            // not added.
            if (!onlineList.contains(onlineMSR)) {
                onlineList.add(onlineMSR);
            }
        }

        public void updateOnline(HashMap<String, String> onlineMSR, MSRChannel currentChannel) {
            int index = onlineList.indexOf(onlineMSR);
            if (index != -1) {
                onlineList.get(index).put(ONLINE_LOGGER_CHANNEL_VALUE, currentChannel.getValue());
                onlineList.get(index)
                        .put(ONLINE_LOGGER_CHANNEL_ALARM, String.valueOf(currentChannel.hasAlarm()));
            }
        }

        public ArrayList<HashMap<String, String>> getOnlineList() {
            return onlineList;
        }

        /**
         * The serial is not consulted; the whole list is swapped and reloaded from the ready
         * devices.
         */
        public void removeOnline(String msrSerial) {
            this.clear();
            loadChannels();
        }

        /**
         * Puts a new empty list in place rather than emptying the old one, which a polling pass on
         * another thread may still be walking.
         */
        public void clear() {
            onlineList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return onlineList.size();
        }

        @Override
        public Object getItem(int i) {
            return onlineList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across rebuilds.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            OnlineListViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.fragment_online_row, viewGroup, false);
                viewHolder = new OnlineListViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.online_device_name);
                viewHolder.deviceSerial = (TextView) view.findViewById(R.id.online_device_serial);
                viewHolder.channelName = (TextView) view.findViewById(R.id.online_channel_name);
                viewHolder.channelValue = (TextView) view.findViewById(R.id.online_channel_value);
                viewHolder.alarm = (ImageView) view.findViewById(R.id.online_alarm);
                viewHolder.alarm2 = (ImageView) view.findViewById(R.id.online_alarm2);
                view.setTag(viewHolder);
            } else {
                viewHolder = (OnlineListViewHolder) view.getTag();
            }

            HashMap<String, String> item = onlineList.get(i);
            viewHolder.deviceName.setText(item.get(ONLINE_LOGGER_NAME));
            viewHolder.deviceSerial.setText(item
                    .get(ONLINE_LOGGER_SERIAL));
            viewHolder.channelName.setText(item
                    .get(ONLINE_LOGGER_CHANNEL_NAME));
            String unit = item.get(ONLINE_LOGGER_CHANNEL_UNIT);
            // Value and trimmed unit joined by one space, e.g. value "21.5" and unit " °C " give
            // "21.5 °C".
            viewHolder.channelValue.setText(item.get(ONLINE_LOGGER_CHANNEL_VALUE) + " "
                    + unit.trim());
            // With an alarm, the first icon is shown and the second kept invisible but still
            // taking space; without one, both icons are removed from the layout.
            if (Boolean.parseBoolean(item.get(ONLINE_LOGGER_CHANNEL_ALARM))) {
                viewHolder.alarm.setVisibility(View.VISIBLE);
                viewHolder.alarm2.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.alarm.setVisibility(View.GONE);
                viewHolder.alarm2.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
