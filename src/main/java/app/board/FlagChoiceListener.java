package app.board;

import android.content.DialogInterface;

import app.core.common.Sgf.FlagSet;
import nl.evmera.gridmaster.MainActivity;

public class FlagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final FlagSet target;
	public final int[] flagValues;
	
	
	public FlagChoiceListener(MainActivity activity, int[] flagValues, FlagSet target) {
		super();
		this.flagValues = flagValues;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		int flag = flagValues[which];
		if (flag < 0) {
			flag = -flag;
			isChecked = !isChecked;
		}
		target.flags = isChecked ? target.flags & ~flag : target.flags | flag;
	}
}
