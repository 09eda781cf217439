/*
 * Dialog handler that deletes the file for the spinner's selected entry and then clears
 * activity.searchResults.
 */
package app.board;

import android.content.DialogInterface;

import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.MySpinner;

public class DeleteFileListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final MySpinner spinner;
    public final ArrayList list;

    public DeleteFileListener(MainActivity a, MySpinner spinner1, ArrayList list1)
    {
        activity = a;
        spinner = spinner1;
        list = list1;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // The clicked button index is ignored and replaced by the spinner position. A position of
        // -1 means nothing is selected, so nothing is deleted, but searchResults is still cleared.
        i = spinner.getSelectedItemPosition();
        if(i >= 0)
            SearchResults.getFile((String)list.get(i)).delete();
        activity.searchResults = null;
    }

}
