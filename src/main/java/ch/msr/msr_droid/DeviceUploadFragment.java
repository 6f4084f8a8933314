/*
 * Lets the user choose a range of a Bluetooth LE logger's recorded pages, reads those pages into a
 * local raw file and uploads the file to a server over TCP. On resume, RecordInfoTask chains
 * device queries, with each reply triggering the next request, and its result reaches the pickers
 * through setSwitch and initTransferInfo. The transfer button runs RecordReadTask on the same
 * single-thread executor. There, broadcast replies drive a page-by-page read state machine that
 * appends tagged blocks to the file, and runUpload then sends the file and parses the server's
 * answer. Both workers poll the volatile mAbortTask flag, which the dialog and the lifecycle
 * callbacks set.
 */
package ch.msr.msr_droid;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Flavours;
import ch.msr.msr_droid.common.Definitions.MSRRDRState;
import ch.msr.msr_droid.common.Definitions.MSRRDUState;
import ch.msr.msr_droid.common.Definitions.MSRState;
import ch.msr.msr_droid.device.MSRDevice;
import ch.msr.msr_droid.device.MSRRecordInfo;
import ch.msr.msr_droid.utilities.CommandManager;
import ch.msr.msr_droid.utilities.CommandManager.Command;
import ch.msr.msr_droid.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The selection and estimate fields are handled on the UI thread. The two inner Runnable tasks run
 * on mExecutor and post UI work back through runOnUiThread. Receivers registered without a handler
 * get device replies on the main thread.
 */
public class DeviceUploadFragment extends Fragment {
	private final static String TAG = DeviceUploadFragment.class.getSimpleName();

	private MainActivity mActivity;
	/**
	 * Upper bound of the progress dialog. When primary progress reaches it, updateProgress enables
	 * OK and disables Abort.
	 */
	public static final int MAX_PROGRESS = 100;
	private ProgressDialog mProgressDialog;
	/**
	 * Sentinel for updateTransferInfo: any negative argument keeps the stored mSelStartPage or
	 * mSelEndPage for that end.
	 */
	private static final int NO_CHANGE = -1;
	/**
	 * Picker selections in the fragment's page numbering. RecordReadTask turns them into device
	 * page indices, counted back from the end of the record.
	 */
	private int mSelStartPage = 0;
	private int mSelEndPage = 0;
	/**
	 * Bytes the current selection would read; updateTransferInfo recomputes it and shows it as
	 * text.
	 */
	private long mTransferSize;
	/**
	 * Estimated read time in milliseconds, derived from mTransferSize at a fixed rate.
	 */
	private long mTransferDuration;
	/**
	 * Single-thread executor, so a RecordInfoTask and a RecordReadTask queued on it run one after
	 * the other, never together.
	 */
	private ExecutorService mExecutor;
    /**
     * Volatile because the UI thread writes it while the worker threads and receivers read it.
     * onResume clears it, and so does the end of RecordReadTask.run.
     */
    private volatile boolean mAbortTask = false;

	/**
	 * Caches the views of the layout. It is stored as the root view's tag and fetched back through
	 * getView().getTag(), after a null check on the view.
	 */
	private static class DeviceUploadViewHolder {
		TextView recordNewLabel;
		TextView recordStart;
		TextView recordNew;
		TextView recordEnd;
		TextView recordStartPage;
		TextView recordNewPage;
		TextView recordEndPage;
		NumberPicker transferStartPage;
		NumberPicker transferEndPage;
		Button transferNew;
		Button transferAll;
		Switch transferSwitch;
		TextView transferSize;
		TextView transferDuration;
		CheckBox transferCopy;
		Button transferButton;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		this.mActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_device_upload, container, false);
		
		DeviceUploadViewHolder holder = new DeviceUploadViewHolder();
		holder.recordNewLabel = (TextView) rootView.findViewById(R.id.upload_device_record_new_label);
		holder.recordStart = (TextView) rootView.findViewById(R.id.upload_device_record_start);
		holder.recordNew = (TextView) rootView.findViewById(R.id.upload_device_record_new);
		holder.recordEnd = (TextView) rootView.findViewById(R.id.upload_device_record_end);
		holder.recordStartPage = (TextView) rootView.findViewById(R.id.upload_device_record_start_page);
		holder.recordNewPage = (TextView) rootView.findViewById(R.id.upload_device_record_new_page);
		holder.recordEndPage = (TextView) rootView.findViewById(R.id.upload_device_record_end_page);
		holder.transferStartPage = (NumberPicker) rootView.findViewById(R.id.upload_device_transfer_start_page);
		holder.transferEndPage = (NumberPicker) rootView.findViewById(R.id.upload_device_transfer_end_page);
		holder.transferNew = (Button) rootView.findViewById(R.id.upload_device_transfer_new);
		holder.transferAll = (Button) rootView.findViewById(R.id.upload_device_transfer_all);
		holder.transferSwitch = (Switch) rootView.findViewById(R.id.upload_device_transfer_switch);
		holder.transferSize = (TextView) rootView.findViewById(R.id.upload_device_transfer_size);
		holder.transferDuration = (TextView) rootView.findViewById(R.id.upload_device_transfer_duration);
		holder.transferCopy = (CheckBox) rootView.findViewById(R.id.upload_device_transfer_copy);
		holder.transferButton = (Button) rootView.findViewById(R.id.upload_device_transfer_button);
		// The tag lets later callbacks reach the views without repeating findViewById.
		rootView.setTag(holder);

		// With SAVE_RAW active, the page pickers, the New/All buttons and the copy checkbox are
		// shown and the switch is hidden. Otherwise only the switch picks between all data and new
		// data.
		if(CommandManager.getInstance().isCommandActive(Command.SAVE_RAW)){
			// Asked here because copyToDownload, which runs only in SAVE_RAW mode, writes into the
			// public Downloads folder.
			checkExternalStoragePermission();
			holder.recordNewLabel.setText(getResources().getText(R.string.label_upload_device_record_new_short));
			holder.recordStartPage.setVisibility(View.VISIBLE);
			holder.recordNewPage.setVisibility(View.VISIBLE);
			holder.recordEndPage.setVisibility(View.VISIBLE);
			holder.transferStartPage.setVisibility(View.VISIBLE);
			holder.transferEndPage.setVisibility(View.VISIBLE);
			holder.transferNew.setVisibility(View.VISIBLE);
			holder.transferAll.setVisibility(View.VISIBLE);
			holder.transferSwitch.setVisibility(View.GONE);
			holder.transferCopy.setVisibility(View.VISIBLE);
		}else{
			holder.recordNewLabel.setText(getResources().getText(R.string.label_upload_device_record_new));
			holder.recordStartPage.setVisibility(View.GONE);
			holder.recordNewPage.setVisibility(View.GONE);
			holder.recordEndPage.setVisibility(View.GONE);
			holder.transferStartPage.setVisibility(View.GONE);
			holder.transferEndPage.setVisibility(View.GONE);
			holder.transferNew.setVisibility(View.GONE);
			holder.transferAll.setVisibility(View.GONE);
			holder.transferSwitch.setVisibility(View.VISIBLE);
			holder.transferCopy.setVisibility(View.GONE);
		}
		
		// New passes false, so the start page becomes the last read page and only newer data is
		// selected.
		holder.transferNew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				initTransferInfo(false);
			}
		});
		
		// All passes true, so the start page becomes the first data page of the record.
		holder.transferAll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				initTransferInfo(true);
			}
		});
		
		// Checked means all data, unchecked means new data only. setChecked fires this listener
		// only when the state changes, which is why setSwitch calls initTransferInfo itself in the
		// other case.
		holder.transferSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initTransferInfo(isChecked);			
			}
		});
		
		// Keeps the picker's inner text field from taking focus, so the value changes only by
		// scrolling and this listener sees every change.
		holder.transferStartPage.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		holder.transferStartPage.setOnValueChangedListener(new OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The new start value is stored first; passing NO_CHANGE for the end makes
				// updateTransferInfo use the stored mSelEndPage.
				mSelStartPage = newVal;
				updateTransferInfo(newVal, NO_CHANGE);
			}
			
		});
		
		holder.transferEndPage.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		holder.transferEndPage.setOnValueChangedListener(new OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mSelEndPage = newVal;
				updateTransferInfo(NO_CHANGE, newVal);
			}
			
		});

		holder.transferButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// false means the pages are read from the device into a file before upload, rather
				// than the upload starting directly.
				startReader(false);
			}
		});
		
		return rootView;
	}

	
	/**
	 * Used after RecordInfoTask stores new record info. If the switch already shows the requested
	 * state, setChecked would fire no listener, so initTransferInfo is called directly; otherwise
	 * setChecked triggers it through the switch's listener.
	 */
	private void setSwitch(boolean state){
		if(getView() != null){
			DeviceUploadViewHolder holder = (DeviceUploadViewHolder) getView().getTag();
			if (holder != null)
			{
				if(holder.transferSwitch.isChecked() == state)
					initTransferInfo(state);
				else
					holder.transferSwitch.setChecked(state);
			}
		}
	}

	/**
	 * Argument array for the runtime permission request in checkExternalStoragePermission.
	 */
	private static final String[] PERMISSION_EXT_STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	/**
	 * Requests the permission WRITE_EXTERNAL_STORAGE if it is not yet available.
	 */
	private void checkExternalStoragePermission() {
		// Check if the storage permission is already available.
		if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// WRITE_EXTERNAL_STORAGE permission has not been granted.
			FragmentCompat.requestPermissions(this, PERMISSION_EXT_STORAGE, 0);
		}
	}
  
	/**
	 * The dialog opens before the connection check. The task receives the selection values as they
	 * are at this call and is queued behind any task already on mExecutor.
	 */
	private void startReader(boolean upload_direct){
		showProgress();
		updateProgress(0, 0, getResources().getText(R.string.progress_initializing));

    	if (mActivity.getCurrentDevice().getConnectionState() != MSRState.STATE_DISCONNECTED 
    			&& getView() != null){
    		DeviceUploadViewHolder holder = (DeviceUploadViewHolder) getView().getTag();
    		if (holder != null){
    			mExecutor.execute(new RecordReadTask(mActivity.getCurrentDevice(), upload_direct, mSelStartPage, mSelEndPage));		    			
    		}
    	}

	}
	
	/**
	 * A new dialog is built on every call. Abort only raises mAbortTask, and the worker acts on it
	 * at its next poll. OK, enabled only once primary progress reaches MAX_PROGRESS, shuts down
	 * the old executor and runs a fresh RecordInfoTask, so the pickers reload the device's state
	 * after an upload.
	 */
	private void showProgress(){
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
		mProgressDialog.setMax(MAX_PROGRESS);
		mProgressDialog.setTitle(getResources().getText(R.string.progress_record_data_title));
		mProgressDialog.setMessage(getResources().getText(R.string.progress_initializing));
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_abort), 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
	    		mAbortTask = true;
			}
		});
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.button_ok), 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// A new executor is needed because shutdown makes the old one reject further
				// tasks.
				if (mActivity.getCurrentDevice().getConnectionState() != MSRState.STATE_DISCONNECTED){
					if (mExecutor != null)
						mExecutor.shutdown();
			  		mExecutor = Executors.newSingleThreadExecutor();
			  		mExecutor.execute(new RecordInfoTask(mActivity.getCurrentDevice()));    					
				}
			}
		});
		// Not cancelable, so the dialog closes only through its buttons or through dismiss calls
		// in the task and lifecycle code.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Null formats hide the number and percent labels under the bar. These and getButton are
		// used after show() because the dialog creates its buttons only when it is shown.
		mProgressDialog.setProgressNumberFormat(null);
		mProgressDialog.setProgressPercentFormat(null);
		mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Touches views, so it must run on the UI thread; worker code reaches it through
	 * RecordReadTask.setProgress. Primary progress follows the upload steps, while secondary
	 * progress follows the read percentage.
	 */
	private void updateProgress(int progress, int secondary_progress, CharSequence message){
		mProgressDialog.setProgress(progress);
		mProgressDialog.setSecondaryProgress(secondary_progress);
		mProgressDialog.setMessage(message);
		
		if(progress == MAX_PROGRESS){
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
			mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).invalidate();			
		}
	}	
	
	/**
	 * Turns every transfer control on or off together. The disconnect receiver and
	 * initTransferInfo use it when there is no record data.
	 */
	private void enableUpload(DeviceUploadViewHolder holder, boolean enable){
		holder.transferStartPage.setEnabled(enable);
		holder.transferEndPage.setEnabled(enable);
		holder.transferNew.setEnabled(enable);
		holder.transferAll.setEnabled(enable);
		holder.transferSwitch.setEnabled(enable);
		holder.transferCopy.setEnabled(enable);
		holder.transferButton.setEnabled(enable);
	}
	
	/**
	 * Sets the picker ranges from the current record info and picks the start page: the first data
	 * page when clearUpload is true, the last read page otherwise. The end page is always the end
	 * data page. It then refreshes the labels and estimate.
	 */
	private void initTransferInfo(boolean clearUpload){
		if(getView() != null){
			DeviceUploadViewHolder holder = (DeviceUploadViewHolder) getView().getTag();
			if (holder != null)
			{
				if(mActivity.getCurrentDevice().getRecordInfo().hasRecordData()){
					Log.i(TAG + ":" + Utils.getLineNumber(), "Init transfer Info: " +
							String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getStartDataPage()) + " " +
							String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getLastDataPage()) + " " + 
							String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getEndDataPage()));
					
					// Both pickers share the range from start to end data page, so either end can
					// be chosen anywhere in the record.
					holder.transferStartPage.setMinValue(mActivity.getCurrentDevice().getRecordInfo().getStartDataPage());
					holder.transferStartPage.setMaxValue(mActivity.getCurrentDevice().getRecordInfo().getEndDataPage());
					holder.transferEndPage.setMinValue(mActivity.getCurrentDevice().getRecordInfo().getStartDataPage());
					holder.transferEndPage.setMaxValue(mActivity.getCurrentDevice().getRecordInfo().getEndDataPage());

					if(CommandManager.getInstance().isCommandActive(Command.SAVE_RAW)){
						if(clearUpload){
							mSelStartPage = mActivity.getCurrentDevice().getRecordInfo().getStartDataPage();			
						}else{
							mSelStartPage = mActivity.getCurrentDevice().getRecordInfo().getLastDataPage();									
						}
						// setValue does not call the value-change listener, so the picker is set
						// one page past the target and stepped back through its private
						// changeValueByOne method. Example: last page 40 gives setValue(41), then
						// a step down to 40.
						holder.transferStartPage.setValue(mSelStartPage+1);
						try {
						    // Reflection on a private framework method. If it fails, the stack
						    // trace is printed and the picker stays one step away from
						    // mSelStartPage.
						    Method method = holder.transferStartPage.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
						    method.setAccessible(true);
						    method.invoke(holder.transferStartPage, false);
						} catch (NoSuchMethodException e) {
						    e.printStackTrace();
						} catch (IllegalArgumentException e) {
	                        e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();						
						} catch (InvocationTargetException e) {
	                        e.printStackTrace();
						}
						
						mSelEndPage = mActivity.getCurrentDevice().getRecordInfo().getEndDataPage();			
						// Mirror of the start picker: set one below the end page and stepped up by
						// one. Example: end page 90 gives setValue(89), then a step up to 90.
						holder.transferEndPage.setValue(mSelEndPage - 1);
						try {
						    Method method = holder.transferEndPage.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
						    method.setAccessible(true);
						    method.invoke(holder.transferEndPage, true);
						} catch (NoSuchMethodException e) {
						    e.printStackTrace();
						} catch (IllegalArgumentException e) {
	                        e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();						
						} catch (InvocationTargetException e) {
	                        e.printStackTrace();
						}
					}else{
						if(clearUpload){
							mSelStartPage = mActivity.getCurrentDevice().getRecordInfo().getStartDataPage();			
						}else{
							mSelStartPage = mActivity.getCurrentDevice().getRecordInfo().getLastDataPage();									
						}
						// In switch mode the pickers are hidden, so setting the values directly is
						// enough.
						holder.transferStartPage.setValue(mSelStartPage);
						mSelEndPage = mActivity.getCurrentDevice().getRecordInfo().getEndDataPage();			
						holder.transferEndPage.setValue(mSelEndPage);
					}
					
					enableUpload(holder, true);
				}else{
					// Without record data every transfer control is disabled, and the labels below
					// show dashes.
					enableUpload(holder, false);
				}
				// Both NO_CHANGE, so the labels and estimate use the selection just stored in
				// mSelStartPage and mSelEndPage.
				updateTransferInfo(NO_CHANGE, NO_CHANGE);
			}
		}
	}
	
	/**
	 * Redraws the record labels and the size and duration estimate from the given pages. A
	 * negative page falls back to the stored selection, so a picker listener passes only the end
	 * it changed.
	 */
	private void updateTransferInfo(int start_page, int end_page){
		Log.d(TAG + ":" + Utils.getLineNumber(), "Start Page: " + String.valueOf(start_page) + " End Page: " + String.valueOf(end_page));
		
		DeviceUploadViewHolder holder = (DeviceUploadViewHolder) this.getView().getTag();
		if(start_page < 0) start_page = mSelStartPage;
		if(end_page < 0) end_page = mSelEndPage;

		if(!mActivity.getCurrentDevice().getRecordInfo().hasRecordData()){
			mTransferSize = 0;
			mTransferDuration = 0;			

			holder.recordStart.setText("-");
			holder.recordNew.setText("-");
			holder.recordEnd.setText("-");
			String page = getResources().getText(R.string.label_upload_device_record_page) + " -" ;
			holder.recordStartPage.setText(page);
			holder.recordNewPage.setText(page);
			holder.recordEndPage.setText(page);
		}else{
			// A reversed range disables the transfer button but is still used for the estimate
			// below.
			if(start_page > end_page){
				holder.transferButton.setEnabled(false);
			}else{
				holder.transferButton.setEnabled(true);
			}
				
			// Size is the inclusive page count times the page size. Example: pages 10 to 19 with
			// 256-byte pages give 10 × 256 = 2560 bytes, and the estimate 2560 / 400 × 1000 = 6400
			// ms.
			mTransferSize = (end_page - start_page + 1) * mActivity.getCurrentDevice().getRecordInfo().getPageSizeBytes();
			// estimated transfer speed of 400 bytes per second
			mTransferDuration = (long) (mTransferSize / 400.0 * 1000.0);
				
			holder.recordStart.setText(mActivity.getCurrentDevice().getRecordInfo().getStartDateString());
			holder.recordNew.setText(mActivity.getCurrentDevice().getRecordInfo().getLastDateString());
			holder.recordEnd.setText(mActivity.getCurrentDevice().getRecordInfo().getEndDateString());
			String page = getResources().getText(R.string.label_upload_device_record_page) + " ";
			holder.recordStartPage.setText(page + String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getStartDataPage()));
			holder.recordNewPage.setText(page + String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getLastDataPage()));
			holder.recordEndPage.setText(page + String.valueOf(mActivity.getCurrentDevice().getRecordInfo().getEndDataPage()));
		}

		Log.w(TAG + ":" + Utils.getLineNumber(), Utils.readableFileSize(mTransferSize) + " " + Utils.readableDuration(mTransferDuration));
		holder.transferSize.setText(Utils.readableFileSize(mTransferSize));
		holder.transferDuration.setText(Utils.readableDuration(mTransferDuration));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");
		// Paired with the unregister call in onPause, so the disconnect receiver is live only
		// while the fragment is resumed.
		mActivity.registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
		mAbortTask = false;
		// Replaces the device's record info with a fresh object, so the screen shows that state
		// until RecordInfoTask delivers real values.
		mActivity.getCurrentDevice().setRecordInfo(new MSRRecordInfo());
		initTransferInfo(true);

		// A one-off thread polls every 10 ms for the activity's Bluetooth service so the UI thread
		// is not blocked, then queues RecordInfoTask when the device is connected.
		ExecutorService waitForService = Executors.newSingleThreadExecutor();
		waitForService.execute(new Runnable(){
			public void run(){
				// wait until the Bluetooth service is available
				while(mActivity.mBluetoothLeService == null){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				if (mActivity.getCurrentDevice().getConnectionState() != MSRState.STATE_DISCONNECTED){
					mExecutor = Executors.newSingleThreadExecutor();
					mExecutor.execute(new RecordInfoTask(mActivity.getCurrentDevice()));
				}
			}
		});
		// shutdown still runs the queued runnable and lets its thread end afterwards.
		waitForService.shutdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
		// Raising the flag ends a running task at its next poll. shutdown stops new tasks but does
		// not interrupt the current one, and emptySendQueue drops commands not yet sent to the
		// device.
		mAbortTask = true;
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (mExecutor != null)
			mExecutor.shutdown();
		if (mActivity.mBluetoothLeService != null)
			mActivity.mBluetoothLeService.emptySendQueue();
		// Unregistered here rather than in onStop because onStop always follows onPause, and a
		// second unregister of the same receiver throws.
		mActivity.unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
		// Repeats the onPause cleanup without unregistering, since the receiver is already gone by
		// then.
		mAbortTask = true;
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (mExecutor != null)
			mExecutor.shutdown();
		if (mActivity.mBluetoothLeService != null)
			mActivity.mBluetoothLeService.emptySendQueue();
	}
	
	/**
	 * Reacts only to disconnects: it shows a toast and disables the transfer controls. It does not
	 * compare device addresses.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_MSR_DISCONNECTED
    				.equals(action)) {
                Toast.makeText(context, mActivity.getCurrentDevice().getName() + " " + context.getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
                if (getView() != null){
                	DeviceUploadViewHolder holder = (DeviceUploadViewHolder) getView().getTag();
        			if (holder != null)
        			{
        				enableUpload(holder, false);
        			}
                }
            }
        }
    };

	
    /**
     * Disconnect-only filter, with priority 0 against the 10 used by the tasks' data filters.
     */
    private static IntentFilter createMSRBroadcastReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
        intentFilter.setPriority(0);
        return intentFilter;
    }
    
	
	/**
	 * Reads the selected data pages, the configuration pages and the record end into a raw file,
	 * then uploads it. The worker thread sends the first page request and polls readState. The
	 * receiver advances the state machine on each matching reply, so the following request is sent
	 * only after the previous reply.
	 */
	private class RecordReadTask implements Runnable {

		/**
		 * Written by the receiver on the main thread and by run on the worker thread; run stops
		 * polling at SUCCESS, ABORT, ERROR or INTERRUPT.
		 */
		private Definitions.MSRRDRState readState;
		/**
		 * Final upload outcome, set by runUpload or by the response handlers; it ends up in the
		 * closing log line.
		 */
		private Definitions.MSRRDUState uploadState;
		private int returnCode;
		
		private MSRDevice msr = null;
		boolean direct_upload = false;
		private int startDataPage;
		private int currConfPage;
		private int currDataPage;
		private int endDataPage;
		private int pagesTotal = 0;
		/**
		 * Id of the server command awaiting a reply; 0 means none. It routes responses in
		 * handleResponseData and completeResponse.
		 */
		private int pendingCommand = 0;
		/**
		 * Keeps read() looping; completeResponse clears it once a full response is parsed.
		 */
		private boolean doRead = true;
		private File mMSRFile;

		public RecordReadTask(MSRDevice msr, boolean direct_upload, int start_page, int end_page) {
			this.readState = MSRRDRState.INVALID;
			this.uploadState = MSRRDUState.INVALID;
			this.returnCode = 0;
			
			this.msr = msr;
			this.direct_upload = direct_upload;
			// Picker pages count back from the real end of the record, so the range is mirrored.
			// Example: real end page 100 and a selection of 10 to 19 give device pages 81 to 90.
			this.startDataPage = this.msr.getRecordInfo().getEndRealDataPage() - end_page;
			this.endDataPage = this.msr.getRecordInfo().getEndRealDataPage() - start_page;
		}
		
		/**
		 * Replies matching no expected command in the current state are ignored, so stale or
		 * duplicate replies cannot move the read forward. File writes for each page happen here,
		 * on the main thread.
		 */
		private final BroadcastReceiver mMSRDataReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            if (msr != null)
	            {
	            	String address = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR);
	            	// Broadcasts about other devices are skipped by comparing the extra's address
	            	// with the task's device.
	            	if(address.equalsIgnoreCase(msr.getAddress())){
		                if (BluetoothLeService.ACTION_MSR_DISCONNECTED
			    				.equals(action)) {
		    				Log.i(TAG + ":" + Utils.getLineNumber(), address + " Disconnected");
		    				readState = Definitions.MSRRDRState.INTERRUPT;
	                    } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
	                    	// After an abort or interrupt, further data is dropped so the poll
	                    	// loop in run sees the terminal state unchanged.
	                    	if (!mAbortTask && readState != Definitions.MSRRDRState.INTERRUPT){
		    					Log.i(TAG + ":" +Utils.getLineNumber(), "Data received");
	            				// The default is true, so a reply without the error flag counts as
	            				// an error and interrupts the read.
	            				boolean error = intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true);
	            				if(error == false){
	            					int[] cmd = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
	            					byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);
	            					
	            					// The reply must echo the exact request for currDataPage; a
	            					// reply for another page does not advance the read.
	            					if(readState == MSRRDRState.READ_RECORD_DATA && Arrays.equals(cmd, Definitions.getFlashPage(currDataPage, msr.getRecordInfo().getPageSizeBytes()))) {
	            						// Not yet at the last page: write this one and ask for the
	            						// next. Example: pages 81 to 90 cause nine requests here,
	            						// and page 90 is handled in the else branch.
	            						if(currDataPage < endDataPage){
	            							Log.w(TAG + ":" +Utils.getLineNumber(), "Current Page Number: " + String.valueOf(currDataPage));
		            						if(!processData(data)){
		            							Log.e(TAG + ":" +Utils.getLineNumber(), "Error writing Page");
	        	        						readState = Definitions.MSRRDRState.ERROR;
		            							return;
		            						}
		            						currDataPage++;
		            						mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getFlashPage(currDataPage, msr.getRecordInfo().getPageSizeBytes()));
	            						}else{
		            						Log.w(TAG + ":" +Utils.getLineNumber(), "Current Page Number: " + String.valueOf(currDataPage));
		            						if(!processData(data)){
		            							Log.e(TAG + ":" +Utils.getLineNumber(), "Error writing Page");
	        	        						readState = Definitions.MSRRDRState.ERROR;
		            							return;
		            						}
	            							// The last data page is written while still in
	            							// READ_RECORD_DATA, so it goes out as a record data
	            							// block before the state changes.
	            							readState = Definitions.MSRRDRState.READ_CONFIG_INFO;
		            						mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetConfigInfo);
	            						}
	            					}else{
	            						// The config-info reply is matched by command alone. It
	            						// sets the conf page range that the following requests and
	            						// the progress count use.
	            						if(Arrays.equals(cmd, Definitions.msrCMDgetConfigInfo)) {
	                                		msr.getRecordInfo().setConfPages(Utils.convertConfigPages(data));
	                                		currConfPage = msr.getRecordInfo().getStartConfPage();
	                                		readState = Definitions.MSRRDRState.READ_CONFIG_DATA;
	                                		mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getFlashPage(currConfPage, msr.getRecordInfo().getPageSizeBytes()));
	            						}else{
		            						if (readState == MSRRDRState.READ_CONFIG_DATA && Arrays.equals(cmd, Definitions.getFlashPage(currConfPage, msr.getRecordInfo().getPageSizeBytes()))) {	            							
		                                    	// Same pattern as the data pages: write the page,
		                                    	// then request the next until the end config page is
		                                    	// reached.
		                                    	if(currConfPage < msr.getRecordInfo().getEndConfPage()){
		    	            						if(!processData(data)){
		                    	                		Log.e(TAG + ":" +Utils.getLineNumber(), "Error writing Page");
		        	            						readState = Definitions.MSRRDRState.ERROR;
		                    	                		return;
		                    	                	}
		                    	                	currConfPage++;
		                    	                	mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getFlashPage(currConfPage, msr.getRecordInfo().getPageSizeBytes()));
		                                    	}else{
		    	            						if(!processData(data)){
		                    	                		Log.e(TAG + ":" +Utils.getLineNumber(), "Error writing Page");
		        	            						readState = Definitions.MSRRDRState.ERROR;
		                    	                		return;
		                    	                	}
		                                    		// END_READ is set before the record-end request, so
		                                    		// that reply's processData writes the data info
		                                    		// block and the end block.
		                                    		readState = Definitions.MSRRDRState.END_READ;
		        	            					mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDsendRecordEnd);		                                    		
		                                    	}
	                                    	}else{
	                                    		if(Arrays.equals(cmd, Definitions.msrCMDsendRecordEnd)) {
	                                    			// The invalid page count is stored before
	                                    			// processData so that writeRecordDataInfoBlock
	                                    			// includes it.
	                                    			int value = Utils.convertInvalidPages(data);
		    	                        			msr.getRecordInfo().setInvalidPages(value);
		    	            						if(!processData(data)){
		                    	                		Log.e(TAG + ":" +Utils.getLineNumber(), "Failed to store logger data.");
		        	            						readState = Definitions.MSRRDRState.ERROR;
		                    	                		return;
		                    	                	}
		    	                        			// SUCCESS releases the poll loop in run.
		    	                        			readState = Definitions.MSRRDRState.SUCCESS;
		        	                			}
		                        			}
		                    			}
	            					}
	            				}else{
	            					Log.e(TAG + ":" +Utils.getLineNumber(), "--- Data ERROR received ---");
	            					// A reply with the error flag ends the read as INTERRUPT, the
	            					// same as a disconnect.
	            					readState = Definitions.MSRRDRState.INTERRUPT;
	            				}
	            			}
	                    }
	            	}
	            }
			}
		};

		/**
		 * Listens for both disconnects and data replies, with priority 10.
		 */
		private IntentFilter createMSRBroadcastDataReceiverFilter() {
	        final IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
	        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
	        intentFilter.setPriority(10);
	        return intentFilter;
	    }
		
		/**
		 * Opens the file without append, so any earlier content is replaced. It writes an
		 * eight-byte ASCII marker and a two-byte little-endian value 2, and must run before the
		 * block writers, which all append.
		 */
		private boolean writeFileHeader(){
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: File Header");
			try {
				FileOutputStream output = new FileOutputStream(mMSRFile, false);					
				output.write("MSRCLOUD".getBytes()); // write file header

				int value = 2;
				byte[] bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				output.write(bytes, 0, 2);

				output.flush();
				output.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Block 1. Every block is a two-byte id, a two-byte payload length and the payload. The
		 * payload is collected in memory first so its length is known before any block byte
		 * reaches the file.
		 */
		private boolean writeLoggerInfoBlock(){
			int blockID = 1;
			byte[] bytes;
			int value;
			
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(blockID));

			try {
				FileOutputStream out = new FileOutputStream(mMSRFile, true);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				value = msr.getDeviceClass();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);
				
				value = msr.getFwVersion();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = msr.getIfVersion();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);
				
				value = msr.getSerial();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				// The serial takes four bytes, while the other fields keep the first two bytes of
				// their little-endian form.
				outputStream.write(bytes, 0, 4);

				value = 101;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				PackageInfo pInfo;
				try {
					pInfo = MSRDroidApplication.getAppContext().getPackageManager().getPackageInfo(MSRDroidApplication.getAppContext().getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					outputStream.flush();
					outputStream.close();
					out.flush();
					out.close();
					return false;
				}
				String version = pInfo.versionName;
				// The app's version name is split at dots. Only the first character of the first
				// two parts is written, so "2.15" stores '2' and '1'. A name without a dot makes
				// the block fail.
				String[] ver = version.split("\\.");
				if(ver.length < 2){
					out.flush();
					out.close();
					return false;
				}
				Log.d(TAG + ":" + Utils.getLineNumber(), "Version: " + version + " " + ver[0] + " " + ver[1]);				
				
				outputStream.write(ver[0].getBytes(), 0, 1);

				outputStream.write(ver[1].getBytes(), 0, 1);
				
				value = blockID;
				out.write(Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN), 0, 2);
				outputStream.flush();
				outputStream.close();

				// Payload length here is 2+2+2+4+2+1+1 = 14 bytes.
				value = outputStream.toByteArray().length;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);
				out.write(outputStream.toByteArray());
				
				out.flush();
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    
		}

		/**
		 * Block 10: memory type, record type, page count and halved page size, two bytes each,
		 * giving an 8-byte payload.
		 */
		private boolean writeMemoryInfoBlock(){
			int blockID = 10;
			byte[] bytes;
			int value;
			
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(blockID));

			try {
				FileOutputStream out = new FileOutputStream(mMSRFile, true);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				value = msr.getRecordInfo().getMemoryType();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = msr.getRecordInfo().getRecordType();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = msr.getRecordInfo().getPagesCount();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);
				
				// The page size is shifted right by one, so 256 bytes are stored as 128.
				value = msr.getRecordInfo().getPageSizeBytes() >> 1;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = blockID;
				out.write(Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN), 0, 2);
				outputStream.flush();
				outputStream.close();

				value = outputStream.toByteArray().length;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);
				out.write(outputStream.toByteArray());
				
				out.flush();
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    
		}
		
		/**
		 * Block 11 holds one raw configuration page exactly as received, preceded by its id and
		 * length.
		 */
		private boolean writeConfigDataBlock(byte[] data){
			int blockID = 11;
			
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(blockID));

			try {
				FileOutputStream out = new FileOutputStream(mMSRFile, true);
				
				int value = blockID;
				byte[] bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);

				value = data.length;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);				
				out.write(data);
				
				out.flush();
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    
		}

		/**
		 * Block 12 holds one raw data page exactly as received. Its length field comes from the
		 * array length, so a page should stay under 65536 bytes.
		 */
		private boolean writeRecordDataBlock(byte[] data){
			int blockID = 12;
			
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(blockID)  + " (#" + String.valueOf(currDataPage) + ")");

			try {
				FileOutputStream out = new FileOutputStream(mMSRFile, true);
				
				int value = blockID;
				byte[] bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);

				value = data.length;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);				
				out.write(data);
				
				out.flush();
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    
		}

		/**
		 * Block 13: control, real end page, real last page and invalid page count, two bytes each,
		 * appended after the last configuration page.
		 */
		private boolean writeRecordDataInfoBlock(){
			int blockID = 13;
			byte[] bytes;
			int value;
			
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(blockID));

			try {
				FileOutputStream out = new FileOutputStream(mMSRFile, true);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				value = msr.getRecordInfo().getControl();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = msr.getRecordInfo().getEndRealDataPage();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = msr.getRecordInfo().getLastRealDataPage();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);
				
				value = msr.getRecordInfo().getInvalidPages();
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);

				value = blockID;
				out.write(Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN), 0, 2);
				outputStream.flush();
				outputStream.close();

				value = outputStream.toByteArray().length;
				bytes = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
				out.write(bytes, 0, 2);
				out.write(outputStream.toByteArray());
				
				out.flush();
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    
		}
		
		/**
		 * Block 0 with zero length marks the end of the file.
		 */
		private boolean writeEndBlock(){
			Log.i(TAG + ":" + Utils.getLineNumber(), "Write: Block " + String.valueOf(0));

			try {
				FileOutputStream outputStream = new FileOutputStream(mMSRFile, true);
				int blockID = 0;
				byte[] bytes = Utils.convertIntToByteArray(blockID, ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bytes, 0, 2);
				
				outputStream.write(Utils.convertIntToByteArray(0x0000, ByteOrder.LITTLE_ENDIAN), 0, 2);
				outputStream.flush();
				outputStream.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}    
		

		/**
		 * The dialog is touched only on the UI thread, so the update is posted there. Its texts come
		 * from mActivity, as the task may outlive this fragment's attachment (a turned screen).
		 */
		private void setProgress(final int progress, final int secondary_progress, final CharSequence message){
    		mActivity.runOnUiThread(new Runnable(){
				public void run(){
					updateProgress(progress, secondary_progress, message);
				}
			});
    	}
		
		/**
		 * Writes the block for the current readState and reports read progress. The counter adds
		 * the conf and data pages handled so far. Example: conf pages 0 to 1 and data pages 81 to
		 * 90 give pagesTotal 12, and data page 85 gives 1 + 5 = 6, which is 50%.
		 */
		private boolean processData(byte[] data){
			int curr_page_counter = ((currConfPage - msr.getRecordInfo().getStartConfPage() + 1) + (currDataPage - startDataPage + 1));
		    int percent = (100 * curr_page_counter / pagesTotal);
			Log.d(TAG + ":" + Utils.getLineNumber(), "PageCounter: " + String.valueOf(curr_page_counter) + " PagesTotal: " + String.valueOf(pagesTotal) + " Progress: " + String.valueOf(percent) + "%");
					
			// Read progress goes into the secondary bar only, so the primary bar stays at 0 and OK
			// stays disabled until the upload moves it.
			switch(readState){
				// Called once from run with null data, before any page request, to write the
				// header, logger and memory blocks.
				case READ_DETAILS:
					if(!writeFileHeader()){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write file header.");
						return false;
				   	}

				   	if(!writeLoggerInfoBlock()){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write logger info block.");
						return false;
				   	}

				   	if(!writeMemoryInfoBlock()){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write memory info block.");
						return false;
				   	}
				   	setProgress(0, 0, getResources().getString(R.string.progress_read_details));
					break;		
				
				case READ_CONFIG_DATA:
					if(!writeConfigDataBlock(data)){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write configuration block.");
						return false;
				   	}
				   	setProgress(0, percent, getResources().getString(R.string.progress_read_config));
					break;	
					
				case READ_RECORD_DATA:
					if(!writeRecordDataBlock(data)){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write data block.");
						return false;
					}
				   	setProgress(0, percent, getResources().getString(R.string.progress_read_data));
					break;

				// The record-end reply lands here; the secondary bar reaches MAX_PROGRESS once the
				// file is complete.
				case END_READ:
				   	if(!writeRecordDataInfoBlock()){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write data block.");
						return false;
					}

					if(!writeEndBlock()){
					   	Log.i(TAG + ":" + Utils.getLineNumber(), "RecDataReader - Failed to write end block.");
						return false;
				   	}
				   	setProgress(0, MAX_PROGRESS, getResources().getString(R.string.progress_read_success));
					break;
					
				default:
					break;
			}
			return true;
		}

		/**
		 * True only when an active network exists and reports itself connected.
		 */
		private boolean isNetworkAvailable() {
		    ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}     
		
		/**
		 * Socket and parse state for one upload. execCode 0 means the code is not parsed yet,
		 * execMessage null means the message is not parsed yet, and inputData holds received bytes
		 * not yet consumed.
		 */
		private OutputStream out;
		private Socket sock;
		private InputStream in;
		private int execCode;
		private String execMessage;
		private byte[] inputData;

		/**
		 * With TEST_CLOUD active the test address is used, otherwise the fixed host name; port
		 * 9293 in both cases. The connect attempt may wait 10 s, and each later read up to 900000
		 * ms (15 minutes).
		 */
		private Definitions.MSRRDUState openTcpConnection(){
		    if (!isNetworkAvailable() ) {
				Log.w(TAG + ":" + Utils.getLineNumber(), "Uploader No Network avaiable!");
				return Definitions.MSRRDUState.NO_NETWORK;
			}

	    	try {
				sock = new Socket();
	    		InetSocketAddress server;
			    if(CommandManager.getInstance().isCommandActive(Command.TEST_CLOUD)){
					InetAddress testIP = InetAddress.getByName(Flavours.MSR_TEST_CLOUD_ADDRESS);
				    server = new InetSocketAddress(testIP, 9293);
					Log.i(TAG + ":" + Utils.getLineNumber(), Utils.ping(Flavours.MSR_TEST_CLOUD_ADDRESS));
				    // isUnresolved is checked first because getAddress is null for an unresolved
				    // address.
				    if(!server.isUnresolved()) Log.i(TAG + ":" + Utils.getLineNumber(), "Connect to test host ip: " + server.getAddress().getHostAddress() + " port: " + server.getPort());
			    }else{
		    		server = new InetSocketAddress("upload-server.example", 9293);
					Log.i(TAG + ":" + Utils.getLineNumber(), Utils.ping("upload-server.example"));
				    if(!server.isUnresolved()) Log.i(TAG + ":" + Utils.getLineNumber(), "Connect to hostname: upload-server.example ip: " + server.getAddress().getHostAddress() + " port: " + server.getPort());
			    }
				sock.connect(server, 10000);
				sock.setSoTimeout(900000);
				// Only the output stream is taken here; read() takes the input stream after the
				// file has been sent.
				out = sock.getOutputStream();

			} catch (UnknownHostException e) {
				e.printStackTrace();
				return Definitions.MSRRDUState.CONNECTION_FAILED;
			} catch (IOException e) {
				e.printStackTrace();
				return Definitions.MSRRDUState.CONNECTION_FAILED;
			}
	    	
	    	return Definitions.MSRRDUState.OK;
	    }
		
		/**
		 * Returns CONNECTION_CLOSED on success; runUpload ignores the result.
		 */
		private Definitions.MSRRDUState closeTcpConnection(){
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
				return Definitions.MSRRDUState.CONNECTION_FAILED;
			}
	    	return Definitions.MSRRDUState.CONNECTION_CLOSED;
		}
	    
		/**
		 * Sends all four bytes of the little-endian int.
		 */
		private boolean sendInt(int input){
			byte[] bytes = Utils.convertIntToByteArray(input, ByteOrder.LITTLE_ENDIAN);
			return sendData(bytes, 4);
		}

		private boolean sendLong(long input){
			byte[] bytes = Utils.convertLongToByteArray(input, ByteOrder.LITTLE_ENDIAN);
			return sendData(bytes, 8);
		}

		/**
		 * The length goes out as a single byte, the low byte of the character count, before the
		 * string's bytes. Example: a 40-character name sends 40 and then 40 bytes.
		 */
		private boolean sendString(String input){
			byte[] bytes = Utils.convertIntToByteArray(input.length(), ByteOrder.LITTLE_ENDIAN);
			if(!sendData(bytes, 1)) return false;
			return sendData(input.getBytes(), input.getBytes().length);
		}
	    
		/**
		 * Loads the whole file into memory in 1 KiB reads, checking the abort flag between reads,
		 * then sends it in one write.
		 */
		private boolean sendFileData(File input){
			InputStream fin;
			ByteArrayOutputStream bout;
			byte[] buff = new byte[1024];
			int len;

			try {
				fin = new FileInputStream(input);
				bout = new ByteArrayOutputStream();
				while ((len = fin.read(buff)) != -1) {
					if(mAbortTask) { 
						bout.flush();
						bout.close();
						fin.close();
						return false; 
					}
					bout.write(buff, 0, len);
				}
				bout.flush();
				bout.close();
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return sendData(bout.toByteArray(), bout.toByteArray().length);
		}
		
		/**
		 * Writes the first len bytes of data to the socket and reports any IOException as false.
		 */
		private boolean sendData(byte[] data, int len){
			try {
				out.write(data, 0, len);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * The order matters: a closed socket reports CONNECTION_CLOSED before the connected check,
		 * and a command still pending reports CLIENT_BUSY.
		 */
		private MSRRDUState checkPreconditions(){
			if(sock.isClosed()) return MSRRDUState.CONNECTION_CLOSED;
			if(!sock.isConnected()) return MSRRDUState.CONNECTION_FAILED;
	    	if(pendingCommand != 0) return MSRRDUState.CLIENT_BUSY;
	    	return MSRRDUState.OK;
		}
		
	    /**
	     * false keeps pendingCommand, so the parse state can be cleared while the reply is still
	     * routed to the right command.
	     */
	    private void resetUploaderData(boolean pending){
	    	if(pending) pendingCommand = 0;
	    	execCode = 0;
	    	execMessage = null;
	    	inputData = null;
	    }

    	/**
    	 * Sends the upload command 1000, the name with an "android_" prefix, the length as eight
    	 * bytes and the file bytes. Each step moves primary progress: 2, 4, 6, 8 and then 90.
    	 */
    	private Definitions.MSRRDUState uploadFile(){
	    	setProgress(2, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));

	    	Definitions.MSRRDUState state;
	    	if((state = checkPreconditions()) != MSRRDUState.OK) return state;
	    	resetUploaderData(true);
	    	
	        // Set before sending so a reply is routed to the upload handling in
	        // handleResponseData.
	        pendingCommand = 1000;
	        Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader Send file upload command ID: " + String.valueOf(1000));
	        if(!sendInt(1000)) return Definitions.MSRRDUState.INTERNAL_ERROR;
	    	setProgress(4, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));
	    	
	    	if(!mMSRFile.exists()) return Definitions.MSRRDUState.INTERNAL_ERROR;

	        Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file name: android_" + mMSRFile.getName());
	    	if(!sendString("android_" + mMSRFile.getName())) return Definitions.MSRRDUState.INTERNAL_ERROR;
	    	setProgress(6, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));
	    	
	        Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file length: " + String.valueOf(mMSRFile.length()));
	       	if(!sendLong(mMSRFile.length())) return Definitions.MSRRDUState.INTERNAL_ERROR;
	    	setProgress(8, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_uploading));
	    	
	    	Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file data: " + mMSRFile.getAbsoluteFile());
        	if(!sendFileData(mMSRFile)) return Definitions.MSRRDUState.INTERNAL_ERROR;
	    	setProgress(90, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_uploading));
	    	return Definitions.MSRRDUState.OK;
		}		
		
		/**
		 * TCP may split a response over several reads, so each chunk is appended to the unconsumed
		 * bytes and parsing is retried. Commands 1000 and 200 are parsed; other pending ids only
		 * log and keep the data.
		 */
		private boolean handleResponseData(byte[] data, int len){
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			try {
		    	if(inputData != null)
		    		outputStream.write(inputData);

				outputStream.write(data, 0, len);
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
	    	inputData = outputStream.toByteArray();
	    	switch(pendingCommand){
	    		case 1000:
		            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received upload response with length: " +  String.valueOf(outputStream.toByteArray().length));
	        		processResponse();
	        		break;
	    		case 200:
		            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received echo response with length: " +  String.valueOf(outputStream.toByteArray().length));
	            	processResponse();
	        		break;
	    		default:
		            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received unexpected response with length: " +  String.valueOf(outputStream.toByteArray().length));
	    	    	break;
	    	}
	    	return true;
    	}

    	private void processResponse(){
    		if(execCode == 0){
    			// Fewer than four bytes leave execCode at 0, and the next chunk is appended before
    			// another try.
    			if(inputData.length < 4) return;
                execCode = Utils.convertByteArrayToInt(inputData, 0, 4, ByteOrder.LITTLE_ENDIAN);
                Log.i(TAG + ":" + Utils.getLineNumber(), "execCode: " + String.valueOf(this.execCode));
                // The four code bytes are dropped so the length prefix starts at index 0.
                inputData = Arrays.copyOfRange(inputData, 4, inputData.length);    			
    		}
    		
    		if(execMessage == null){
    	    	// message length is encoded as a 7-bit varint; it only counts once its last byte has arrived
    	    	int value = 0;
    	    	int offset = 0;
    	    	int result = 0;
    	    	// The message length is read low 7 bits first, with the high bit meaning more
    	    	// bytes follow. Example: bytes 0x96 0x01 give 0x16 | (0x01 << 7) = 150, and the
    	    	// text starts at offset 2. At most five length bytes are read. If no byte ends the
    	    	// sequence yet, offset stays 0 and parsing waits for more data.
    	    	for (int shift = 0, i = 0; shift < 35 && i < inputData.length; shift += 7, i++){
    	    		result |= (inputData[i] & 0x7f) << shift;
    	    		if((inputData[i] & 0x80) == 0){
    	    			value = result;
    	    			offset = i + 1;
    	    			break;
    	    		}
    	    	}
    	    	Log.d(TAG + ":" + Utils.getLineNumber(), "messageLength: " + String.valueOf(value) + " messageOffset: " + String.valueOf(offset));
                // A complete length sets offset; a zero length gives an empty message.
                if(offset > 0){                
                	if(inputData.length >= (value + offset)){
	                	execMessage = new String(Arrays.copyOfRange(inputData, offset, offset + value));
	                    Log.d(TAG + ":" + Utils.getLineNumber(), "execMessage: " + execMessage);
                	}else{
                		return;
                	}
                }else{
                	return;
                }
    		}
    		
    		// Only a complete message finishes the response; otherwise the next chunk resumes at
    		// the length prefix.
    		if(execMessage != null)
    			completeResponse();
    	}
    	
    	/**
    	 * An abort overrides the server's result, and returnCode is then left unchanged.
    	 */
    	private void didFinishUploadWithStatus(int code, MSRRDUState state){
    		if(mAbortTask == false){
        		uploadState = state;
        		returnCode = code;
    		}else{
    			uploadState = MSRRDUState.COMMAND_ABORTED;
    		}
    	}

    	/**
    	 * A failed state replaces the echoed text in the log; an abort overrides the state as in
    	 * didFinishUploadWithStatus.
    	 */
    	private void didReceiveEcho(String echo, MSRRDUState state){
    		if(state != MSRRDUState.OK) echo = "Echo command failed";
    		Log.i(TAG + ":" + Utils.getLineNumber(), echo);
    		if(mAbortTask == false){
    			uploadState = state;
    		}else{
    			uploadState = MSRRDUState.COMMAND_ABORTED;
    		}
    	}

    	/**
    	 * Code 2001 counts as success, and so does 1000 in the other branch; every other code
    	 * becomes SERVER_ERROR. Both branches push primary progress to MAX_PROGRESS, which enables
    	 * OK, and clear doRead so read() returns.
    	 */
    	private void completeResponse(){
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received complete response: code=" + String.valueOf(execCode) + " message=" + execMessage);
            
	    	if(execCode == 2001){
	        	resetUploaderData(false);
		    	setProgress(95, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_upload_completed));
		    	// Two updates are posted in order, so the dialog briefly shows the completed text
		    	// before the success text.
		    	setProgress(MAX_PROGRESS, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_upload_success));
		    	didFinishUploadWithStatus(2001, MSRRDUState.OK);
		    	resetUploaderData(true);
				doRead = false;
	    	}else{
	    		MSRRDUState state = MSRRDUState.SERVER_ERROR;
	    		if(execCode == 1000) state = MSRRDUState.OK;
		    	setProgress(MAX_PROGRESS, MAX_PROGRESS, mActivity.getResources().getString(state == MSRRDUState.OK ? R.string.progress_upload_success : R.string.error_upload_failed));
	    		
	    		// The pending command picks the handler: uploads record their code, and echoes
	    		// only log.
	    		switch(pendingCommand){
		    		case 1000:
					   	didFinishUploadWithStatus(execCode, state);
		    			break;
		    		case 200:
		    			didReceiveEcho(execMessage, state);
		    			break;
		    		default:
			            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - No delegate available for command: " +  String.valueOf(pendingCommand));
		    			break;
	    		}
	    		
	        	resetUploaderData(true);
				doRead = false;
			}
    	}

    	private Definitions.MSRRDUState read(){
	    	try {
				in = sock.getInputStream();
				// The loop ends after completeResponse clears doRead, on abort, at the end of the
				// stream (-1: the server closed before its reply was complete), or on an I/O error.
				// Each blocking read may wait up to the socket timeout, and a timeout arrives as an
				// IOException.
				while(doRead){
					// A fresh 1 KiB buffer on each pass; handleResponseData copies only the first
					// length bytes.
					byte[] buffer = new byte[1024];
					int length;
					try {
						length = in.read(buffer);
						if (length != -1){
							if (!handleResponseData(buffer, length)) 
								return Definitions.MSRRDUState.INTERNAL_ERROR;
						}else{
							return Definitions.MSRRDUState.CONNECTION_CLOSED;
						}
						if(mAbortTask) return Definitions.MSRRDUState.COMMAND_ABORTED;
			    		// Short pause between reads; an interrupt here leaves through the outer
			    		// InterruptedException handler.
			    		Thread.sleep(10);
					} catch (IOException e) {
						e.printStackTrace();
						return Definitions.MSRRDUState.INTERNAL_ERROR;
					}
				}
				return uploadState;
			} catch (IOException e1) {
				e1.printStackTrace();
				return Definitions.MSRRDUState.INTERNAL_ERROR;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return Definitions.MSRRDUState.INTERNAL_ERROR;
			}
    	}

    	/**
    	 * Copies the raw file into the public Downloads folder under the same name, replacing any
    	 * file already there. It needs mounted external storage and is called only in SAVE_RAW
    	 * mode.
    	 */
    	private boolean copyToDownload(){
    		InputStream in;
    		OutputStream out;
    		byte[] buff = new byte[1024];
    		int len;
    		
    		Log.i(TAG + ":" + Utils.getLineNumber(), "Storage State: " + Environment.getExternalStorageState());

    		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			Log.i(TAG + ":" + Utils.getLineNumber(), "Not mounted");
    			return false;
    		}
    		    	
    		File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mMSRFile.getName());
	        newFile.setReadable(true, false);
	        newFile.setWritable(true, false);
	        
    		if (newFile.exists ()){
    			Log.i(TAG + ":" + Utils.getLineNumber(), "File exists");
    			boolean deleted = newFile.delete();
    			if(!deleted)
    			{
    				Log.i(TAG + ":" + Utils.getLineNumber(), "Delete failed");
    				return false;
    			}
    		}
    		
    		try{
	    		in = new FileInputStream(mMSRFile);
	    		out = new FileOutputStream(newFile);

	            while ((len = in.read(buff)) != -1) {
	                out.write(buff, 0, len);
	            }

	            in.close();
	            out.flush();
	            out.close();
	            // The media scan makes the new file visible to other apps.
	            MediaScannerConnection.scanFile(mActivity.getApplicationContext(), new String[] { newFile.getAbsolutePath() }, null, null);
    		}catch(FileNotFoundException e){
    			e.printStackTrace();
    			return false;
    		}catch(IOException e){
    			e.printStackTrace();
    			return false;    		
    		}    		
    		return true;
    	}
	    
    	/**
    	 * Only builds the path in the app's private files folder; writeFileHeader creates the
    	 * file. The name is the serial, an underscore, the local time as yyyy-MM-dd_HH-mm-ss and
    	 * ".raw". It always returns true.
    	 */
    	private boolean createFile(){
    		long serial = mActivity.getCurrentDevice().getSerial();
    		String filename = serial + "_" + Utils.convertDatetoString(Calendar.getInstance(), "yyyy-MM-dd_HH-mm-ss", false) + ".raw";
 
			mMSRFile = new File(MSRDroidApplication.getAppContext().getFilesDir().getAbsolutePath(), filename);
            
	  		Log.i(TAG + ":" + Utils.getLineNumber(), "Create File: " + MSRDroidApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + filename);
	  		return true;
    	}

    	/**
    	 * An abort or failure dismisses the dialog and refreshes the pickers. A toast appears
    	 * unless the user aborted. On success the local file is deleted and the dialog stays open
    	 * with OK enabled.
    	 */
    	private void runUpload(){
    		MSRRDUState state = MSRRDUState.INVALID;
    		
			if((state = openTcpConnection()) == MSRRDUState.OK){
				if(mAbortTask == false){
					// A reply is awaited only when the whole upload went out.
					if((state = uploadFile()) == MSRRDUState.OK)
						uploadState = read();
					else
						uploadState = mAbortTask ? MSRRDUState.COMMAND_ABORTED : state;
				}else{
					uploadState = MSRRDUState.COMMAND_ABORTED;
				}
				// Closed on every path after a successful connect; a failed connect leaves the
				// socket untouched.
				closeTcpConnection();
			}else{
				uploadState = state;
			}
			
			if(uploadState != MSRRDUState.OK){
	    		mActivity.runOnUiThread(new Runnable(){
					public void run(){
		    			if (mProgressDialog != null)
		    				mProgressDialog.dismiss();

			    		if(uploadState != MSRRDUState.COMMAND_ABORTED){
							Toast.makeText(mActivity.getApplicationContext(), getResources().getText(R.string.error_upload_failed), Toast.LENGTH_LONG).show();
						}
			    		// false selects from the last read page again, matching the New button.
			    		initTransferInfo(false);
					}
				});
					
			}else{
				mMSRFile.delete();
			}
    	}
    	
		@Override
		public void run() {
    		mActivity.runOnUiThread(new Runnable(){
				public void run(){
					// Keeps the screen on during the transfer; the flag is cleared at the end of
					// run.
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});

    		// Registered before the first command is sent so its reply is not missed.
    		mActivity.registerReceiver(mMSRDataReceiver, createMSRBroadcastDataReceiverFilter());
    		if (msr != null)
    		{
				Log.i(TAG + ":" + Utils.getLineNumber(), "Upload direct: " + String.valueOf(direct_upload));
				
		    	createFile();
		    	
		    	// Direct upload skips reading and sends the file named above.
		    	if(direct_upload == false){
					// Conf and data page counts together, both ranges inclusive; processData
					// divides by this total.
					pagesTotal = (msr.getRecordInfo().getEndConfPage() - msr.getRecordInfo().getStartConfPage() + 1)
						+ (endDataPage - startDataPage + 1);
					currConfPage = msr.getRecordInfo().getStartConfPage();
					currDataPage = startDataPage;
					
					readState = MSRRDRState.READ_DETAILS;
					
					if(!processData(null)){
	            		Log.i(TAG + ":" + Utils.getLineNumber(), "Failed to store logger data.");
						readState = MSRRDRState.ERROR;
	            	}else{
						readState = MSRRDRState.READ_RECORD_DATA;
						// Only the first page is requested here; the receiver sends every later
						// request.
						mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.getFlashPage(currDataPage, msr.getRecordInfo().getPageSizeBytes()));
						
						try {
			    			// Polls every 10 ms; setting ABORT here ends the read even if no reply
			    			// arrives.
			    			while(true){
			    				if(readState == Definitions.MSRRDRState.SUCCESS ||
			    				   readState == Definitions.MSRRDRState.ABORT   ||
			    				   readState == Definitions.MSRRDRState.ERROR   ||
			    				   readState == Definitions.MSRRDRState.INTERRUPT) break;
			    				
			    				Thread.sleep(10);
			    				if(mAbortTask) readState = Definitions.MSRRDRState.ABORT;
			    			}
			    		 } catch (InterruptedException e) {
							e.printStackTrace();
							readState = Definitions.MSRRDRState.INTERRUPT;
			    		 }
	            	}
		    	}
    		}
    		
			try {
				mActivity.unregisterReceiver(mMSRDataReceiver);
			} catch (IllegalArgumentException e) {
				// receiver was not registered
			}
			
			if(direct_upload == true){
				runUpload();
			}else{
				if(readState == Definitions.MSRRDRState.SUCCESS){
					// The conf page range and invalid page count go to the matching entry in the
					// app's device list, so later reads use them.
					mActivity.app.mMSRDeviceList.getDevice(msr.getAddress()).getRecordInfo().setConfPages(
						new int[] {msr.getRecordInfo().getStartConfPage() , msr.getRecordInfo().getEndConfPage()});
					mActivity.app.mMSRDeviceList.getDevice(msr.getAddress()).getRecordInfo().setInvalidPages(msr.getRecordInfo().getInvalidPages());
					
					if(CommandManager.getInstance().isCommandActive(Command.SAVE_RAW)){
						boolean success = copyToDownload();
		            	Log.i(TAG + ":" +Utils.getLineNumber(), "Copy to Download OK: " + success);
					}
					
					runUpload();
	            }else{
					Log.e(TAG + ":" + Utils.getLineNumber(), "Record Data Task stopped with state " + readState.toString());
					
		    		mActivity.runOnUiThread(new Runnable(){
						public void run(){
			    			if (mProgressDialog != null)
			    				mProgressDialog.dismiss();
	
				    		if(readState != MSRRDRState.ABORT){
								Toast.makeText(mActivity.getApplicationContext(), getResources().getText(R.string.error_upload_failed), Toast.LENGTH_LONG).show();
							}
				    		initTransferInfo(false);
						}
					});
					
					// A failed or aborted read leaves a partial file, which is deleted here.
					mMSRFile.delete();
	    		}
			}
			
    		mActivity.runOnUiThread(new Runnable(){
				public void run(){
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
    		// Cleared so the next task, such as the RecordInfoTask started by OK, does not start
    		// aborted.
    		mAbortTask = false;
    		
			Log.i(TAG + ":" + Utils.getLineNumber(), "Record task finished with read state: " + readState.toString() + " and upload state: " + uploadState.toString());
		}

	}	
	
	
	/**
	 * Asks for memory info, record info and the start, stop and last page times, sending each
	 * request only after the previous reply. The five replies each raise step, and run waits for
	 * step to reach 5. The result is published only if the chain was not interrupted.
	 */
	private class RecordInfoTask implements Runnable {

		private MSRDevice msr = null;
		private MSRRecordInfo recordInfo = null;
		/**
		 * Set by a disconnect, an error reply or an interrupt; it ends the wait in run and drops
		 * the result.
		 */
		private boolean isInterrupted = false;
		/**
		 * Counts handled replies; five means memory, record, start, stop and last all arrived.
		 */
		private int step = 0;
		
		public RecordInfoTask(MSRDevice msr) {
			this.msr = msr;
			// A separate object, so the device's record info is replaced in one step and only when
			// complete.
			this.recordInfo = new MSRRecordInfo();
		}
		
		private final BroadcastReceiver mMSRDataReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            if (msr != null)
	            {
	            	String address = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS_MSR);
	            	if(address.equalsIgnoreCase(msr.getAddress())){
		                if (BluetoothLeService.ACTION_MSR_DISCONNECTED
			    				.equals(action)) {
		    				Log.i(TAG + ":" +Utils.getLineNumber(), address + " Disconnected");
		    				isInterrupted = true;
	                    } else if (BluetoothLeService.ACTION_MSR_DATA_AVAILABLE.equals(action)) {
	            			Log.i(TAG + ":" +Utils.getLineNumber(), "Data received");
	            			boolean error = intent.getBooleanExtra(BluetoothLeService.DATA_MSR_ERROR, true);

	            			if(error == false){
	                			// After an interruption further replies are ignored, so step
	                			// cannot reach 5 late and publish anything.
	                			if (isInterrupted) return;
	                			
	                			int[] cmd = intent.getIntArrayExtra(BluetoothLeService.CMD_MSR);
	                			byte[] data = intent.getByteArrayExtra(BluetoothLeService.DATA_MSR);
	                			if (Arrays.equals(cmd, Definitions.msrCMDgetMemoryInfo)) {
	                				recordInfo.setTypeAndSize(Utils.convertTypeAndSize(data));
	                				step++;
	                                mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetRecordInfo);
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetRecordInfo)) {
	                    			Log.w(TAG + ":" + Utils.getLineNumber(), Utils.bytesToHexString(data));
	                				recordInfo.setDataPages(Utils.convertDataPages(data));
	                				step++;
	                				// Devices with time support use the newer time commands. The
	                				// reply for each variant asks for the next time in that
	                				// variant, and the matching converter reads it.
	                				if(msr.isTimeSupported()){
	                					mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeStart);	                					
	                				}else{
		                				mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeStart_Old);	                					
	                				}
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeStart)) {
	                				recordInfo.setStartDate(Utils.convertMSRTime(data));
	                				step++;
	                				mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeStop);
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeStart_Old)) {
	                				recordInfo.setStartDate(Utils.convertDate(data));
	                				step++;
	                				mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeStop_Old);
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeStop)) {
	                				recordInfo.setEndDate(Utils.convertMSRTime(data));
	                				step++;
	                				mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeLast);
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeStop_Old)) {
	                				recordInfo.setEndDate(Utils.convertDate(data));
	                				step++;
	                				mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetPageTimeLast_Old);
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeLast)) {
	                				recordInfo.setLastDate(Utils.convertMSRTime(data));
	                				step++;
	                			}else if (Arrays.equals(cmd, Definitions.msrCMDgetPageTimeLast_Old)) {
	                				recordInfo.setLastDate(Utils.convertDate(data));
	                				step++;
	                			}
	            			}else{
	            				Log.e(TAG + ":" +Utils.getLineNumber(), "--- Data ERROR received ---");
	            				isInterrupted = true;
	            			}
	            		}
	                }
	            }
	        }		
		};

		private IntentFilter createMSRBroadcastDataReceiverFilter() {
	        final IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
	        intentFilter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
	        intentFilter.setPriority(10);
	        return intentFilter;
	    }

		@Override
		public void run() {
    		mActivity.registerReceiver(mMSRDataReceiver, createMSRBroadcastDataReceiverFilter());


    		if (msr != null) {
    			// Only the first query is sent here; the receiver chains the rest.
    			mActivity.mBluetoothLeService.sendCMD(msr.msrGatt, Definitions.msrCMDgetMemoryInfo);

	    		try {
		    		// Waits in 10 ms steps until all five replies arrive or the chain is
		    		// interrupted.
		    		while (step < 5) {
		    			if(isInterrupted) break;
		    			Thread.sleep(10);
		    		}
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    			isInterrupted = true;
	    		}
    		}
    		
			try {
				mActivity.unregisterReceiver(mMSRDataReceiver);
			} catch (IllegalArgumentException e) {
				// receiver was not registered
			}
    		
    		// Only a complete chain replaces the device's record info and refreshes the UI.
    		if(!isInterrupted){
        		mActivity.app.mMSRDeviceList.getDevice(msr.getAddress()).setRecordInfo(this.recordInfo);
        		mActivity.runOnUiThread(new Runnable(){
					public void run(){
						// false makes initTransferInfo start the selection at the last read page,
						// showing only new data.
						setSwitch(false);
					}
				});
    			Log.i(TAG + ":" + Utils.getLineNumber(), "got record info");
    		}
		}

	}
}
