/*
 * Lists the app's stored recording files and uploads them over TCP, one at a time, with a progress
 * dialog for each upload. The fragment builds the list adapter and a multi-select action bar in
 * onResume. The adapter turns a tap or a selection into UploadTask jobs on a single-thread
 * executor. Each task opens a socket, sends a command, the file name, the file length and the file
 * bytes, and then reads the server's reply until it is complete. The task reports progress to the
 * UI thread through mProgressDialog and the shared volatile mAbortTask flag. A pause, a stop or
 * the Abort button sets that flag, which ends the running task and makes the queued tasks return
 * at once.
 */
package ch.msr.msr_droid;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.common.Flavours;
import ch.msr.msr_droid.utilities.CommandManager;
import ch.msr.msr_droid.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the UI state that UploadTask reads from the worker thread: the adapter, the dialog and the
 * abort flag. Uploads reach the executor only through startUpload.
 */
public class FileUploadListFragment extends ListFragment {
    /**
     * Dialog scale; updateProgress treats reaching this value as "finished" and swaps the enabled
     * buttons.
     */
    public static final int MAX_PROGRESS = 100;
    private static final String TAG = FileUploadListFragment.class.getSimpleName();
    private FileUploadListAdapter mFileUploadListAdapter;
    private ExecutorService mExecutor;
    private MainActivity mActivity;
    /**
     * Written on the UI thread and polled by the worker thread between reads and file chunks,
     * hence volatile; true means stop the current upload and skip queued ones.
     */
    private volatile boolean mAbortTask = false;
    /**
     * Replaced by a fresh dialog each time a task starts, so this always points at the newest one;
     * lifecycle callbacks dismiss only that one.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast without a check: the fragment expects to live in MainActivity, whose runOnUiThread,
        // window and resources the upload tasks use.
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_upload_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Resume()");
        // Cleared here so uploads started after a return from pause are not dropped by the task's
        // early abort check.
        mAbortTask = false;
        // A new executor is needed on every resume because onPause/onStop shut the previous one
        // down and a shut-down executor accepts no new tasks.
        mExecutor = Executors.newSingleThreadExecutor();
        mFileUploadListAdapter = new FileUploadListAdapter();
        setListAdapter(mFileUploadListAdapter);
        final ListView listView = getListView();
        // Attach custom Contextual Action Bar
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Subtitle follows the count: 0 clears it, 1 uses the singular text, and e.g. 3
                // gives "3 " followed by the plural text.
                int selectCount = getListView().getCheckedItemCount();
                switch (selectCount) {
                    case 0:
                        mode.setSubtitle(null);
                        break;
                    case 1:
                        mode.setSubtitle(getResources().getText(R.string.selection_one_file));
                        break;
                    default:
                        mode.setSubtitle("" + selectCount + " " + getResources().getText(R.string.selection_n_files));
                        break;
                }
                // Mirrors the ListView's checked state into the adapter, which drives both row
                // highlighting and getSelectedFiles.
                mFileUploadListAdapter.select(position, checked);
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.contextual_delete:
                        // Deletion asks first; both buttons end the action mode, which through
                        // onDestroyActionMode clears the selection.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getResources().getText(R.string.confirmation_title_delete_files))
                                .setMessage(getResources().getText(R.string.confirmation_text_delete_files))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(getResources().getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Reads the selection before mode.finish() runs, because
                                        // finishing the mode clears mSelection.
                                        mFileUploadListAdapter.removeSelectedFiles();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.button_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mode.finish();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                        return true;
                    case R.id.contextual_upload:
                        // The selected files are queued before finish() clears the selection;
                        // getSelectedFiles returns a new list, so clearing it later does not
                        // affect the queued tasks.
                        mFileUploadListAdapter.uploadSelectedFiles();
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_file_upload_list, menu);
                mode.setTitle(getResources().getText(R.string.selection_title));
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Covers every way the mode ends (Done, Back or a finished action), so stale
                // highlights never remain.
                mFileUploadListAdapter.clearSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Nothing changes in the menu after creation, so false tells the framework that no
                // update is needed.
                return false;
            }
        });
        // Filling happens after the listener is attached; the list is rebuilt from disk on every
        // resume.
        mFileUploadListAdapter.addFiles();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Pause()");
        // Stops a running task between reads and chunks, and makes queued tasks return right away
        // when the executor drains them.
        mAbortTask = true;
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mExecutor != null) {
            // shutdown() lets already queued tasks run; they end early only because of the abort
            // flag set above.
            mExecutor.shutdown();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG + ":" + Utils.getLineNumber(), TAG + " Stop()");
        // Repeats the onPause cleanup; calling dismiss and shutdown a second time has no further
        // effect.
        mAbortTask = true;
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap uploads just that file and does not go through the selection.
        File file = mFileUploadListAdapter.getFile(position);
        if (file == null) {
            return;
        }
        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(file);
        mFileUploadListAdapter.uploadFiles(fileList);
    }

    private void showProgress() {
        // Built on the activity rather than the fragment's context so that worker callbacks, which
        // go through mActivity, can still reach it.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
        mProgressDialog.setMax(MAX_PROGRESS);
        mProgressDialog.setTitle(getResources().getText(R.string.progress_upload_title));
        mProgressDialog.setMessage(getResources().getText(R.string.progress_initializing));
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_abort),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAbortTask = true;
                    }
                });
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });
        // Non-cancelable, so the dialog ends only through OK (enabled at 100%), Abort, a lifecycle
        // dismissal or a failure.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // The number and percent labels are cleared after show(); the progress values themselves
        // stay visible as the bar.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        // OK stays disabled until updateProgress reaches MAX_PROGRESS, so the user can only abort
        // while the upload runs.
        mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void updateProgress(int progress, int secondary, CharSequence message) {
        // Must run on the UI thread; the worker calls it only through UploadTask.setProgress,
        // which posts to runOnUiThread.
        mProgressDialog.setProgress(progress);
        mProgressDialog.setSecondaryProgress(secondary);
        mProgressDialog.setMessage(message);
        // At 100 the dialog switches from "abortable" to "done": OK on, Abort off. A failed reply
        // also reaches 100 through completeResponse.
        if (progress == MAX_PROGRESS) {
            mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
            mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).invalidate();
            mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
            mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).invalidate();
        }
    }

    private void startUpload(File file) {
        // The executor has one thread, so queued files upload strictly one after another in the
        // order they were submitted.
        mExecutor.execute(new UploadTask(file));
    }

    /**
     * Keeps the files on display, together with a position-keyed selection map; it is touched only
     * on the UI thread.
     */
    private class FileUploadListAdapter extends BaseAdapter {
        /**
         * Row order matches ListView positions, so position keys in mSelection refer to indexes
         * into this list.
         */
        private ArrayList<File> fileList = new ArrayList<>();
        private LayoutInflater mInflator;
        /**
         * Position → checked; entries unchecked later stay in the map with false and are skipped
         * by getSelectedFiles.
         */
        private SparseBooleanArray mSelection = new SparseBooleanArray();

        public FileUploadListAdapter() {
            mInflator = mActivity.getLayoutInflater();
        }

        public void addFile(File file) {
            // File equality compares paths, so adding the same path twice replaces the entry
            // instead of adding a duplicate.
            final int i = fileList.indexOf(file);
            if (i == -1) {
                fileList.add(file);
            } else {
                fileList.set(i, file);
            }
        }

        public void addFiles() {
            // Rebuilds from scratch: only files in the app's private files directory that
            // Definitions.msrFilenameFilter accepts are listed.
            fileList.clear();
            Context context = MSRDroidApplication.getAppContext();
            File msrFileDirectory = new File(context.getFilesDir().getAbsolutePath());
            File[] files = msrFileDirectory.listFiles(Definitions.msrFilenameFilter);
            for (int i = 0; i < files.length; i++) {
                this.addFile(files[i]);
            }
        }

        /**
         * Walks the sparse map by index and turns each key that is still true back into a File via
         * its list position.
         */
        public ArrayList<File> getSelectedFiles() {
            ArrayList<File> selection = new ArrayList<>();
            for (int i = 0; i < mSelection.size(); ++i) {
                int key = mSelection.keyAt(i);
                if (mSelection.get(key)) {
                    selection.add(getFile(key));
                }
            }
            return selection;
        }

        /**
         * Drops the entry from the list only; the file stays on disk. Callers must call
         * notifyDataSetChanged themselves.
         */
        public void removeFile(File file) {
            if (file != null) {
                final int i = fileList.indexOf(file);
                if (i > -1) {
                    fileList.remove(i);
                }
            }
        }

        public void removeSelectedFiles() {
            // The local list shadows the field; this.fileList below is the displayed list, while
            // fileList is the selected subset.
            ArrayList<File> fileList = getSelectedFiles();
            for (File file : fileList) {
                this.fileList.remove(file);
                // The file on disk is deleted as well, and the boolean result of delete() is not
                // checked.
                file.delete();
            }
        }

        public void uploadFiles(ArrayList<File> fileList) {
            // An abort or pause ends the running upload and those queued behind it; new ones run again
            mAbortTask = false;
            for (File file : fileList) {
                startUpload(file);
            }
        }

        public void uploadSelectedFiles() {
            uploadFiles(getSelectedFiles());
        }

        public File getFile(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list; the null check in
            // onListItemClick does not catch that case.
            return fileList.get(position);
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int i) {
            return fileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, since files carry no stable id of their
            // own.
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            FileUploadListViewHolder vh;
            View view = v;
            // ViewHolder reuse: the inflated row keeps its two TextViews in its tag so that
            // recycled rows skip findViewById.
            if (view == null) {
                view = mInflator.inflate(R.layout.fragment_file_upload_list_row, null);
                vh = new FileUploadListViewHolder();
                vh.fileName = (TextView) view.findViewById(R.id.file_name);
                vh.fileSize = (TextView) view.findViewById(R.id.file_size);
                view.setTag(vh);
            } else {
                vh = (FileUploadListViewHolder) view.getTag();
            }

            final File msrFile = getFile(i);
            vh.fileName.setText(msrFile.getName());
            vh.fileSize.setText(Utils.readableFileSize(msrFile.length()));

            // Highlighting follows mSelection rather than the ListView's own checked state;
            // select() and clearSelection() trigger the redraw.
            if (mSelection.get(i)) {
                view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
            } else {
                view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            return view;
        }

        public void select(int position, boolean value) {
            // append() on an existing key overwrites its value, so toggling a row keeps one entry
            // per position.
            mSelection.append(position, value);
            notifyDataSetChanged();
        }

        public void clearSelection() {
            // A new map rather than clear(); since getSelectedFiles builds its own list, results
            // already handed out are unaffected.
            mSelection = new SparseBooleanArray();
            notifyDataSetChanged();
        }
    }

    private static class FileUploadListViewHolder {
        TextView fileName;
        TextView fileSize;
    }

    /**
     * Uploads a single file: runUpload connects, uploadFile writes the request, and read feeds
     * reply chunks through handleResponseData and processResponse into completeResponse, which
     * sets uploadState and stops the read loop.
     */
    private class UploadTask implements Runnable {
        private File msrFile;
        private Socket sock;
        private InputStream in;
        private OutputStream out;
        /**
         * 0 means idle; uploadFile sets 1000 before sending, and completeResponse dispatches its
         * result on this value.
         */
        private int pendingCommand = 0;
        /**
         * 0 means "not yet parsed"; processResponse fills it from the first four reply bytes.
         */
        private int execCode;
        private String execMessage;
        /**
         * The read loop runs while this is true; completeResponse clears it once a full reply has
         * been handled.
         */
        private boolean doRead = true;
        /**
         * Reply bytes received so far, with the four-byte code removed once it has been parsed.
         */
        private byte[] inputData;
        /**
         * Final outcome; runUpload chooses the dialog, the toast and the list update from it.
         */
        private Definitions.MSRRDUState uploadState = Definitions.MSRRDUState.INVALID;
        /**
         * Reply code stored on a finished upload; nothing in this class reads it afterwards.
         */
        private int returnCode = 0;

        public UploadTask(File msrFile) {
            this.msrFile = msrFile;
        }

        // Texts come from mActivity, as the task may outlive this fragment's attachment (a turned screen)
        private void setProgress(final int progress, final int secondary, final CharSequence message) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(progress, secondary, message);
                }
            });
        }

        private boolean isNetworkAvailable() {
            // "Available" here means an active network that reports itself connected; no
            // reachability check is made.
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        private Definitions.MSRRDUState openTcpConnection() {
            // Fails fast without a network, before a socket is created, so closeTcpConnection is
            // never reached on this path.
            if(!isNetworkAvailable()) {
                Log.w(TAG + ":" + Utils.getLineNumber(), "Uploader No Network avaiable!");
                return Definitions.MSRRDUState.NO_NETWORK;
            }
            try {
                sock = new Socket();
                InetSocketAddress address;
                // The TEST_CLOUD command switches the target to the test address; both branches
                // use port 9293.
                if (CommandManager.getInstance().isCommandActive(CommandManager.Command.TEST_CLOUD)) {
                    InetAddress ipAddr = InetAddress.getByName(Flavours.MSR_TEST_CLOUD_ADDRESS);
                    address = new InetSocketAddress(ipAddr, 9293);
                    Log.i(TAG + ":" + Utils.getLineNumber(), Utils.ping(Flavours.MSR_TEST_CLOUD_ADDRESS));
                    if(!address.isUnresolved())
                        Log.i(TAG + ":" + Utils.getLineNumber(),
                                "Connect to test host ip: " + address.getAddress().getHostAddress()
                                        + " port: " + address.getPort());
                } else {
                    address = new InetSocketAddress("upload-server.example", 9293);
                    Log.i(TAG + ":" + Utils.getLineNumber(), Utils.ping("upload-server.example"));
                    if(!address.isUnresolved())
                        Log.i(TAG + ":" + Utils.getLineNumber(),
                                "Connect to hostname: " + "upload-server.example"
                                        + " ip: " + address.getAddress().getHostAddress()
                                        + " port: " + address.getPort());
                }
                // A 10 000 ms connect timeout; a timeout or a refused connection comes back as
                // CONNECTION_FAILED.
                sock.connect(address, 10000);
                // A 900 000 ms (15 min) read timeout; an expired read throws inside read() and
                // becomes INTERNAL_ERROR.
                sock.setSoTimeout(900000);
                // Only the output stream is opened here; read() fetches the input stream later.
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

        private Definitions.MSRRDUState closeTcpConnection() {
            // Closing the socket also closes its streams; runUpload ignores the returned state.
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
                return Definitions.MSRRDUState.CONNECTION_FAILED;
            }
            return Definitions.MSRRDUState.CONNECTION_CLOSED;
        }

        private boolean sendInt(int value) {
            // 32 bits / 8 = 4 bytes, little-endian, e.g. 1000 is sent as E8 03 00 00.
            final int size = Integer.SIZE / Byte.SIZE;
            byte[] arr = Utils.convertIntToByteArray(value, ByteOrder.LITTLE_ENDIAN);
            return sendData(arr, size);
        }

        private boolean sendLong(long value) {
            final int size = Long.SIZE / Byte.SIZE;
            byte[] arr = Utils.convertLongToByteArray(value, ByteOrder.LITTLE_ENDIAN);
            return sendData(arr, size);
        }

        private boolean sendString(String value) {
            // The length prefix is a single byte: only the first byte of the little-endian int
            // goes out, and the count is value.length().
            if (sendData(Utils.convertIntToByteArray(value.length(), ByteOrder.LITTLE_ENDIAN), 1)) {
                return sendData(value.getBytes(), value.getBytes().length);
            }
            return false;
        }

        private boolean sendFileData(File file) {
            FileInputStream fis;
            // The whole file is gathered in memory in 1 KiB steps and written with one call
            // afterwards.
            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream bos;

            try {
                fis = new FileInputStream(file);
                bos = new ByteArrayOutputStream();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            try {
                // The abort flag is checked after each 1 KiB chunk is read, so a large file can
                // still be dropped while it is buffered.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    // On abort the streams are closed and false is returned, which uploadFile
                    // reports as INTERNAL_ERROR and runUpload turns into COMMAND_ABORTED.
                    if (mAbortTask) {
                        bos.flush();
                        bos.close();
                        fis.close();
                        return false;
                    }
                    bos.write(buffer, 0, bytesRead);
                }
                bos.flush();
                bos.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // toByteArray() builds a fresh copy on each call; the length argument equals the
            // array's own length.
            return sendData(bos.toByteArray(), bos.toByteArray().length);
        }

        private boolean sendData(byte[] value, int length) {
            try {
                // Writes straight to the socket stream with no flush call; an IOException becomes
                // false, which callers map to INTERNAL_ERROR.
                out.write(value, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                return false ;
            }

            return true;
        }

        private Definitions.MSRRDUState checkPreconditions() {
            // The checks run in order: closed socket, then unconnected socket, then a command
            // already pending.
            if (sock.isClosed()) {
                return Definitions.MSRRDUState.CONNECTION_CLOSED;
            } else if (!sock.isConnected()) {
                return Definitions.MSRRDUState.CONNECTION_FAILED;
            } else if(pendingCommand != 0) {
                return Definitions.MSRRDUState.CLIENT_BUSY;
            }

            return Definitions.MSRRDUState.OK;
        }

        private void resetUploaderData(boolean resetCommand) {
            if (resetCommand) {
                // With false, only the parse state is cleared and the current command is kept, as
                // completeResponse needs on success.
                pendingCommand = 0;
            }
            execCode = 0;
            execMessage = null;
            inputData = null;
        }

        /**
         * Writes the request in a fixed order: command 1000, prefixed name, 8-byte length, data.
         * Progress moves 2→4→6→8, then 90 once the data is written.
         */
        private Definitions.MSRRDUState uploadFile() {
            setProgress(2, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));
            Definitions.MSRRDUState state = checkPreconditions();
            if (state != Definitions.MSRRDUState.OK) {
                return state;
            }

            // Clears any leftover reply state so that processResponse starts with an empty buffer
            // and code 0.
            resetUploaderData(true);
            // Set before sending so that a reply is routed to the upload branch in
            // handleResponseData and completeResponse.
            pendingCommand = 1000;
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader Send file upload command ID: " + String.valueOf(1000));
            if (!sendInt(1000)) {
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            }
            setProgress(4, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));
            // Checked after the command has gone out, so a missing file ends the request after its
            // first four bytes.
            if (!msrFile.exists()) {
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            }
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file name: " + "android_" + msrFile.getName());
            // The server sees the file name with the "android_" prefix, e.g. "android_x.msr" for
            // "x.msr".
            if (!sendString("android_" + msrFile.getName())) {
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            }
            setProgress(6, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_init_upload));
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file length: " + String.valueOf(msrFile.length()));
            // 64-bit little-endian byte count, read from the file before its data is buffered.
            if (!sendLong(msrFile.length())) {
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            }
            setProgress(8, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_uploading));
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Send file data: " + msrFile.getAbsoluteFile());
            if (!sendFileData(msrFile)) {
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            } else {
                // 90 marks "all bytes written"; the remaining steps come only with the server's
                // reply.
                setProgress(90, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_uploading));
                return Definitions.MSRRDUState.OK;
            }
        }

        /**
         * Appends each chunk to inputData by building a new array, then tries to parse; it returns
         * false only if that copy fails.
         */
        private boolean handleResponseData(byte[] data, int length) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                // A null buffer means nothing has been received yet, or the previous reply was
                // fully handled.
                if (inputData != null) {
                    bos.write(inputData);
                }
                bos.write(data, 0, length);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            inputData = bos.toByteArray();
            // Parsing happens only while command 200 or 1000 is pending; bytes that arrive while
            // idle are just buffered and logged.
            switch (pendingCommand) {
                case 200:
                    Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received echo response with length: " + String.valueOf(bos.toByteArray().length));
                    processResponse();
                    break;
                case 1000:
                    Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received upload response with length: " + String.valueOf(bos.toByteArray().length));
                    processResponse();
                    break;
                default:
                    Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received unexpected response with length: " + String.valueOf(bos.toByteArray().length));
            }

            return true;
        }

        /**
         * Parses incrementally and returns early whenever more bytes are needed, so each new chunk
         * retries from the state already reached.
         */
        private void processResponse() {
            int messageLength = 0;
            int messageOffset = 0;

            // The code is consumed only once; after that the buffer starts at the length field.
            if (execCode == 0) {
                // Fewer than 4 bytes: wait for the next chunk without consuming any.
                if (inputData.length < 4) {
                    return;
                }
                execCode = Utils.convertByteArrayToInt(inputData, 0, 4, ByteOrder.LITTLE_ENDIAN);
                Log.i(TAG + ":" + Utils.getLineNumber(), "execCode: " + String.valueOf(execCode));
                // Drops the four code bytes so that the varint below starts at index 0.
                inputData = Arrays.copyOfRange(inputData, Integer.SIZE / Byte.SIZE, inputData.length);
            }

            if (execMessage == null) {
                // Message length is a varint of at most five bytes; it only counts once its last byte has arrived
                int shift = 0;
                int i = 0;
                int value = 0;
                // Seven payload bits per byte, at most five bytes. Example: 96 01 gives 0x16 |
                // (0x01 << 7) = 150, offset 2; a single byte 05 gives length 5, offset 1.
                while (shift < 5 * 7 && i < inputData.length) {
                    value = value | ((inputData[i] & 0x7f) << shift);
                    shift += 7;

                    // A set high bit means another length byte follows; a clear one ends the
                    // varint.
                    if ((inputData[i] & 0x80) != 0) {
                        i++;
                    } else {
                        messageLength = value;
                        messageOffset = i + 1;
                        break;
                    }
                }
                Log.d(TAG + ":" + Utils.getLineNumber(), "messageLength: " + String.valueOf(messageLength) + " messageOffset: " + String.valueOf(messageOffset));
                // An offset of 0 means the varint's last byte has not arrived yet.
                if (messageOffset == 0) {
                    return;
                }
                // The message is taken only once all of its bytes are buffered; a length of 0
                // yields an empty string and still completes.
                if (inputData.length - messageOffset >= messageLength) {
                    execMessage = new String(Arrays.copyOfRange(inputData, messageOffset, messageOffset + messageLength));
                    Log.d(TAG + ":" + Utils.getLineNumber(), "execMessage: " + execMessage);
                } else {
                    return;
                }
            }

            if (execMessage != null) {
                completeResponse();
            }
        }

        /**
         * An abort during the reply overrides the server's status, so runUpload treats the upload
         * as aborted and shows no failure toast.
         */
        private void didFinishUploadWithStatus(int errorCode, Definitions.MSRRDUState state) {
            if( !mAbortTask ) {
                uploadState = state;
                returnCode = errorCode;
            } else {
                uploadState = Definitions.MSRRDUState.COMMAND_ABORTED;
            }
        }

        /**
         * Handles command 200, which this class never sends; a failed echo is logged as a fixed
         * text instead of the message.
         */
        private void didReceiveEcho(final String message, final Definitions.MSRRDUState state) {
            String strOut = message;
            if (state != Definitions.MSRRDUState.OK) {
                strOut = "Echo command failed";
            }
            Log.i(TAG + ":" + Utils.getLineNumber(), strOut);
            if( !mAbortTask ) {
                uploadState = state;
            } else {
                uploadState = Definitions.MSRRDUState.COMMAND_ABORTED;
            }
        }

        /**
         * Runs once per reply and always stops the read loop; it also sets the dialog to 100,
         * which enables OK.
         */
        private void completeResponse() {
            Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - Received complete response: code=" + String.valueOf(execCode) + " message=" + execMessage);
            // 2001 is the success code: progress goes 95 then 100, and pendingCommand is kept
            // until the status is recorded.
            if (execCode == 2001) {
                resetUploaderData(false);
                setProgress(95, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_upload_completed));
                setProgress(MAX_PROGRESS, MAX_PROGRESS, mActivity.getResources().getString(R.string.progress_upload_success));
                didFinishUploadWithStatus(2001, Definitions.MSRRDUState.OK);
                resetUploaderData(true);
                doRead = false;
            } else {
                Definitions.MSRRDUState state;
                // Code 1000 is also taken as OK; any other code becomes SERVER_ERROR and shows the
                // failure text at 100.
                if (execCode == 1000) {
                    state = Definitions.MSRRDUState.OK;
                } else {
                    state = Definitions.MSRRDUState.SERVER_ERROR;
                }
                setProgress(MAX_PROGRESS, MAX_PROGRESS, mActivity.getResources().getString(
                        state == Definitions.MSRRDUState.OK ? R.string.progress_upload_success : R.string.error_upload_failed));
                // Dispatches on the command that was sent, 200 or 1000; others are only logged and
                // leave uploadState as it was.
                switch (pendingCommand) {
                    case 200:
                        didReceiveEcho(execMessage, state);
                        break;
                    case 1000:
                        didFinishUploadWithStatus(execCode, state);
                        break;
                    default:
                        Log.i(TAG + ":" + Utils.getLineNumber(), "Uploader - No delegate available for command: " + String.valueOf(pendingCommand));
                }
                resetUploaderData(true);
                doRead = false;
            }
        }

        /**
         * Blocks on the socket until completeResponse clears doRead, then returns the uploadState
         * it set.
         */
        private Definitions.MSRRDUState read() {
            try {
                in = sock.getInputStream();
                while (doRead) {
                    byte[] payload = new byte[1024];
                    // Reads up to 1024 bytes and blocks until data, end of stream or the 15 min
                    // timeout.
                    final int length = in.read(payload);
                    if (length != -1) {
                        if (!handleResponseData(payload, length)) {
                            return Definitions.MSRRDUState.INTERNAL_ERROR;
                        }
                    } else {
                        // the server closed the connection before its reply was complete
                        return Definitions.MSRRDUState.CONNECTION_CLOSED;
                    }
                    // Abort is checked only after a read returns, so a silent server delays it
                    // until data arrives or the timeout fires.
                    if( mAbortTask ) {
                        return Definitions.MSRRDUState.COMMAND_ABORTED;
                    }
                    // A 10 ms pause between chunks; an interrupt, e.g. from shutdownNow, ends the
                    // loop as INTERNAL_ERROR.
                    Thread.sleep(10);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return Definitions.MSRRDUState.INTERNAL_ERROR;
            }
            // If the reply was handled while a command other than 200 or 1000 was pending, this
            // can still be INVALID, and runUpload then reports a failure.
            return uploadState;
        }

        /**
         * Once the socket is open it is closed on every path, and the outcome is then reported on
         * the UI thread.
         */
        private void runUpload() {
            final Definitions.MSRRDUState state = openTcpConnection();
            if (state == Definitions.MSRRDUState.OK) {
                if( !mAbortTask ) {
                    // A reply is awaited only when the whole upload went out
                    final Definitions.MSRRDUState sent = uploadFile();
                    if (sent == Definitions.MSRRDUState.OK) {
                        uploadState = read();
                    } else {
                        uploadState = mAbortTask ? Definitions.MSRRDUState.COMMAND_ABORTED : sent;
                    }
                } else {
                    uploadState = Definitions.MSRRDUState.COMMAND_ABORTED;
                }
                closeTcpConnection();
            } else  {
                uploadState = state;
            }

            // Any outcome other than OK dismisses the newest dialog; a toast appears only for real
            // failures, not for aborts.
            if (uploadState != Definitions.MSRRDUState.OK) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (uploadState != Definitions.MSRRDUState.COMMAND_ABORTED) {
                            Toast.makeText(mActivity.getApplicationContext(),
                                    getResources().getText(R.string.error_upload_failed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // On success the entry leaves the list but the file stays on disk; the dialog
                // remains with OK enabled.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFileUploadListAdapter.removeFile(msrFile);
                        mFileUploadListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void run() {
            // An abort or pause also drops the uploads queued behind the running one
            if (mAbortTask) {
                return;
            }
            // Each upload shows its dialog when it starts, so that of several queued uploads
            // each one's progress goes to its own dialog.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                    updateProgress(0, 0, getResources().getText(R.string.progress_initializing));
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            // Runs the network work on the executor thread, between the UI posts that set and
            // clear keep-screen-on.
            runUpload();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            Log.i(TAG + ":" + Utils.getLineNumber(), "Upload task finished with upload state: " + uploadState.toString());
        }
    }
}
