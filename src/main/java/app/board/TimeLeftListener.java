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
    public final EditText blackNameField;
    public final String blackOriginal;
    public final EditText ownerBlackField;
    public final String ownerBlackOriginal;
    public final EditText ownerWhiteField;
    public final String ownerWhiteOriginal;
    public final EditText whiteNameField;
    public final String whiteOriginal;

    public TimeLeftListener(MainActivity activity, EditText text, String black, EditText text2, String white, EditText text3, String blackOwner, EditText text4, String whiteOwner) {
        this.activity = activity;
        this.blackNameField = text;
        this.blackOriginal = black;
        this.whiteNameField = text2;
        this.whiteOriginal = white;
        this.ownerBlackField = text3;
        this.ownerBlackOriginal = blackOwner;
        this.ownerWhiteField = text4;
        this.ownerWhiteOriginal = whiteOwner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        String blackText = this.blackNameField.getText().toString();
        // Unchanged text leaves the property as it is. Changed empty text removes the property
        // rather than storing an empty value, and the three fields below work the same way.
        if (!blackText.equals(this.blackOriginal)) {
            if (blackText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.BL, blackText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.BL);
            }
        }
        String whiteText = this.whiteNameField.getText().toString();
        if (!whiteText.equals(this.whiteOriginal)) {
            if (whiteText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.WL, whiteText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.WL);
            }
        }
        String ownerBlackText = this.ownerBlackField.getText().toString();
        if (!ownerBlackText.equals(this.ownerBlackOriginal)) {
            if (ownerBlackText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.OB, ownerBlackText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.OB);
            }
        }
        String ownerWhiteText = this.ownerWhiteField.getText().toString();
        if (!ownerWhiteText.equals(this.ownerWhiteOriginal)) {
            if (ownerWhiteText.length() > 0) {
                this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.OW, ownerWhiteText);
            } else {
                this.activity.currentGame.current.node.properties.removeProperty(PropertyType.OW);
            }
        }
        // One field's window token is enough to close the keyboard for the whole dialog.
        MainActivity.hideKeyboard(this.activity, this.blackNameField);
    }
}
