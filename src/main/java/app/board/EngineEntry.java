/*
 * Describes one engine to launch: a display name and version, the executable path, working
 * directory and argument string, GTP text sent after the handshake, a level range with the chosen
 * level, and a profile number. Building an entry may ask the running activity for storage
 * permissions when any launch string mentions external storage. sameAs compares two entries by
 * their six strings only.
 */
package app.board;

import app.files.util.FileUtils;
import nl.evmera.gridmaster.MainActivity;

public final class EngineEntry {
    final public String name;
    final public String version;
    final public String path;
    final public String workDir;
    final public String arguments;
    final public String gtpInit;
    /**
     * GtpConnection.handshake uses level only when maxLevel is greater than minLevel and level
     * lies inside that range. Otherwise the connection's level becomes -1.
     */
    final public int minLevel;
    final public int maxLevel;
    /**
     * level is the only field that can change after construction.
     */
    public int level;
    /**
     * profile is handed to GtpConnection.initialize as its encoding, and a value of 1 there turns
     * on the token encoder.
     */
    final public int profile;

    /**
     * Stores every value as given, without range checks, then scans the four launch strings for
     * storage locations.
     */
    public EngineEntry(String name, String version, String path, String workDir,
                 String arguments, String gtpInit, int minLevel, int maxLevel, int level, int profile) {
        this.name = name;
        this.version = version;
        this.path = path;
        this.workDir = workDir;
        this.arguments = arguments;
        this.gtpInit = gtpInit;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.level = level;
        this.profile = profile;
        // A path, workDir, arguments or gtpInit containing "sdcard" or "storage" triggers both
        // permission requests. Name and version are not checked. Nothing is requested while
        // MainActivity.instance is null.
        if (path != null && (path.contains("sdcard") || path.contains("storage")) ||
            this.workDir != null && (this.workDir.contains("sdcard") || this.workDir.contains("storage")) ||
            this.arguments != null && (this.arguments.contains("sdcard") || this.arguments.contains("storage")) ||
            this.gtpInit != null && (this.gtpInit.contains("sdcard") || this.gtpInit.contains("storage"))) {
            if (MainActivity.instance != null) {
                FileUtils.requestWriteStoragePermission(MainActivity.instance);
                FileUtils.requestReadStoragePermission(MainActivity.instance);
            }
        }
    }

    /**
     * Compares the six strings null-safely, since == also matches two nulls. minLevel, maxLevel,
     * level and profile are ignored, and a null entry is never the same.
     */
    public boolean sameAs(EngineEntry entry) {
        if (entry != null)
            return (this.path == entry.path || this.path != null && this.path.equals(entry.path)) &&
                   (this.workDir == entry.workDir || this.workDir != null && this.workDir.equals(entry.workDir)) &&
                   (this.name == entry.name || this.name != null && this.name.equals(entry.name)) &&
                   (this.version == entry.version || this.version != null && this.version.equals(entry.version)) &&
                   (this.arguments == entry.arguments || this.arguments != null && this.arguments.equals(entry.arguments)) &&
                   (this.gtpInit == entry.gtpInit || this.gtpInit != null && this.gtpInit.equals(entry.gtpInit));
        else
            return false;
    }
}
