/*
 * Lets the user view and change the password held by the main activity: the field is prefilled
 * from it, and the save button stores text of at least four characters or shows a short error
 * toast. While resumed it registers a receiver that toasts a disconnect, and it shows the soft
 * keyboard on resume and hides it on pause. It also registers as the shared command manager's
 * listener, opens that manager's input dialog on a long press of the title, and restores the
 * activity title after each processed command.
 */
package ch.msr.msr_droid;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.bluetooth.BluetoothLeService;
import ch.msr.msr_droid.utilities.CommandManager;
import ch.msr.msr_droid.utilities.Utils;

public class PasswordFragment extends Fragment implements CommandManager.CommandManagerListener {

    private static final String TAG = PasswordFragment.class.getSimpleName();

    private MainActivity mActivity;

    /**
     * Stored as the root view's tag in onCreateView and read back in onResume, onPause and
     * savePassword.
     */
    private static class DevicePasswordViewHolder {
        EditText passwordEdit;
        Button passwordSave;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only disconnect is acted on; data and signal-strength broadcasts arrive without
            // effect. The name comes from the activity's current device, not from the address in
            // the intent.
            if (BluetoothLeService.ACTION_MSR_DISCONNECTED.equals(action)) {
                Toast.makeText(context,
                        mActivity.getCurrentDevice().getName() + " " + context.getString(R.string.device_disconnected),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private static IntentFilter createMSRBroadcastReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_MSR_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_MSR_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_RSSI_DATA_AVAILABLE);
        filter.setPriority(0);
        return filter;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        DevicePasswordViewHolder holder = new DevicePasswordViewHolder();
        holder.passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        holder.passwordSave = (Button) view.findViewById(R.id.password_save_button);
        view.setTag(holder);

        // Prefilled with the password the activity currently holds.
        holder.passwordEdit.setText(mActivity.getPasswordString());

        holder.passwordSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                savePassword();
            }
        });

        // Set on every view creation, so this fragment becomes the shared manager's listener each
        // time its view is built.
        CommandManager.getInstance().setCommandManagerListener(this);
        TextView titleTextView = (TextView) view.findViewById(R.id.password_title);
        titleTextView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CommandManager.getInstance().showInputDialog(getActivity());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");

        // Paired with the unregister in onPause, so the receiver lives only while the fragment is
        // resumed.
        mActivity.registerReceiver(mGattUpdateReceiver, createMSRBroadcastReceiverFilter());
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getView() != null) {
            DevicePasswordViewHolder holder = (DevicePasswordViewHolder) this.getView().getTag();
            if (holder != null) {
                // Moves the cursor to the end of the prefilled text before the keyboard is
                // requested.
                holder.passwordEdit.setSelection(holder.passwordEdit.getText().length());
                imm.showSoftInput(holder.passwordEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }

    public void onPause() {
        super.onPause();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getView() != null) {
            DevicePasswordViewHolder holder = (DevicePasswordViewHolder) this.getView().getTag();
            if (holder != null) {
                imm.hideSoftInputFromWindow(holder.passwordEdit.getWindowToken(), 0);
            }
        }
    }

    public void onStop() {
        super.onStop();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
    }

    public void onCommandProcessed(CommandManager.Command currentCMD) {
        // Uses the current host activity rather than the cached field.
        MainActivity activity = (MainActivity) getActivity();
        activity.restoreTitle();
    }

    private void savePassword() {
        if (this.getView() != null) {
            DevicePasswordViewHolder holder = (DevicePasswordViewHolder) this.getView().getTag();
            if (holder != null) {
                // Text of 0 to 3 characters gets the error toast: "abc" is rejected, "abcd" is
                // passed to the activity.
                if (!holder.passwordEdit.getText().toString().isEmpty()
                        && holder.passwordEdit.getText().toString().length() >= 4) {
                    mActivity.savePassword(holder.passwordEdit.getText().toString());
                } else {
                    // Uses the application context so the toast does not hold on to the activity.
                    Toast.makeText(mActivity.getApplicationContext(),
                            mActivity.getResources().getString(R.string.error_password_too_short),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
