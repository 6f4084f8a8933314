package ch.msr.msr_droid.utilities;

import ch.msr.msr_droid.common.Definitions;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Framing, CRC and conversions of the logger protocol (see Definitions), and text helpers.
 * Every convert method takes a whole reply frame [seq, payload..., crc] and reads from byte 1.
 */
public class Utils {

    /** Seconds from 1970-01-01 to 2000-01-01, the start of logger time */
    private static final long MSR_EPOCH_SECONDS = 946684800L;
    /** A time difference of a minute or more is marked with a leading 'a' */
    private static final long TIME_DIFF_ALARM_MS = 60000L;

    public static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[2].getLineNumber();
    }

    /* Framing */

    public static int[] addSequenceNb(int[] cmd, byte sequenceNb) {
        int[] frame = new int[cmd.length + 1];
        frame[0] = sequenceNb & 0xFF;
        System.arraycopy(cmd, 0, frame, 1, cmd.length);
        return frame;
    }

    public static boolean checkSequenceNb(byte[] data, byte sequenceNb) {
        return data != null && data.length > 0 && data[0] == sequenceNb;
    }

    private static byte crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * @return the command bytes followed by their CRC-8
     */
    public static byte[] calcCRC8(int[] cmd) {
        byte[] frame = new byte[cmd.length + 1];
        for (int i = 0; i < cmd.length; i++) {
            frame[i] = (byte) cmd[i];
        }
        frame[cmd.length] = crc8(frame, cmd.length);
        return frame;
    }

    public static boolean checkCRC8(byte[] data) {
        return data != null && data.length > 1 && crc8(data, data.length - 1) == data[data.length - 1];
    }

    /* Byte conversions */

    public static int convertByteArrayToInt(byte[] data, int offset, int length, ByteOrder order) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = order == ByteOrder.LITTLE_ENDIAN ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (data[index] & 0xFF);
        }
        return value;
    }

    public static byte[] convertIntToByteArray(int value, ByteOrder order) {
        return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).order(order).putInt(value).array();
    }

    public static byte[] convertLongToByteArray(long value, ByteOrder order) {
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(order).putLong(value).array();
    }

    public static int convertSerial(byte[] data, int offset) {
        return convertByteArrayToInt(data, offset, 4, ByteOrder.LITTLE_ENDIAN);
    }

    public static void reverseByteArray(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    public static String bytesToHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String bytesToReadableHexString(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static int u16(byte[] data, int offset) {
        return convertByteArrayToInt(data, offset, 2, ByteOrder.LITTLE_ENDIAN);
    }

    private static String ascii(byte[] data) {
        return new String(data, 1, data.length - 2, StandardCharsets.US_ASCII);
    }

    /* Replies */

    /** @return device class, firmware version, interface version */
    public static int[] convertType(byte[] data) {
        return new int[] {u16(data, 1), u16(data, 3), u16(data, 5)};
    }

    /** @return an index into MSRRecordState.values(); unknown codes give the last, UNKNOWN */
    public static int convertRecordState(byte[] data) {
        int last = Definitions.MSRRecordState.values().length - 1;
        return Math.min(data[1] & 0xFF, last);
    }

    /** The logger time of a record state or page time reply, at payload byte 1 */
    public static Calendar convertMSRTime(byte[] data) {
        long seconds = convertByteArrayToInt(data, 2, 4, ByteOrder.LITTLE_ENDIAN) & 0xFFFFFFFFL;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((MSR_EPOCH_SECONDS + seconds) * 1000L);
        return calendar;
    }

    /** The old date format of a page time reply: year-2000, month, day, hour, minute, second */
    public static Calendar convertDate(byte[] data) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2000 + (data[2] & 0xFF), (data[3] & 0xFF) - 1, data[4] & 0xFF, data[5] & 0xFF,
                data[6] & 0xFF, data[7] & 0xFF);
        return calendar;
    }

    public static int convertNumChannel(byte[] data) {
        return data[1] & 0xFF;
    }

    public static String convertChannelName(byte[] data) {
        return ascii(data);
    }

    public static String convertChannelUnit(byte[] data) {
        return ascii(data);
    }

    /** @return the value with its decimals, led by 'a' when the channel is in alarm */
    public static String convertChannelValue(byte[] data) {
        int value = convertByteArrayToInt(data, 2, 4, ByteOrder.LITTLE_ENDIAN);
        String text = BigDecimal.valueOf(value, data[6] & 0xFF).toPlainString();
        return ((data[1] & 0x01) != 0 ? "a" : "") + text;
    }

    /** @return memory type, record type, page count, page size in bytes */
    public static int[] convertTypeAndSize(byte[] data) {
        return new int[] {data[1] & 0xFF, data[2] & 0xFF, u16(data, 3), u16(data, 5)};
    }

    /** @return control, start, last, end real data page, start, last, end data page */
    public static int[] convertDataPages(byte[] data) {
        int[] pages = new int[7];
        pages[0] = data[1] & 0xFF;
        for (int i = 1; i < 7; i++) {
            pages[i] = u16(data, 2 * i);
        }
        return pages;
    }

    /** @return start and end config page */
    public static int[] convertConfigPages(byte[] data) {
        return new int[] {u16(data, 1), u16(data, 3)};
    }

    public static int convertInvalidPages(byte[] data) {
        return u16(data, 1);
    }

    /* Time */

    /** @return the current time in logger time, seconds since 2000-01-01 UTC */
    public static long calcCurrentMSRTime() {
        return System.currentTimeMillis() / 1000L - MSR_EPOCH_SECONDS;
    }

    public static boolean summerTime(Calendar calendar) {
        return calendar.getTimeZone().inDaylightTime(calendar.getTime());
    }

    /** @return offset of the local standard time to UTC in quarter hours */
    public static int calcTimeDifftoUTC() {
        return TimeZone.getDefault().getRawOffset() / (15 * 60 * 1000);
    }

    /**
     * @param utc format in UTC instead of the local time zone
     * @return the formatted date, or "-" without a date
     */
    public static String convertDatetoString(Calendar date, String pattern, boolean utc) {
        if (date == null) return "-";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        return format.format(date.getTime());
    }

    /* Readable text */

    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = {"B", "kB", "MB", "GB", "TB"};
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        if (group == 0) return size + " B";
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
    }

    /** @param duration in milliseconds */
    public static String readableDuration(long duration) {
        long seconds = duration / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * @param timeDiff device minus phone time in milliseconds
     * @return signed difference, led by 'a' when it is a minute or more either way
     */
    public static String readableTimeDiff(long timeDiff) {
        String text = (timeDiff < 0 ? "-" : "+") + readableDuration(Math.abs(timeDiff));
        return Math.abs(timeDiff) >= TIME_DIFF_ALARM_MS ? "a" + text : text;
    }

    /** @return a line telling whether the host answers */
    public static String ping(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return "Ping " + host + " (" + address.getHostAddress() + "): "
                    + (address.isReachable(1000) ? "reachable" : "no answer");
        } catch (IOException e) {
            return "Ping " + host + ": " + e.getMessage();
        }
    }
}
