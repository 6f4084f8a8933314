package ch.msr.msr_droid.common;

public class Flavours {
    /* Server paths */
    public static final String MSR_CLOUD_SERVER_HOSTNAME  = "www.datalogger-cloud.example";
    /** Address of the test server that TEST_CLOUD uploads to, set by a system property */
    public static final String MSR_TEST_CLOUD_ADDRESS = System.getProperty("msr.test_cloud_address", "203.0.113.10");

    /**
     * MSRDevice.getName takes the Bluetooth device name while this is empty, and this name
     * otherwise.
     */
    public static final String deviceName = "";

}
