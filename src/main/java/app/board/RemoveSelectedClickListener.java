/*
 * Dialog confirm handler that deletes every checked entry from the activity's search result paths,
 * then shows the results again and clears the search status text.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class RemoveSelectedClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Read at the same indexes as searchResults.paths; count must not exceed the length of either.
     */
    public final boolean[] checkedItems;
    public final int count;

    public RemoveSelectedClickListener(MainActivity activity, int count, boolean[] checked) {
        this.activity = activity;
        this.count = count;
        this.checkedItems = checked;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Remove from the end so earlier indices stay valid
        for (int index = this.count; index > 0; index--) {
            if (this.checkedItems[index - 1]) {
                this.activity.searchResults.paths.remove(index - 1);
            }
        }
        this.activity.showSearchResults(null, null);
        this.activity.setSearchStatus("");
    }
}
