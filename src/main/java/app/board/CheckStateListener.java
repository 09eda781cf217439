/*
 * Mirrors a multi-choice dialog into a boolean array that the creator keeps by reference. The
 * dialog's item index is used straight as the array index, so the array must have at least as many
 * slots as the dialog has items, or onClick throws.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

/**
 * Writes each item's check state into the caller's array, so the caller sees the choices through
 * that same array.
 */
public class CheckStateListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] selected;

    public CheckStateListener(MainActivity activity, boolean[] selected) {
        this.selected = selected;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
        this.selected[i] = isChecked;
    }
}
