/*
 * Hosts the app's navigation drawer and content fragments, and drives each MSR device's Bluetooth
 * LE connection through a bound BluetoothLeService. Connection and data broadcasts from the
 * service reach mGattUpdateReceiver, which moves a device through its MSRState values. After
 * service discovery it asks for the device type using the stored password. Unless autoconnect is
 * set, it then asks for the record state and channel count, and hands the channel-name and unit
 * queries to a ChannelTask on the thread pool. The shared device list lives on the application
 * object, is saved and restored across recreation, and is indexed by mCurrDevicePosition for the
 * details and upload pages. Service binding is paired with onStart/onDestroy, and receiver
 * registration with onResume/onPause.
 */
package ch.msr.msr_droid;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRChannel;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.device.MSRDeviceList;
import ch.msr.msr_droid.utilities.CommandManager;
import ch.msr.msr_droid.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
	private final static String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Request code passed to startActivityForResult in onResume and matched in onActivityResult,
	 * where a cancelled Bluetooth-enable dialog finishes the activity.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	// Fragment tags
	public static final String FRAGMENT_HOME = "ch.msr.msr_droid.FRAGMENT_HOME";
	/**
	 * changeFragment hands these tags to replace(), so onKeyDown can find the home and upload
	 * fragments with findFragmentByTag.
	 */
	public static final String FRAGMENT_ONLINE = "ch.msr.msr_droid.FRAGMENT_ONLINE";
	public static final String FRAGMENT_FILE_UPLOAD = "ch.msr.msr_droid.FRAGMENT_FILE_UPLOAD";
	public static final String FRAGMENT_DEVICE_DETAILS = "ch.msr.msr_droid.FRAGMENT_DEVICE_DETAILS";
	public static final String FRAGMENT_DEVICE_UPLOAD = "ch.msr.msr_droid.FRAGMENT_DEVICE_UPLOAD";
	public static final String FRAGMENT_PASSWORD = "ch.msr.msr_droid.FRAGMENT_PASSWORD";
	// DATA tags
	public static final String MSR_DEVICE = "ch.msr.msr_droid.MSR_DEVICE";
	/**
	 * Name of the private preferences file opened in onCreate; the key below holds the password
	 * string that getPassword and getPasswordString read.
	 */
	public static final String MSR_APPLICATION_SHARED_PREFERENCES = "ch.msr.msr_droid.MSR_ANDROID_APP";
	public static final String MSR_APPLICATION_SHARED_PREFERENCES_PW = "ch.msr.msr_droid.pw";
	
	// global application object
	public MSRDroidApplication app = (MSRDroidApplication)MSRDroidApplication.getAppContext();
	// MSR DEVICES
	private int mCurrDevicePosition;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy, so it is null
     * until binding completes; the onStart waiter and ChannelTask poll or check it for that
     * reason.
     */
    public BluetoothLeService mBluetoothLeService;        
    public BluetoothAdapter mBluetoothAdapter;
    // Navigation
    private String[] mNavigationItems;
    // Drawer
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerList;	
	/**
	 * Keeps the action bar icon in step with the drawer; it needs the onPostCreate,
	 * onConfigurationChanged and onOptionsItemSelected calls forwarded below.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	// Titles
	private CharSequence mDrawerTitle;
	/**
	 * mDrawerTitle is fixed in onCreate as the app title plus version; mTitle is the last title
	 * passed to setTitle, which restoreTitle shows again when the drawer closes.
	 */
	private CharSequence mTitle;
	// Password
	private SharedPreferences mPreferences;
	// Thread pool
	ExecutorService mExecutor = Executors.newCachedThreadPool();
	
	/**
	 * @return Intent filter for a msr broadcast receiver
	 */
	private static IntentFilter createMSRBroadcastReceiverFilter() {
		// Lists the six service actions that mGattUpdateReceiver distinguishes; the priority only
		// affects delivery order for ordered broadcasts.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_MSR_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_MSR_CONNECTING);
		intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_MSR_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE);
		
		intentFilter.setPriority(10);
		return intentFilter;
	}		
	
	// Handles connection state and data broadcasts from the BLE service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action carries the device address extra, which selects the matching entry of
            // the shared device list.
            final String action = intent.getAction();
            MSRDevice msr = app.mMSRDeviceList.getDevice(intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR));
            // When no device is found for the address, the broadcast is ignored entirely.
            if(msr != null) {
            	if (BluetoothLeService.ACTION_MSR_CONNECTED.equals(action)) {
	                msr.setConnectionState(MSRState.STATE_CONNECTED);   
	                Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Connected");
	            } else if (BluetoothLeService.ACTION_MSR_CONNECTING.equals(action)) {
	            	msr.setConnectionState(MSRState.STATE_CONNECTING);            	
	                Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Connecting");
	            } else if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
	            	msr.setConnectionState(MSRState.STATE_DISCONNECTED);
	                Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Disconnected");	                
	            } else if (BluetoothLeService.ACTION_MSR_SERVICES_DISCOVERED.equals(action)) {
	            	// The type request carries the password bytes. Its reply is recognised below
	            	// by comparing the echoed command array with a freshly built
	            	// msrCMDgetType(getPassword()), so the match needs the stored password to be
	            	// unchanged in between.
	            	msr.setConnectionState(MSRState.STATE_CONNECTED_SERVICES);
	                Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Services discovered");
	                // get device type --> check password
	                mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetType(getPassword()));	                
	            } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
	            	Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Data received with Error: " + intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true));
	                // A missing error extra defaults to true, so a broadcast without it is treated
	                // as an error and only logged.
	                if(!intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true)) {	                	
	                	int[] cmdWrite = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
	                	byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);
	                	Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Data: " +  Utils.bytesToReadableHexString(data));	                              		                	
	                	// check for type, d2h cmd
		        		if(Arrays.equals(cmdWrite, Definitions.msrCMDgetType(getPassword()))) {
		        			msr.setType(Utils.convertType(data)); // valid type
		        			msr.setConnectionState(MSRState.STATE_CONNECTED_SERVICES_READY);
		        			Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Connection Success, Autoconnect: " + msr.getAutoconnect());
		        			// if no autoconnect get running details 
		        			if(!msr.getAutoconnect()) {
		        				// Autoconnected devices stop at READY. Others move to
		        				// READY_GETINFO and are asked for record state and channel count,
		        				// whose replies are handled by the two branches below.
		        				msr.setConnectionState(MSRState.STATE_CONNECTED_SERVICES_READY_GETINFO);
		        				mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetRecordState);	        				
		        				mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetNumChannel);
		        			}
		        		}	                	
		        		// get device record status
						else if(Arrays.equals(cmdWrite, Definitions.msrCMDgetRecordState)) {
							// The same reply bytes yield both the record state and the device
							// time; setTime receives the current UTC calendar together with the
							// device time converted from the reply.
							Log.i(TAG+":"+Utils.getLineNumber(), "Record State: " + Utils.convertRecordState(data));
							// set record state
							msr.setRecordState(Utils.convertRecordState(data));
							msr.setTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")), Utils.convertMSRTime(data));	
						}
						// get number of channels and channel details
						else if(Arrays.equals(cmdWrite, Definitions.msrCMDgetNumChannel)) {
							// The count becomes the loop bound of ChannelTask. The task is not
							// started when the device is already in READY_INFO, so a repeated
							// count reply does not trigger the name and unit queries again.
							Log.i(TAG+":"+Utils.getLineNumber(), "Num Channels: " + Utils.convertNumChannel(data));
							// set number of channels
							msr.setNumChannel(Utils.convertNumChannel(data));	
							// start getting channel data
							if(msr.getConnectionState()!=MSRState.STATE_CONNECTED_SERVICES_READY_INFO) {								
								// ChannelTask blocks while it waits for replies, so it runs on a
								// pool thread rather than on the main thread where this receiver
								// runs.
								mExecutor.execute(new ChannelTask(msr));
							}
						}
	                } else {
	                		Log.i(TAG+":"+Utils.getLineNumber(), "--- Data ERROR received ---");
	                }
	            } else if (BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE.equals(action)) {	            	
	                // The value defaults to 0 when the extra is missing; the readRSSI call at the
	                // end of ChannelTask produces this broadcast.
	                msr.setRssi(intent.getIntExtra(BluetoothLeService.DATA_RSSI, 0));
	                Log.i(TAG+":"+Utils.getLineNumber(), "RSSI received: " +  msr.getRssi());
	            }
            }
        }
    };    
    
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	Log.w(TAG+":"+Utils.getLineNumber(), "onServiceConnected");
            // If the service cannot initialize Bluetooth, the activity finishes.
            mBluetoothLeService = ((BluetoothLeService.BluetoothLeServiceBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG+":"+Utils.getLineNumber(), "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	Log.w(TAG+":"+Utils.getLineNumber(), "onServiceDisconnected");
            // The onStart waiter keeps polling until a later connection sets this again, and
            // ChannelTask stops its loop when it finds it null.
            mBluetoothLeService = null;
        }
    };
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save devices
		Log.i(TAG+":"+Utils.getLineNumber(), "SAVE devices");
		// Devices are stored as a parcelable list under MSR_DEVICE and rebuilt into a new
		// MSRDeviceList in onCreate when the activity is recreated.
		savedInstanceState.putParcelableArrayList(MSR_DEVICE, app.mMSRDeviceList.getAllDevices());
	}

	/*
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        Log.w(TAG+":"+Utils.getLineNumber(), "onCreate");      
        // setup for drawer
        try {
            // The package's versionName is appended to the activity title after " v". If the
            // package lookup fails, the plain title is used for both titles.
            String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
            mTitle = mDrawerTitle = getTitle() + " v" + version;            
        }catch(PackageManager.NameNotFoundException e){
        	mTitle = mDrawerTitle = getTitle(); 
        }
        Log.i(TAG+":"+Utils.getLineNumber(), "Title: " +  getTitle());
        
        // The array order matters: selectItem maps index 1 to online, 2 to file upload, 3 to
        // password and every other index, 0 included, to the device list, and the adapter disables
        // index 3 after a password change.
        mNavigationItems = getResources().getStringArray(R.array.navigation_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Set the adapter for the list view
        mDrawerList.setAdapter(new DrawerArrayAdapter(this, R.layout.drawer_item, mNavigationItems));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  
                mDrawerLayout,         
                R.drawable.ic_drawer,  
                R.string.drawer_open,  
                R.string.drawer_close  
                ) {
            
        	// Closing the drawer shows the page title kept in mTitle again, while opening it shows
        	// the fixed drawer title; each case rebuilds the options menu.
        	public void onDrawerClosed(View view) {
        		restoreTitle();
        		invalidateOptionsMenu(); 
            }

            public void onDrawerOpened(View drawerView) {            	
            	getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); 
            }
        };
       
        mDrawerLayout.setDrawerListener(mDrawerToggle);        
        
        // A fresh start shows the device list and begins with an empty device list. The fragment
        // transaction is only committed here, so the list created on the next line exists before
        // the fragment runs. After recreation, the saved devices are restored instead.
        if (savedInstanceState == null) {     	      
            selectItem(0);          
            // start with an empty device list
            app.mMSRDeviceList = new MSRDeviceList();
        } else {
        	// load previous devices
        	Log.i(TAG+":"+Utils.getLineNumber(), "RESTORE devices");
        	ArrayList<MSRDevice> devices = savedInstanceState.getParcelableArrayList(MSR_DEVICE);
        	app.mMSRDeviceList = new MSRDeviceList(devices);            
        }
        
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() does not end onCreate, so the Bluetooth adapter and preference setup below
            // still run on devices without BLE.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // onResume reads this adapter to ask for Bluetooth to be enabled.
        mBluetoothAdapter = bluetoothManager.getAdapter();               
        
        // The receiver calls getPassword once onResume has registered it, which is after this line
        // has opened the preferences.
        mPreferences = getSharedPreferences(MainActivity.MSR_APPLICATION_SHARED_PREFERENCES, MODE_PRIVATE);        
    }
	
	/**
	 * Restore default title
	 */
	public void restoreTitle() {
		// Goes through the overridden setTitle, so any active command suffix is still applied.
		setTitle(mTitle);
	}
    
    /**
     * Save password
     * @param password
     */
    public void savePassword(String password) {
    	 // We need an Editor object to make preference changes.
	    SharedPreferences.Editor editor = mPreferences.edit();	   
	    editor.putString(MSR_APPLICATION_SHARED_PREFERENCES_PW, password);   
	    // commit writes synchronously and its result is ignored. Setting mPasswordChanged then
	    // disables drawer entry 3 and makes selectItem redirect position 3 to the device list.
	    editor.commit();  
	    
	    app.mPasswordChanged = true;
	    // update fragment content
	    selectItem(0);
    }
    
    /**
     * Get password as string
     * @return password string
     */
    public String getPasswordString() {
    	// Returns the same stored value that getPassword encodes, with the same default when none
    	// is saved.
    	return mPreferences.getString(MSR_APPLICATION_SHARED_PREFERENCES_PW, "0000"); 
    }
    
    /**
     * Get password
     * @return byte array with password
     */
    public byte[] getPassword() {
    	String pw = mPreferences.getString(MSR_APPLICATION_SHARED_PREFERENCES_PW, "0000");
    	try {
			// Encodes the string as Cp1252 bytes; if the runtime lacks that charset, the default
			// password bytes from Definitions are returned. Each call builds a new array, which is
			// why the receiver compares command arrays with Arrays.equals.
			return pw.getBytes("Cp1252");
		} catch (UnsupportedEncodingException e) {
			return Definitions.MSR_DEVICE_DEFAULT_PW_BYTE;			
		}
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG+":"+Utils.getLineNumber(), "onStart");
        // Binds only when no service reference is held. onServiceConnected later fills
        // mBluetoothLeService on the main thread.
        if (mBluetoothLeService == null) {
	        // Bind to local service
			Intent intent = new Intent(this, BluetoothLeService.class);
			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        }
        // A separate single thread polls every 10 ms until the service is bound, then installs a
        // new mExecutor to replace the pool that onStop shut down.
        ExecutorService waitForService = Executors.newSingleThreadExecutor();
        waitForService.execute(new Runnable() {
			
			@Override
			public void run() {
				while(mBluetoothLeService==null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						return;
					}
				}
				// Initialize the thread pool with the monitor threads
				mExecutor = Executors.newCachedThreadPool(); 
			}
		});    
        // shutdown lets the submitted waiter run to completion and then ends this helper thread.
        waitForService.shutdown();
    }
      
    @Override
    public void onStop() {
        // shutdown lets running ChannelTasks finish but rejects new submissions until onStart's
        // waiter installs a fresh pool. The service is also asked to empty its send queue.
        super.onStop();
        // Attempts to stop all executing task
        if(mExecutor!=null) 
        	mExecutor.shutdown();
        // Empty send Queue
        if(mBluetoothLeService!=null)
        	mBluetoothLeService.emptySendQueue();        
        Log.d(TAG+":"+Utils.getLineNumber(), "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG+":"+Utils.getLineNumber(), "onDestroy");
        // Unbind Service; it was never bound when onCreate finished the activity (no BLE)
        try {
        	unbindService(mServiceConnection);
        } catch(IllegalArgumentException e) {}
        mBluetoothLeService = null;         
    }
    
	@Override
	public void setTitle(CharSequence title) {
		// mTitle keeps the requested title without any suffix. While CommandManager reports active
		// commands, the shown text is instead the drawer title, " -" and the string form of the
		// active command collection, replacing the requested title rather than extending it.
		mTitle = title;
        if(!CommandManager.getInstance().getActiveCommands().isEmpty())
        	title = mDrawerTitle + " -" + CommandManager.getInstance().getActiveCommands();
		getActionBar().setTitle(title);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);	    
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the action bar with only the drawer
        // toggle.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the drawer toggle's home icon is handled; every other item returns false.
    	if (mDrawerToggle.onOptionsItemSelected(item)) {
      	  return true;
        }
        return false;
	}

	/* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
        // Highlight the selected item, update the title, and close the drawer
    	Log.i(TAG+":"+Utils.getLineNumber(), mNavigationItems[position]);
        // position indexes mNavigationItems for the log line above and the title below, so it must
        // lie within the navigation array.
        Fragment fragment;
        String tag;     
        
        // disable password to leave password first
        if(position==3 && app.mPasswordChanged) position = 0;
        
        // Example: position 3 after a password change becomes 0, so the device list is shown,
        // entry 0 is checked, and the title is the drawer title plus " - " plus item 0.
        switch(position) {
        case 1:
       		fragment = new OnlineFragment();
       		tag = FRAGMENT_ONLINE;
       		break;
        case 2:
       		fragment = new FileUploadListFragment();
      		tag = FRAGMENT_FILE_UPLOAD;
      		break;
        case 3:
      		fragment = new PasswordFragment();
      		tag = FRAGMENT_PASSWORD;
      		changeFragment(fragment, tag);
      		break;    
        default:
        	fragment = new DeviceListFragment();
        	tag = FRAGMENT_HOME;
        	break;
        }
        changeFragment(fragment, tag);
        // Highlight the selected item, update the title, and close the drawer
        mDrawerList.setItemChecked(position, true);
        // Passing through setTitle makes mTitle keep this page name, which restoreTitle shows
        // again after the drawer closes.
        setTitle(mDrawerTitle + " - " + mNavigationItems[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    /**
     * Get current selected device
     * @return selected device
     */
    public MSRDevice getCurrentDevice() {
    	// Returns the device at the index last set by loadDeviceDetails; the index starts at 0.
    	return app.mMSRDeviceList.getDevice(mCurrDevicePosition);
    }    
    
	/**
	 * Load device details activity
	 * @param position - position to show detail data from
	 */
	public void loadDeviceDetails(int position) {
		mCurrDevicePosition = position;
		MSRDevice msr = getCurrentDevice();
		// Each call advances the device one step. A disconnected device is connected with
		// autoconnect off, so the receiver goes on to the info queries after the type reply. A
		// READY device is queried for its running settings. Only a device in READY_INFO opens the
		// details page, and any other state does nothing.
		if(msr.getConnectionState().equals(MSRState.STATE_DISCONNECTED)) {
			// connect to MSR device if connection is closed
			if (mBluetoothLeService != null) {	
				// set autoconnect to false
				msr.setAutoconnect(false);
				// connect to MSR if service is available
				boolean result = mBluetoothLeService.connect(msr.msrGatt, msr.getAddress());
				Log.d(TAG+":"+Utils.getLineNumber(), "Connect request result=" + result);
			}			
		} else if(msr.getConnectionState().equals(MSRState.STATE_CONNECTED_SERVICES_READY)) {
			// get running settings
			msr.setConnectionState(MSRState.STATE_CONNECTED_SERVICES_READY_GETINFO);
			// Replies arrive in mGattUpdateReceiver, whose channel-count branch starts the
			// ChannelTask that ends in READY_INFO; a later tap then opens the details.
			mBluetoothLeService.sendCMD(getCurrentDevice().msrGatt, Definitions.msrCMDgetRecordState);	        				
			mBluetoothLeService.sendCMD(getCurrentDevice().msrGatt, Definitions.msrCMDgetNumChannel);
		}	else if(msr.getConnectionState().equals(MSRState.STATE_CONNECTED_SERVICES_READY_INFO)) {
			// load device details fragment
			Log.i(TAG+":"+Utils.getLineNumber(), "Open Device Detail");
			reloadDeviceDetails();
		}		
	}
	
	
	/**
	 * Reload device details page
	 */
	public void reloadDeviceDetails() {
		// Builds a new details fragment each time and titles the page with the current device's
		// name; the back key on the upload page also lands here.
		Fragment fragment = new DeviceDetailsFragment();
		String tag = FRAGMENT_DEVICE_DETAILS;
		changeFragment(fragment, tag);
		// set title
		setTitle(mDrawerTitle + " - " + getCurrentDevice().getName());	
	}
	
	/**
	 * load device upload page
	 */
	public void loadDeviceUpload() {
		// Shown under FRAGMENT_DEVICE_UPLOAD, so onKeyDown can detect it and return to the details
		// page.
		Fragment fragment = new DeviceUploadFragment();
		String tag = FRAGMENT_DEVICE_UPLOAD;
		changeFragment(fragment, tag);
		// set title
		setTitle(mDrawerTitle + " - " + app.mMSRDeviceList.getDevice(mCurrDevicePosition).getName() + " - " + getResources().getString(R.string.label_upload_device_title));
	}

	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back is always consumed. On the visible home page it finishes the activity, on the
        // upload page it returns to device details, and on every other page it returns to the
        // device list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	// retrieve current fragment
        	DeviceListFragment deviceListFragment = (DeviceListFragment)getFragmentManager().findFragmentByTag(FRAGMENT_HOME);
        	// The casts hold because changeFragment registers only DeviceListFragment and
        	// DeviceUploadFragment under these two tags.
        	DeviceUploadFragment deviceUploadFragment = (DeviceUploadFragment)getFragmentManager().findFragmentByTag(FRAGMENT_DEVICE_UPLOAD);
        	
        	if (deviceListFragment != null && deviceListFragment.isVisible()) {
        		// if home fragment is visible capture back button
        		finish();  
        		return true;       		
        	}
        	if(deviceUploadFragment != null && deviceUploadFragment.isVisible()){
        		// if upload fragment is visible capture back button
        		reloadDeviceDetails();
        		return true;        		
        	}
        	selectItem(0); 
        	return true;
        }        
        return super.onKeyDown(keyCode, event);
    }
	
    
    /**
     * Load new fragment content
     * @param fragment - new fragment to show
     * @param tag - fragment tag
     */
    private void changeFragment(Fragment fragment, String tag) {
    	// The shown fragment is removed first, so that it is paused and stopped, emptying the send
    	// queue, before the new fragment resumes and queues its first commands.
    	Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
    	if (shown != null) {
    		getFragmentManager().beginTransaction().remove(shown).commit();
    		// Runs the removal now instead of leaving it queued behind the replace below.
    		getFragmentManager().executePendingTransactions();
    	}
    	// The tag stored here is what findFragmentByTag in onKeyDown looks up.
    	getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG+":"+Utils.getLineNumber(), "onResume");  
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            // The answer comes back through onActivityResult, where a cancel finishes the
            // activity.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }        
        // Registered here and unregistered in onPause, so this receiver updates devices only while
        // the activity is in the foreground; ChannelTask registers its own receiver separately.
        registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.w(TAG+":"+Utils.getLineNumber(), "onPause"); 
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mGattUpdateReceiver);
    }    
    
    /**
     * Greys out and disables drawer entry 3 once app.mPasswordChanged is set.
     */
    private class DrawerArrayAdapter extends ArrayAdapter<String> {

		public DrawerArrayAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);			
			
		}
		
		/*
		 *  Disable Password if there is already a valid pw in there
		 */
		@Override
		public boolean isEnabled(int position) {	        
	        // disable password 
	        if(position==3)
	        	return !app.mPasswordChanged;
	        return true;
	    }
		
		@Override
		public boolean areAllItemsEnabled()	{
	        // Returning false makes the ListView ask isEnabled for each row, which is what lets
	        // entry 3 be disabled.
	        return false;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view =super.getView(position, convertView, parent);
	        // The cast requires the root view of the drawer_item layout to be a TextView.
	        TextView textView=(TextView) view;
	        textView.setTextColor(isEnabled(position) ? Color.WHITE : Color.GRAY);
	        return view;
	    }
	}

	/**
	 * Queries a device's channels one at a time on a pool thread. For each index it sends the name
	 * command, then waits until its own receiver on the main thread has handled the name reply and
	 * the follow-up unit reply. With two channels: name 0 adds channel 0 and sends unit 0; unit 0
	 * sets that unit and releases the wait; index 1 repeats this. The two-entry list is then
	 * stored and the device becomes READY_INFO.
	 */
	private class ChannelTask implements Runnable {
		/**
		 * The volatile fields are written by mMSRDataReceiver on the main thread and polled by
		 * run() on the pool thread; the receiver reads currentChannel to match a reply to the
		 * index being queried.
		 */
		private volatile int currentChannel = 0;
		private MSRDevice msr = null;		 
		private ArrayList<MSRChannel> channelList = new ArrayList<MSRChannel>();
		private volatile boolean hasChannelInfo = false;
		private volatile boolean isInterrupted = false;
	
		public ChannelTask(MSRDevice msr) {
			this.msr = msr;
		}
		
		private IntentFilter createMSRBroadcastDataReceiverFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
			intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);			
			intentFilter.setPriority(10);
			return intentFilter;
		}
		
		private final BroadcastReceiver mMSRDataReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Only broadcasts whose address matches this task's device, ignoring case, are
	            // handled, so tasks for different devices do not consume each other's replies.
	            final String action = intent.getAction();
	            // only handle broadcasts for this device
	            if(msr!=null && intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR).equalsIgnoreCase(msr.getAddress())) {
		            // A disconnect sets both flags, which wakes the wait in run() and keeps run()
		            // from storing the channel list.
		            if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
		            	Log.i(TAG+":"+Utils.getLineNumber(), intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR) + " Disconnected");		            	
		            	// interrupt task
		            	isInterrupted = true;
		            	hasChannelInfo = true;
		            } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
		                Log.i(TAG+":"+Utils.getLineNumber(), "Data received");		                
		                if(!intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true)) {                	
		                	int[] cmdWrite = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
		                	byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);	  		                	
		                	// check for channel name
		                	if(Arrays.equals(cmdWrite, Definitions.getChannelName(currentChannel))) {
		                		Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Add new Channel");
		                		// add new channel
		                		channelList.add(new MSRChannel(currentChannel, Utils.convertChannelName(data)));
		                		// get channel unit
		                		mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getChannelUnit(currentChannel));            			
		                	}	                	
		                	// check for channel unit
			        		else if(Arrays.equals(cmdWrite, Definitions.getChannelUnit(currentChannel))) {
			        			Log.i(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Set Channel Unit");
			        			
			        			// If no name reply was stored for this index, for example
			        			// currentChannel 1 while the list holds only channel 0, there is
			        			// no channel to give the unit to, and the task is marked
			        			// interrupted.
			        			if(currentChannel>=channelList.size()) {
			        				// no channel for this unit
			        				isInterrupted = true;
			        				Log.e(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " Out of bounds");
			        			}else {
			        				// set unit
			        				channelList.get(currentChannel).setUnit(Utils.convertChannelUnit(data));
			        			}
			        			
			        			// Set in both cases, so run() moves on to the next index.
			        			hasChannelInfo = true;
			        		}	                		                	
		                } else {
		                	Log.e(TAG+":"+Utils.getLineNumber(), msr.getSerialString() + " --- Data ERROR received ---");
		            		// interrupt
		                	isInterrupted = true;
		                	// An error reply also releases the wait and marks the task
		                	// interrupted, which leads to a disconnect at the end of run().
		                	hasChannelInfo = true;
		                }
		            }
	            }
	        }
	    };
	
		@Override
		public void run() {
			// The receiver is registered before the first command is sent, so the first reply
			// cannot arrive before it is listening.
			Log.d(TAG+":"+Utils.getLineNumber(), "Start Channel Info Task");
			
			// register Task broadcast
			registerReceiver(mMSRDataReceiver, createMSRBroadcastDataReceiverFilter());
			// check for max number of channels
			if(msr!=null && msr.getNumChannel()>0) {
				// The bound is read from the device on each pass. With a channel count of zero the
				// loop is skipped, and an empty list is stored with state READY_INFO.
				for(currentChannel = 0; currentChannel<msr.getNumChannel(); currentChannel++) {
					// reset flag
					hasChannelInfo = false;	
					// service was destroyed
					if(mBluetoothLeService == null) {
						// Without a service no command can be sent, so the task stops and reports
						// as interrupted.
						isInterrupted = true;
						break;
					}
					// send cmd id
					mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getChannelName(currentChannel));
					// Polls every 10 ms until the receiver sets hasChannelInfo; a thread interrupt
					// ends the loop as interrupted.
					try {
						while(!hasChannelInfo) Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();  						
						// interrupt
						isInterrupted = true;
						break;
					} 
				}
			}
			// unregister task broadcast
			try {
				// An IllegalArgumentException from an unregistered receiver is ignored here.
				unregisterReceiver(mMSRDataReceiver); 
			} catch(IllegalArgumentException e) {}
						
			
			// Only an uninterrupted run stores the collected channels and marks the device
			// READY_INFO.
			if(!isInterrupted) {
				// set details state
				if(msr!=null) {
					Log.i(TAG+":"+Utils.getLineNumber(), "Set channel list and state for " + msr.getSerialString());
					msr.setChannels(channelList);
					msr.setConnectionState(MSRState.STATE_CONNECTED_SERVICES_READY_INFO);
				}
			} else {				
				// On failure, a device that is not yet marked DISCONNECTED is disconnected and its
				// scheduler stopped; a device already marked DISCONNECTED is left alone.
				if(msr!=null && msr.getConnectionState()!=MSRState.STATE_DISCONNECTED) { 
					// disconnect MSR device, unless the service is gone
					if(mBluetoothLeService != null) mBluetoothLeService.disconnect(msr.msrGatt);
					// stop scheduler
					msr.stopScheduler();
				}
			}
			
			// update rssi value
			if(mBluetoothLeService != null) mBluetoothLeService.readRSSI(msr.msrGatt);
			// The RSSI read requested just above is answered by an RSSI broadcast, which
			// mGattUpdateReceiver stores on the device while the activity is resumed.
			Log.d(TAG+":"+Utils.getLineNumber(), "Channel Info Task for " + msr.getSerialString() + " stopped");
		}
	}
}
