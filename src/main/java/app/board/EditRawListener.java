/*
 * Applies a dialog's text to the game on any button press. The keyboard for the field is hidden
 * first, then the field's full text goes to replaceProperties on the current node of
 * activity.currentGame, after which the game's undo runs and the UI is refreshed.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

/**
 * Hides the keyboard first, then replaces the current node's properties with the raw text
 * from the input and reloads the node.
 */
public class EditRawListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;


    public EditRawListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.hideKeyboard(activity, input);
        activity.currentGame.current.node.replaceProperties(input.getText().toString());
        activity.currentGame.undo();
        activity.refreshUi();
    }
}
