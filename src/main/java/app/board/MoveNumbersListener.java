/*
 * Applies the choices of a move-number dialog on a button click. The spinner selection sets or
 * removes the PM property of the current node, and can also be stored in the saved default SGF
 * properties. A non-empty text becomes the node's MN value. The game is read through the activity
 * at click time, not at construction. Afterwards the keyboard is hidden, the game's undo is called
 * and the UI refreshed.
 */
package app.board;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import app.board.SgfDocument.NumberValue;
import app.board.SgfDocument.PropertyType;
import app.board.SgfDocument.PropertyList;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.MySpinner;

public class MoveNumbersListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText moveNumberField;
    /**
     * The PM value given at construction, or null. It is compared with the spinner choice, so an
     * unchanged choice leaves the node alone.
     */
    public final NumberValue pmSetting;
    /**
     * When checked, the choice is also written into the saved default SGF properties.
     */
    public final CheckBox rememberCheck;
    public final MySpinner spinner;

    public MoveNumbersListener(MainActivity activity, MySpinner spinner, NumberValue setting, CheckBox box, EditText moveNumberField) {
        this.activity = activity;
        this.spinner = spinner;
        this.pmSetting = setting;
        this.rememberCheck = box;
        this.moveNumberField = moveNumberField;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Spinner item 0 means no setting and becomes -1, which removes PM; item n sets PM to n -
        // 1.
        int selectedItemPosition = this.spinner.getSelectedItemPosition() - 1;
        NumberValue flagSet = this.pmSetting;
        // PM is touched only when the choice differs from the current setting, and a null setting
        // counts as unset.
        if ((flagSet == null && selectedItemPosition >= 0) || (flagSet != null && flagSet.value != selectedItemPosition)) {
            PropertyList propertySet = this.activity.currentGame.current.node.properties;
            PropertyType moveType = PropertyType.PM;
            if (selectedItemPosition >= 0) {
                propertySet.setInt(moveType, selectedItemPosition);
            } else {
                propertySet.removeProperty(moveType);
                // A PM held in the game's current properties is removed there as well, and PM is
                // then passed to the node's addProperty.
                PropertyList currentProperties = this.activity.currentGame.current.properties;
                if (currentProperties != null && currentProperties.hasProperty(PropertyType.PM)) {
                    this.activity.currentGame.current.properties.removeProperty(PropertyType.PM);
                    this.activity.currentGame.current.node.properties.addProperty(PropertyType.PM);
                }
            }
        }
        if (this.rememberCheck.isChecked()) {
            Game game = this.activity.currentGame;
            SgfDocument sgfDocument = game.tree;
            // The saved defaults are parsed, changed and serialised again. Settings are written
            // only when the text actually differs.
            SgfDocument.PropertyList defaults = sgfDocument.new PropertyList(this.activity.settings.sgfDefs);
            // Unlike the node, the defaults are updated whether or not the choice differs from
            // pmSetting.
            if (selectedItemPosition >= 0) {
                defaults.setInt(PropertyType.PM, selectedItemPosition);
            } else if (defaults.hasProperty(PropertyType.PM)) {
                defaults.removeProperty(PropertyType.PM);
            }
            String sgfProperties = defaults.toString();
            if (!sgfProperties.equals(this.activity.settings.sgfDefs)) {
                Settings settings = this.activity.settings;
                settings.sgfDefs = sgfProperties;
                settings.save();
            }
        }
        String moveNumberText = this.moveNumberField.getText().toString();
        // An empty name leaves any existing MN untouched.
        if (moveNumberText.length() > 0) {
            this.activity.currentGame.current.node.properties.setEscapedValue(PropertyType.MN, moveNumberText);
        }
        ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.moveNumberField.getWindowToken(), 0);
        MainActivity.hideKeyboard(this.activity, this.moveNumberField);
        // undo and refreshUi run last, after PM and MN have been written to the node.
        this.activity.currentGame.undo();
        this.activity.refreshUi();
    }
}
