/*
 * Holds one measurement channel of a device: its id, name, unit, latest value and its online and
 * alarm flags, and moves them across Android Parcels. setValue splits an alarm marker off incoming
 * values, and equals compares channels by chid alone.
 */
package ch.msr.msr_droid.device;

import android.os.Parcel;
import android.os.Parcelable;

public class MSRChannel implements Parcelable {

    private int chid;
    private String name;
    private boolean online;
    private String unit;
    private String value;
    private boolean alarm;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together; booleans travel as ints where 1 means true.
     */
    public MSRChannel(Parcel in){
        this.chid = in.readInt();
        this.name = in.readString();
        this.online = in.readInt() == 1;
        this.unit = in.readString();
        this.value = in.readString();
        this.alarm = in.readInt() == 1;
    }

    /**
     * A new channel starts online, with an empty unit, the value "-" and no alarm.
     */
    public MSRChannel(int chid, String name){
        this.chid = chid;
        this.name = name;
        this.online = true;
        this.unit = "";
        this.value = "-";
        this.alarm = false;
    }

    public int getChid() {
        return chid;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    /**
     * value must be non-null and non-empty, because charAt(0) is read first. For "a23.5" alarm
     * becomes true and value becomes "23.5"; a lone "a" fails the length test, so alarm is false
     * and value stays "a".
     */
    public void setValue(String value) {
        // A leading 'a' marks the value as being in alarm
        if(value.charAt(0) == 'a' && value.length()>1) {
            this.alarm = true;
            this.value = value.substring(1);
        } else {
            this.alarm = false;
            this.value = value;
        }
    }

    public boolean hasAlarm() {
        return alarm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.chid);
        dest.writeString(this.name);
        dest.writeInt(this.online ? 1 : 0);
        dest.writeString(this.unit);
        dest.writeString(this.value);
        dest.writeInt(this.alarm ? 1 : 0);
    }

    public static final Creator<MSRChannel> CREATOR = new Creator<MSRChannel>() {
        public MSRChannel createFromParcel(Parcel source) {
            return new MSRChannel(source);
        }

        public MSRChannel[] newArray(int size) {
            return new MSRChannel[size];
        }
    };

    /**
     * Two channels are equal when their chid matches, whatever their name, value or flags.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof MSRChannel) {
            return this.chid == ((MSRChannel)obj).chid;
        }
        return false;
    }

    /**
     * Throws on every call, so channels cannot be kept in hash-based collections.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
