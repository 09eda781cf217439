/*
 * Edits from a time-left dialog are applied to whatever node is current when a button is clicked,
 * since the node is reached through the activity at that moment rather than captured when the
 * dialog was built. The button index is not consulted, so every button wired to this listener
 * writes the fields. The four fields are handled one after another and independently, and the soft
 * keyboard is hidden last.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import app.board.SgfDocument.PropertyType;
import nl.evmera.gridmaster.MainActivity;

/**
 * Writes the four text fields to BL, WL, OB and OW on the current node. Each field is compared
 * with the value it had when the dialog opened.
 */
public class TimeLeftListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText blackTimeField;
    /**
     * Text the black time field held at opening. If it is null, equals is always false, so any
     * text (even empty, which removes BL) counts as a change.
     */
    public final String blackTimeOriginal;
    public final EditText blackMovesField;
    public final String blackMovesOriginal;
    public final EditText whiteMovesField;
    public final String whiteMovesOriginal;
    public final EditText whiteTimeField;
    public final String whiteTimeOriginal;

    /**
     * Parameters come in the order black time, white time, black moves, white moves, which differs
     * from the field declarations, so callers must pass them in this order.
     */
    public TimeLeftListener(MainActivity activity, EditText blackTimeField, String blackTimeOriginal, EditText whiteTimeField, String whiteTimeOriginal, EditText blackMovesField, String blackMovesOriginal, EditText whiteMovesField, String whiteMovesOriginal) {
        this.activity = activity;
        this.blackTimeField = blackTimeField;
        this.blackTimeOriginal = blackTimeOriginal;
        this.whiteTimeField = whiteTimeField;
        this.whiteTimeOriginal = whiteTimeOriginal;
        this.blackMovesField = blackMovesField;
        this.blackMovesOriginal = blackMovesOriginal;
        this.whiteMovesField = whiteMovesField;
        this.whiteMovesOriginal = whiteMovesOriginal;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        String blackText = this.blackTimeField.getText().toString();
        // Unchanged text leaves the property as it is. Changed empty text removes the property
        // rather than storing an empty value, and the three fields below work the same way.
        if (!blackText.equals(this.blackTimeOriginal)) {
            // Example: opened with "120"; "90" stores 90 in BL, "" removes BL, and "120" leaves
            // the node untouched.
            if (blackText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.BL, blackText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.BL);
            }
        }
        String whiteText = this.whiteTimeField.getText().toString();
        if (!whiteText.equals(this.whiteTimeOriginal)) {
            if (whiteText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.WL, whiteText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.WL);
            }
        }
        // The moves fields pair with OB and OW, while the time fields pair with BL and WL.
        String blackMovesText = this.blackMovesField.getText().toString();
        if (!blackMovesText.equals(this.blackMovesOriginal)) {
            if (blackMovesText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.OB, blackMovesText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.OB);
            }
        }
        String whiteMovesText = this.whiteMovesField.getText().toString();
        if (!whiteMovesText.equals(this.whiteMovesOriginal)) {
            if (whiteMovesText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.OW, whiteMovesText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.OW);
            }
        }
        // One field's window token is enough to close the keyboard for the whole dialog.
        MainActivity.hideKeyboard(this.activity, this.blackTimeField);
    }
}
