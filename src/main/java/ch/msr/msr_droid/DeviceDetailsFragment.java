/*
 * Shows one device's serial number, record state, time difference, signal strength and channel
 * list, all read live from the activity's current device, and lets the user start or stop
 * recording and toggle channels online. On resume it installs the adapter and a broadcast
 * receiver, then waits on a background thread for the Bluetooth service. If the device is
 * connected, an OnlineTask runs every second: it sends the online command, asks for each channel's
 * value in turn and blocks until its own receiver marks a reply. Each pass ends by requesting RSSI
 * and the record state, and the fragment's receiver uses those replies to refresh the list, record
 * label, button and time difference. onPause and onStop shut the scheduler down and empty the
 * service's send queue.
 */
package ch.msr.msr_droid;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.device.MSRChannel;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fragment displays all information from a msr device.
 */
public class DeviceDetailsFragment extends ListFragment {

    /**
     * Log tags are built from this tag plus Utils.getLineNumber().
     */
    private final static String TAG = DeviceDetailsFragment.class.getSimpleName();
    /**
     * Set in onCreate and used for every device and service access, so onCreate must run before
     * onCreateView and onResume.
     */
    private MainActivity mActivity;
    private DeviceDetailsListAdapter mDeviceDetailsListAdapter;
    /**
     * Created only by onResume's background thread when the device is connected, and null
     * otherwise, hence the null checks in onPause and onStop.
     */
    private ScheduledExecutorService mScheduler;
    /**
     * Ordinal into MSRRecordState.values(). It is read in onCreateView and later changed only by
     * updateRecordButtonText, and only to ACTIVE or INACTIVE.
     */
    private int mRecordState;

    /**
     * Adapter for holding available channels from the device.
     */
    private class DeviceDetailsListAdapter extends BaseAdapter {

        /**
         * Taken from the activity in the constructor, so the adapter can only be built after
         * mActivity is set.
         */
        private LayoutInflater mInflator;

        public DeviceDetailsListAdapter() {
            super();
            mInflator = mActivity.getLayoutInflater();
        }

        /**
         * Reads the current device's channel list on every call and keeps no copy, so rows and
         * count follow whatever list the device holds now.
         */
        public MSRChannel getChannel(int position) {
            return mActivity.getCurrentDevice().getChannels().get(position);
        }

        @Override
        public int getCount() {
            return mActivity.getCurrentDevice().getChannels().size();
        }

        @Override
        public Object getItem(int i) {
            return mActivity.getCurrentDevice().getChannels().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceDetailsViewHolder holder;
            if (view == null) {
                view = mInflator.inflate(R.layout.fragment_device_detail_channel_row, viewGroup, false);
                holder = new DeviceDetailsViewHolder();
                holder.channelName = (TextView) view.findViewById(R.id.detail_channel_name);
                holder.channelValue = (TextView) view.findViewById(R.id.detail_channel_value);
                holder.channelOnline = (Switch) view.findViewById(R.id.detail_channel_online);
                holder.alarm = (ImageView) view.findViewById(R.id.detail_channel_alarm);
                view.setTag(holder);
            } else {
                holder = (DeviceDetailsViewHolder) view.getTag();
            }
            MSRChannel channel = getChannel(i);
            holder.channelName.setText(channel.getName());
            // Value and unit are joined by one space, e.g. value "21.5" and unit "V" show as "21.5
            // V".
            holder.channelValue.setText(channel.getValue() + " " + channel.getUnit());
            holder.channelOnline.setChecked(channel.isOnline());
            // GONE rather than INVISIBLE, so rows without an alarm leave no empty space for the
            // icon.
            if(channel.hasAlarm()){
                holder.alarm.setVisibility(View.VISIBLE);
            }else {
                holder.alarm.setVisibility(View.GONE);
            }
            // Both branches are needed because a recycled row may still carry the enabled state
            // from an earlier bind.
            if(mActivity.getCurrentDevice().getConnectionState() == Definitions.MSRState.STATE_DISCONNECTED){
                holder.channelName.setEnabled(false);
                holder.channelValue.setEnabled(false);
                holder.channelOnline.setEnabled(false);
                holder.alarm.setEnabled(false);
            }else{
                holder.channelName.setEnabled(true);
                holder.channelValue.setEnabled(true);
                holder.channelOnline.setEnabled(true);
                holder.alarm.setEnabled(true);
            }
            return view;
        }
    }

    /**
     * Viewholder for showing the views.
     */
    private static class DeviceDetailsViewHolder {
        /**
         * Filled once per inflated row in getView and reused on every later bind of that row.
         */
        TextView channelName;
        TextView channelValue;
        Switch channelOnline;
        ImageView alarm;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a MainActivity; setHasOptionsMenu makes the framework
        // call onCreateOptionsMenu and onPrepareOptionsMenu.
        mActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_detail, container, false);
        // The device's record state is used as an index into MSRRecordState.values(), which
        // supplies the label text and its color.
        mRecordState = mActivity.getCurrentDevice().getRecordState();
        ((TextView) view.findViewById(R.id.detail_device_serial)).setText(mActivity.getCurrentDevice().getSerialString());

        ((TextView) view.findViewById(R.id.detail_device_record))
                .setText(Definitions.MSRRecordState.values()[mRecordState].toString());
        ((TextView) view.findViewById(R.id.detail_device_record))
                .setTextColor(Definitions.MSRRecordState.values()[mRecordState].getTextColor());

        Button record = (Button) view.findViewById(R.id.detail_device_record_button);
        TextView time_diff = (TextView) view.findViewById(R.id.detail_device_timediff);
        TextView time_diff_title = (TextView) view.findViewById(R.id.detail_device_timediff_title);
        // The record button, the time difference and its title are shown only for devices that
        // support time; otherwise all three are GONE.
        if(mActivity.getCurrentDevice().isTimeSupported()) {

            //Set Start/Stop Button
            record.setVisibility(View.VISIBLE);
            record.setText(Definitions.MSRRecordState.values()[mRecordState].toButtonString());
            // Only ACTIVE and INACTIVE enable the button, because these are the only two states
            // recordStartStop acts on.
            if (Definitions.MSRRecordState.values()[mRecordState] == Definitions.MSRRecordState.ACTIVE
                    ||Definitions.MSRRecordState.values()[mRecordState] == Definitions.MSRRecordState.INACTIVE){
                record.setEnabled(true);
            }
            else{
                record.setEnabled(false);
            }

            time_diff.setVisibility(View.VISIBLE);
            String time = mActivity.getCurrentDevice().getTimeDiffString();
            // A leading 'a' in the time-difference string is a flag: it is stripped before display
            // and the text turns red; otherwise the app color is used.
            if (time.charAt(0) == 'a') {
                time = time.substring(1);
                time_diff.setTextColor(Color.RED);
            } else {
                time_diff.setTextColor(mActivity.getResources().getColor(R.color.msrcolor));
            }
            time_diff.setText(time);
            time_diff_title.setVisibility(View.VISIBLE);
        }
        else{
            time_diff.setVisibility(View.GONE);
            record.setVisibility(View.GONE);
            time_diff_title.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.detail_device_signal))
                .setText(mActivity.getCurrentDevice().getRssiString());

        //Add Footer and Header
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The empty header shifts every channel row down by one list position, and onListItemClick
        // undoes that shift.
        list.addHeaderView(new View(getActivity()), null, true);
        list.addFooterView(new View(getActivity()), null, true);

        //Start Record Button
        if(mActivity.getCurrentDevice().isTimeSupported()) {
            // The listener is attached under the same condition that makes the button visible.
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordStartStop((Button) v);
                }
            });
        }
        return view;
    }

    /**
     * When record button is pressed on the overview. Start/Stop Record
     * @param view Button View
     */
    private void recordStartStop(Button view) {
        // In both branches the button is disabled before the command is sent, and only
        // updateRecordButtonText re-enables it once the device reports ACTIVE or INACTIVE. Any
        // other state sends nothing.
        if(Definitions.MSRRecordState.values()[mRecordState] == Definitions.MSRRecordState.ACTIVE){
            view.setEnabled(false);
            Log.i(TAG+":"+Utils.getLineNumber(),TAG+" Stop Record");
            mActivity.mBluetoothLeService.sendCMD(mActivity.getCurrentDevice().
                    msrGatt,Definitions.msrCMDsendCMDStopRecord);
        } else if(Definitions.MSRRecordState.values()[mRecordState] == Definitions.MSRRecordState.INACTIVE){
            view.setEnabled(false);
            Log.i(TAG+":"+Utils.getLineNumber(),TAG+" Start Record");
            // With time-difference support, the start command carries the summer-time result for
            // the default time zone, the offset to UTC and the current device time; without it,
            // only the current device time is sent.
            if (mActivity.getCurrentDevice().isTimeDiffSupported()) {
                mActivity.mBluetoothLeService.sendCMD(mActivity.getCurrentDevice().
                        msrGatt, Definitions.msrCMDsendCMDStartRecordTimeDiff(Utils.summerTime(Calendar.getInstance(TimeZone.getDefault())),Utils.calcTimeDifftoUTC(),Utils.calcCurrentMSRTime()));
            } else {
                mActivity.mBluetoothLeService.sendCMD(mActivity.getCurrentDevice().
                        msrGatt, Definitions.msrCMDsendCMDStartRecordTime(Utils.calcCurrentMSRTime()));
            }
        }
    }

    /**
     * The label changes only when the reported state differs from mRecordState. The new state is
     * stored and the button re-enabled only for ACTIVE or INACTIVE, so any other reported state
     * leaves mRecordState unchanged and the button still disabled.
     */
    private void updateRecordButtonText(int recordstate) {
        Button record = (Button)mActivity.findViewById(R.id.detail_device_record_button);
        if(mRecordState != recordstate) {
            record.setText(Definitions.MSRRecordState.values()[recordstate].toButtonString());
            if(Definitions.MSRRecordState.values()[recordstate] == Definitions.MSRRecordState.ACTIVE
                    || Definitions.MSRRecordState.values()[recordstate] == Definitions.MSRRecordState.INACTIVE){
                mRecordState = recordstate;
                record.setEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume(); 
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");

        // A fresh adapter is built on every resume.
        mDeviceDetailsListAdapter = new DeviceDetailsListAdapter();
        setListAdapter(mDeviceDetailsListAdapter);
        // Registered on the activity; onPause pairs this with unregisterReceiver.
        mActivity.registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
        // shutdown below lets the one queued task finish, after which the executor's thread ends.
        ExecutorService waitForService = Executors.newSingleThreadExecutor();
        waitForService.execute(new Runnable() {
            @Override
            public void run() {
                // The Bluetooth service may not be bound yet on resume. This polls every 10 ms,
                // and gives up if the thread is interrupted or the fragment was paused meanwhile.
                while (mActivity.mBluetoothLeService == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // The fragment may have been paused while the loop polled, and no scheduler should
                // start then.
                if (!isResumed()) {
                    return;
                }
                // The same OnlineTask instance runs at once and then every 1000 ms. Its fields
                // persist between runs, and a pass longer than a second delays the next one rather
                // than overlapping it.
                if(mActivity.getCurrentDevice().getConnectionState() != Definitions.MSRState.STATE_DISCONNECTED){
                    mScheduler = Executors.newSingleThreadScheduledExecutor();
                    mScheduler.scheduleAtFixedRate(new OnlineTask(), 0, 1000, TimeUnit.MILLISECONDS);
                }else{
                    // A disconnected device gets one list refresh, posted to the UI thread, so its
                    // rows are drawn disabled.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceDetailsListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        waitForService.shutdown();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
        // shutdown stops future runs but does not interrupt a pass already in progress.
        if(mScheduler != null) {
            mScheduler.shutdown();
        }
        if(mActivity.mBluetoothLeService != null) {
            // Drops commands still queued for the device so they are not sent after the screen is
            // left.
            mActivity.mBluetoothLeService.emptySendQueue();
        }
        // Matches the registration in onResume, so every pause must follow a resume.
        mActivity.unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
        // Repeats onPause's cleanup but does not unregister the receiver, which onPause has
        // already done.
        if(mScheduler != null) {
            mScheduler.shutdown();
        }
        if(mActivity.mBluetoothLeService != null) {
            mActivity.mBluetoothLeService.emptySendQueue();
        }

    }

    /**
     * Covers disconnects, command replies and RSSI replies, at priority 0; OnlineTask's own filter
     * uses priority 10 and leaves out RSSI.
     */
    private static IntentFilter createMSRBroadcastReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE);
        intentFilter.setPriority(0);
        return intentFilter;
    }

    // Handles various events.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
                Toast.makeText(context,
                        mActivity.getCurrentDevice().getName()+" "+context.getString(R.string.device_disconnected)
                        , Toast.LENGTH_LONG).show();

                mDeviceDetailsListAdapter.notifyDataSetChanged();
                Button button = (Button)mActivity.findViewById(R.id.detail_device_record_button);
                button.setEnabled(false);
            } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
                // Any command reply refreshes the list, but only the record-state reply also
                // updates the record label, button and time difference.
                final int[] cmd = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
                mDeviceDetailsListAdapter.notifyDataSetChanged();
                if (Arrays.equals(cmd,Definitions.msrCMDgetRecordState)){
                    ((TextView) mActivity.findViewById(R.id.detail_device_record))
                            .setText(Definitions.MSRRecordState.values()[mActivity.getCurrentDevice().getRecordState()].toString());
                    ((TextView) mActivity.findViewById(R.id.detail_device_record))
                            .setTextColor(Definitions.MSRRecordState.values()[mActivity.getCurrentDevice().getRecordState()].getTextColor());

                    updateRecordButtonText(mActivity.getCurrentDevice().getRecordState());

                    // Uses the same leading-'a' flag handling as onCreateView.
                    String timediff = mActivity.getCurrentDevice().getTimeDiffString();
                    if (timediff.charAt(0) == 'a') {
                        timediff = timediff.substring(1);
                        ((TextView) mActivity.findViewById(R.id.detail_device_timediff)).setTextColor(Color.RED);
                    } else {
                        ((TextView) mActivity.findViewById(R.id.detail_device_timediff)).setTextColor(mActivity.getResources().getColor(R.color.msrcolor));
                    }
                    ((TextView) mActivity.findViewById(R.id.detail_device_timediff)).setText(timediff);
                }

            } else if (BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE.equals(action)) {
                //Refresh rssi
                mDeviceDetailsListAdapter.notifyDataSetChanged();
                ((TextView) mActivity.findViewById(R.id.detail_device_signal))
                        .setText(mActivity.getCurrentDevice().getRssiString());
            }
        }
    };


    /**
     * Device Available Channel Task. Runs in background and gets Online Data from device.
     */
    private class OnlineTask implements Runnable {

        /**
         * Read by the data receiver to decide whether a reply belongs to the channel currently
         * being awaited.
         */
        private int currentChannel = 0; //current channel
        private MSRDevice msr = null; //All Info from Device
        private ArrayList <MSRChannel> channelList = new ArrayList<MSRChannel>(); //All Channels
        /**
         * Written by the receiver on the main thread and polled by the scheduler thread, hence
         * volatile.
         */
        private volatile boolean hasChannelValue = false;

        public OnlineTask() {
        }

        private IntentFilter createMSRBroadcastDataReceiverFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
            intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
            intentFilter.setPriority(10);
            return intentFilter;
        }

        @Override
        public void run() {
            Log.i(TAG+":"+Utils.getLineNumber(),"run online task");
            // Registered at the start of each pass and unregistered at its end, so replies are
            // watched only while the pass is running.
            mActivity.registerReceiver(mMSRDataReceiver, createMSRBroadcastDataReceiverFilter());
            msr = mActivity.getCurrentDevice();
            // channelList is the device's own list, so values stored through it are the ones the
            // adapter shows.
            channelList = msr.getChannels();
            if (msr != null) {
                if (channelList.size() > 0) {
                    Log.i(TAG+":"+Utils.getLineNumber(), "Num channel:" + channelList.size());
                    try {
                        //Get ONLINE values from device
                        mActivity.mBluetoothLeService.sendCMD(msr.msrGatt,
                                Definitions.msrCMDsendCMDOnline);
                        Log.i(TAG+":"+Utils.getLineNumber(), "Send cmd online "
                                + Arrays.toString(Definitions.msrCMDsendCMDOnline));
                        // For each channel: clear the flag, request its value, poll every 10 ms
                        // until the receiver sets the flag, then move to the next channel.
                        currentChannel = 0;
                        while (currentChannel < channelList.size()) {
                            hasChannelValue = false;
                            // A command that can't be queued (the device is gone) gets no reply,
                            // so the pass ends here.
                            if (!mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getChannelValue(currentChannel))) {
                                break;
                            }

                            // Waits on the receiver below. hasChannelValue is set by a matching
                            // value reply, an error reply or a disconnect for this device; a
                            // command that gets no reply ends in the service's timeout, which
                            // disconnects the device.
                            while (!hasChannelValue) {
                                Thread.sleep(10);
                            }
                            currentChannel++;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Unregistering ignores IllegalArgumentException, so a receiver that is no longer
            // registered does not end the pass with an exception.
            try {
                mActivity.unregisterReceiver(mMSRDataReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            //Read RSSI Value
            mActivity.mBluetoothLeService.readRSSI(msr.msrGatt);
            // The reply to this request goes to the fragment's receiver, which refreshes the
            // record label, button and time difference.
            mActivity.mBluetoothLeService.sendCMD(msr.msrGatt,
                    Definitions.msrCMDgetRecordState);

        }

        private final BroadcastReceiver mMSRDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Broadcasts are ignored unless their device address matches this device's
                // address, compared without regard to case.
                if (msr != null) {
                    if (intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR).equalsIgnoreCase(msr.getAddress())) {
                        if (action.equals(BluetoothLeService.ACTION_MSR_DISCONNECTED)) {
                            Log.i(TAG+":"+Utils.getLineNumber(),intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR)
                                    +" Disconnected");
                            if (msr != null) {
                                // On disconnect every channel value becomes "-", and the flag
                                // releases the waiting loop.
                                for (int i = 0; i < channelList.size(); i++) {
                                    channelList.get(i).setValue("-");
                                }
                            }

                            hasChannelValue = true;
                        } else if (action.equals(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE)) {
                            Log.i(TAG+":"+Utils.getLineNumber(),"Data received");
                            //Check for an error
                            if (!intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true)) {
                                final int[] cmd = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
                                final byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);

                                // Only a reply to the current channel's command stores a value and
                                // releases the wait; an online-command reply is only logged.
                                if (Arrays.equals(cmd, Definitions.getChannelValue(currentChannel))) {
                                    Log.i(TAG+":"+Utils.getLineNumber(),"Set Channel Value");
                                    channelList.get(currentChannel).setValue(Utils.convertChannelValue(data));
                                    hasChannelValue = true;
                                } else if (Arrays.equals(cmd, Definitions.msrCMDsendCMDOnline)) {
                                    //ONLINE values are refreshed but should not change ONLINE State
                                    Log.i(TAG+":"+Utils.getLineNumber(),"Online values refreshed");
                                }
                            } else {
                                //Error reported, move on to the next channel
                                Log.e(TAG+":"+Utils.getLineNumber(),"--- Data ERROR received ---");
                                hasChannelValue = true;
                            }
                        }
                    }
                }
            }
        };
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Undoes the header offset, e.g. the first channel row at list position 1 maps to channel
        // 0.
        position -=1;

        // When connected, the click flips the channel's online flag in the local model and
        // redraws; no command is sent from here. Disconnected devices ignore the click.
        if(mActivity.getCurrentDevice().getConnectionState() != Definitions.MSRState.STATE_DISCONNECTED) {
            mDeviceDetailsListAdapter.getChannel(position).setOnline(
                    !mDeviceDetailsListAdapter.getChannel(position).isOnline()
            );
            mDeviceDetailsListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /**
         * Inflate the menu; this adds items to the action bar if it is
         * present.
         */
        inflater.inflate(R.menu.menu_device_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i(TAG+":"+Utils.getLineNumber(), "Menuitem: " + item.getItemId() + " selected");

        // The upload item hands control to the activity's loadDeviceUpload and reports the event
        // as handled.
        if (item.getItemId() == R.id.menu_upload) {
            mActivity.loadDeviceUpload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        /**
         * If the nav drawer is open, hide action items related to the content
         * view
         */
        boolean drawerOpen = mActivity.mDrawerLayout.isDrawerOpen(mActivity.mDrawerList);
        // The upload item is hidden while the navigation drawer is open and shown otherwise.
        if (!drawerOpen) {
            menu.findItem(R.id.menu_upload).setVisible(true);

        } else {
            menu.findItem(R.id.menu_upload).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }
}
