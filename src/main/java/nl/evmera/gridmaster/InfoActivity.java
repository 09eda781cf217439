/*
 * Edits the game-information properties of one node of the current game and writes back only the
 * ones the user changed. onCreate takes MainActivity.instance.currentGame, gets the node from
 * getDisplayNode on its current position, and binds 23 edit boxes, each holding the text it was
 * filled with in an InfoField. infoOk and the back button write the changed fields into the node
 * and return RESULT_OK. Cancel returns RESULT_CANCELED and writes nothing. The node is changed in
 * place, so the caller sees the edits through the shared game object and not through the result
 * intent.
 */
package nl.evmera.gridmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.board.Game;
import app.board.SgfDocument;

import java.util.ArrayList;

public class InfoActivity extends Activity {
    /**
     * Pairs an edit box with its property and the text it was filled with, so infoOk can tell
     * whether the user changed it.
     */
    public class InfoField {
        public InfoField(EditText editText, SgfDocument.PropertyType property, String originalText) {
            this.editText = editText;
            this.property = property;
            this.originalText = originalText;
        }

        public final EditText editText;
        public final SgfDocument.PropertyType property;
        public final String originalText;
    }

    /**
     * The game shared with MainActivity. Its title is refreshed when a name property changes.
     */
    public Game game;
    /**
     * The node whose properties are read into the boxes and later overwritten.
     */
    public SgfDocument.GameNode infoNode;
    /**
     * Bound fields in the order bindField was called. infoOk walks them in that order.
     */
    public ArrayList<InfoField> fields;

    /**
     * Fills one edit box from infoNode and records it. Properties with bit 0x200000 in
     * their flags use the list accessors, and infoOk tests the same bit so reads and writes stay
     * paired.
     */
    public final void bindField(int viewId, SgfDocument.PropertyType property) {
        EditText editText = (EditText) findViewById(viewId);
        String oldText = ((property.flags & 0x200000) != 0)
            ? infoNode.properties.getText(property)
            : infoNode.properties.getCleanText(property);
        editText.setText(oldText);
        // Keeping oldText lets infoOk skip fields the user left alone, so untouched properties
        // keep their stored form.
        fields.add(new InfoField(editText, property, oldText));
        // Text size follows the board's font setting, so MainActivity.instance must exist.
        editText.setTextSize(MainActivity.instance.settings.fontSize);
    }

    /**
     * The view argument is not read, which is why onBackPressed can pass null.
     */
    public void infoOk(View view) {
        for (InfoField field : fields) {
            String text = field.editText.getText().toString();
            // An empty box whose property was absent or empty is skipped, so no empty property is
            // created. Example: original null and text "" is skipped; original "B+R" and text ""
            // differs and is written.
            if (!((field.originalText == null || field.originalText.length() == 0) && text.length() == 0)
                    && !text.equals(field.originalText)) {
                if ((field.property.flags & 0x200000) != 0) {
                    infoNode.properties.setEscapedValue(field.property, text);
                } else {
                    infoNode.properties.setSimpleText(field.property, text);
                    // The game title is derived from GN, or from PW and PB without GN, so it is
                    // refreshed whenever one of these changes.
                    if (field.property == SgfDocument.PropertyType.GN || field.property == SgfDocument.PropertyType.PB
                            || field.property == SgfDocument.PropertyType.PW) {
                        game.updateTitle();
                    }
                }
            }
        }
        // RESULT_OK is returned even when no field changed.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The game is read from the static MainActivity instance, so this activity relies on that
        // instance having been created first.
        this.game = MainActivity.instance.currentGame;
        this.infoNode = this.game.current.node.getDisplayNode();
        // With no node there is nothing to edit. Returning before any bindField call keeps every
        // read off a null infoNode.
        if (this.infoNode == null) {
            finish();
            return;
        }

        // The capacity is only a starting size; the list grows to hold every bound field.
        fields = new ArrayList<>(21);
        bindField(R.id.infoEditAN, SgfDocument.PropertyType.AN);
        bindField(R.id.infoEditBR, SgfDocument.PropertyType.BR);
        bindField(R.id.infoEditBT, SgfDocument.PropertyType.BT);
        bindField(R.id.infoEditCP, SgfDocument.PropertyType.CP);
        bindField(R.id.infoEditDT, SgfDocument.PropertyType.DT);
        bindField(R.id.infoEditEV, SgfDocument.PropertyType.EV);
        bindField(R.id.infoEditGC, SgfDocument.PropertyType.GC);
        bindField(R.id.infoEditGN, SgfDocument.PropertyType.GN);
        bindField(R.id.infoEditON, SgfDocument.PropertyType.ON);
        bindField(R.id.infoEditOT, SgfDocument.PropertyType.OT);
        bindField(R.id.infoEditPB, SgfDocument.PropertyType.PB);
        bindField(R.id.infoEditPC, SgfDocument.PropertyType.PC);
        bindField(R.id.infoEditPW, SgfDocument.PropertyType.PW);
        bindField(R.id.infoEditRE, SgfDocument.PropertyType.RE);
        bindField(R.id.infoEditRO, SgfDocument.PropertyType.RO);
        bindField(R.id.infoEditRU, SgfDocument.PropertyType.RU);
        bindField(R.id.infoEditKM, SgfDocument.PropertyType.KM);
        bindField(R.id.infoEditHA, SgfDocument.PropertyType.HA);
        bindField(R.id.infoEditSO, SgfDocument.PropertyType.SO);
        bindField(R.id.infoEditTM, SgfDocument.PropertyType.TM);
        bindField(R.id.infoEditUS, SgfDocument.PropertyType.US);
        bindField(R.id.infoEditWR, SgfDocument.PropertyType.WR);
        bindField(R.id.infoEditWT, SgfDocument.PropertyType.WT);
    }

    public void infoCancel(View view) {
        // Nothing has been written to the node yet, so finishing here discards all edits.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back saves the edits just as the OK button does.
        infoOk(null /* ignored */);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locale is applied again on each resume so the texts follow the app's language
        // setting.
        MainActivity.applyLocale(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        MainActivity.applyLocale(this);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
