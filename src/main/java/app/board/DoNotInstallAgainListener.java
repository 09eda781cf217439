/*
 * Dialog handler that sets doNotInstallAgain and stores it at once when the checkbox is ticked.
 */
package app.board;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import nl.evmera.gridmaster.MainActivity;

public class DoNotInstallAgainListener implements DialogInterface.OnClickListener
{
    public final MainActivity.EngineInstallTask owner;
    public final CheckBox checkBox;

    public DoNotInstallAgainListener(MainActivity.EngineInstallTask task, CheckBox checkBox1)
    {
        owner = task;
        checkBox = checkBox1;
    }

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		// An unticked box leaves the flag unchanged. The key is the one the Settings constructor
		// reads, and it is written alone rather than through a full save().
		if(checkBox.isChecked()) {
		    Settings settings = owner.activity.settings;
		    settings.doNotInstallAgain = true;
		    SharedPreferences.Editor edit = settings.prefs.edit().putBoolean("doNotInstallAgain", settings.doNotInstallAgain);
		    edit.apply();
		}
	}
}
