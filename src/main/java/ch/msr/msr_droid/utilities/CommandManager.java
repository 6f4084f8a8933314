package ch.msr.msr_droid.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Service commands, switched on and off by typing their name in the input dialog.
 */
public class CommandManager {

    public enum Command {
        /** Shows the page pickers on the transfer screen and copies read files to Downloads */
        SAVE_RAW,
        /** Sends uploads to the test server */
        TEST_CLOUD
    }

    public interface CommandManagerListener {
        void onCommandProcessed(Command currentCMD);
    }

    private static final CommandManager INSTANCE = new CommandManager();

    private final EnumSet<Command> mActiveCommands = EnumSet.noneOf(Command.class);
    private CommandManagerListener mListener;

    public static CommandManager getInstance() {
        return INSTANCE;
    }

    public boolean isCommandActive(Command command) {
        return mActiveCommands.contains(command);
    }

    /**
     * @return the names of the active commands, each led by a space; empty when none is active
     */
    public String getActiveCommands() {
        StringBuilder names = new StringBuilder();
        for (Command command : mActiveCommands) {
            names.append(' ').append(command.name());
        }
        return names.toString();
    }

    public void setCommandManagerListener(CommandManagerListener listener) {
        mListener = listener;
    }

    public void showInputDialog(Activity activity) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCommand(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Switches the named command on or off; an unknown name changes nothing.
     */
    private void processCommand(String name) {
        Command command;
        try {
            command = Command.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (!mActiveCommands.remove(command)) {
            mActiveCommands.add(command);
        }
        if (mListener != null) {
            mListener.onCommandProcessed(command);
        }
    }
}
