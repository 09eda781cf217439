package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import nl.evmera.gridmaster.MainActivity;

/**
 * Applies the input first, then passes the same raw text as the path of the current game's file
 * list.
 */
public class MainActivityPathListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;


    public MainActivityPathListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.applyInput(activity, input);
        activity.currentGame.current.fileList.setPath(input.getText().toString());
    }
}
