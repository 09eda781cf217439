package app.board;

import app.files.util.FileUtils;
import nl.evmera.gridmaster.MainActivity;

public final class StorageEntry {
    final public String title;
    final public String dir;
    final public String path;
    final public String root;
    final public String extra;
    final public String label;
    final public int width;
    final public int height;
    /**
     * flags is the only field that can change after construction.
     */
    public int flags;
    final public int index;

    public StorageEntry(String title, String dir, String path, String root,
                 String extra, String label, int width, int height, int flags, int index) {
        this.title = title;
        this.dir = dir;
        this.path = path;
        this.root = root;
        this.extra = extra;
        this.label = label;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.index = index;
        // A path, root, extra or label containing "sdcard" or "storage" triggers both permission
        // requests. Title and dir are not checked. Nothing is requested while
        // MainActivity.instance is null.
        if (path != null && (path.contains("sdcard") || path.contains("storage")) ||
            this.root != null && (this.root.contains("sdcard") || this.root.contains("storage")) ||
            this.extra != null && (this.extra.contains("sdcard") || this.extra.contains("storage")) ||
            this.label != null && (this.label.contains("sdcard") || this.label.contains("storage"))) {
            if (MainActivity.instance != null) {
                FileUtils.requestWriteStoragePermission(MainActivity.instance);
                FileUtils.requestReadStoragePermission(MainActivity.instance);
            }
        }
    }

    /**
     * Compares the six strings null-safely, since == also matches two nulls. Width, height, flags
     * and index are ignored, and a null entry is never the same.
     */
    public boolean sameAs(StorageEntry entry) {
        if (entry != null)
            return (this.path == entry.path || this.path != null && this.path.equals(entry.path)) &&
                   (this.root == entry.root || this.root != null && this.root.equals(entry.root)) &&
                   (this.title == entry.title || this.title != null && this.title.equals(entry.title)) &&
                   (this.dir == entry.dir || this.dir != null && this.dir.equals(entry.dir)) &&
                   (this.extra == entry.extra || this.extra != null && this.extra.equals(entry.extra)) &&
                   (this.label == entry.label || this.label != null && this.label.equals(entry.label));
        else
            return false;
    }
}
