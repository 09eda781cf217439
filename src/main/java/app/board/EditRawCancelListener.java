/*
 * Dialog button handler that holds an activity and a text field. For any button it only passes
 * both to MainActivity.hideKeyboard, so the field's text is never read and the game is left
 * untouched.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

/**
 * Forwards any button press of its dialog to MainActivity.hideKeyboard with the given text field.
 */
public class EditRawCancelListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final EditText input;

  public EditRawCancelListener(MainActivity activity, EditText input) {
    this.activity = activity;
    this.input = input;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.hideKeyboard(activity, input);
  }
}
