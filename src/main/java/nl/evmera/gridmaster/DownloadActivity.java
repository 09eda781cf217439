/*
 * Starts a download of the http-style URI that launched this activity once write access to
 * external storage is granted, then closes. With permission already held, onCreate downloads and
 * finishes at once; otherwise it asks for access and onRequestPermissionsResult downloads on a
 * grant and finishes in every case. startDownload picks a free file name in the public Downloads
 * folder, queues the request with the system DownloadManager and shows a toast naming source and
 * destination, or "Unknown intent" if the launch intent is not a usable link.
 */
package nl.evmera.gridmaster;

import android.support.v4.content.ContextCompat;
import app.board.FileUtils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class DownloadActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Downloading needs write access, because the request saves into the public Downloads
        // folder on external storage.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            startDownload();
            finish();
        } else {
            // The activity stays open here, and onRequestPermissionsResult later finishes it.
            app.files.util.FileUtils.requestWriteStorageAccess(this);
        }
    }

    @TargetApi(9)
    public final void startDownload() {

        Intent intent = getIntent();

        String action = intent.getAction();
        Uri uri = intent.getData();
        // The intent's own scheme is tried first, and the data URI's scheme is the fallback.
        String scheme = intent.getScheme();
        if (scheme == null && uri != null)
            scheme = uri.getScheme();
        // With no data URI this stays null, but the branch below never uses it then, because a
        // null URI also leaves the scheme null.
        String fileName = uri == null ? null : uri.getLastPathSegment();

        String eventText;

        // Only view, edit and pick actions qualify. contains("http") accepts both http and https,
        // and any other scheme holding that text.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_PICK.equals(action))
                && scheme != null
                && scheme.contains("http")) {

            DownloadManager downloader = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The folder is created before a unique name is chosen in it and before
            // DownloadManager writes there.
            downloadFolder.mkdirs();
            File downloadFile = FileUtils.uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

            // The request takes only the chosen file's name, placed again under the public
            // Downloads directory, so the title matches the saved file.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(downloadFile.getName())
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFile.getName());
            // Notification visibility only exists from API 11, while DownloadManager itself needs
            // API 9, as the annotation marks.
            if (Build.VERSION.SDK_INT >= 11)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloader.enqueue(request);

            eventText = uri.toString() + " >> " + downloadFile.toString();
        } else {
            eventText = "Unknown intent";
        }

        Toast.makeText(DownloadActivity.this, eventText, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: // write storage permission request
                // The download starts only on a single granted result. A denial just closes the
                // activity.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
        }
        // finish runs for any request code, so the activity never stays open after the permission
        // dialog.
        finish();
    }
}
