/*
 * Keeps the state of one Bluetooth data logger: its identity and versions, channel list, record
 * info, clock offset and connection state, plus bookkeeping for commands, sequence numbers and
 * timeouts. The BLE firmware version decides which features apply and which suffix the name gets.
 * A single-thread scheduler carries timeout tasks. reset cancels the pending task, and
 * stopScheduler or writeToParcel shut the scheduler down. Parceling copies most fields in a fixed
 * order; the gatt handle, part list, runtime flags, timeout count and autoconnect are not carried,
 * and the copy gets their defaults.
 */
package ch.msr.msr_droid.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.msr.msr_droid.MSRDroidApplication;
import ch.msr.msr_droid.R;
import ch.msr.msr_droid.bluetooth.MSRGatt;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Flavours;
import ch.msr.msr_droid.utilities.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class MSRDevice implements Parcelable {

    private final static String TAG = MSRDevice.class.getSimpleName();

    public MSRGatt msrGatt = new MSRGatt(null);
    public ArrayList<MSRPartByteArray> partList = null;
    public int partMissingSize = 0;

    /**
     * Each instance, including one rebuilt from a Parcel, gets its own single-thread scheduler;
     * the field is null after stopScheduler or writeToParcel.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending timeout task; reset cancels it with interruption and clears the field.
     */
    public Future<?> timeoutTask = null;

    public boolean timeout = false;
    /**
     * Only incrementTimeoutNum changes this private counter, so it only grows and reset leaves it
     * alone.
     */
    private int timeoutNum = 0;
    public boolean active = false;

    private BluetoothDevice device;
    private boolean autoconnect;
    private int serial;
    private int msr_version;
    private int msr_version_ble;
    private int recordState;
    private Calendar time;
    /**
     * Device clock minus phone clock in milliseconds, set by setTime.
     */
    private long timediff;
    private int rssi;
    private ArrayList<MSRChannel> channels;
    private Definitions.MSRState connectionState;
    private byte sequenceNb;
    /**
     * Stays null until setCmdSent is called; reset sets it back to null.
     */
    private int[] cmdSent;
    private int numChannel;
    private MSRRecordInfo recordInfo;
    private int fwVersion;
    private int deviceClass;
    private int ifVersion;


    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     * autoconnect is not in the parcel and comes back false.
     */
    public MSRDevice(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.autoconnect = false;
        this.serial = in.readInt();
        this.msr_version = in.readInt();
        this.msr_version_ble = in.readInt();
        this.recordState = in.readInt();
        long timeLong = in.readLong();
        // A stored 0 stands for no time, so a time at or before the epoch also comes back as null.
        if(timeLong > 0) {
            this.time = Calendar.getInstance();
            this.time.setTimeInMillis(timeLong);
        } else {
            this.time = null;
        }
        this.timediff = in.readLong();
        this.rssi = in.readInt();

        this.channels = new ArrayList<>();
        in.readTypedList(this.channels, MSRChannel.CREATOR);

        this.connectionState = in.readParcelable(Definitions.MSRState.class.getClassLoader());
        this.sequenceNb = in.readByte();
        this.cmdSent = in.createIntArray();
        this.numChannel = in.readInt();
        this.recordInfo = in.readParcelable(MSRRecordInfo.class.getClassLoader());
        this.deviceClass = in.readInt();
        this.fwVersion = in.readInt();
        this.ifVersion = in.readInt();
    }

    /**
     * A new device starts disconnected, with no time, no channels, sequence number 0, empty record
     * info and zero type values.
     */
    public MSRDevice(BluetoothDevice device, boolean autoconnect, int serial, int rssi, int msr_version, int msr_version_ble) {
        this.device = device;
        this.autoconnect = autoconnect;
        this.serial = serial;
        this.msr_version = msr_version;
        this.msr_version_ble = msr_version_ble;
        this.recordState = 0;
        this.time = null;
        this.timediff = 0;
        this.rssi = rssi;
        this.channels = new ArrayList<>();
        this.connectionState = Definitions.MSRState.STATE_DISCONNECTED;
        this.sequenceNb = 0;
        this.cmdSent = null;
        this.numChannel = 0;
        this.recordInfo = new MSRRecordInfo();
        this.deviceClass = 0;
        this.fwVersion = 0;
        this.ifVersion = 0;
    }

    public int getTimeoutNum() {
        return timeoutNum;
    }

    public int incrementTimeoutNum() {
        timeoutNum++;

        return timeoutNum;
    }

    public boolean getAutoconnect() {
        return autoconnect;
    }

    public void setAutoconnect(boolean autoconnect) {
        this.autoconnect = autoconnect;
    }

    /**
     * Uses the Bluetooth device name unless Flavours.deviceName is non-empty. Outside the
     * supported range a suffix is added: the old-BLE string below 257 and the old-app string above
     * 270, so version 271 gives the name plus app_version_old.
     */
    public String getName() {
        String name = "";

        if(Flavours.deviceName.isEmpty()) {
            name = device.getName();
        } else {
            name = Flavours.deviceName;
        }

        if(isSupported())
            return name;
        else {
            if(hasOldBLEVersion())
                return name + " " + MSRDroidApplication.getAppContext().getString(R.string.ble_version_old);
            else
                return name + " " + MSRDroidApplication.getAppContext().getString(R.string.app_version_old);
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getSerial() {
        return serial;
    }

    public String getSerialString() {
        return "SN" + serial;
    }

    public int getMSRVersion() {
        return this.msr_version;
    }

    public int getMSRVersionBLE() {
        return this.msr_version_ble;
    }

    /**
     * Supported means msr_version_ble lies in 257..270, both ends included. The three range checks
     * split every value into exactly one of old, supported or new.
     */
    public boolean isSupported() {
        return msr_version_ble >= 257 && msr_version_ble <= 270;
    }

    public boolean hasOldBLEVersion() {
        return msr_version_ble < 257;
    }

    public boolean hasNewBLEVersion() {
        return msr_version_ble > 270;
    }

    /**
     * Time readout needs BLE version 266 or higher; the time difference needs 270 or higher.
     */
    public boolean isTimeSupported() {
        return msr_version_ble >= 266;
    }

    public boolean isTimeDiffSupported() {
        return msr_version_ble >= 270;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    /**
     * Formats the device time as day.month.year - hours:minutes:seconds in the default locale, or
     * returns "-" when no time has been set.
     */
    public String getTimeString() {
        if(time != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.getDefault());

            return format.format(time.getTime());
        }

        return "-";
    }

    public String getTimeDiffString() {
        return Utils.readableTimeDiff(this.timediff);
    }

    /**
     * Stores the device time and the offset device minus phone. A device clock 5 s ahead gives
     * timediff 5000 ms, and a clock that is behind gives a negative value. Both calendars must be
     * non-null.
     */
    public void setTime(Calendar calendarPhone, Calendar calendarDevice) {
        this.time = calendarDevice;

        this.timediff = calendarDevice.getTimeInMillis() - calendarPhone.getTimeInMillis();
    }

    public int getRssi() {
        return rssi;
    }

    public String getRssiString() {
        return this.rssi + " dBm";
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ArrayList<MSRChannel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<MSRChannel> channels) {
        this.channels = channels;
    }

    public Definitions.MSRState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(Definitions.MSRState connectionState) {
        this.connectionState = connectionState;
    }

    public byte resetSequenceNb() {
        sequenceNb = 0;
        return sequenceNb;
    }

    // The sequence number cycles through 0..3
    public byte incrementSequenceNb() {
        // From 3 it wraps through resetSequenceNb, so successive calls starting from 0 return 1,
        // 2, 3, 0, 1.
        if(sequenceNb == 3) {
            return resetSequenceNb();
        } else {
            return ++sequenceNb;
        }
    }

    public byte getSequenceNb() {
        return sequenceNb;
    }

    public int[] getCmdSent() {
        return cmdSent;
    }

    public void setCmdSent(int[] cmdSent) {
        this.cmdSent = cmdSent;
    }

    public int getNumChannel() {
        return numChannel;
    }

    public void setNumChannel(int numChannel) {
        this.numChannel = numChannel;
    }

    /**
     * Returns the device to a disconnected state and cancels any pending timeout, under the object
     * lock that stopScheduler also takes. sequenceNb, timeoutNum, time and recordInfo are left as
     * they are.
     */
    public synchronized void reset() {
        // msr_version, recordState, channels and numChannel are not reset

        this.cmdSent = null;
        this.connectionState = Definitions.MSRState.STATE_DISCONNECTED;

        this.timeout = false;

        if(timeoutTask != null) {
            // cancel(true) interrupts the timeout task if it is already running.
            timeoutTask.cancel(true);
            timeoutTask = null;
            Log.i(TAG+":"+Utils.getLineNumber(), this.getSerialString() + " Stop Timeout");
        }
    }

    /**
     * shutdown refuses new tasks. Setting the field to null makes repeated calls do nothing, and
     * any later use of scheduler must handle null.
     */
    public synchronized void stopScheduler() {
        if(scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    public MSRRecordInfo getRecordInfo() {
        return recordInfo;
    }

    public void setRecordInfo(MSRRecordInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    /**
     * typeValues must hold at least three entries, in this order: device class, firmware version
     * and interface version.
     */
    public void setType(int[] typeValues) {
        this.deviceClass = typeValues[0];
        this.fwVersion = typeValues[1];
        this.ifVersion = typeValues[2];
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public int getIfVersion() {
        return ifVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parceling shuts this instance's scheduler down as a side effect, so the source object
        // can schedule no more timeouts afterwards.
        if(scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }

        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.serial);
        dest.writeInt(this.msr_version);
        dest.writeInt(this.msr_version_ble);
        dest.writeInt(this.recordState);
        // A null time is written as 0, which the reading constructor turns back into null.
        if(this.time != null) {
            dest.writeLong(this.time.getTimeInMillis());
        } else {
            dest.writeLong(0);
        }
        dest.writeLong(this.timediff);
        dest.writeInt(this.rssi);
        dest.writeTypedList(this.channels);
        dest.writeParcelable(this.connectionState, flags);
        dest.writeByte(this.sequenceNb);
        // writeIntArray also accepts a null array, and createIntArray then returns null on the
        // reading side.
        dest.writeIntArray(this.cmdSent);
        dest.writeInt(this.numChannel);
        dest.writeParcelable(this.recordInfo, flags);
        dest.writeInt(this.deviceClass);
        dest.writeInt(this.fwVersion);
        dest.writeInt(this.ifVersion);
    }

    public static final Creator<MSRDevice> CREATOR = new Creator<MSRDevice>() {
        public MSRDevice createFromParcel(Parcel source) {
            return new MSRDevice(source);
        }

        public MSRDevice[] newArray(int size) {
            return new MSRDevice[size];
        }
    };

    /**
     * Devices are equal when their serial matches, whatever their Bluetooth address; MSRDeviceList
     * relies on this to skip duplicates.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof MSRDevice) {
            return this.serial == ((MSRDevice)obj).serial;
        }
        return false;
    }

    /**
     * Throws on every call, so devices cannot be kept in hash-based collections.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

}
