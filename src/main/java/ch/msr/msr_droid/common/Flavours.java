package ch.msr.msr_droid.common;

public class Flavours {
    /* Server paths */
    public static final String MSR_CLOUD_SERVER_HOSTNAME  = "www.datalogger-cloud.example";

    /**
     * MSRDevice.getName takes the Bluetooth device name only while this is empty. Otherwise the
     * name part stays empty.
     */
    public static final String deviceName = "";

}
