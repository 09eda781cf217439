/*
 * Dialog OK handler that stores the typed text, together with target's number, in the current
 * node.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import app.board.SgfDocument.PropertyType;
import nl.evmera.gridmaster.MainActivity;

public class TextDialogListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final SgfDocument.NumberValue target;
	public final EditText input;
	
	public TextDialogListener(MainActivity activity, SgfDocument.NumberValue target, EditText input) {
		this.activity = activity;
		this.target = target;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Writes the text and number as the node's FG property before undo runs and the UI is
		// redrawn.
		activity.currentGame.current.node.properties.setNumberAndText(PropertyType.FG, target, input.getText().toString());
		activity.currentGame.undo();
		activity.refreshUi();
	}
}
