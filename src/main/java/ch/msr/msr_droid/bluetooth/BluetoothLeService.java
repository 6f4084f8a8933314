/*
 * Runs a bound Android service that opens Bluetooth LE GATT connections to MSR devices, sends them
 * commands one at a time and reports every result as a broadcast intent keyed by device address.
 * connect() opens GATT, onConnectionStateChange starts service discovery, and onServicesDiscovered
 * enables notifications on the read characteristics one after another, each onDescriptorWrite
 * triggering the next. sendCMD puts commands on a queue that a single SendTask drains; it waits
 * while mRequestPending is set, then writes the command with a sequence number and a timeout.
 * Replies come back through onCharacteristicChanged, either as one packet or as numbered parts
 * that are joined into one page. Errors, failed writes and expired timeouts all reset the device,
 * broadcast ACTION_MSR_DISCONNECTED and close its GATT; onBind must run before sendCMD because it
 * creates the queue and the executor.
 */
package ch.msr.msr_droid.bluetooth;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ch.msr.msr_droid.MSRDroidApplication;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.device.MSRPartByteArray;
import ch.msr.msr_droid.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A single instance serves every known device. Per-device state (GATT handle, timeout task,
 * sequence number, part buffer) lives on MSRDevice in the application's device list, while the
 * pending flag, the send queue and the worker are shared.
 */
public class BluetoothLeService extends Service {

	// Broadcast intent identifiers
	public final static String ACTION_MSR_CONNECTED = "ch.msr.msr_droid.ACTION_MSR_CONNECTED";
	public final static String ACTION_MSR_DISCONNECTED = "ch.msr.msr_droid.ACTION_MSR_DISCONNECTED";
	public final static String ACTION_MSR_CONNECTING = "ch.msr.msr_droid.ACTION_MSR_CONNECTING";
	public final static String ACTION_MSR_SERVICES_DISCOVERED = "ch.msr.msr_droid.ACTION_MSR_SERVICES_DISCOVERED";
	public final static String ACTION_MSR_DATA_AVAILABLE = "ch.msr.msr_droid.ACTION_MSR_DATA_AVAILABLE";
	public final static String ACTION_RSSI_DATA_AVAILABLE = "ch.msr.msr_droid.ACTION_RSSI_DATA_AVAILABLE";

	/**
	 * Extra key for the device address, put in every broadcast and in each Bundle queued by
	 * sendCMD.
	 */
	public final static String DEVICE_ADDRESS_MSR = "ch.msr.msr_droid.DEVICE_ADDRESS_MSR";
	/**
	 * Used for two things: the int[] command in queued Bundles, and in data broadcasts the command
	 * last sent to that device, so a receiver can tell which request a reply answers.
	 */
	public final static String CMD_MSR = "ch.msr.msr_droid.CMD_MSR";

	public final static String DATA_MSR = "ch.msr.msr_droid.DATA_MSR";
	/**
	 * True when the payload is missing or empty, or when Utils.checkCRC8 rejects it.
	 */
	public final static String DATA_MSR_ERROR = "ch.msr.msr_droid.DATA_MSR_ERROR";
	public final static String DATA_RSSI = "ch.msr.msr_droid.DATA_RSSI";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Source of the device list used to map a GATT address to its MSRDevice in every callback and
	 * in the send task.
	 */
	public MSRDroidApplication app = (MSRDroidApplication) MSRDroidApplication.getAppContext();
	private static final String TAG = "BluetoothLeService";
	/**
	 * Status value given its own branch in onConnectionStateChange and onDescriptorWrite; both
	 * branches end in the same reset, broadcast and close as the generic error.
	 */
	private static final int GATT_ERROR = 133;

	/**
	 * One flag for all devices: set when a command is written or a notification enable begins,
	 * cleared on a reply, an error, a disconnect or a timeout. It is read by SendTask's polling
	 * loop and written from GATT callback threads, timeout threads and the worker, hence volatile.
	 */
	private volatile boolean mRequestPending;
	/**
	 * Created in onBind and shut down in onUnbind; it runs the SendTask.
	 */
	private ExecutorService mScheduler;

	/**
	 * Null means no worker is running; sendCMD submits one on first use and onUnbind sets it back
	 * to null.
	 */
	private Future<?> mSendTask;

	/**
	 * Replaced by a new empty queue on every onBind, so commands queued before a rebind are
	 * dropped with the old queue.
	 */
	private BlockingQueue<Bundle> mSendQueue;
	// One stack per device address, so that overlapping setups of two devices keep apart
	private final Map<String, Stack<BluetoothGattCharacteristic>> mNotifyChar = new ConcurrentHashMap<>();

	/**
	 * The same callback object is passed to connectGatt for every device, so each method finds its
	 * MSRDevice again from gatt's address.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// Null for an address not in the device list; that case only broadcasts a disconnect
			// and closes the raw gatt.
			MSRDevice device = app.mMSRDeviceList.getDevice(gatt.getDevice()
					.getAddress());

			Log.i(TAG + ":" + Utils.getLineNumber(), "Connection State Changed: " + status + " " + newState);

			if (device != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {

						// Acts only while the device's state comes before STATE_CONNECTED in the
						// enum order, so a repeated connected callback does not start a second
						// discovery.
						if (device.getConnectionState().ordinal() < MSRState.STATE_CONNECTED.ordinal()) {
							// Cancels the 6 s connect timeout started in connect().
							stopTimeout(device);

							broadcastUpdate(ACTION_MSR_CONNECTED,
									gatt.getDevice().getAddress());

							Log.i(TAG + ":" + Utils.getLineNumber(), "Connected to GATT server.");
							// The result is only logged; success is reported in
							// onServicesDiscovered, which stops the timeout started next.
							boolean startServiceDiscovery = gatt.discoverServices();
							Log.i(TAG + ":" + Utils.getLineNumber(), 
									"Attempting to start service discovery:" + startServiceDiscovery);
							// If discovery never reports back, MSRTimeoutTask resets and
							// disconnects the device after 6000 ms.
							startTimeout(device, 6000L);
						}

					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						Log.i(TAG + ":" + Utils.getLineNumber(), "Disconnected from GATT server.");
						// Cleared so that SendTask does not keep waiting on a request that will
						// never be answered.
						mRequestPending = false;
						device.reset();

						broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
						// Closing through msrGatt also sets its gatt field to null, which makes
						// later write, sendCMD and readRSSI calls return false early.
						close(device.msrGatt);
					}
				} else if (status == GATT_ERROR) {
					Log.e(TAG + ":" + Utils.getLineNumber(), "GATT error (133)!");
					Log.i(TAG + ":" + Utils.getLineNumber(), "Disconnected from GATT server.");
					mRequestPending = false;
					device.reset();

					broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
					close(device.msrGatt);
				} else {
					Log.i(TAG + ":" + Utils.getLineNumber(), "Disconnected from GATT server.");
					mRequestPending = false;
					device.reset();

					broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
					close(device.msrGatt);
				}
			} else {
				// With no MSRDevice there is nothing to reset, so the gatt from the callback is
				// closed directly.
				Log.w(TAG+ ":" + Utils.getLineNumber(), "Unknown Disconnected from GATT server.");
				broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
				gatt.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			MSRDevice device = app.mMSRDeviceList.getDevice(gatt.getDevice()
					.getAddress());
			Log.i(TAG + ":" + Utils.getLineNumber(), "onServicesDiscovered: " + status);

			if (device != null) {
				Log.i(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + ": onServicesDiscovered: "
						+ status + " RequestPending:" + mRequestPending);
				// Cancels the 6 s discovery timeout started in onConnectionStateChange.
				stopTimeout(device);

				if (status == BluetoothGatt.GATT_SUCCESS) {

					// Services are read from device.msrGatt, the handle stored by connect(), not
					// from the gatt argument.
					List<BluetoothGattService> gattServices = getSupportedGattServices(device.msrGatt);
					if (gattServices != null) {

						for (BluetoothGattService gattService : gattServices) {
							UUID serviceUUID = gattService.getUuid();
							Log.i(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " CharacteristicList: "
									+ gattService.getCharacteristics());

							if (serviceUUID.equals(Definitions.MSR_SERVICE_UUID)) {

								// A fresh stack replaces any earlier one for this address, so a
								// second discovery does not mix in old characteristics.
								Stack<BluetoothGattCharacteristic> notifyChar = new Stack<>();
								mNotifyChar.put(gatt.getDevice().getAddress(), notifyChar);
								// Find all READ Notification Characteristics
								for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
									UUID charUuid = chara.getUuid();

									Log.d(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + ": UUID: " + charUuid.toString()
											+ " Properties: " + chara.getProperties() + " Permissions: "
											+ chara.getPermissions());

									// Both the single-packet read characteristic and the
									// multi-part read characteristic get notifications.
									if (charUuid.equals(Definitions.MSR_CHAR_READ_UUID) ||
											charUuid.equals(Definitions.MSR_CHAR_READ_PART_UUID)) {
										notifyChar.push(chara);
									}
								}

								if (!notifyChar.empty()) {
									// Only the first characteristic is enabled here. Android's
									// GATT client handles one outstanding operation at a time, so
									// each further one is popped in onDescriptorWrite after the
									// previous descriptor write completes.
									enableNotifications(device, notifyChar.pop());
								}
							}

						}
					} else {
						Log.w(TAG + ":" + Utils.getLineNumber(), "onServicesDiscovered service = null!");
					}
					// Sent whenever discovery succeeds, whether or not the MSR service was found,
					// and while notification enables may still be in progress.
					broadcastUpdate(ACTION_MSR_SERVICES_DISCOVERED, gatt.getDevice().getAddress());

				} else {
					Log.e(TAG + ":" + Utils.getLineNumber(), "onServicesDiscovered received Error status: " + status);
					// Failed discovery is handled like a disconnect: reset, broadcast, close.
					device.reset();
					broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
					close(device.msrGatt);
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only logs the descriptor value and status; no state changes here.
			Log.e(TAG + ":" + Utils.getLineNumber(), app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress())
					.getSerialString() + " onDescriptorRead: " + Utils.bytesToReadableHexString(descriptor.getValue())
					+ " Status: " + status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			MSRDevice device = app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress());
			// Stops the 6 s timeout started by enableNotifications before the status is checked;
			// stopTimeout ignores a null device.
			stopTimeout(device);

			Log.i(TAG + ":" + Utils.getLineNumber(), "onDescriptorWrite: " + descriptor.getUuid());

			// Got notifications enabled
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (device != null) {
					Log.i(TAG + ":" + Utils.getLineNumber(),
							device.getSerialString() + " onDescriptorWrite: " + descriptor.getUuid());
				}
				// Search Stack for all Notifications
				if (descriptor.getUuid().equals(Definitions.CONFIG_DESCRIPTOR_UUID)) {
					// Cleared between enables; enableNotifications sets it again if another
					// characteristic is left on the stack, so SendTask can only write once the
					// stack is empty.
					mRequestPending = false;
					// The stack stored for this address by onServicesDiscovered.
					Stack<BluetoothGattCharacteristic> notifyChar = mNotifyChar.get(gatt.getDevice().getAddress());
					if (!notifyChar.empty()) {
						enableNotifications(device, notifyChar.pop());
					}
				}
				// Error 133 --> Disconnect the device
			} else if (status == GATT_ERROR) {
				if (device != null) {
					Log.e(TAG + ":" + Utils.getLineNumber(),
							device.getSerialString() + " onDescriptorWrite GATT error (133)!");
					Log.i(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " Disconnected from GATT server.");
				}
				// A failed enable leaves the device unable to report data, so it is disconnected
				// just like a connection error.
				mRequestPending = false;
				if (device != null) {
					device.reset();

					broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
					close(device.msrGatt);
				}
				// Error Enabling Notifications (generic error): the device can't answer, so it is disconnected as well
			} else {
				if (device != null) {
					Log.e(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " onDescriptorWrite Error: " + status);
				}
				mRequestPending = false;
				if (device != null) {
					device.reset();
					broadcastUpdate(ACTION_MSR_DISCONNECTED, gatt.getDevice().getAddress());
					close(device.msrGatt);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only logs; the device's answer to a command arrives as a notification in
			// onCharacteristicChanged, not here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG + ":" + Utils.getLineNumber(), "onCharacteristicWrite value:"
						+ Utils.bytesToReadableHexString(characteristic.getValue()));

			} else {
				Log.e(TAG + ":" + Utils.getLineNumber(), "onCharacteristicWrite error: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				Log.i(TAG + ":" + Utils.getLineNumber(), "onCharacteristicRead value:"
						+ Utils.bytesToReadableHexString(characteristic.getValue()));

				// Passed on unchanged; the three-argument broadcastUpdate adds the CRC error flag.
				broadcastUpdate(ACTION_MSR_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic.getValue());
			} else {
				Log.e(TAG + ":" + Utils.getLineNumber(), "onCharacteristicRead Error status:" + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			Log.i(TAG + ":" + Utils.getLineNumber(), "onCharacteristicChanged uuid:" + characteristic.getUuid().toString()
					+ " Value: " + Utils.bytesToReadableHexString(characteristic.getValue()));

			// Once a device's timeout has fired, late notifications are ignored; its timeout flag
			// stays true until the next startTimeout.
			if (!app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress()).timeout) {
				// Cancels the 3 s command timeout started by SendTask.consume.
				stopTimeout(app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress()));

				if (characteristic.getUuid().equals(Definitions.MSR_CHAR_READ_UUID)) {
					// Sequence Number check.. Data wrong if sequence number does not match
					if (Utils.checkSequenceNb(
							characteristic.getValue(),
							app.mMSRDeviceList.getDevice(gatt.getDevice()
									.getAddress()).getSequenceNb())) {

						broadcastUpdate(ACTION_MSR_DATA_AVAILABLE, gatt.getDevice().getAddress(),
								characteristic.getValue());
					} else {
						broadcastUpdate(ACTION_MSR_DATA_AVAILABLE, gatt.getDevice().getAddress(), null);
					}
				} else if (characteristic.getUuid().equals(Definitions.MSR_CHAR_READ_PART_UUID)) {

					MSRDevice device = app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress());
					// A null partList means this is the first part of a new page; the byte count
					// still missing starts at the page size from the device's record info.
					if (device.partList == null) {
						device.partList = new ArrayList<>();
						device.partMissingSize = app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress()).getRecordInfo().getPageSizeBytes();
					}

					// First byte is the part number, the rest is payload
					byte[] chunk = characteristic.getValue();
					if (chunk != null && chunk.length > 0) {
						MSRPartByteArray byteArray = new MSRPartByteArray();
						byteArray.partNumber = chunk[0] & 0xFF;
						byteArray.value = Arrays.copyOfRange(chunk, 1, chunk.length);

						// A part equal to one already stored, as decided by
						// MSRPartByteArray.equals, replaces it and adjusts the missing count by
						// the length difference. Example: a stored 18-byte payload replaced by 16
						// bytes gives sizeChange 2, so 2 more bytes are missing again.
						int indexOf = device.partList.indexOf(byteArray);
						if (indexOf == -1) {
							device.partMissingSize = device.partMissingSize - byteArray.value.length;
							device.partList.add(byteArray);
						} else {
							int sizeChange = device.partList.get(indexOf).value.length - byteArray.value.length;
							device.partMissingSize = device.partMissingSize + sizeChange;
							device.partList.set(indexOf, byteArray);
						}

						// The page counts as complete once no bytes are missing; the count can go
						// below zero if more bytes arrive than the page size.
						if (device.partMissingSize <= 0) {
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							// Parts are joined in MSRPartByteArray's natural order, not in the
							// order they arrived.
							Collections.sort(device.partList);
							try {
								for (MSRPartByteArray array : device.partList) {
									// OutputStream.write(byte[]) declares IOException, which is
									// why the catch exists; on failure an error broadcast with
									// null data is sent.
									outputStream.write(array.value);
								}
								broadcastUpdate(ACTION_MSR_DATA_AVAILABLE, gatt.getDevice().getAddress(), outputStream.toByteArray());
							} catch (IOException e) {
								e.printStackTrace();
								broadcastUpdate(ACTION_MSR_DATA_AVAILABLE, gatt.getDevice().getAddress(), null);
							}
							//Cleanup
							device.partList.clear();
							device.partList = null;
							device.partMissingSize = 0;
						}
					} else {
						// An empty chunk changes nothing in the part buffer, but the pending flag
						// below is still cleared.
						Log.w(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " Empty part received");
					}

				}
				// Runs for every notification that arrives before a timeout, including a part that
				// does not yet complete the page, and lets SendTask send its next command.
				mRequestPending = false;
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// On success the RSSI value is broadcast under DATA_RSSI; on failure only a log entry
			// is written.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG + ":" + Utils.getLineNumber(), app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress())
						.getSerialString() + " RSSI: " + rssi);

				// Broadcast GATT Update
				broadcastUpdate(ACTION_RSSI_DATA_AVAILABLE,
						gatt.getDevice().getAddress(), rssi);

			} else {
				Log.e(TAG + ":" + Utils.getLineNumber(),
						app.mMSRDeviceList.getDevice(gatt.getDevice().getAddress())
								.getSerialString() + " onReadRemoteRssi Error status: " + status);
			}
		}

		// Sets the pending flag so SendTask holds its commands and starts a 6 s timeout. It then
		// turns notifications on locally and writes the configuration descriptor on the device;
		// completion arrives in onDescriptorWrite.
		private void enableNotifications(MSRDevice device, BluetoothGattCharacteristic characteristic) {
			mRequestPending = true;
			startTimeout(device, 6000L);
			setCharacteristicNotification(device.msrGatt, characteristic, true);
			enableRemoteCharacteristicNotification(device.msrGatt, characteristic);
		}
	};

	/**
	 * Broadcast update.
	 *
	 * @param action
	 *            The action
	 */
	private synchronized void broadcastUpdate(String action, String deviceAddress) {
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS_MSR, deviceAddress);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast update with RSSI.
	 *
	 * @param action
	 *            The action
	 * @param rssi
	 *            The rssi
	 */
	private synchronized void broadcastUpdate(String action, String deviceAddress, int rssi) {
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS_MSR, deviceAddress);
		intent.putExtra(DATA_RSSI, rssi);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast update with Byte Array.
	 *
	 * @param action
	 *            The action
	 * @param msrData
	 *            The byte Array
	 */
	private synchronized void broadcastUpdate(String action, String deviceAddress, byte[] msrData) {
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS_MSR, deviceAddress);
		// The device must be in the list, since its last sent command (set in consume) is added to
		// every data broadcast.
		intent.putExtra(CMD_MSR, app.mMSRDeviceList.getDevice(deviceAddress).getCmdSent());

		// Error rule: empty or null data is always an error; otherwise the flag is the negation of
		// Utils.checkCRC8 over the whole payload.
		if (msrData != null && msrData.length > 0) {
			Log.d(TAG + ":" + Utils.getLineNumber(), "Data " + Utils.bytesToReadableHexString(msrData));
			intent.putExtra(DATA_MSR, msrData);
			intent.putExtra(DATA_MSR_ERROR, !Utils.checkCRC8(msrData));
		} else {
			intent.putExtra(DATA_MSR_ERROR, true);
		}

		sendBroadcast(intent);
	}

	/**
	 * Class to handle the binder of this service
	 */
	public class BluetoothLeServiceBinder extends Binder {
		/**
		 * Gives bound clients direct access to this service's public methods.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new BluetoothLeServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG + ":" + Utils.getLineNumber(), "onBind");
		// Each bind creates a fresh queue and thread pool; sendCMD relies on both, so it can only
		// be used after the service is bound.
		mSendQueue = new LinkedBlockingQueue<>();
		mScheduler = Executors.newCachedThreadPool();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// shutdownNow interrupts the send task waiting on its queue; a later bind starts a new one.
		if (mScheduler != null) {
			mScheduler.shutdownNow();
		}
		mSendTask = null;

		return super.onUnbind(intent);
	}

	/**
	 * Initializes the {@link #mBluetoothManager} and the
	 * {@link #mBluetoothAdapter}.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			// The manager is cached after the first successful lookup.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG + ":" + Utils.getLineNumber(), "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is fetched again on every call, even when the manager was already cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG + ":" + Utils.getLineNumber(), "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public synchronized boolean connect(MSRGatt msrGatt, final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "Device not found. Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		msrGatt.gatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG + ":" + Utils.getLineNumber(), "Trying to create a new connection for " +
				app.mMSRDeviceList.getDevice(device.getAddress()).getSerialString() + ".");

		broadcastUpdate(ACTION_MSR_CONNECTING, address);
		// If nothing connects within 6000 ms, MSRTimeoutTask resets the device; startTimeout does
		// nothing if the address is not in the device list.
		startTimeout(app.mMSRDeviceList.getDevice(device.getAddress()), 6000L);
		return true;
	}

	/**
	 * Disconnects an existing connection by sending the disconnect command to
	 * the device. The disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public synchronized void disconnect(MSRGatt gatt) {
		if (mBluetoothAdapter == null || gatt == null || gatt.gatt == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized");
			return;
		}

		// The disconnect command is written directly rather than through the queue, and the flag
		// makes SendTask hold queued commands until a callback or timeout clears it.
		mRequestPending = true;
		Log.i(TAG + ":" + Utils.getLineNumber(), "Disconnect the device" + gatt.gatt.toString());
		// The actual link loss is reported later through onConnectionStateChange; the log line
		// below only marks that the command was sent.
		write(gatt, Definitions.bleCMDDisconnect);

		Log.i(TAG + ":" + Utils.getLineNumber(), "Disconnected from GATT server.");
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public synchronized void close(MSRGatt msrGatt) {
		// A second close on the same MSRGatt returns here, because the first one set gatt to null.
		if (msrGatt.gatt == null) {
			return;
		}

		msrGatt.gatt.close();
		msrGatt.gatt = null;
	}

	/**
	 * Write to characteristic.
	 *
	 * This method writes the given command to the
	 * BluetoothGattCharacteristic MSR_CHAR_WRITE_UUID
	 *
	 * @param cmd
	 *            Command to write.
	 */
	private synchronized boolean write(MSRGatt msrGatt, int cmd[]) {
		if (mBluetoothAdapter == null || msrGatt.gatt == null || cmd == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized");
			return false;
		}

		// A device no longer in the manager's connected GATT list is reset, broadcast as
		// disconnected and closed instead of being written to.
		if (!mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(msrGatt.gatt.getDevice())) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "Device already disconnected!");

			MSRDevice device = app.mMSRDeviceList.getDevice(msrGatt.gatt.getDevice().getAddress());
			mRequestPending = false;
			if (device != null) {
				device.reset();

				broadcastUpdate(ACTION_MSR_DISCONNECTED, msrGatt.gatt.getDevice().getAddress());
			}
			close(msrGatt);
			return false;
		}

		boolean writeStatus = false;
		BluetoothGattService service = msrGatt.gatt.getService(Definitions.MSR_SERVICE_UUID);
		if (service != null) {
			BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(Definitions.MSR_CHAR_WRITE_UUID);

			if (gattCharacteristic != null) {
				// The value written is the byte array Utils.calcCRC8 builds from cmd; incoming
				// replies are checked with Utils.checkCRC8 in broadcastUpdate.
				gattCharacteristic.setValue(Utils.calcCRC8(cmd));
				// A default write expects a response from the device, which is reported in
				// onCharacteristicWrite.
				gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				writeStatus = msrGatt.gatt.writeCharacteristic(gattCharacteristic);
				List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();

				Log.i(TAG + ":" + Utils.getLineNumber(), app.mMSRDeviceList.getDevice(msrGatt.gatt.getDevice().getAddress()).
						getSerialString() + " Write "
						+ Utils.bytesToReadableHexString(gattCharacteristic.getValue())
						+ " to characteristic, status: " + writeStatus + " descriptors: "
						+ Arrays.toString(descriptors.toArray()) + " permissions: "
						+ gattCharacteristic.getPermissions() + " properties "
						+ gattCharacteristic.getProperties());
			} else {
				Log.w(TAG + ":" + Utils.getLineNumber(), app.mMSRDeviceList.getDevice(msrGatt.gatt.getDevice().getAddress())
						.getSerialString() + ": Characteristic is null!");
			}
		} else {
			Log.w(TAG + ":" + Utils.getLineNumber(), app.mMSRDeviceList.getDevice(msrGatt.gatt.getDevice().getAddress())
					.getSerialString() + ": Service: is null!");
		}
		// False when the MSR service or the write characteristic is missing, or when
		// writeCharacteristic refuses the request.
		return writeStatus;
	}

	/**
	 * Read Remote RSSI.
	 */
	public synchronized boolean readRSSI(MSRGatt msrGatt) {
		if (mBluetoothAdapter == null || msrGatt.gatt == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized");
			return false;
		}
		// Only starts the read; the value arrives in onReadRemoteRssi.
		boolean status = msrGatt.gatt.readRemoteRssi();
		Log.i(TAG + ":" + Utils.getLineNumber(), "Read RSSI status: " + status);
		return status;
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	private synchronized boolean setCharacteristicNotification(MSRGatt msrGatt, BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (mBluetoothAdapter == null || msrGatt.gatt == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized");
			return false;
		}

		// Enable notification on Android device
		Log.i(TAG + ":" + Utils.getLineNumber(), "Enable notifications for characteristic "
				+ characteristic.getUuid().toString());
		// This affects only the local stack; the device also needs the descriptor write done in
		// enableRemoteCharacteristicNotification.
		return msrGatt.gatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Enable notifications from Peripheral
	 */
	private synchronized boolean enableRemoteCharacteristicNotification(MSRGatt msrGatt, BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || msrGatt.gatt == null) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "BluetoothAdapter not initialized");
			return false;
		}

		// Enable notification on Remote Device
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Definitions.CONFIG_DESCRIPTOR_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The outcome is reported in onDescriptorWrite, which continues with the next
		// characteristic on the stack.
		return msrGatt.gatt.writeDescriptor(descriptor);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public synchronized List<BluetoothGattService> getSupportedGattServices(MSRGatt msrGatt) {
		if (msrGatt.gatt == null) {
			return null;
		}

		return msrGatt.gatt.getServices();
	}

	/**
	 * Deletes all in the Send Queue pending messages
	 */
	public synchronized void emptySendQueue() {
		// Removes only commands still waiting; a command SendTask has already taken goes on.
		mSendQueue.clear();
	}

	/**
	 * Adds a command to the send queue. A Send Task is created if not already
	 * created.
	 *
	 * @param cmd
	 *            Command to write
	 * @return True if the command was properly added to the queue
	 */
	public synchronized boolean sendCMD(MSRGatt msrGatt, int cmd[]) {
		// A plain command always marks the device active and is always queued if the link is up.
		return sendCMD(msrGatt, cmd, false);
	}
	/**
	 * Adds a command to the send queue. A Send Task is created if not already
	 * created.
	 *
	 * @param cmd
	 *            Command to write
	 * @param checkActive
	 *            Check Link active (don't block any Getter because of regular check)
	 * @return True if the command was properly added to the queue
	 */
	public synchronized boolean sendCMD(MSRGatt msrGatt, int cmd[], boolean checkActive) {
		boolean send = false;
		if (mBluetoothAdapter == null || msrGatt.gatt == null || cmd == null) {
			return false;
		}

		// Looked up before the connection check because both the disconnect path and the active
		// flag below need it.
		MSRDevice device = app.mMSRDeviceList.getDevice(msrGatt.gatt.getDevice().getAddress());

		if (!mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(msrGatt.gatt.getDevice())) {
			Log.w(TAG + ":" + Utils.getLineNumber(), "Device already disconnected!");
			mRequestPending = false;

			// The disconnected broadcast is skipped when the device is already marked
			// disconnected, so repeated calls do not broadcast again.
			if (device.getConnectionState() != MSRState.STATE_DISCONNECTED) {
				device.reset();
				broadcastUpdate(ACTION_MSR_DISCONNECTED, msrGatt.gatt.getDevice().getAddress());
			}
			close(msrGatt);
			return false;
		}

		// Active-check rule: a normal command sets active to true. A checkActive call that finds
		// active true only clears it and returns true without queuing; one that finds it false
		// queues the command. Example: sendCMD(cmd) sets active; the next check is skipped and
		// clears it; the check after that is sent.
		if (checkActive) {
			if (device.active) {
				device.active = false;
				Log.w(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " is active!");
				return true;
			} else {
				send = true;
			}
		} else {
			device.active = true;
			send = true;
		}

		if (send) {
			Bundle data = new Bundle();
			data.putString(DEVICE_ADDRESS_MSR, msrGatt.gatt.getDevice().getAddress());
			data.putIntArray(CMD_MSR, cmd);

			try {
				// Create Task if not existing
				if (mSendTask == null) {
					// Submitted lazily on the executor from onBind; after onUnbind has set it to
					// null, the next call submits a new worker.
					mSendTask = mScheduler.submit(new SendTask(mSendQueue));
				}
				// The queue is an unbounded LinkedBlockingQueue, so put does not wait for free
				// space.
				mSendQueue.put(data);
				Log.d(TAG + ":" + Utils.getLineNumber(), "Put to sendQueue");
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reached only if put was interrupted.
		return false;
	}

	/**
	 * Starts a timer for the given time. If the timeout is triggered, the
	 * #timeout variable is set to true.
	 *
	 * @param device
	 *            Destination Device
	 * @param timeout
	 *            Timeout in ms
	 *
	 */
	private synchronized void startTimeout(MSRDevice device, long timeout) {
		// Each device gets its own single-thread scheduler on first use. Every start increments
		// the device's timeout number, so an older task that still runs finds a different number
		// and does nothing. Example: timeout #4 is replaced by #5; if #4 still fires, it sees 5
		// and returns.
		if (device != null) {
			if (device.scheduler == null) {
				device.scheduler = Executors.newSingleThreadScheduledExecutor();
			}
			// If the previous timeout already fired, device.timeout is still true here, so
			// stopTimeout leaves that task as it is; the number check keeps it from acting again.
			stopTimeout(device);
			device.timeout = false;
			device.timeoutTask = device.scheduler
					.schedule(new MSRTimeoutTask(device.getAddress(), device.incrementTimeoutNum()), timeout,
							TimeUnit.MILLISECONDS);
			Log.i(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " Start Timeout #" + device.getTimeoutNum() + " (" + timeout + "ms)");
		}
	}

	/**
	 * Stops a timer
	 *
	 * @param device
	 *            Destination device
	 */
	private synchronized void stopTimeout(MSRDevice device) {

		// After a timeout has fired this does nothing until startTimeout clears the flag.
		if (device != null && !device.timeout) {
			if (device.timeoutTask != null) {
				// cancel(true) interrupts the task if it is already running, and run checks for
				// that interruption before doing anything.
				device.timeoutTask.cancel(true);
				device.timeoutTask = null;

				Log.i(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " Stop Timeout");
			}
		}
	}

	/**
	 * Disconnects the device when its latest timeout expires.
	 */
	private class MSRTimeoutTask implements Runnable {
		String devAddr;
		int num;

		public MSRTimeoutTask(String deviceAddr, int number) {
			devAddr = deviceAddr;
			num = number;
		}

		@Override
		public void run() {
			if (!Thread.currentThread().isInterrupted()) {
				MSRDevice device = app.mMSRDeviceList.getDevice(devAddr);

				if (device != null) {
					// Only the most recently started timeout for the device may act.
					if (device.getTimeoutNum() == num) {
						// Makes onCharacteristicChanged ignore late notifications and makes
						// stopTimeout do nothing until the next startTimeout.
						device.timeout = true;
						Log.w(TAG + ":" + Utils.getLineNumber(), device.getSerialString() + " Timeout #" + num + " occured!");
						mRequestPending = false;
						// Avoids resetting and broadcasting again for a device that is already
						// disconnected.
						if (device.getConnectionState() != MSRState.STATE_DISCONNECTED) {
							device.reset();
							broadcastUpdate(ACTION_MSR_DISCONNECTED, devAddr);
							close(device.msrGatt);
						}
					}
				}
			}
		}
	}

	/**
	 * Data sending queue
	 */
	private class SendTask implements Runnable {

		private BlockingQueue<Bundle> queue;

		public SendTask(BlockingQueue<Bundle> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			try {
				// take blocks while the queue is empty; the loop ends only when shutdownNow in
				// onUnbind interrupts the thread.
				while (true) {
					consume(queue.take());
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		private void consume(Bundle cmd) throws InterruptedException {
			// Wait until the pending request is finished
			while (app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)) != null
					&& mRequestPending) {
				Thread.sleep(10);
			}

			// Skip the command if the device is unknown or disconnected
			if (app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)) == null) {
				// Commands for devices removed from the list are dropped.
				return;
			}
			if (app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).getConnectionState() ==
					MSRState.STATE_DISCONNECTED) {
				return;
			}
			Log.d(TAG + ":" + Utils.getLineNumber(), "Consume");
			// Set before writing, so the next queued command waits until this one is answered,
			// fails or times out.
			mRequestPending = true;
			// Stores the command without its sequence number; data broadcasts later report it
			// under CMD_MSR.
			app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).setCmdSent(cmd.getIntArray(CMD_MSR));

			Log.i(TAG + ":" + Utils.getLineNumber(),
					app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).getSerialString()
							+ " CMD to send:" + Arrays.toString(cmd.getIntArray(CMD_MSR)));

			// The 3 s timeout starts before the write, so it also covers a write that is accepted
			// but never answered; onCharacteristicChanged stops it.
			startTimeout(app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)),
					3000L);
			// Utils.addSequenceNb adds the value from incrementSequenceNb to the command, and
			// onCharacteristicChanged later checks the reply against getSequenceNb.
			if (!write(app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).msrGatt,
					Utils.addSequenceNb(cmd.getIntArray(CMD_MSR),
							app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR))
									.incrementSequenceNb()))) {
				Log.w(TAG + ":" + Utils.getLineNumber(),
						app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).getSerialString()
								+ " Write RET == FALSE!");
				// A refused write frees the pending flag and, unless the device is already
				// disconnected, resets it, broadcasts the disconnect and closes its GATT.
				mRequestPending = false;

				if (app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).getConnectionState()
						!= MSRState.STATE_DISCONNECTED) {
					app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR))
							.reset();

					broadcastUpdate(ACTION_MSR_DISCONNECTED, cmd.getString(DEVICE_ADDRESS_MSR));
					close(app.mMSRDeviceList.getDevice(cmd.getString(DEVICE_ADDRESS_MSR)).msrGatt);
				}
			}
		}
	}
}
