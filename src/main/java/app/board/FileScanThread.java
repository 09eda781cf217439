package app.board;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import nl.evmera.gridmaster.MainActivity;

/**
 * Builds the file index and reads it, then reports completion to the scanner.
 */
public class FileScanThread extends Thread {
  public final SearchResults scanner;
  public final Game game;

  public FileScanThread(SearchResults scanner, Game game) {
    this.scanner = scanner;
    this.game = game;
  }

  @Override
  public void run() {
    // build the file index only when none is available yet
    if (scanner.fileIndex == null || scanner.fileIndex.count() == 0) {
      ArrayList<String> paths = scanner.paths;
      // If another holder has the lock, scanning is skipped, but completion below still runs.
      if (scanner.lock.tryLock()) {
        scanner.activity.setSearchStatus("scanning...");
        FileIndex index = new FileIndex();
        // The index starts empty; the fallback runs for a folder only while no file has been found
        // for any path so far.
        int initialCount = index.fileNames.size();
        for (String path : paths) {
          File file = new File(path);
          // Missing paths are skipped without stopping the scan.
          if (!file.exists()) {
            continue;
          }
          // A plain file gets its own folder entry; dirIndexes points at the folder name
          // appended next, keeping the three lists aligned.
          if (file.isFile()) {
            index.fileNames.add(file.getName());
            index.dirIndexes.add(Integer.valueOf(index.dirPaths.size()));
            index.dirPaths.add(file.getParent());
            continue;
          }
          index.scan(file, ".sgf", true);
          if (initialCount == index.fileNames.size()) {
            index.scanWithLs(file, ".sgf", true);
          }
        }
        scanner.fileIndex = index;
        // Cleared first so a failed read leaves null and the index is not written.
        scanner.scanResult = null;
        try {
          scanner.scanResult = SearchResults.read(scanner.activity, scanner.fileIndex);
        } catch (IOException e) {
          MainActivity.logDebugLine("IOException:" + e.getMessage());
        } finally {
          // Released even when reading throws; writeIndex below runs outside the lock.
          scanner.lock.unlock();
        }
        scanner.activity.setSearchStatus(String.format(Locale.US, "%d done", Integer.valueOf(scanner.fileIndex.count())));
        if (scanner.scanResult != null && !scanner.activity.paused) {
          try {
            scanner.writeIndex(scanner.file);
          } catch (IOException e) {
            // Ignore
          }
        }
      }
    }
    // Completion is not reported while the activity is paused; thread is cleared on every path.
    if (!scanner.activity.paused)
      scanner.onScanComplete(game);
    scanner.thread = null;
  }
}
