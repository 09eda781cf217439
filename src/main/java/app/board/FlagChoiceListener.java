/*
 * Turns each checkbox click in a multi-choice dialog into a change of one bit in target.value.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class FlagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final SgfDocument.NumberValue target;
	public final int[] flagValues;
	
	
	public FlagChoiceListener(MainActivity activity, int[] flagValues, SgfDocument.NumberValue target) {
		super();
		this.flagValues = flagValues;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		int flag = flagValues[which];
		// A negative entry reverses the checkbox's meaning for the bit -flag.
		if (flag < 0) {
			flag = -flag;
			isChecked = !isChecked;
		}
		// Checking clears the bit and unchecking sets it; for entry -4, checked gives value | 4.
		target.value = isChecked ? target.value & ~flag : target.value | flag;
	}
}
