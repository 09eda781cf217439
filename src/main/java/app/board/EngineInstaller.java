/*
 * Installs an external engine program chosen by a content URI and registers it in Settings as an
 * EngineEntry. Archives are unpacked into the app files folder first, and a cmd.txt inside may
 * name the executable and its default arguments. A retry loop then tries to make the file
 * executable. Its fallbacks are setting permissions, stream-copying from the URI, copying into the
 * files folder and copying into the native library folder, with su as the last resort; each is
 * guarded by a flag that is cleared once tried. A runnable file is started through ProcessPipe and
 * probed over GtpConnection for name, version and level range. Progress text goes through
 * logStatus.
 */
package app.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class EngineInstaller {

  /**
   * Shared by every logStatus call and reset on each installAndStart call; while null, messages go
   * to the debug log instead of the screen.
   */
  public static TextView statusView;


  /**
   * Returns true only when the started process is still alive after one second, even if the GTP
   * handshake then fails; every other outcome adds a defunct entry and returns false. A null or
   * empty args is filled from cmd.txt when an archive supplies one.
   */
  @SuppressLint("NewApi")
  public static boolean installAndStart(Activity activity, Settings settings, Uri uri, String args, View v) {

    statusView = v != null ? v.findViewById(R.id.textDownloadStatus) : null;

    String path = FileUtils.getPathFromUri(activity.getApplicationContext(), uri);
    logStatus("Installing from:" + path);

    File dataDir = activity.getApplicationContext().getFilesDir();
    String workingDir = dataDir.toString();
    String nativeLibraryDir = activity.getApplicationContext().getApplicationInfo().nativeLibraryDir;

    // The flags are 1/0 switches; each fallback in the loop below runs at most once because its
    // flag is cleared after it is tried. Stream copy needs API 19 or later, and native copy needs
    // a non-empty native library path.
    int enableInternalCopy = 1;
    int enableStreamCopy = Build.VERSION.SDK_INT >= 19 ? 1 : 0;
    int enableNativeCopy = (nativeLibraryDir != null && nativeLibraryDir.length() > 0) ? 1 : 0;


    // The extraction folder is the last path segment before the extension:
    // "/sdcard/dl/engine.zip.signed" split on ".zip" gives "/sdcard/dl/engine", whose last segment
    // "engine" becomes a folder in the files dir, and that folder is also the working directory.
    if (path.endsWith(".zip") || path.endsWith(".zip.signed") || path.endsWith(".7z") || path.endsWith(".7z.signed")) {
      String extension = ".7z";
      String[] temp;
      if (path.contains(".zip")) {
        extension = ".zip";
        temp = path.split(extension);
      } else if (!path.contains(".7z")) {
        temp = new String[]{path + "_dir"};
      } else {
        temp = path.split(extension);
      }
      temp = temp[0].split("/");
      String tempPath = dataDir + "/" + temp[temp.length - 1];
      File target = new File(tempPath);
      workingDir = target.toString();
      logStatus("Extracting to " + target + (target.exists() ? " exists":""));
      try {
        File file = new File(path);
        app.files.util.FileUtils.unzipFile(file, target);
        // The archive is deleted only when it already lies inside the app data folder; archives
        // elsewhere are kept.
        if (file.getAbsolutePath().contains(dataDir.toString())) file.delete();
      } catch (IOException e) {
        logStatus(activity.getResources().getString(R.string.FailedToUnzipFile) + " (" + path + " --> " + target.getAbsolutePath() + ")");
        e.printStackTrace();
        return false;
      }

      File cmdTextFile = new File(target, "cmd.txt");
      String cmd = null;
      if (cmdTextFile.exists()) {
        logStatus("cmd.txt found");
        try {
          FileInputStream fis = new FileInputStream(cmdTextFile);
          InputStreamReader isr = new InputStreamReader(fis);
          BufferedReader bufferedReader = new BufferedReader(isr);
          // skip empty lines and comment lines
          while (true) {
            cmd = bufferedReader.readLine();
            if (cmd == null){
              break;
            } else if (cmd.length() > 0 && !cmd.startsWith("#")) {
              break;
            }
          }
          bufferedReader.close();
          if (cmd != null) {
            cmd = cmd.replace("__gzip_after_unpacking", ".gz");
          }
        } catch (FileNotFoundException e1) {
          e1.printStackTrace();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        // cmd.txt is removed after reading, even when reading failed.
        cmdTextFile.delete();
      }
      // The first word names the executable relative to the extraction folder, and the rest become
      // args when the caller gave none: "bin/engine --mode gtp" yields target/bin/engine and args
      // "--mode gtp". Since the file already sits in app storage, stream and internal copy are
      // switched off.
      if (cmd != null) {
        String path1 = cmd;
        int whitespacePos = cmd.indexOf(' ');
        if (whitespacePos > 0) path1 = cmd.substring(0, whitespacePos);
        File exe = new File(target, path1);
        if (exe.exists() && isInsideFolder(exe, target)) {
          if (args == null || args.length() == 0) {
            args = whitespacePos > 0 ? cmd.substring(whitespacePos + 1) : "";
          }
          path = exe.getAbsolutePath();
          logStatus(("Command: " + path1 + " " + args));
          enableStreamCopy = 0;
          enableInternalCopy = 0;
        } else {
          logStatus(("Missing executable " + path1));
          enableInternalCopy = 1;
        }
      } else {
        enableInternalCopy = 1;
      }
    }

    // Each pass checks executability; it breaks on success or when no fallback remains, and
    // continues after a fallback has replaced exe so the check runs again on the new file.
    File exe = new File(path);
    File backupExe = null;
    boolean ok;
    while (true) {
      ok = exe != null && exe.canRead() && FileUtils.isExecutableFile(exe);
      if (ok) break;
      if (exe != null) {
        // set read and execute permissions
        logStatus("Cannot execute " + exe.toString() + "\nTrying to change permissions...");
      }
      ok = FileUtils.setPermissions(exe, true, false, true);
      if (ok) {
        ok = exe.canRead() && FileUtils.isExecutableFile(exe);
      }
      if (ok) break;

      if (exe == null || !exe.canRead()) {
        String fileIsNotReadableError = activity.getResources().getString(R.string.FileIsNotReadable);
        logStatus(fileIsNotReadableError + " at " + (exe != null ? exe.getAbsolutePath() : path));
        if (enableStreamCopy != 0) {
          logStatus("Trying to streamcopy to an alternative location");
          // Reading through the content resolver reaches data the resolved path may not expose
          // directly. backupExe tracks the copy in progress and is cleared once that copy becomes
          // exe.
          try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // A null stream disables this fallback; the next pass then reaches the break below.
            if (in == null) {
              enableStreamCopy = 0;
              continue;
            }
            String fileName = lastPathPart(exe != null ? exe.getName() : uri.getLastPathSegment());
            File exe2 = new File(dataDir.toString(), fileName);
            backupExe = exe2;
            if (!exe2.exists()) exe2.createNewFile();
            if (!exe2.canRead() || !exe2.canWrite() || !exe2.canExecute()) {
              FileUtils.setPermissions(exe2, true, true, true);
            }
            try (OutputStream out = new FileOutputStream(exe2)) {
              byte[] buffer = new byte[4096];
              int len = 0;
              while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
              }
            }
            enableStreamCopy = 0;
            exe = exe2;
            backupExe = null;
            continue;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        // The file cannot be read and no stream copy is left, so the remaining copy steps, which
        // read exe, cannot help.
        break;
      }

      // The copy in the files folder is named after the last URI segment. A failed copy still
      // continues, so the next pass can reach the native-library step.
      if (enableInternalCopy != 0) {
        List<String> pathSegments = uri.getPathSegments();
        String fileName = lastPathPart(pathSegments.get(pathSegments.size() - 1));
        File tempFile = new File(dataDir.toString(), fileName);
        backupExe = tempFile;
        if (!tempFile.getAbsolutePath().equals(exe.getAbsolutePath())) {
          logStatus("Trying to move to application files dir");
          try {
            FileUtils.copyFile(exe, tempFile);
            exe = resolveMovedFile(exe, tempFile, dataDir.toString());
            backupExe = null;
            logStatus("File copied to " + exe.getAbsolutePath());
            enableInternalCopy = 0;
            continue;
          } catch (IOException e) {
            logStatus(activity.getResources().getString(R.string.FailedToCopyFile));
            enableInternalCopy = 0;
            continue;
          }
        }
        logStatus("Already in application files dir");
        enableInternalCopy = 0;
      }

      if (enableNativeCopy == 0) {
        break;
      }
      logStatus("Trying to move executable to nativeLibraryDir");
      // The "lib" folder beside the files folder is used when it exists and is non-empty,
      // otherwise nativeLibraryDir. If exe already sits at that destination there is nothing left
      // to try.
      File libDir = new File(dataDir.getParent(), "lib");
      String[] list = libDir.list();
      File applicationDir = (!libDir.exists() || list == null || list.length == 0) ? new File(nativeLibraryDir) : libDir;
      String fileName = lastPathPart(exe.getName());
      File exe2 = new File(applicationDir, fileName);
      backupExe = exe2;
      if (exe2.getAbsolutePath().equals(exe.getAbsolutePath())) {
        break;
      }
      // Files count as identical only when sizes match and both MD5 hashes are non-null and equal;
      // otherwise the copy proceeds.
      boolean identical = false;
      if (exe2.exists()) {
        if ((exe.length() == exe2.length())) {
          identical = exe==exe2;
          if (!identical) {
            String md5_1 = FileUtils.md5(exe);
            if (md5_1 != null) {
              String md5_2 = FileUtils.md5(exe2);
              if (md5_2 != null) {
                identical = md5_1.equals(md5_2);
              }
            }
          }
        }
      }
      if (identical) {
        logStatus("An identical file already exists!");
        exe = resolveMovedFile(exe, exe2, dataDir.toString());
        enableNativeCopy = 0;
        backupExe = null;
        continue;
      }
      try {
        FileUtils.copyFile(exe, exe2);
        if (exe2.exists()) {
          logStatus("File copied to " + exe.getAbsolutePath());
          exe = resolveMovedFile(exe, exe2, dataDir.toString());
          enableNativeCopy = 0;
          backupExe = null;
          continue;
        }
      } catch (IOException e) {
        logStatus(activity.getResources().getString(R.string.FailedToCopyFile));
      }
      // Missing parent folders are collected walking upward, each inserted at the front, so the
      // outermost runs first: with /a/b and /a/b/c missing, c's mkdir/chmod go in first and b's
      // are then placed ahead of them.
      logStatus("Trying again with superuser privileges");
      try {
        List<String> commands = new ArrayList<>();
        // create the missing parent folders first
        while (!applicationDir.exists()) {
          commands.add(0, "mkdir " + shellQuote(applicationDir.getAbsolutePath()));
          commands.add(1, "chmod 755 " + shellQuote(applicationDir.getAbsolutePath()));
          if (applicationDir.getParent() == null) {
            break;
          }
          applicationDir = new File(applicationDir.getParent());
        }
        commands.add("cp " + shellQuote(exe.getAbsolutePath()) + " " + shellQuote(exe2.getAbsolutePath()));
        commands.add("chmod 755 " + shellQuote(exe2.getAbsolutePath()));
        commands.add("chown system:system " + shellQuote(exe2.getAbsolutePath()));

        // "exit" ends the su shell so waitFor below returns.
        commands.add("exit");
        Process process = new ProcessBuilder().command("su").redirectErrorStream(true).start();
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;

        logStatus("# su");
        for (String tmpCmd : commands) {
          os.writeBytes(tmpCmd + "\n");
          os.flush();
          logStatus("# " + tmpCmd);
        }

        boolean waitFailed = false;
        try {
          // Exit value 255 is reported as denied access.
          if (process.waitFor() == 255) {
            logStatus("Access denied");
          }
        } catch (Exception e) {
          line = e.getMessage();
          waitFailed = true;
        }
        if (waitFailed) {
          logStatus(line);
        }
        // Only output already buffered is logged; br.ready keeps this from blocking on a finished
        // process.
        while (br.ready() && (line = br.readLine()) != null) {
          logStatus(line);
        }
        // A missing destination means the privileged copy failed, so the loop ends with ok false.
        if (!exe2.exists()) {
          // something must have gone wrong
          break;
        }
        exe2 = resolveMovedFile(exe, exe2, dataDir.toString());
        backupExe = null;

        exe = exe2;
        // When the lib folder is absent, a symlink to nativeLibraryDir is tried, and the lib path
        // is preferred if the file then shows up there.
        if (!libDir.exists()) {
          try {
            Runtime.getRuntime().exec(new String[]{"ln", "-s", nativeLibraryDir, libDir.getAbsolutePath()}).waitFor();
            if (libDir.exists()) {
              File exe1 = new File(libDir, exe2.getName());
              if (exe1.exists()) {
                exe = exe1;
                logStatus("Created symlink to nativeLibraryDir");
              }
            }
          } catch (Exception e) {
            // just ignore since the symlink is not crucial
            logStatus(e.getMessage());
          }
        }
      } catch (Exception e) {
        logStatus(e.getMessage());
        break;
      }
      // After the su attempt the loop rechecks exe once more and then has no fallbacks left.
      enableNativeCopy = 0;
      backupExe = null;
    }

    if (ok) {
      path = exe.getPath();
      // The working directory is the extraction folder for archives, otherwise the files folder.
      String commandLine = path;
      if (args != null) {
        commandLine = path + " " + args;
      }
      boolean startOk;
      logStatus("Trying to start engine\n # " + commandLine);
      ProcessPipe processPipe = null;

      try {
        processPipe = new ProcessPipe(commandLine, workingDir);
        try {
          // An engine that exits within this one-second wait counts as failed to start.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          logStatus(e.getMessage());
        }
        Process process = processPipe.process;
        boolean processIsAlive = false;
        if (process != null) {
          // exitValue() throws as long as the process is still running
          try {
            process.exitValue();
          } catch (IllegalThreadStateException e) {
            processIsAlive = true;
          }
        }
        startOk = processIsAlive;
        if (!startOk) logStatus(activity.getResources().getString(R.string.ConnectionFailure));
      } catch (IOException e) {
        startOk = false;
        logStatus(e.getMessage());
      }

      if (startOk) {
        // start succeeded
        GtpConnection gtpConnection = null;
        int profile = 0;
        String name = "Unknown";
        String version = "?";
        int minLevel = 0;
        int maxLevel = 0;
        int defaultLevel = 0;

        // Profile 1 is chosen by a substring of the lowercased path; if that connection is lost,
        // profile 0 is retried on the same pipe.
        if (path.toLowerCase(Locale.US).contains("stv") || path.toLowerCase(Locale.US).contains("steen")) {
          profile = 1;
        }

        gtpConnection = new GtpConnection(processPipe, profile);
        if (gtpConnection.connectionLost && profile != 0) {
          // try again with profile 0
          gtpConnection = new GtpConnection(processPipe, 0);
          profile = 0;
        }
        if (!gtpConnection.connectionLost) {
          name = gtpConnection.engineName;
          version = gtpConnection.engineVersion;
          if (gtpConnection.supportedCommands.contains("gm-level")) {
            // find the highest and the lowest level the engine accepts
            int level = 0;
            while (gtpConnection.trySetLevel(level + 1) && level < 1000) {
              ++level;
            }
            maxLevel = level;
            level = 1;
            while (gtpConnection.trySetLevel(level - 1) && level > -1000) {
              --level;
            }
            minLevel = level;
            defaultLevel = (minLevel + maxLevel) / 2;
          } else if (gtpConnection.supportedCommands.contains("level")) {
            // An engine with only "level" gets a fixed range of 0 to 15.
            minLevel = 0;
            maxLevel = 15;
            defaultLevel = 0;
          } else {
            minLevel = defaultLevel = maxLevel = 0;
          }
          gtpConnection.quit();
        } else {
          logStatus(activity.getResources().getString(R.string.GtpFailedMaybeAddArgs));
          // The entry is still added under the name "Unknown" and true is returned, though the
          // process is destroyed.
          processPipe.process.destroy();
        }
        if (args == null) args = "";

        EngineEntry newEngine = new EngineEntry(name, version, path, workingDir, args, "", minLevel, maxLevel, defaultLevel, profile);

        settings.addEngine(newEngine);

        return true;
      } else {
        logStatus(activity.getResources().getString(R.string.FailedToStart) + " '" + path + "");
        if (backupExe != null && backupExe.exists()) {
          backupExe.delete();
        }
      }
    }

    // Reached when no fallback made the file executable or the start failed; the entry carries
    // version "defunct" and zero levels.
    settings.addEngine(new EngineEntry(exe != null ? exe.getName() : "unknown", "defunct", path, workingDir, args,  "", 0, 0, 0, 0)); // add engine as defunct
    return false;
  }


  /**
   * Returns targetFile, or sourceFile when target is null. The source is deleted only when both
   * have the same length, the paths differ and the source path contains the data dir string, so
   * files outside app storage are never deleted.
   */
  public static File resolveMovedFile(File sourceFile, File targetFile, String dataDirString) {
    if (targetFile == null) {
      return sourceFile;
    } else if (sourceFile != null && (sourceFile.length() == targetFile.length()) &&
               !sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath()) &&
               sourceFile.getAbsolutePath().contains(dataDirString)) {
      // remove the source copy inside the data folder
      sourceFile.delete();
    }
    return targetFile;
  }


  public static void logStatus(final String line) {
    // Appends are posted through MainActivity.instance so the view is changed on the UI thread
    // whichever thread calls.
    if (statusView != null) {
      MainActivity.instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          statusView.append("\n" + line);
        }
      });
    } else {
      MainActivity.logDebug(line);
    }
  }


  /**
   * If the path in question appears to have a delimited ending,
   * then return the ending. Otherwise return the original path
   *
   * @param path Original path
   * @return Either ending or original
   */
  public static String lastPathPart(String path) {
    // Example: "primary:Download/engine" becomes "Download/engine" after the colon step and
    // "engine" after the slash step.
    if (path.contains(":")) {
      String[] temp = path.split(":");
      if (temp[temp.length - 1].length() > 0) path = temp[temp.length - 1];
    }
    if (path.contains("/")) {
      String[] temp = path.split("/");
      if (temp[temp.length - 1].length() > 0) path = temp[temp.length - 1];
    }
    return path;
  }


  // tells whether the file lies within the given folder
  private static boolean isInsideFolder(File file, File folder) {
    // Canonical paths resolve ".." and symlinks, and the trailing separator keeps "/data/eng2"
    // from counting as inside "/data/eng".
    try {
      String base = folder.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }


  // quotes a path for use in a shell command line
  private static String shellQuote(String s) {
    // Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's turns into
    // 'it'\''s'.
    return "'" + s.replace("'", "'\\''") + "'";
  }
}
