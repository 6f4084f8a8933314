/*
 * Checks the byte-level helpers in Definitions and Utils without Android: building command frames,
 * adding and checking the CRC-8 and the sequence number, and reading each kind of reply payload
 * into numbers, strings and Calendar times. Replies are built by reply(), which puts the sequence
 * number first and lets Utils.calcCRC8 append the checksum, so every converter sees a frame shaped
 * like a logger's. Multi-byte fields in the expected values are read little-endian, e.g. bytes 44,
 * 1 give 300.
 */
package ch.msr.msr_droid;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.device.MSRChannel;
import ch.msr.msr_droid.utilities.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The framing and conversion rules of Definitions and Utils, on frames built as the logger sends them */
public class ProtocolTest {

    /** A reply frame: sequence number, payload, CRC-8 */
    private static byte[] reply(int seq, int... payload) {
        // The frame is seq followed by the payload; calcCRC8 returns it as bytes with one CRC byte
        // appended, as the ten-byte result for nine inputs below shows.
        int[] frame = new int[payload.length + 1];
        frame[0] = seq;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return Utils.calcCRC8(frame);
    }

    @Test
    public void framingCrcAndSequence() {
        // The nine ASCII digits "123456789" are the usual CRC check input; the CRC lands at index
        // 9, after the data.
        byte[] check = Utils.calcCRC8(new int[] {'1', '2', '3', '4', '5', '6', '7', '8', '9'});
        assertEquals((byte) 0xF4, check[9]);

        // getChannelValue(5) gives command 0x07 and channel 5; the sequence number 3 goes in front
        // and the CRC behind, four bytes in all.
        byte[] frame = Utils.calcCRC8(Utils.addSequenceNb(Definitions.getChannelValue(5), (byte) 3));
        assertEquals(4, frame.length);
        assertEquals(3, frame[0]);
        assertEquals(0x07, frame[1]);
        assertEquals(5, frame[2]);
        assertTrue(Utils.checkCRC8(frame));
        assertTrue(Utils.checkSequenceNb(frame, (byte) 3));
        assertFalse(Utils.checkSequenceNb(frame, (byte) 0));
        // Changing one data byte must break the CRC, and a single byte is too short to hold both
        // data and a CRC.
        frame[2] = 6;
        assertFalse(Utils.checkCRC8(frame));
        assertFalse(Utils.checkCRC8(new byte[] {1}));

        // GetType is 0x01 followed by the four ASCII password bytes.
        assertArrayEquals(new int[] {0x01, '0', '0', '0', '0'}, Definitions.msrCMDgetType("0000".getBytes(StandardCharsets.US_ASCII)));
        // Page 300 is sent low byte first as 44, 1 (44 + 256), then 64 as 64, 0.
        assertArrayEquals(Definitions.getFlashPage(300, 64), new int[] {0x10, 44, 1, 64, 0});
    }

    @Test
    public void convertersReadThePayload() {
        // The six payload bytes read as three little-endian words: 3, 0x42 + 1×256 = 0x0142, and
        // 7.
        assertArrayEquals(new int[] {3, 0x0142, 7}, Utils.convertType(reply(1, 3, 0, 0x42, 1, 7, 0)));
        assertEquals(1, Utils.convertRecordState(reply(1, 1, 0, 0, 0, 0)));
        // A record state byte of 9 is outside the known states and reads as UNKNOWN.
        assertEquals(Definitions.MSRRecordState.UNKNOWN.ordinal(), Utils.convertRecordState(reply(1, 9, 0, 0, 0, 0)));
        assertEquals(3, Utils.convertNumChannel(reply(2, 3)));
        assertEquals("Temp", Utils.convertChannelName(reply(2, 'T', 'e', 'm', 'p')));
        assertEquals("%rH", Utils.convertChannelUnit(reply(2, '%', 'r', 'H')));
        assertArrayEquals(new int[] {1, 2, 128, 64}, Utils.convertTypeAndSize(reply(0, 1, 2, 128, 0, 64, 0)));
        // One single byte, 0x81, is followed by six little-endian words, where 44, 1 gives 300.
        assertArrayEquals(new int[] {0x81, 100, 90, 300, 0, 8, 10},
                Utils.convertDataPages(reply(0, 0x81, 100, 0, 90, 0, 44, 1, 0, 0, 8, 0, 10, 0)));
        assertArrayEquals(new int[] {120, 121}, Utils.convertConfigPages(reply(0, 120, 0, 121, 0)));
        // 2 + 1×256 = 258.
        assertEquals(258, Utils.convertInvalidPages(reply(0, 2, 1)));

        // logger time: seconds since 2000-01-01 UTC, at the same place in record state and page time replies
        Calendar stateTime = Utils.convertMSRTime(reply(1, 0, 0x10, 0x0E, 0, 0));
        // After the first payload byte, 0x10, 0x0E make 0x0E10 = 3600 s, one hour past 2000-01-01;
        // the first byte differs (0 against 2) but is not part of the time, so both give the same
        // instant.
        Calendar pageTime = Utils.convertMSRTime(reply(1, 2, 0x10, 0x0E, 0, 0));
        assertEquals(946684800000L + 3600000L, stateTime.getTimeInMillis());
        assertEquals(stateTime.getTimeInMillis(), pageTime.getTimeInMillis());
        // The older date form has one byte per field after the first, with year byte 24 read as
        // 2024, here the leap day at 13:05:09 UTC.
        Calendar old = Utils.convertDate(reply(1, 0, 24, 2, 29, 13, 5, 9));
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.clear();
        expected.set(2024, Calendar.FEBRUARY, 29, 13, 5, 9);
        assertEquals(expected.getTimeInMillis(), old.getTimeInMillis());
    }

    @Test
    public void channelValueCarriesDecimalsAndAlarmMarker() {
        // After the flag byte, 0x83, 0xFF, 0xFF, 0xFF is the little-endian int -125, and the last
        // byte, 1 decimal, makes -12.5.
        assertEquals("-12.5", Utils.convertChannelValue(reply(1, 0, 0x83, 0xFF, 0xFF, 0xFF, 1)));
        // Flag 1 puts an "a" in front; 0xD2, 0x04 is 1234, which two decimals make 12.34.
        String alarm = Utils.convertChannelValue(reply(1, 1, 0xD2, 0x04, 0, 0, 2));
        assertEquals("a12.34", alarm);

        MSRChannel channel = new MSRChannel(0, "Temp");
        // setValue moves the "a" into the alarm flag, and a later value without it clears the
        // flag.
        channel.setValue(alarm);
        assertTrue(channel.hasAlarm());
        assertEquals("12.34", channel.getValue());
        channel.setValue(Utils.convertChannelValue(reply(1, 0, 7, 0, 0, 0, 0)));
        assertFalse(channel.hasAlarm());
        assertEquals("7", channel.getValue());
    }

    @Test
    public void timeDifferenceIsMarkedFromOneMinute() {
        // Below 60 s the seconds are cut, not rounded; from one minute in either direction the
        // text starts with "a".
        assertEquals("+00:00:59", Utils.readableTimeDiff(59999));
        assertEquals("a+00:01:00", Utils.readableTimeDiff(60000));
        // -3723000 ms is 1 h 2 min 3 s.
        assertEquals("a-01:02:03", Utils.readableTimeDiff(-3723000));
        assertEquals("+00:00:00", Utils.readableTimeDiff(0));
    }

    @Test
    public void readableSizesAndDates() {
        assertEquals("0 B", Utils.readableFileSize(0));
        assertEquals("1023 B", Utils.readableFileSize(1023));
        // 1536 = 1.5 × 1024, so sizes switch to kB at 1024 bytes; 39680 ms shows as 39 s, cut.
        assertEquals("1.5 kB", Utils.readableFileSize(1536));
        assertEquals("00:00:39", Utils.readableDuration(39680));
        // A null date gives "-"; with the last argument true, the 2000-01-01 instant prints as
        // midnight.
        assertEquals("-", Utils.convertDatetoString(null, "dd.MM.yyyy", false));
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(946684800000L);
        assertEquals("2000-01-01_00-00-00", Utils.convertDatetoString(date, "yyyy-MM-dd_HH-mm-ss", true));
    }
}
