/*
 * Starts a fresh game with the old game's size, komi, time control, handicap and rules. Only
 * stones (colors below 2) are copied, and the side to move is kept. The new game then replaces the
 * current one, and the view mode, lock symbol, UI and resign button are refreshed.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class NewBoardClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public NewBoardClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int i) {
    Game oldGame = activity.currentGame;
    Game newGame = new Game(oldGame.width, oldGame.height, oldGame.komi, oldGame.tc, oldGame.handicap, oldGame.rules);
    for (int x = 0; x < oldGame.width; x++)
      for (int y = 0; y < oldGame.height; y++) {
        int color = oldGame.colorAt(x, y);
        // copy only the stones, not the empty points
        if (color < 2)
          newGame.setStone(x, y, color, true);
      }
    newGame.current.setToPlay(oldGame.current.toPlay == Game.BLACK_INDEX ? Stone.BLACK : Stone.WHITE);
    activity.currentGame = newGame;

    activity.leaveViewMode(true);
    activity.updateLockSymbol();
    activity.refreshUi();
    activity.updateResignButton(1);
  }
}
