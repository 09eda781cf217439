/*
 * Routes any button press of a dialog back to MainActivity. The activity given at construction is
 * passed to the static openSearchNameDialog on every click, and no other state is kept.
 */
package app.board;

import android.content.DialogInterface;

import nl.evmera.gridmaster.MainActivity;

public class AddSearchDbListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public AddSearchDbListener(MainActivity mainActivity)
    {
        activity = mainActivity;
    }

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
    	// Reopens the name dialog whatever button was pressed.
    	MainActivity.openSearchNameDialog(activity);
	}
}
