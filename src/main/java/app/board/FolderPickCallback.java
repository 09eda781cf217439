/*
 * Delivers a folder pick to the calling activity as if it were an activity result. A chosen folder
 * arrives as RESULT_OK with a file URI, and onFinished reports RESULT_CANCELED with null data.
 * Request codes above 100 go to SettingsActivity, all others to MainActivity.
 */
package app.board;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import app.util.LogBuilder;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.SettingsActivity;

public final class FolderPickCallback implements FileCallback {
  public final int requestCode;
  public final Activity activity;

  public FolderPickCallback(int requestCode, Activity activity) {
    this.requestCode = requestCode;
    this.activity = activity;
  }

  @Override
  public void onFileSelected(File folder) {
    LogBuilder.begin("pickFolder ").append(folder.getAbsolutePath()).toString();
    Intent retData = new Intent();
    retData.setData(Uri.fromFile(folder));
    // Unlike file picks, a code of exactly 100 routes to MainActivity here.
    if (requestCode > 100)
      ((SettingsActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, retData);
    else
      ((MainActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, retData);
  }

  @Override
  public void onFinished() {
    if (requestCode > 100)
      ((SettingsActivity) activity).onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    else
      ((MainActivity) activity).onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
  }
}
