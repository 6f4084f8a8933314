/*
 * Keeps a list of devices with no duplicate serials, and guards each operation by locking on the
 * list itself.
 */
package ch.msr.msr_droid.device;

import java.util.ArrayList;

public class MSRDeviceList {

    private ArrayList<MSRDevice> mMSRDevices;

    public MSRDeviceList() {
        this.mMSRDevices = new ArrayList<>();
    }

    /**
     * Uses the given list directly rather than a copy, so changes made through either reference
     * are shared.
     */
    public MSRDeviceList(ArrayList<MSRDevice> mMSRDevices) {
        this.mMSRDevices = mMSRDevices;
    }

    /**
     * Returns the backing list itself; the lock covers only the return, not the caller's later use
     * of the list.
     */
    public ArrayList<MSRDevice> getAllDevices() {
        synchronized (mMSRDevices) {
            return mMSRDevices;
        }
    }

    public MSRDevice getDevice(int index) {
        synchronized (mMSRDevices) {
            return mMSRDevices.get(index);
        }
    }

    /**
     * Finds the first device whose address matches, ignoring case, or returns null if none does.
     */
    public MSRDevice getDevice(String address) {
        synchronized (mMSRDevices) {
            for(MSRDevice dev: mMSRDevices) {
                if(dev.getAddress().equalsIgnoreCase(address))
                    return dev;
            }
            return null;
        }
    }

    /**
     * indexOf uses MSRDevice.equals, so a device whose serial is already in the list is not added.
     */
    public void addDevice(MSRDevice device) {
        synchronized (mMSRDevices) {
            if(mMSRDevices.indexOf(device) == -1)
                mMSRDevices.add(device);
        }
    }

    public boolean removeDevice(MSRDevice device) {
        synchronized (mMSRDevices) {
            return mMSRDevices.remove(device);
        }
    }

    public void clear() {
        synchronized (mMSRDevices) {
            mMSRDevices.clear();
        }
    }

    public int getCount() {
        synchronized (mMSRDevices) {
            return mMSRDevices.size();
        }
    }

}
