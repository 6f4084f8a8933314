/*
 * Stand-in for an MSR data logger, a Bluetooth LE device that can't be had here. It advertises to
 * the app's scan callbacks, accepts GATT connections through Robolectric's Bluetooth shadows and
 * answers the logger protocol (see ch.msr.msr_droid.common.Definitions) from its own state, on a
 * thread of its own. Like a device, it notifies only on the characteristics whose notifications the
 * app has switched on over this connection.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.utilities.Utils;

import static org.robolectric.Shadows.shadowOf;

public class Logger {

    /** Seconds from 1970-01-01 to 2000-01-01, the start of logger time */
    private static final long MSR_EPOCH_SECONDS = 946684800L;
    private static final int PART_PAYLOAD = 19;

    public static class Channel {
        public String name;
        public String unit;
        /** The live reading; the logger takes it over on the online command */
        public volatile int value;
        public int decimals;
        public volatile boolean alarm;
        private int reading;
        private boolean readingAlarm;

        public Channel(String name, String unit, int value, int decimals) {
            this.name = name;
            this.unit = unit;
            this.value = value;
            this.decimals = decimals;
        }
    }

    public final String address;
    public String name;
    public int serial;
    public int version = 0x0105;
    public int bleVersion = 270;
    public boolean autoconnect;
    public String password = "0000";
    public int rssi = -60;
    public int deviceClass = 3, firmware = 142, interfaceVersion = 7;
    /** Record state code: 0 inactive, 1 active, 2 wait */
    public volatile int recordState = 1;
    /** Logger clock minus phone clock in milliseconds */
    public long clockOffsetMs;
    public final List<Channel> channels = new ArrayList<>();
    public int memoryType = 1, recordType = 2, pagesCount = 128, pageSizeBytes = 64;
    /** Record info: bit 0 record data present */
    public int control = 1;
    public int startRealPage = 100, lastRealPage = 90, endRealPage = 100;
    public int startDataPage = 0, lastDataPage = 8, endDataPage = 10;
    public int startConfPage = 120, endConfPage = 121;
    public int invalidPages = 2;
    /** Page times in logger time */
    public long startTime = 800000000L, lastTime = 800050000L, stopTime = 800090000L;
    /** When false the logger stays silent */
    public volatile boolean answering = true;
    /** Sends page parts last to first with the last part twice */
    public boolean scrambleParts;
    /** The start record command last received, without sequence number */
    public volatile int[] lastStartCommand;
    /** When above 0, descriptor writes are answered this much later, from the logger's thread */
    public long descriptorDelayMs;
    /** The status descriptor writes are answered with */
    public int descriptorStatus = BluetoothGatt.GATT_SUCCESS;
    /** A command code the logger leaves unanswered */
    public volatile int unanswered = -1;
    /** The characteristics the app has switched notifications on for, on this connection */
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mRead, mReadPart;

    public Logger(String address, String name, int serial) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        BluetoothDevice device = getDevice();
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return adapter().getRemoteDevice(address);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Hands one advertisement to every scan callback the app has registered */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(getDevice(), rssi, scanRecord());
        }
    }

    public byte[] scanRecord() {
        byte[] record = new byte[32];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF0, (byte) 0xFE, 0x18, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        putLE(record, 18, serial, 4);
        putLE(record, 24, version, 2);
        putLE(record, 26, bleVersion, 2);
        record[31] = autoconnect ? Definitions.MSR_AUTOCONNECT[0] : 0;
        return record;
    }

    /** The content of a flash page, without its CRC */
    public byte[] page(int number) {
        byte[] page = new byte[pageSizeBytes];
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) (number * 31 + i);
        }
        return page;
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /** Drops the link as a logger out of range does */
    public void dropLink() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) return;
        mGatt = null;
        ArrayList<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        synchronized (devices) {
            devices.removeIf(d -> address.equals(((BluetoothDevice) ReflectionHelpers.callInstanceMethod(d, "device")).getAddress()));
        }
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(Definitions.MSR_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Definitions.MSR_CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mRead = notifying(Definitions.MSR_CHAR_READ_UUID);
        mReadPart = notifying(Definitions.MSR_CHAR_READ_PART_UUID);
        service.addCharacteristic(mRead);
        service.addCharacteristic(mReadPart);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mRead);
        shadow.allowCharacteristicNotification(mReadPart);
        shadow.setRssi(rssi);
        notifying.clear();
        mAppCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(mAppCallback));
        mGatt = gatt;
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        mThread.execute(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifying(java.util.UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Definitions.CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Passes the GATT events on to the app and takes the written commands */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A device knows its descriptors by handle: a write lands on this logger's descriptor
            // of the same characteristic
            if (descriptorStatus == BluetoothGatt.GATT_SUCCESS
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            // With no delay set, the app gets onDescriptorWrite at once, on the thread that made
            // the write and before that write returns. A real Android stack delivers the callback
            // later, on a thread of its own.
            if (descriptorDelayMs <= 0) {
                app.onDescriptorWrite(gatt, descriptor, descriptorStatus);
                return;
            }
            mThread.execute(() -> {
                try {
                    Thread.sleep(descriptorDelayMs);
                } catch (InterruptedException e) {
                    return;
                }
                app.onDescriptorWrite(gatt, descriptor, descriptorStatus);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            final byte[] frame = characteristic.getValue().clone();
            mThread.execute(() -> receive(gatt, frame));
        }
    }

    /**
     * Each frame is handled on this logger's single thread, so replies go out one at a time in the
     * order the commands were written.
     */
    private void receive(BluetoothGatt gatt, byte[] frame) {
        if (gatt != mGatt || !Utils.checkCRC8(frame)) return;
        if (frame.length == 2 && (frame[0] & 0xFF) == Definitions.bleCMDDisconnect[0]) {
            dropLink();
            return;
        }
        if (!answering || frame.length < 3 || (frame[1] & 0xFF) == unanswered) return;
        int[] cmd = new int[frame.length - 2];
        for (int i = 0; i < cmd.length; i++) cmd[i] = frame[i + 1] & 0xFF;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(frame[0]);
        switch (cmd[0]) {
            case 0x01:
                byte[] given = new byte[cmd.length - 1];
                for (int i = 0; i < given.length; i++) given[i] = (byte) cmd[i + 1];
                if (!Arrays.equals(given, password.getBytes(Charset.forName("Cp1252")))) return;
                write(reply, deviceClass, 2);
                write(reply, firmware, 2);
                write(reply, interfaceVersion, 2);
                break;
            case 0x02:
                reply.write(recordState);
                write(reply, now(), 4);
                break;
            case 0x03:
                reply.write(channels.size());
                break;
            case 0x04:
            case 0x05:
                if (cmd[1] >= channels.size()) return;
                Channel named = channels.get(cmd[1]);
                reply.writeBytes((cmd[0] == 0x04 ? named.name : named.unit).getBytes(Charset.forName("US-ASCII")));
                break;
            case 0x06:
                for (Channel channel : channels) {
                    channel.reading = channel.value;
                    channel.readingAlarm = channel.alarm;
                }
                reply.write(0);
                break;
            case 0x07:
                if (cmd[1] >= channels.size()) return;
                Channel channel = channels.get(cmd[1]);
                reply.write(channel.readingAlarm ? 1 : 0);
                write(reply, channel.reading, 4);
                reply.write(channel.decimals);
                break;
            case 0x08:
                recordState = 0;
                reply.write(0);
                break;
            case 0x09:
            case 0x0A:
                lastStartCommand = cmd;
                int at = cmd[0] == 0x09 ? 1 : 3;
                long time = cmd[at] | cmd[at + 1] << 8 | cmd[at + 2] << 16 | (long) cmd[at + 3] << 24;
                clockOffsetMs = (time + MSR_EPOCH_SECONDS) * 1000L - System.currentTimeMillis();
                recordState = 1;
                reply.write(0);
                break;
            case 0x0B:
                reply.write(memoryType);
                reply.write(recordType);
                write(reply, pagesCount, 2);
                write(reply, pageSizeBytes, 2);
                break;
            case 0x0C:
                reply.write(control);
                for (int page : new int[] {startRealPage, lastRealPage, endRealPage, startDataPage, lastDataPage, endDataPage}) {
                    write(reply, page, 2);
                }
                break;
            case 0x0D:
            case 0x0E:
                reply.write(cmd[1]);
                long pageTime = cmd[1] == 0 ? startTime : cmd[1] == 1 ? stopTime : lastTime;
                if (cmd[0] == 0x0D) {
                    write(reply, pageTime, 4);
                } else {
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    date.setTimeInMillis((pageTime + MSR_EPOCH_SECONDS) * 1000L);
                    reply.write(date.get(Calendar.YEAR) - 2000);
                    reply.write(date.get(Calendar.MONTH) + 1);
                    reply.write(date.get(Calendar.DAY_OF_MONTH));
                    reply.write(date.get(Calendar.HOUR_OF_DAY));
                    reply.write(date.get(Calendar.MINUTE));
                    reply.write(date.get(Calendar.SECOND));
                }
                break;
            case 0x0F:
                write(reply, startConfPage, 2);
                write(reply, endConfPage, 2);
                break;
            case 0x10:
                sendPage(gatt, cmd[1] | cmd[2] << 8, cmd[3] | cmd[4] << 8);
                return;
            case 0x11:
                write(reply, invalidPages, 2);
                break;
            default:
                return;
        }
        notify(gatt, mRead, withCrc(reply.toByteArray()));
    }

    private void sendPage(BluetoothGatt gatt, int number, int size) {
        if (size != pageSizeBytes || number >= pagesCount) return;
        byte[] data = withCrc(page(number));
        List<byte[]> parts = new ArrayList<>();
        for (int offset = 0, part = 0; offset < data.length; offset += PART_PAYLOAD, part++) {
            byte[] chunk = new byte[Math.min(PART_PAYLOAD, data.length - offset) + 1];
            chunk[0] = (byte) part;
            System.arraycopy(data, offset, chunk, 1, chunk.length - 1);
            parts.add(chunk);
        }
        if (scrambleParts) {
            java.util.Collections.reverse(parts);
            parts.add(1, parts.get(0));
        }
        for (byte[] part : parts) notify(gatt, mReadPart, part);
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != mGatt || !notifying.contains(characteristic.getUuid())) return;
        characteristic.setValue(value);
        mAppCallback.onCharacteristicChanged(gatt, characteristic);
    }

    private long now() {
        return (System.currentTimeMillis() + clockOffsetMs) / 1000L - MSR_EPOCH_SECONDS;
    }

    private static byte[] withCrc(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) values[i] = data[i] & 0xFF;
        return Utils.calcCRC8(values);
    }

    private static void write(ByteArrayOutputStream out, long value, int length) {
        for (int i = 0; i < length; i++) out.write((int) (value >> (8 * i)));
    }

    private static void putLE(byte[] target, int offset, int value, int length) {
        for (int i = 0; i < length; i++) target[offset + i] = (byte) (value >> (8 * i));
    }
}
