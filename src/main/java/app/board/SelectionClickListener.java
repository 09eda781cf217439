/*
 * Records the index of the tapped dialog item in the shared choice array, so another listener
 * holding the same array can act on it later.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class SelectionClickListener implements DialogInterface.OnClickListener {
  public final int[] choice;

  public SelectionClickListener(MainActivity activity,int[] choice) {
    this.choice = choice;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    choice[0] = which;
  }
}
