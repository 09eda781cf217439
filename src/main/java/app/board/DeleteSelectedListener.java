/*
 * Applies the result of a multi-choice delete dialog to the current node. Checked entries are
 * removed from the node's own property list and from the current position's property list. The
 * game then undoes and the UI is refreshed.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class DeleteSelectedListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int firstCount;
    public final int secondCount;
    public final boolean[] checked;

    public DeleteSelectedListener(MainActivity activity, int firstCount, boolean[] checked, int secondCount) {
        this.activity = activity;
        this.firstCount = firstCount;
        this.checked = checked;
        this.secondCount = secondCount;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both loops run from the highest index down, so removing entry i never shifts an entry
        // that is still to be checked.
        for (int i = firstCount; i-- > 0; ) {
            if (checked[i])
                activity.currentGame.current.node.properties.remove(i);
        }
        for (int i = secondCount; i-- > 0; ) {
            // checked lists the node's own properties first and the second list after them, so
            // entry i of the second list sits at firstCount + i.
            if (checked[firstCount +i]) {
                // An empty property of that type on the node stops the inherited one before it is
                // dropped from the list.
                activity.currentGame.current.node.properties.addProperty(activity.currentGame.current.properties.get(i).type);
                activity.currentGame.current.properties.remove(i);
            }
        }
        activity.currentGame.undo();
        activity.refreshUi();
    }
}
