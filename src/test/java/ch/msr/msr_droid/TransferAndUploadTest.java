/*
 * Drives MainActivity under Robolectric against the Logger and CloudServer classes. It checks the
 * transfer screen's record info, transferring a record into a .raw file and uploading it, failed
 * and cancelled uploads, replies that arrive in pieces, the Files screen's upload and delete, and
 * SAVE_RAW's page pickers and Downloads copy. Each test starts the app and, where it needs them, a
 * server writing into the temporary folder and a Logger with one channel. Helpers open the
 * transfer screen, press Transfer and list the app's raw files. Uploaded bytes are read back from
 * the server's folder, and stop() closes every server and resets SAVE_RAW.
 */
package ch.msr.msr_droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ch.msr.msr_droid.common.Definitions;
import ch.msr.msr_droid.utilities.CommandManager;
import ch.msr.msr_droid.utilities.Utils;
import standin.CloudServer;
import standin.Logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record info, transfer and upload with and without SAVE_RAW, the Files screen, with the stand-in logger and server */
@RunWith(RobolectricTestRunner.class)
public class TransferAndUploadTest {

    /**
     * Folder the CloudServer writes each upload into; JUnit gives each test a fresh one, so counts
     * of stored files start at 0.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    /**
     * Servers opened by server(). Each binds the same fixed port 9293, so each must be closed in
     * stop() or the next test's server could not bind it.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    @After
    public void stop() throws Exception {
        // The activity is finished before the servers close, so an upload still running meets a
        // screen already gone rather than a vanished server only.
        AppHost.finish();
        for (AutoCloseable closeable : open) closeable.close();
        // CommandManager is a singleton that outlives the activity, so a SAVE_RAW left active
        // would carry into the next test; it is sent once more in a fresh activity, which is then
        // finished too.
        if (CommandManager.getInstance().isCommandActive(CommandManager.Command.SAVE_RAW)) {
            AppHost.command(AppHost.start().get(), "SAVE_RAW");
            AppHost.finish();
        }
    }

    /** Each test's logger gets an address of its own, as earlier tests' tasks may still run */
    private static int loggers;
    private MainActivity activity;
    private Logger logger;

    private CloudServer server() throws IOException {
        CloudServer server = new CloudServer(cloud.getRoot());
        open.add(server);
        return server;
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** Starts the app, with a stand-in logger for the test to set up */
    private void start() {
        activity = AppHost.start().get();
        // With ++loggers % 100 and %02d, the first logger ends in :01 and the 99th in :99, and the
        // 100th wraps to :00, so addresses repeat only after 100 loggers in one run.
        logger = new Logger(String.format("00:11:22:33:55:%02d", ++loggers % 100), "MSR145", 4711);
        // One channel, Temp in C, with value 215 and 1 decimal; the Logger answers its channel
        // commands from this list.
        logger.channels.add(new Logger.Channel("Temp", "C", 215, 1));
    }

    /** Connects the logger, opens its transfer screen from the details menu and waits for the record info */
    private void openTransfer() {
        AppHost.openDetails(activity, logger);
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        // The first wait is for the upload fragment by its tag. The second lasts until the
        // device's record info has a page size, which the Logger answers as 64, so the record
        // fields are filled before any assert.
        AppHost.waitFor(() -> activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_DEVICE_UPLOAD) != null, 2000);
        AppHost.waitFor(() -> activity.getCurrentDevice().getRecordInfo().getPageSizeBytes() > 0, 5000);
        AppHost.idle(50);
    }

    private static String date(long msrSeconds) {
        // Logger times count seconds from 2000-01-01, and adding 946684800 turns them into Unix
        // seconds: 800000000 becomes 1746684800. It is then formatted with the screen's pattern in
        // the default locale and time zone.
        return new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.getDefault()).format((msrSeconds + 946684800L) * 1000L);
    }

    /** Presses Transfer and waits until the progress dialog is gone or offers OK */
    private ProgressDialog transfer() {
        activity.findViewById(R.id.upload_device_transfer_button).performClick();
        // The latest dialog is the one Transfer just opened. The wait ends on failure, when the
        // dialog is dismissed, or on success, when OK is enabled, within 10 s.
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        AppHost.waitFor(() -> !dialog.isShowing() || dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), 10000);
        return dialog;
    }

    private File[] localFiles() {
        // Only names that pass Definitions.msrFilenameFilter count, so other files in the app's
        // folder, like other.txt below, are left out.
        return activity.getFilesDir().listFiles(Definitions.msrFilenameFilter);
    }

    @Test
    public void recordInfoFillsTheTransferScreen() {
        start();
        openTransfer();
        assertEquals("Datalogger v1.6.0 - MSR145 - Upload", activity.getActionBar().getTitle().toString());
        assertEquals(date(logger.startTime), text(R.id.upload_device_record_start).getText().toString());
        assertEquals(date(logger.lastTime), text(R.id.upload_device_record_new).getText().toString());
        assertEquals(date(logger.stopTime), text(R.id.upload_device_record_end).getText().toString());
        // With the Logger's defaults, the new data runs from lastDataPage 8 to endDataPage 10: 3
        // pages of 64 bytes give 192 B.
        assertEquals("Page 8", text(R.id.upload_device_record_new_page).getText().toString());
        assertEquals("192 B", text(R.id.upload_device_transfer_size).getText().toString());
        assertEquals("00:00:00", text(R.id.upload_device_transfer_duration).getText().toString());
        assertTrue(activity.findViewById(R.id.upload_device_transfer_button).isEnabled());

        ((Switch) activity.findViewById(R.id.upload_device_transfer_switch)).setChecked(true);
        // The switch widens the range to all data pages 0..10: 11 × 64 gives 704 B.
        assertEquals("704 B", text(R.id.upload_device_transfer_size).getText().toString());
        assertEquals("00:00:01", text(R.id.upload_device_transfer_duration).getText().toString());
    }

    @Test
    public void oldLoggersGiveTheDatesInTheOldFormat() {
        start();
        // Only bleVersion changes from the Logger's default of 270. The end date must still equal
        // date(stopTime), whichever of the Logger's two date answers the app asks for: seconds
        // (0x0D) or UTC calendar fields (0x0E).
        logger.bleVersion = 265;
        openTransfer();
        assertEquals(date(logger.stopTime), text(R.id.upload_device_record_end).getText().toString());
    }

    @Test
    public void withoutRecordDataControlsAreOffAndShowDashes() {
        start();
        // Clears bit 0 of the Logger's record info, the bit that marks record data as present.
        logger.control = 0;
        openTransfer();
        assertEquals("-", text(R.id.upload_device_record_start).getText().toString());
        assertEquals("-", text(R.id.upload_device_record_end).getText().toString());
        assertEquals("0 B", text(R.id.upload_device_transfer_size).getText().toString());
        assertFalse(activity.findViewById(R.id.upload_device_transfer_button).isEnabled());
        assertFalse(activity.findViewById(R.id.upload_device_transfer_switch).isEnabled());
    }

    @Test
    public void transferReadsTheRecordIntoAFileAndUploadsIt() throws Exception {
        CloudServer server = server();
        start();
        openTransfer();
        ProgressDialog dialog = transfer();

        // On success the dialog stays up with OK enabled and Cancel disabled.
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // the task deletes the uploaded file after it has enabled OK
        AppHost.waitFor(() -> localFiles().length == 0, 2000);
        String[] stored = cloud.getRoot().list();
        // There is exactly one upload, named android_ plus serial 4711 and a date-time stamp,
        // ending in .raw.
        assertEquals(1, stored.length);
        assertTrue(stored[0], stored[0].matches("android_4711_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.raw"));

        // The uploaded file is little-endian: an 8-byte MSRCLOUD header and a short 2, then blocks
        // read until the buffer is empty. Each block is a short id, a short length and that many
        // payload bytes.
        ByteBuffer file = ByteBuffer.wrap(server.file(stored[0])).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = new byte[8];
        file.get(header);
        assertEquals("MSRCLOUD", new String(header));
        assertEquals(2, file.getShort());
        List<Integer> ids = new ArrayList<>();
        List<byte[]> blocks = new ArrayList<>();
        while (file.hasRemaining()) {
            ids.add((int) file.getShort());
            byte[] payload = new byte[file.getShort()];
            file.get(payload);
            blocks.add(payload);
        }
        // new pages 8..10 of the pickers are flash pages 100-10 .. 100-8
        assertEquals(Arrays.asList(1, 10, 12, 12, 12, 11, 11, 13, 0), ids);
        ByteBuffer info = ByteBuffer.wrap(blocks.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        // Block id 1 is 14 bytes. Shorts 3, 142 and 7 equal the Logger's deviceClass, firmware and
        // interfaceVersion; then come the int serial 4711, one more short and two ASCII bytes (6 +
        // 4 + 2 + 2).
        assertEquals(14, blocks.get(0).length);
        assertEquals(3, info.getShort());
        assertEquals(142, info.getShort());
        assertEquals(7, info.getShort());
        assertEquals(4711, info.getInt());
        assertEquals(101, info.getShort());
        assertEquals('1', info.get());
        assertEquals('6', info.get());
        assertArrayEquals(new byte[] {1, 0, 2, 0, (byte) 128, 0, 32, 0}, blocks.get(1));
        for (int i = 0; i < 3; i++) {
            // Each id-12 block is a 64-byte page followed by its CRC byte. copyOf cuts the block
            // to the page size for the compare, and checkCRC8 checks the whole block.
            assertArrayEquals(logger.page(90 + i), Arrays.copyOf(blocks.get(2 + i), logger.pageSizeBytes));
            assertTrue(Utils.checkCRC8(blocks.get(2 + i)));
        }
        // The two id-11 blocks hold flash pages 120 and 121, the Logger's startConfPage and
        // endConfPage.
        assertArrayEquals(logger.page(120), Arrays.copyOf(blocks.get(5), logger.pageSizeBytes));
        assertArrayEquals(logger.page(121), Arrays.copyOf(blocks.get(6), logger.pageSizeBytes));
        assertArrayEquals(new byte[] {1, 0, 100, 0, 90, 0, 2, 0}, blocks.get(7));
        // The file ends with an empty block of id 0.
        assertEquals(0, blocks.get(8).length);
    }

    @Test
    public void failedUploadsToastAndKeepTheFile() throws Exception {
        // No server() is created yet, so nothing listens on the upload port. The dialog is
        // dismissed, the failure toast shows, and the transferred file stays in the app's folder.
        start();
        openTransfer();
        ProgressDialog dialog = transfer();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_upload_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, localFiles().length);
        File kept = localFiles()[0];

        CloudServer server = server();
        // The server now reads the whole upload but answers with code 5003 and stores nothing, so
        // the app must take that answer as a failure and keep the file.
        server.errorCode = 5003;
        ShadowToast.reset();
        ProgressDialog rejected = transfer();
        AppHost.waitFor(() -> !rejected.isShowing(), 3000);
        assertEquals(activity.getString(R.string.error_upload_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(kept.exists());
        assertEquals(0, cloud.getRoot().list().length);

        // a server that hangs up without its answer
        server.hangUp = true;
        ShadowToast.reset();
        // This clicks directly instead of calling transfer(), because the server closes without a
        // reply; the only thing to wait for is the dialog closing.
        activity.findViewById(R.id.upload_device_transfer_button).performClick();
        ProgressDialog unanswered = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        AppHost.waitFor(() -> !unanswered.isShowing(), 3000);
        assertEquals(activity.getString(R.string.error_upload_failed), ShadowToast.getTextOfLatestToast());

        // Drawer item 2 opens the Files screen, whose rows must match the raw files in the app's
        // folder one for one.
        activity.mDrawerList.performItemClick(null, 2, 2);
        AppHost.idle(50);
        ListView files = activity.findViewById(android.R.id.list);
        assertEquals(localFiles().length, files.getAdapter().getCount());
        int listed = files.getAdapter().getCount();
        ShadowToast.reset();
        // hangUp is still set, so this upload fails as well and the row stays listed.
        files.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertEquals(listed, files.getAdapter().getCount());

        // a listed file that is gone from the folder fails at once, without waiting for the server
        ShadowToast.reset();
        // The adapter's item is the File itself. Deleting it on disk leaves the row listed while
        // the file is gone.
        File gone = (File) files.getAdapter().getItem(0);
        assertTrue(gone.delete());
        files.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> activity.getString(R.string.error_upload_failed).equals(ShadowToast.getTextOfLatestToast()), 2000);
    }

    @Test
    public void abortStopsWithoutAToast() {
        start();
        openTransfer();
        // From here the Logger drops every command, so the transfer cannot finish and only Cancel
        // ends it.
        logger.answering = false;
        activity.findViewById(R.id.upload_device_transfer_button).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        // Cancel is the negative button. It must close the dialog and remove the partly written
        // file without any toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> !dialog.isShowing(), 2000);
        AppHost.waitFor(() -> localFiles().length == 0, 2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesSplitOverSeveralReadsAreParsed() throws Exception {
        CloudServer server = server();
        // The server writes each reply one byte every 20 ms. The reply to the upload is 4 code
        // bytes, 1 length byte and "stored " plus a 36-character name: 48 bytes, about a second.
        server.byteByByte = true;
        start();
        openTransfer();
        assertTrue(transfer().isShowing());
        assertEquals(1, cloud.getRoot().list().length);

        // A 3-byte file whose name passes the raw filter. The transfer's own file was deleted
        // after its upload, so this is the only row the Files screen lists.
        File raw = new File(activity.getFilesDir(), "99_2026-01-01_00-00-00.raw");
        Files.write(raw.toPath(), new byte[] {1, 2, 3});
        activity.mDrawerList.performItemClick(null, 2, 2);
        AppHost.idle(50);
        ListView files = activity.findViewById(android.R.id.list);
        files.performItemClick(null, 0, 0);
        // the row goes once the reply, sent byte by byte, is parsed, after the upload's dialog has shown
        AppHost.waitFor(() -> files.getAdapter().getCount() == 0, 5000);
        // The server stores under the name the app sent, android_ plus the local name, so the
        // bytes read back show the whole file arrived.
        assertArrayEquals(new byte[] {1, 2, 3}, server.file("android_" + raw.getName()));
    }

    @Test
    public void closingTheScreenWhileAnUploadAwaitsItsAnswerDoesNotCrash() throws Exception {
        // uncaughtDuring's result is compared with an empty list, so any exception thrown while
        // the block runs fails the test.
        assertEquals(new ArrayList<Throwable>(), AppHost.uncaughtDuring(() -> {
            // Every answer waits 500 ms, so the reply to the upload started below is still pending
            // when the activity is finished 200 ms later.
            server().replyDelayMs = 500;
            activity = AppHost.start().get();
            Files.write(new File(activity.getFilesDir(), "5_e.raw").toPath(), new byte[100]);
            activity.mDrawerList.performItemClick(null, 2, 2);
            AppHost.idle(50);
            ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            AppHost.idle(200);
            // as when the phone is turned: the activity and its screen are destroyed
            AppHost.finish();
            // This idles past the 500 ms delay, so the late answer arrives after the screen is
            // gone.
            AppHost.idle(800);
        }));
    }

    @Test
    public void filesScreenListsUploadsAndDeletesRawFiles() throws Exception {
        CloudServer server = server();
        activity = AppHost.start().get();
        for (String name : new String[] {"1_a.raw", "2_b.raw", "3_c.raw"}) {
            // 2048 bytes each, shown as 2.0 kB per row.
            Files.write(new File(activity.getFilesDir(), name).toPath(), new byte[2048]);
        }
        // This file fails the raw filter, so the list holds 3 rows, not 4.
        Files.write(new File(activity.getFilesDir(), "other.txt").toPath(), new byte[1]);
        activity.mDrawerList.performItemClick(null, 2, 2);
        AppHost.idle(50);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // AppHost.row gives a row's texts: index 0 is the name and index 1 the size.
            assertEquals("2.0 kB", AppHost.row(list, i).get(1));
            names.add(AppHost.row(list, i).get(0));
        }
        // The order of the rows is not fixed, so the names are checked as a set; names.get(0) is
        // whatever row 0 showed.
        assertTrue(names.containsAll(Arrays.asList("1_a.raw", "2_b.raw", "3_c.raw")));

        // Uploading row 0 takes it off the list once done, and the server stores it as android_
        // plus that name.
        list.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals(2048, server.file("android_" + names.get(0)).length);

        list.setItemChecked(0, true);
        // The multi-choice ActionMode is a private field of AbsListView, so it is read by
        // reflection to check its subtitle and run its menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals(activity.getString(R.string.selection_one_file), mode.getSubtitle().toString());
        list.setItemChecked(1, true);
        // Two checked rows show the count followed by the plural string.
        assertEquals("2 " + activity.getString(R.string.selection_n_files), mode.getSubtitle().toString());
        mode.getMenu().performIdentifierAction(R.id.contextual_upload, 0);
        // The single upload and these two make 3 files in the cloud folder.
        AppHost.waitFor(() -> cloud.getRoot().list().length == 3, 5000);
        // each upload's dialog comes to its end
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing())
                .allMatch(d -> ((ProgressDialog) d).getProgress() == FileUploadListFragment.MAX_PROGRESS), 3000);
        // Three progress dialogs were shown in all, one per upload.
        assertEquals(3, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());

        activity.mDrawerList.performItemClick(null, 2, 2);
        AppHost.idle(50);
        ListView files = activity.findViewById(android.R.id.list);
        files.setItemChecked(0, true);
        ActionMode deleting = ReflectionHelpers.getField(files, "mChoiceActionMode");
        deleting.getMenu().performIdentifierAction(R.id.contextual_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the delete confirmation must keep all 3 files.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(20);
        assertEquals(3, localFiles().length);
        // Rows 1 and 2 are checked and deleted after the positive button, which leaves 1 of the 3
        // files.
        files.setItemChecked(1, true);
        files.setItemChecked(2, true);
        ActionMode again = ReflectionHelpers.getField(files, "mChoiceActionMode");
        again.getMenu().performIdentifierAction(R.id.contextual_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(20);
        assertEquals(1, localFiles().length);
    }

    @Test
    public void saveRawShowsPagePickersAndCopiesToDownloads() throws Exception {
        server();
        start();
        // Turns SAVE_RAW on; stop() sends it again if it is still active at the end.
        AppHost.command(activity, "SAVE_RAW");
        activity.mDrawerList.performItemClick(null, 0, 0);
        AppHost.idle(20);
        // External storage is reported as mounted, so the copy to Downloads can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openTransfer();
        assertTrue(activity.findViewById(R.id.upload_device_transfer_all).isEnabled());

        // With SAVE_RAW on, the start-page picker shows and the all/new switch is hidden.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.upload_device_transfer_start_page).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.upload_device_transfer_switch).getVisibility());
        assertEquals("192 B", text(R.id.upload_device_transfer_size).getText().toString());
        ((Button) activity.findViewById(R.id.upload_device_transfer_all)).performClick();
        // All selects pages 0..10 (704 B), and New goes back to pages 8..10 (192 B).
        assertEquals("704 B", text(R.id.upload_device_transfer_size).getText().toString());
        ((Button) activity.findViewById(R.id.upload_device_transfer_new)).performClick();
        assertEquals("192 B", text(R.id.upload_device_transfer_size).getText().toString());

        transfer();
        String[] stored = cloud.getRoot().list();
        assertEquals(1, stored.length);
        // The Downloads copy takes the local file's name, without the android_ prefix, and must
        // hold the same bytes as the upload. The length check keeps two empty files from passing
        // as a match.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                stored[0].substring("android_".length()));
        assertArrayEquals(Files.readAllBytes(new File(cloud.getRoot(), stored[0]).toPath()), Files.readAllBytes(copy.toPath()));
        assertNotEquals(0, copy.length());
    }
}
