package app.board;

import android.content.DialogInterface;
import android.widget.EditText;

import app.core.common.Sgf.FlagSet;
import app.core.common.Sgf.MoveType;
import nl.evmera.gridmaster.MainActivity;

public class TextDialogListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final FlagSet target;
	public final EditText input;
	
	public TextDialogListener(MainActivity activity, FlagSet target, EditText input) {
		this.activity = activity;
		this.target = target;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.currentGame.settings.properties.table.put(MoveType.FG, target, input.getText().toString());
		activity.currentGame.reload();
		activity.refreshUi();
	}
}
