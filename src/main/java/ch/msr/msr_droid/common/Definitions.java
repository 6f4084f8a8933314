package ch.msr.msr_droid.common;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import ch.msr.msr_droid.MSRDroidApplication;
import ch.msr.msr_droid.R;

import java.io.FilenameFilter;
import java.util.UUID;

/**
 * UUIDs, commands and states of the MSR logger protocol.
 *
 * A command is an int[] of byte values: the command byte followed by its parameters. Builders return
 * equal arrays for equal arguments, because replies are matched with Arrays.equals. Framing is done
 * by Utils: a written frame is [seq, command..., crc], a reply frame on MSR_CHAR_READ_UUID is
 * [seq, payload..., crc], the CRC being CRC-8 (polynomial 0x07, initial 0) over all bytes before it.
 * A flash page comes on MSR_CHAR_READ_PART_UUID as the page bytes plus their CRC-8, cut into parts
 * of a part number byte and at most 19 payload bytes.
 *
 * Numbers are little-endian. A logger time is unsigned 32-bit seconds since 2000-01-01 00:00:00
 * UTC; the old date format is six bytes year-2000, month, day, hour, minute, second (UTC).
 *
 * Replies (payload after the sequence number):
 * getType: device class(2) firmware(2) interface version(2) ·
 * getRecordState: state(1) time(4) · getNumChannel: n(1) · getChannelName/Unit: ASCII ·
 * getChannelValue: flags(1, bit 0 alarm) value(int32) decimals(1) ·
 * online, start and stop record: ack(1) ·
 * getMemoryInfo: memory type(1) record type(1) page count(2) page size in bytes(2) ·
 * getRecordInfo: control(1) start, last, end real data page(2 each) start, last, end data page(2 each) ·
 * page times: kind(1) time(4), the _Old ones kind(1) date(6) ·
 * getConfigInfo: start and end config page(2 each) · sendRecordEnd: invalid pages(2).
 */
public class Definitions {

    /* UUIDs */
    public static final UUID MSR_SERVICE_UUID = UUID.fromString("0000fef0-0000-1000-8000-00805f9b34fb");
    public static final UUID MSR_CHAR_WRITE_UUID = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    public static final UUID MSR_CHAR_READ_UUID = UUID.fromString("0000fef2-0000-1000-8000-00805f9b34fb");
    public static final UUID MSR_CHAR_READ_PART_UUID = UUID.fromString("0000fef3-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /* Advertised status flags: bits of the first byte set in scan record byte 31 */
    public static final byte[] MSR_AUTOCONNECT = {0x01};

    public static final byte[] MSR_DEVICE_DEFAULT_PW_BYTE = {'0', '0', '0', '0'};

    /* Files read from a logger */
    public static final FilenameFilter msrFilenameFilter = (dir, name) -> name.toLowerCase().endsWith(".raw");

    /* Commands */
    public static final int[] msrCMDgetRecordState = {0x02};
    public static final int[] msrCMDgetNumChannel = {0x03};
    public static final int[] msrCMDsendCMDOnline = {0x06};
    public static final int[] msrCMDsendCMDStopRecord = {0x08};
    public static final int[] msrCMDgetMemoryInfo = {0x0B};
    public static final int[] msrCMDgetRecordInfo = {0x0C};
    public static final int[] msrCMDgetPageTimeStart = {0x0D, 0};
    public static final int[] msrCMDgetPageTimeStop = {0x0D, 1};
    public static final int[] msrCMDgetPageTimeLast = {0x0D, 2};
    public static final int[] msrCMDgetPageTimeStart_Old = {0x0E, 0};
    public static final int[] msrCMDgetPageTimeStop_Old = {0x0E, 1};
    public static final int[] msrCMDgetPageTimeLast_Old = {0x0E, 2};
    public static final int[] msrCMDgetConfigInfo = {0x0F};
    public static final int[] msrCMDsendRecordEnd = {0x11};
    public static final int[] bleCMDDisconnect = {0xFF};

    public static int[] msrCMDgetType(byte[] password) {
        int[] cmd = new int[password.length + 1];
        cmd[0] = 0x01;
        for (int i = 0; i < password.length; i++) {
            cmd[i + 1] = password[i] & 0xFF;
        }
        return cmd;
    }

    public static int[] getChannelName(int channel) {
        return new int[] {0x04, channel & 0xFF};
    }

    public static int[] getChannelUnit(int channel) {
        return new int[] {0x05, channel & 0xFF};
    }

    public static int[] getChannelValue(int channel) {
        return new int[] {0x07, channel & 0xFF};
    }

    public static int[] msrCMDsendCMDStartRecordTime(long msrTime) {
        return new int[] {0x09, (int) (msrTime & 0xFF), (int) ((msrTime >> 8) & 0xFF),
                (int) ((msrTime >> 16) & 0xFF), (int) ((msrTime >> 24) & 0xFF)};
    }

    /**
     * @param utcOffset offset of the local standard time to UTC in quarter hours, signed
     */
    public static int[] msrCMDsendCMDStartRecordTimeDiff(boolean summerTime, int utcOffset, long msrTime) {
        return new int[] {0x0A, summerTime ? 1 : 0, utcOffset & 0xFF, (int) (msrTime & 0xFF),
                (int) ((msrTime >> 8) & 0xFF), (int) ((msrTime >> 16) & 0xFF), (int) ((msrTime >> 24) & 0xFF)};
    }

    public static int[] getFlashPage(int page, int pageSizeBytes) {
        return new int[] {0x10, page & 0xFF, (page >> 8) & 0xFF, pageSizeBytes & 0xFF, (pageSizeBytes >> 8) & 0xFF};
    }

    private static String getString(int resId) {
        return MSRDroidApplication.getAppContext().getString(resId);
    }

    /**
     * Connection state of a device. The order is relied on: later states are further connected.
     */
    public enum MSRState implements Parcelable {
        STATE_DISCONNECTED(R.string.disconnected),
        STATE_CONNECTING(R.string.connecting),
        STATE_CONNECTED(R.string.connected),
        STATE_CONNECTED_SERVICES(R.string.prepare),
        STATE_CONNECTED_SERVICES_READY(R.string.wait),
        STATE_CONNECTED_SERVICES_READY_GETINFO(R.string.wait),
        STATE_CONNECTED_SERVICES_READY_INFO(R.string.ready);

        private final int text;

        MSRState(int text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return getString(text);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<MSRState> CREATOR = new Creator<MSRState>() {
            public MSRState createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            public MSRState[] newArray(int size) {
                return new MSRState[size];
            }
        };
    }

    /**
     * Record state of a logger, indexed by the state code of its record state reply.
     */
    public enum MSRRecordState {
        INACTIVE(R.string.inactive, Color.RED, R.string.start),
        ACTIVE(R.string.active, Color.rgb(0, 150, 0), R.string.stop),
        WAIT(R.string.wait, Color.rgb(230, 120, 0), R.string.wait),
        UNKNOWN(R.string.unknown, Color.GRAY, R.string.unknown);

        private final int text;
        private final int textColor;
        private final int buttonText;

        MSRRecordState(int text, int textColor, int buttonText) {
            this.text = text;
            this.textColor = textColor;
            this.buttonText = buttonText;
        }

        @Override
        public String toString() {
            return getString(text);
        }

        public int getTextColor() {
            return textColor;
        }

        public String toButtonString() {
            return getString(buttonText);
        }
    }

    /** States of reading record data from a logger */
    public enum MSRRDRState {
        INVALID, READ_DETAILS, READ_RECORD_DATA, READ_CONFIG_INFO, READ_CONFIG_DATA, END_READ,
        SUCCESS, ABORT, ERROR, INTERRUPT
    }

    /** States of an upload to the cloud server */
    public enum MSRRDUState {
        INVALID, OK, NO_NETWORK, CONNECTION_FAILED, CONNECTION_CLOSED, CLIENT_BUSY, INTERNAL_ERROR,
        SERVER_ERROR, COMMAND_ABORTED
    }
}
