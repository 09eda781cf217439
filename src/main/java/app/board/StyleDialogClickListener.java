/*
 * Dialog confirm handler that applies the board style chosen in a spinner to the current game and,
 * if the user asks, to the saved defaults. It writes the ST property only while the current node
 * is the root; at any other node it shows a notice instead. In both cases it updates the
 * document's in-memory style and refreshes the screen. When the remember box is checked, it
 * rewrites ST inside the stored default properties and saves the settings only if their text
 * changed.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.board.SgfDocument.NumberValue;
import app.board.SgfDocument.PropertyType;
import app.board.SgfDocument.PropertyList;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.MySpinner;
import nl.evmera.gridmaster.R;

public class StyleDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox rememberCheck;
    public final MySpinner spinner;
    public final int styleIndex;

    public StyleDialogClickListener(MainActivity activity, MySpinner spinner, int style, CheckBox box) {
        this.activity = activity;
        this.spinner = spinner;
        this.styleIndex = style;
        this.rememberCheck = box;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The first spinner entry maps to -1, which removes the style instead of setting one.
        int selectedItemPosition = this.spinner.getSelectedItemPosition() - 1;
        // Example: the entry at position 3 gives 2, and with styleIndex 1 this becomes 1 | 2 = 3;
        // a negative styleIndex keeps the value 2.
        if (selectedItemPosition == 2 && this.styleIndex >= 0) {
            selectedItemPosition = this.styleIndex | 2;
        }
        Game.GameNode gameNode = this.activity.currentGame.current;
        if (gameNode.parent == null) {
            PropertyList propertySet = gameNode.node.properties;
            PropertyType moveType = PropertyType.ST;
            if (selectedItemPosition < 0) {
                propertySet.removeProperty(moveType);
            } else {
                propertySet.setInt(moveType, selectedItemPosition);
            }
        } else {
            MainActivity.showResourceMessage(R.string.StyleNotSaved);
        }
        SgfDocument sgfDocument = this.activity.currentGame.tree;
        if (selectedItemPosition < 0) {
            sgfDocument.style = null;
        } else {
            // An existing NumberValue is updated in place rather than replaced.
            NumberValue flagSet = sgfDocument.style;
            // Updating the existing value in place keeps any other holder of this NumberValue in
            // step with the new style.
            if (flagSet != null) {
                flagSet.value = selectedItemPosition;
            } else {
                sgfDocument.style = new NumberValue(selectedItemPosition);
            }
        }
        this.activity.refreshUi();
        if (this.rememberCheck.isChecked()) {
            SgfDocument tree = this.activity.currentGame.tree;
            // The defaults are built from the stored text, edited, then turned back into text, so
            // comparing the two strings avoids a save when nothing changed.
            SgfDocument.PropertyList defaults = tree.new PropertyList(this.activity.settings.sgfDefs);
            if (selectedItemPosition >= 0) {
                defaults.setInt(PropertyType.ST, selectedItemPosition);
            } else if (defaults.hasProperty(PropertyType.ST)) {
                defaults.removeProperty(PropertyType.ST);
            }
            String sgfProperties = defaults.toString();
            if (!sgfProperties.equals(this.activity.settings.sgfDefs)) {
                Settings settings = this.activity.settings;
                settings.sgfDefs = sgfProperties;
                settings.save();
            }
        }
    }
}
