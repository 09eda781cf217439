/*
 * Applies a dialog option to the current game, reading the option from choice[0], an array another
 * listener fills in, and interpreting it relative to index. Values below index copy one property
 * of node onto the current node. index and index+1 merge node into the current position, and
 * index+2 and index+3 attach it. Higher values add the document's current node as a new top-level
 * tree. Every branch ends with undo and a UI refresh.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class ModeChoiceClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final SgfDocument.GameNode node;
  public final int[] choice;
  public final int index;

  public ModeChoiceClickListener(MainActivity activity,int[] choice, int index, SgfDocument.GameNode node) {
    this.activity = activity;
    this.choice = choice;
    this.index = index;
    this.node = node;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    SgfDocument tree = activity.currentGame.tree;
    if (choice[0] <= index + 1) {
      if (choice[0] < index) {
        // copy property from node to current SGF position
        SgfDocument.Property prop = node.properties.get(choice[0]).copy();
        activity.currentGame.current.node.properties.setValues(prop.type, prop.values);
      } else if (choice[0] == index) {
        activity.currentGame.current.node.mergeFromCurrent(false); // merge only properties
      } else { // choice[0]==index+1
        activity.currentGame.current.node.mergeFromCurrent(true); // merge properties _and_ path
      }
    } else if (choice[0] <= index + 3) { // navigation commands
      if (choice[0] == index + 2) {
        activity.currentGame.current.node.attachToCurrent(false);
      } else { // (choice[0] == index + 3)
        activity.currentGame.current.node.attachToCurrent(true);
      }
      // The attached branch is taken to be the last child: with three children, variation 2 is
      // entered, and the move is forwarded to the engine only if that step succeeds.
      int varNr = activity.currentGame.current.node.children.size();
      if(varNr>0 && activity.currentGame.goToVariation(varNr-1)) {
        GtpConnection engine = activity.engine;
        if(engine!=null)
          engine.playMove(activity.currentGame.copyMove());
      }
    } else {
      // pruning commands: (choice[0]>index+3)
      if (tree.current != null) {
        // With a single top-level tree, its parent link is set back to the collection before a
        // second tree is added.
        if(tree.collection.children.size()==1)
          tree.collection.children.get(0).parent = tree.collection;
        SgfDocument.GameNode copy;
        if(tree.current.parent==null && !tree.collection.children.contains(tree.current))
          // a detached node can be attached as it is
          copy = tree.current;
        else
          copy = tree.current.copyTree(true);
        copy.parent = tree.collection;
        tree.collection.children.add(copy);
        tree.selectChild(tree.collection.children.size()-1);
      }
    }
    activity.currentGame.undo();
    activity.refreshUi();
  }
}
