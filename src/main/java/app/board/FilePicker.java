/*
 * Shows a browsable directory listing in a dialog and reports the chosen file or directory to a
 * FileCallback. The constructor builds the list view, its tap handlers and a shared dialog
 * builder, and collects known readable paths. show() adds the buttons, picks a start directory and
 * fills the list through refreshListing. Every handler resolves list entries against currentDir,
 * which refreshListing updates on each navigation. A plain tap enters a directory, or reports the
 * selection and dismisses the dialog. A long tap opens an info dialog for renaming, changing
 * access flags or deleting, and each of these refreshes the listing.
 */
package app.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class FilePicker {

    public final AlertDialog.Builder dialogBuilder;
    public final TextView pathLabel;
    public final ListView fileList;
    public final Activity activity;

    /**
     * Directory the list shows and against which every entry name is resolved; it is null until
     * setInitialPath, show() or refreshListing sets it.
     */
    public File currentDir;
    /**
     * Absolute paths that refreshListing uses to offer child entries inside directories it cannot
     * read.
     */
    public ArrayList<String> knownPaths; // NB: no duplicates allowed
    public FileCallback listener;
    public Dialog dialog;
    /**
     * When false, refreshListing lists only directories.
     */
    public boolean showFiles;
    /**
     * Controls the "." entry, and in show() whether the OK, Add and Cancel buttons are set.
     */
    public boolean showDotEntries;
    /**
     * Suffixes a file name must end with to be listed, compared after lowercasing the name; null
     * lists every file.
     */
    public ArrayList<String> extensions = null;

    public FilePicker(final Activity activity) {
        this.activity = activity;
        app.files.util.FileUtils.requestReadStoragePermission(activity);
        knownPaths = new ArrayList<>();
        // Added directly, so the external storage directory itself is kept instead of being
        // climbed to an ancestor as addKnownPath would do.
        knownPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        addKnownPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        addKnownPath(Environment.getDownloadCacheDirectory());
        addKnownPath(Environment.getDataDirectory());
        addKnownPath(Environment.getRootDirectory());
        addKnownPath(new File(this.activity.getApplicationContext().getApplicationInfo().nativeLibraryDir));
        addKnownPath(this.activity.getApplicationContext().getFilesDir());


        // Each path goes through addKnownPath, so a missing one is reduced to an existing
        // ancestor, a readable one is raised to its topmost readable ancestor, and paths
        // collapsing to the same result are stored once.
        String[] paths = {"/sdcard", "/storage/self/primary", "/data/data", "/acct", "/apex", "/bin", "/bugreports", "/cache", "/carrier", "/charger", "/config", "/d", "/debug_ramdisk", "/dev", "/dqmdbg", "/efs", "/etc", "/keydata", "/keyrefuge", "/lib", "/lost+found", "/metadata", "/mnt", "/odm", "/oem", "/omr", "/proc", "/product", "/res", "/root", "/sbin", "/spu", "/sys", "/system", "/vendor"};
        for (String path : paths) {
            addKnownPath(new File(path));
        }
        // The "." entry, the dialog buttons and plain files are shown by default; currentDir
        // starts null so show() can choose a start directory unless setInitialPath sets one first.
        showDotEntries = true;
        showFiles = true;
        currentDir = null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the view is handed to the dialog builder below.
        View dialogView = inflater.inflate(R.layout.filepicker, null);
        pathLabel = dialogView.findViewById(R.id.folderName);

        fileList = dialogView.findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View parent, final int pos, final long id) {
                // Entries are plain names, so resolveFile turns them into files relative to
                // currentDir.
                String entry = (String) fileList.getItemAtPosition(pos);
                File selected = resolveFile(entry);
                // resolveFile(".") returns the currentDir object itself, so this reference check
                // fails for "." and the current directory is reported as the selection; ".."
                // yields a new parent File and navigates up, and any other directory is entered.
                if (selected.isDirectory() && selected != currentDir) {
                    refreshListing(selected);
                } else {
                    if (null != listener)
                        listener.onFileSelected(selected);
                    // dialog is assigned in show, which creates the dialog that makes this list
                    // visible.
                    dialog.dismiss();
                }
            }
        });
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String entry = (String) fileList.getItemAtPosition(i);
                // The dot entries have no info dialog; returning false leaves the long tap
                // unhandled.
                if (entry.equals(".") || entry.equals(".."))
                    return false;
                showFileInfo(new File(currentDir, entry));
                return true;
            }
        });

        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder
                .setView(dialogView)
                .setInverseBackgroundForced(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling calls onFinished on the listener, so one must be set before
                        // the dialog is shown.
                        listener.onFinished();
                    }
                })
        ;
    }

    //- For items in the current dir, this returns the corresponding file
    //- ".." returns the parent dir.
    public final File resolveFile(String name) {
        if (name.equals("."))
            return currentDir;
        // At a root directory getParentFile returns null, but refreshListing adds no ".." entry
        // there.
        if (name.equals(".."))
            return currentDir.getParentFile();
        return new File(currentDir, name);
    }

    /**
     * Builds a fresh dialog from the shared builder on each call and stores it in dialog, which
     * the tap handler dismisses; the listing is filled before the dialog appears.
     */
    public void show() {

        // Buttons are set only when showDotEntries is on; OK reports currentDir, and the
        // AlertDialog closes itself after any of these buttons.
        if (showDotEntries)
            dialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != listener)
                            listener.onFileSelected(currentDir);
                    }
                })
                .setNeutralButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new folder needs an existing, writable current directory; otherwise
                        // only the access-denied toast appears.
                        if (currentDir.exists() && currentDir.canWrite()) {
                            EditText input = new EditText(activity);
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            // The entered name is handled by NewFolderListener, which creates the
                            // folder in currentDir.
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.New)
                                    .setView(input)
                                    .setPositiveButton(android.R.string.ok, new NewFolderListener(FilePicker.this, input))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else {
                            Toast.makeText(activity, R.string.AccessDenied, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        dialog = dialogBuilder.create();

        // Without an earlier setInitialPath or show, browsing starts at external storage; a
        // reopened picker resumes at the last directory refreshListing visited.
        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        refreshListing(currentDir);
        dialog.show();
    }

    /**
     * Stores the topmost readable ancestor of path, or nothing. For example, if /storage/emulated
     * is unreadable, a readable /storage/emulated/0/Download is raised to /storage/emulated/0 and
     * stored; if every ancestor up to / is readable, the climb reaches the root and returns
     * without storing anything.
     */
    public final void addKnownPath(File path) {
        // Walk up to the nearest existing ancestor.
        while (!(path == null || path.exists() || path.getParent() == null)) {
            path = new File(path.getParent());
        }

        // A path that is still missing here, or that is unreadable, is dropped.
        if (path != null && path.canRead()) {

            while (path.exists() && path.canRead()) {
                File parent;
                String parentPath = path.getParent();
                // Reaching the filesystem root means no unreadable boundary was found, so nothing
                // is stored.
                if (parentPath == null)
                    return;
                parent = new File(parentPath);
                // The first unreadable parent marks the boundary, and path stays the last readable
                // directory below it.
                if (!parent.canRead())
                    break;
                path = parent;
            }
            final String s = path.getAbsolutePath();

            // Don't add duplicates
            for (String p : knownPaths) {
                if (s.equals(p))
                    return;
            }
            knownPaths.add(s);
        }
    }

    /**
     * Returns the entries of path accepted by filter, in no set order. From API 26 it walks a NIO
     * directory stream; any exception there is logged and File.listFiles is used instead, which
     * can return null when the path cannot be listed, a case callers treat as empty.
     */
    public final File[] listFiltered(File path, FileFilter filter) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            try {
                ArrayList<File> files = new ArrayList<>();

                // try-with-resources closes the stream even when the filter or the iteration
                // throws.
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(path.toPath())) {
                    for (Path p : entries)
                    {
                        File f = p.toFile();
                        if (filter.accept(f))
                            files.add(f);
                    }
                }
                return files.toArray(new File[] {});
            }
            catch (Exception e)
            {
                MainActivity.logDebug(e.getMessage());
            }
        }
        return path.listFiles(filter);
    }

    /** Set a path that will be used only if it or its parent exists. */
    public FilePicker setInitialPath(String path) {
        if (null != path) {
            final File f = new File(path);
            File existingParent = f;
            // Only one level is climbed: for a missing /a/b/c, /a/b is used if it exists; if it is
            // missing too, currentDir is left as it was.
            if (!existingParent.exists() && existingParent.getParent() != null) {
                existingParent = new File(existingParent.getParent());
            }
            if (existingParent.exists()) {
                currentDir = existingParent;
            }
        }
        return this;
    }

    /**
     * Asks before deleting an entry. The file must exist, the current directory must be writable
     * and the file cannot be currentDir itself; otherwise an access-denied toast is shown instead.
     */
    public final void confirmDelete(final File file) {
        if (file.exists() && currentDir.canWrite() && !file.equals(currentDir)) {
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            new AlertDialog.Builder(activity)
                    .setMessage(activity.getResources().getString(R.string.AreYouSureDelete) + file
                            .getAbsolutePath())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FileUtils.deleteFile(file);
                            // Success is judged by the file being gone afterwards, not by any
                            // result from FileUtils.deleteFile.
                            if (file.exists()) {
                                Toast.makeText(activity, R.string.AccessDenied, Toast.LENGTH_LONG).show();
                            }
                            // Refreshing after the attempt keeps the list in step whether or not
                            // the deletion worked.
                            refreshListing(currentDir);

                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            Toast.makeText(activity, R.string.AccessDenied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires extensions to be non-null, and refreshListing calls it only in that case. Only the
     * file name is lowercased, so the suffix ".txt" matches Notes.TXT, while ".TXT" matches
     * nothing.
     */
    public final boolean matchesExtension(File file) {
        String name = file.getName().toLowerCase();
        for (String e : extensions) {
            if (name.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the size in bytes, the last-modified time, an editable name, and read, write and
     * execute boxes that reflect this process's access to the file, then applies the changes on
     * OK. Nothing happens for a null or missing file.
     */
    public final void showFileInfo(final File file) {
        if (null != file && file.exists()) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.file_info, null);

            ((TextView) dialogView.findViewById(R.id.size)).setText(String.valueOf(file.length()));
            ((TextView) dialogView.findViewById(R.id.date)).setText(new Date(file.lastModified()).toString());
            final String fileName = file.getName();
            final EditText nameInput = dialogView.findViewById(R.id.name);
            nameInput.setText(fileName);

            // The starting flags are kept so OK can tell which boxes the user changed.
            final boolean canRead = file.canRead();
            final boolean canWrite = file.canWrite();
            final boolean canExec = file.canExecute();
            final CheckBox readBox = dialogView.findViewById(R.id.rCheckBox);
            final CheckBox writeBox = dialogView.findViewById(R.id.wCheckBox);
            final CheckBox execBox = dialogView.findViewById(R.id.xCheckBox);
            readBox.setChecked(canRead);
            writeBox.setChecked(canWrite);
            execBox.setChecked(canExec);
            new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setInverseBackgroundForced(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set permissions
                            boolean newRead = readBox.isChecked();
                            boolean newWrite = writeBox.isChecked();
                            boolean newExec = execBox.isChecked();
                            // Permissions are touched only when a box changed, so confirming
                            // without edits never calls setPermissions.
                            if (canRead != newRead || canWrite != newWrite || canExec !=
                                    newExec) {
                                // Set permissions on file and check it
                                if (!FileUtils
                                        .setPermissions(file, newRead, newWrite, newExec)) {
                                    Toast.makeText(activity, R.string.AccessDenied, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Rename
                            String fileNameNew = nameInput.getText().toString();
                            // Permissions are applied before the rename because afterwards file no
                            // longer names an existing path; an unchanged name skips renaming.
                            if (!fileNameNew.equals(fileName)) {
                                // The new name is resolved in the same parent, so a name
                                // containing slashes points into a subdirectory of it.
                                File fileNew = new File(file.getParent(), fileNameNew);
                                if (!file.renameTo(fileNew)) {
                                    Toast.makeText(activity, R.string.AccessDenied, Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The listing is rebuilt even when both steps fail, so a new name or a
                            // removed entry shows up at once.
                            refreshListing(currentDir);
                        }
                    }).setNeutralButton(R.string.del, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete goes through confirmDelete, which asks again before removing
                    // anything.
                    confirmDelete(file);
                }
            }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Sets currentDir before anything else, so a missing path still becomes the current directory
     * while the label and the list keep showing the previous one.
     */
    public final void refreshListing(File path) {
        currentDir = path;
        if (path.exists()) {
            File[] dirs = null;
            File[] files = null;
            // A readable directory is listed twice, once for subdirectories and once for files,
            // with each pass filtering its own entries.
            if (path.canRead()) {
                dirs = listFiltered(path, new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return (file.isDirectory());
                    }
                });
                // With showFiles off, files stays null and the list holds only dot entries and
                // directories.
                if (showFiles)
                    files = listFiltered(path, new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return !file.isDirectory() &&
                                (extensions == null
                                    || FilePicker.this.matchesExtension(file)
                                );
                        }
                    });
            } else {
                // The current path is not readable.  So show only those known paths that are
                // children of this path.

                final ArrayList<File> dirArray = new ArrayList<>();
                // For example, for /storage and the known path /storage/emulated/0, the remainder
                // "emulated/0" is cut to "emulated", which gives the entry /storage/emulated. A
                // known path equal to path, or in a sibling whose name only begins with path's
                // name, is skipped.
                String pathString = path.getAbsolutePath();
                for (int p = 0; p < knownPaths.size(); ++p) {
                    String kp = knownPaths.get(p);
                    // Appending "/" only when it is missing keeps the prefix test correct for the
                    // root, whose path already ends in a slash.
                    if (kp.startsWith(pathString.endsWith("/") ? pathString : pathString + "/")) {
                        // For path / the remainder has no leading slash; for any other path it
                        // begins with one, which the next step strips.
                        String remainder = kp.substring(pathString.length());
                        if (remainder.startsWith("/"))
                            remainder = remainder.substring(1);
                        final int pos = remainder.indexOf('/');
                        if (pos > 0) {
                            remainder =  remainder.substring(0, pos);
                        }
                        if (remainder.length() > 0) {
                            File newDir = new File(path, remainder);
                            boolean addDir = true;
                            // Several known paths below the same child yield one entry; for
                            // example, /storage/emulated/0 and /storage/emulated/1 both produce
                            // emulated.
                            for (File dir : dirArray) {
                                if (newDir.equals(dir)) {
                                    addDir = false;
                                    break;
                                }
                            }
                            if (addDir)
                                dirArray.add(newDir);
                        }
                    }
                }
                dirs = dirArray.toArray(new File[0]);
            }
            // For a directory with 2 subdirectories, 3 listed files and a parent, this gives 2 + 3
            // + 1 = 6, and with showDotEntries on the "." slot makes 7; a root has no parent and
            // so no ".." slot.
            int nrDirs = (dirs == null ? 0 : dirs.length) + (files == null ? 0 : files.length) + (path.getParentFile() == null ? 0 : 1);
            String[] dirEntries = new String[nrDirs+(showDotEntries ? 1 : 0)];
            int i = 0;
            if (showDotEntries) {
                dirEntries[i++] = ".";
            }
            if (null != path.getParentFile()) dirEntries[i++] = "..";
            if (dirs != null && dirs.length > 0) {
                // File.compareTo orders by path name, which here means by name because all entries
                // share one parent; directories always come before files.
                if (dirs.length > 1)
                    Arrays.sort(dirs);
                for (File d : dirs) {
                    dirEntries[i++] = d.getName();
                }
            }
            if (files != null && files.length > 0) {
                if (files.length > 1)
                    Arrays.sort(files);
                for (File f : files) {
                    dirEntries[i++] = f.getName();
                }
            }
            pathLabel.setText(currentDir.getPath());
            // A new adapter replaces the old one on each refresh, and getView forces one line per
            // row so long names do not wrap.
            fileList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, dirEntries) {
                @Override
                public View getView(int pos, View recycledView, ViewGroup parent) {
                    View v = super.getView(pos, recycledView, parent);
                    final TextView item = (TextView) v;
                    item.setSingleLine(true);
                    return v;
                }
            });
        }
    }
}
