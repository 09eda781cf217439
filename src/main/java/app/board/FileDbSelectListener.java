/*
 * Dialog handler that switches settings.searchDb to the spinner's chosen entry, saves all settings
 * and clears activity.searchResults.
 */
package app.board;

import android.content.DialogInterface;

import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.MySpinner;

public class FileDbSelectListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final MySpinner spinner;
    public final int previousIndex;
    public final ArrayList fileDbs;

	public FileDbSelectListener(MainActivity activity, MySpinner spinner, int previousChosen, ArrayList fileDbs)
	{
        this.activity = activity;
        this.spinner = spinner;
        previousIndex = previousChosen;
        this.fileDbs = fileDbs;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        int i = spinner.getSelectedItemPosition();
        // Nothing happens when no entry is selected or when the choice equals the index the dialog
        // opened with, so picking the current database again keeps the existing results.
        if(i >= 0 && previousIndex != i) {
            activity.settings.searchDb = (String)fileDbs.get(i);
            activity.settings.save();
            activity.searchResults = null;
    	}
	}
}
