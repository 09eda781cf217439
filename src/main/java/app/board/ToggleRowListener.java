/*
 * Shows or hides a table row and three white time fields together, following the checkbox. The
 * TimeControl argument is not stored.
 */
package app.board;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

public class ToggleRowListener implements View.OnClickListener {
    public final TableRow row;
    public final CheckBox checkBox;
    public final EditText whiteMainTime;
    public final EditText whiteReserveTime;
    public final EditText whiteReserveUnits;

    public ToggleRowListener(TimeControl control, CheckBox checkBox, TableRow row, EditText whiteMainTime, EditText whiteReserveTime, EditText whiteReserveUnits) {
        this.checkBox = checkBox;
        this.row = row;
        this.whiteMainTime = whiteMainTime;
        this.whiteReserveTime = whiteReserveTime;
        this.whiteReserveUnits = whiteReserveUnits;
    }

    @Override
    public void onClick(View v) {
        // A CheckBox toggles before its click listener runs, so this reads the new state. GONE
        // rather than INVISIBLE frees the layout space the hidden views took.
        int visibility = checkBox.isChecked() ?
                View.VISIBLE : View.GONE;

        row.setVisibility(visibility);
        whiteMainTime.setVisibility(visibility);
        whiteReserveTime.setVisibility(visibility);
        whiteReserveUnits.setVisibility(visibility);
    }
}
