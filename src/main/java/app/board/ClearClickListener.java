/*
 * Dialog button handler that prunes the sibling variations of the node at the current game
 * position, then redraws the activity's UI so the tree view matches.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class ClearClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public ClearClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int i) {
    activity.currentGame.current.node.pruneSiblings();
    activity.refreshUi();
  }
}
