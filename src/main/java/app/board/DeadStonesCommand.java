/*
 * GTP command whose reply names the dead stones. onResponse splits the reply text on whitespace,
 * parses each token into one shared Move and sets the matching bit in the game's dead-stone grid,
 * then asks the activity to refresh the score. onFailure logs the failed exchange and refreshes
 * too. As an inner Command of the given connection, it uses that connection's game, activity and
 * logging.
 */
package app.board;

import nl.evmera.gridmaster.MainActivity;

/**
 * Command whose response lists dead stones as whitespace-separated moves; each parsed point is
 * marked in the game's dead-stone grid.
 */
public class DeadStonesCommand extends GtpConnection.Command {
  public final GtpConnection controller;

  public DeadStonesCommand(GtpConnection controller, String command, int timeoutMs) {
    // The qualified super call binds this command to controller as its enclosing GtpConnection, so
    // inherited helpers such as getResponseText report through that same connection.
    controller.super(command, timeoutMs);
    this.controller = controller;
  }

  @Override
  public void onFailure() {
    // Handles the failure path: logs the description from formatFailure, then resets the game
    // view if an activity is attached.
    controller.logMessage(controller.formatFailure(this));
    MainActivity activity = controller.activity;
    if (activity != null)
      activity.refreshScore();
  }

  @Override
  public void onResponse() {
    Game game = controller.game;
    // The existing grid is reused and cleared so marks from an earlier response never remain.
    if (game.deadStones == null)
      game.deadStones = new BitGrid(game.width, game.height);
    else
      game.deadStones.clear();
    String s = getResponseText();
    s += "\n"; // to make sure we find the last move
    int start = -1;
    // One Move object is parsed into for every token, so no object is created per stone.
    Move move = new Move();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Any character up to and including space ends a token; start is the last separator, so "D4
      // Q16\n" yields "D4" then "Q16".
      if (c <= ' ') {
        if (i > start + 1) {
          // parse the move and mark its stone as dead
          move.parse(s.substring(start + 1, i));
          // Entries that parse to a negative column are skipped.
          if (move.column >= 0) {
            // The game is read from the connection again for each stone, and the grid is created
            // here if it is null at this point.
            Game target = controller.game;
            if (target.deadStones == null)
              target.deadStones = new BitGrid(target.width, target.height);
            // One long per column with a bit per row, so rows must stay below 64.
            target.deadStones.bits[move.column] |= 1L << move.row;
          }
        }
        start = i;
      }
    }
    MainActivity activity = controller.activity;
    if (activity != null)
      activity.refreshScore();
  }
}
