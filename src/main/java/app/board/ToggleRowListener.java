package app.board;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

/**
 * The checkbox shows or hides the row and its three inputs together.
 */
public class ToggleRowListener implements View.OnClickListener {
    public final TableRow row;
    public final CheckBox checkBox;
    public final EditText input1;
    public final EditText input2;
    public final EditText input3;

    public ToggleRowListener(TimeControl control, CheckBox checkBox, TableRow row, EditText input1, EditText input2, EditText input3) {
        this.checkBox = checkBox;
        this.row = row;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
    }

    @Override
    public void onClick(View v) {
        // GONE also frees the layout space, unlike INVISIBLE.
        int visibility = checkBox.isChecked() ?
                View.VISIBLE : View.GONE;

        row.setVisibility(visibility);
        input1.setVisibility(visibility);
        input2.setVisibility(visibility);
        input3.setVisibility(visibility);
    }
}
