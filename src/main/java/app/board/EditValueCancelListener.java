/*
 * Dialog button handler built from an activity and a text field. Whichever button is pressed, it
 * passes both to MainActivity.hideKeyboard and changes nothing else.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

public class EditValueCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public EditValueCancelListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    /**
     * Cancel only hides the keyboard. The typed text is not read by this listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.hideKeyboard(activity, input);
    }
}
