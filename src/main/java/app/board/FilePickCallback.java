/*
 * Bridges file picking to the activities' result handling. A selected file becomes an Intent
 * carrying a file URI and goes straight to onActivityResult, routed by request code: 100 and above
 * to SettingsActivity, lower codes to MainActivity, so the activity given must be of the matching
 * type or the cast fails. When the first extension is .sgf, onFinished probes the installed file
 * managers and launches a system chooser for ACTION_GET_CONTENT with the result sent back under
 * requestCode. For any other extension it defers to FileUtils.openFileChooser.
 */
package app.board;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.List;

import app.files.util.FileUtils;
import app.util.LogBuilder;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;
import nl.evmera.gridmaster.SettingsActivity;

public final class FilePickCallback implements FileCallback {
  public final String[] extensions;
  public final String initialPath;
  public final int requestCode;
  public final Activity activity;

  public FilePickCallback(int requestCode, Activity activity, String[] extensions, String initialPath) {
    this.requestCode = requestCode;
    this.activity = activity;
    this.extensions = extensions;
    this.initialPath = initialPath;
  }

  @Override
  public void onFileSelected(File file) {
    Intent retData = new Intent();
    retData.setData(Uri.fromFile(file));
    // A request code of exactly 100 counts as a settings request here.
    if (requestCode >= 100)
      ((SettingsActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, retData);
    else
      ((MainActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, retData);
  }

  @Override
  public void onFinished() {
    // Only the first extension decides the path, and an empty array falls through to the FileUtils
    // chooser.
    if (extensions.length > 0 && extensions[0].equals(".sgf")) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("file/*");

      // bit 1: OpenIntents-compatible file manager, bit 2: Android documents UI
      int flags = 0;
      try {
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        chooser.setType("file/*");
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(chooser, 0);
        if (!list.isEmpty())
          for (ResolveInfo resolveInfo : list) {
            String pname = resolveInfo.activityInfo.packageName;
            // open intents file manager:
            if (pname.contains("org.openintents.filemanager") ||
                pname.contains("lysesoft.andexplorer") ||
                pname.contains("com.estrongs")) {
              flags |= 1;
            } else if (pname.contains("com.android.documentsui")) {
              flags |= 2;
            }
            // This probe sits inside the loop, so it is repeated for each resolved app until bit 2
            // is set; a missing documents package is swallowed and leaves the flags unchanged.
            if ((flags & 2) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              try {
                pm.getPackageInfo("com.android.documentsui", PackageManager.GET_ACTIVITIES);
                chooser.setClassName("com.android.documentsui", "com.android.documentsui.DocumentsActivity");
                List<ResolveInfo> list2 = pm.queryIntentActivities(chooser, 0);
                if (!list2.isEmpty()) {
                  flags |= 2;
                }
              } catch (PackageManager.NameNotFoundException nnfe) {
              }
            }
          }
      } catch (Exception e) {
        // A failure while probing keeps whatever flags were gathered so far, and the chooser is
        // still launched.
        LogBuilder.begin("checkAvailableFileManagers failed! ").append(e.getMessage()).toString();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (flags & 2) == 2) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-go-sgf", "application/zip"});
      } else if (initialPath != null) {
        if ((flags & 1) == 1) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // after Android 7, the file:// schema is forbidden
            intent.setData(Uri.parse("file://" + initialPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
        }
      }
      try {
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.ChooseFile)), requestCode);
      } catch (Exception e) {
        // A failed launch is reported as an event instead of crashing, and no result reaches the
        // activity.
        MainActivity.instance.sendEvent("bug","pickFile_caught_exception",e.getMessage(),null);

      }
    } else {
      FileUtils.openFileChooser(activity, requestCode);
    }

  }
}
