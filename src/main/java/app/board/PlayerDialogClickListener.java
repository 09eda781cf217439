package app.board;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import app.board.SgfDocument.FlagSet;
import app.board.SgfDocument.MoveType;
import app.board.SgfDocument.PropertySet;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.MySpinner;

public class PlayerDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final FlagSet pmSetting;
    public final CheckBox rememberCheck;
    public final MySpinner spinner;

    public PlayerDialogClickListener(MainActivity activity, MySpinner spinner, FlagSet setting, CheckBox box, EditText text) {
        this.activity = activity;
        this.spinner = spinner;
        this.pmSetting = setting;
        this.rememberCheck = box;
        this.nameField = text;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Spinner item 0 means no setting and becomes -1, which removes PM; item n sets PM to n -
        // 1.
        int selectedItemPosition = this.spinner.getSelectedItemPosition() - 1;
        FlagSet flagSet = this.pmSetting;
        // PM is touched only when the choice differs from the current setting, and a null setting
        // counts as unset.
        if ((flagSet == null && selectedItemPosition >= 0) || (flagSet != null && flagSet.value != selectedItemPosition)) {
            PropertySet propertySet = this.activity.currentGame.current.node.properties;
            MoveType moveType = MoveType.PM;
            if (selectedItemPosition >= 0) {
                propertySet.setInt(moveType, selectedItemPosition);
            } else {
                propertySet.removeProperty(moveType);
                // A PM held in the game's current properties is removed there as well, and PM is
                // then passed to the node's addProperty.
                PropertySet currentProperties = this.activity.currentGame.current.properties;
                if (currentProperties != null && currentProperties.hasProperty(MoveType.PM)) {
                    this.activity.currentGame.current.properties.removeProperty(MoveType.PM);
                    this.activity.currentGame.current.node.properties.addProperty(MoveType.PM);
                }
            }
        }
        if (this.rememberCheck.isChecked()) {
            Game game = this.activity.currentGame;
            SgfDocument sgfDocument = game.tree;
            // The saved defaults are parsed, changed and serialised again. Settings are written
            // only when the text actually differs.
            SgfDocument.PropertySet defaults = sgfDocument.new PropertySet(this.activity.settings.sgfDefs);
            if (selectedItemPosition >= 0) {
                defaults.setInt(MoveType.PM, selectedItemPosition);
            } else if (defaults.hasProperty(MoveType.PM)) {
                defaults.removeProperty(MoveType.PM);
            }
            String sgfProperties = defaults.toString();
            if (!sgfProperties.equals(this.activity.settings.sgfDefs)) {
                Settings settings = this.activity.settings;
                settings.sgfDefs = sgfProperties;
                settings.save();
            }
        }
        String nameText = this.nameField.getText().toString();
        // An empty name leaves any existing MN untouched.
        if (nameText.length() > 0) {
            String logText = "MN=" + nameText;
            this.activity.currentGame.current.node.properties.setEscapedValue(MoveType.MN, nameText);
        }
        ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.nameField.getWindowToken(), 0);
        MainActivity.hideKeyboard(this.activity, this.nameField);
        this.activity.currentGame.undo();
        this.activity.refreshUi();
    }
}
