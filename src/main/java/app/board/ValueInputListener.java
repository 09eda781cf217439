/*
 * When the dialog is confirmed, parses the input as a float and stores it as the current node's V
 * property. Text that does not parse, including empty text, removes V instead. The keyboard is
 * hidden either way.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

public class ValueInputListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public ValueInputListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.currentGame.current.node.properties.setReal(SgfDocument.PropertyType.V, Float.parseFloat(input.getText().toString()));
        } catch (NumberFormatException e) {
            activity.currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.V);
        }
        MainActivity.hideKeyboard(activity, input);
    }
}
