/*
 * Dialog click handler that passes the activity and text field given at construction to
 * MainActivity.hideKeyboard to dismiss the soft keyboard.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

/**
 * Only hides the keyboard; the entered text is neither read nor stored here.
 */
public class HideKeyboardListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;

    public HideKeyboardListener(MainActivity activity, EditText text) {
        this.activity = activity;
        this.nameField = text;
    }

    /**
     * The button index i is ignored, so every button that uses this listener behaves alike.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.hideKeyboard(this.activity, this.nameField);
    }
}
