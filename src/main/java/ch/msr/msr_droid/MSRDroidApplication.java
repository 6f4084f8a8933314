package ch.msr.msr_droid;

import android.app.Application;
import android.content.Context;

import ch.msr.msr_droid.device.MSRDeviceList;

/**
 * Holds the state shared by the activity, its fragments and the Bluetooth service.
 */
public class MSRDroidApplication extends Application {

    private static MSRDroidApplication sInstance;

    public MSRDeviceList mMSRDeviceList = new MSRDeviceList();
    /** Set once a password has been saved in this run */
    public boolean mPasswordChanged = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance;
    }
}
