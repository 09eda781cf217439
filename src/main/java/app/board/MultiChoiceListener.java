/*
 * Keeps a boolean array in step with a multi-choice dialog by storing the new checked state at
 * each clicked index. The activity argument is not kept.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] choices;

    public MultiChoiceListener(MainActivity activity, boolean[] choices) {
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        choices[which] = isChecked;
    }
}
