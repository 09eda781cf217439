/*
 * Sends the text typed into the dialog's input field to the engine connection when one exists,
 * then hides the soft keyboard for that field in either case.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

public class TextInputClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final EditText input;

  public TextInputClickListener(MainActivity activity,EditText input) {
    this.activity = activity;
    this.input = input;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    GtpConnection engine = activity.engine;
    if (engine != null)
      engine.sendText(input.getText().toString());
    MainActivity.hideKeyboard(activity,input);
  }
}
