/*
 * Static file helpers for loading games and engines: reading whole files, copying streams,
 * recursive deletion that does not descend through symbolic links, owner permission bits,
 * collision-free names, MD5 checksums, and turning Android URIs or share intents into local files.
 * resolveIntentFile is the entry point for intents. It falls back to resolveFile, which first
 * looks for a readable real path through getPathFromUri and queryColumn and otherwise copies the
 * content into cacheDir. No state is shared between calls.
 */
package app.board;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import nl.evmera.gridmaster.MainActivity;

/**
 * File helpers: reading, copying, deleting, permission bits, checksums, and turning URIs into
 * local files.
 */
public class FileUtils {

    /**
     * The buffer is sized from file.length() and filled completely; readFully throws EOFException
     * if the file holds fewer bytes when it is read.
     */
    public static byte[] readBytes(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    /** Sets the owner's read, write and execute bits; true when all three could be set. */
    public static boolean setPermissions(File file, boolean read, boolean write, boolean execute) {
        // Each setter runs even after an earlier one fails, because &= does not short-circuit. The
        // result only tells whether all three succeeded.
        boolean ok = file.setReadable(read);
        ok &= file.setExecutable(execute);
        ok &= file.setWritable(write);
        return ok;
    }

    public static boolean isExecutableFile(File file) {
        return file.isFile() && file.canExecute();
    }

    public static void deleteFile(File file) {
        deleteRecursively(file);
    }

    /** Deletes a file, or a directory with all it holds; a symbolic link is removed, not followed. */
    public static void deleteRecursively(File file) {
        // A linked directory is only unlinked, so nothing outside the tree is removed. listFiles
        // can return null, for example on an I/O error, and then only the delete of file itself is
        // tried.
        if (file.isDirectory() && !isSymbolicLink(file)) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursively(child);
        }
        // The result of delete is not checked, so callers get no sign whether anything was
        // removed.
        file.delete();
    }

    public static void deletePath(String path) {
        deleteRecursively(new File(path));
    }

    public static boolean isSymbolicLink(File file) {
        try {
            // The file's name is placed under its parent's canonical path, so links in the parent
            // chain are resolved first and only the last element can cause a mismatch. If
            // resolving fails, the file counts as a link, which stops deleteRecursively from
            // descending into it.
            File parent = file.getParentFile();
            File canonicalDir = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !canonicalDir.getCanonicalFile().equals(canonicalDir.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }

    public static File copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyStream(in, dst);
        } finally {
            in.close();
        }
        return dst;
    }

    public static void copyStream(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            // Copies in 16 KiB chunks until read reports no more bytes. An existing dst is
            // overwritten, and the input stream stays open for the caller to close.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }

    /**
     * A file in dir that does not exist yet: name itself, else name with "-1", "-2", ... before
     * its extension.
     */
    public static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        // dot > 0 keeps a leading dot as part of the base. So ".hidden" becomes ".hidden-1", while
        // "game.sgf" gives "game-1.sgf", then "game-2.sgf".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++)
            file = new File(dir, base + "-" + i + ext);
        return file;
    }

    /** Lower-case hex MD5 of the file's content, or null when it cannot be read. */
    public static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    digest.update(buffer, 0, n);
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder(32);
            // b & 0xff turns the signed byte into 0..255, so %02x always writes two digits, 32
            // characters for the 16-byte digest.
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, gives null, and the stream is closed even
            // when a read fails.
            return null;
        }
    }

    /**
     * The local path of a file:// URI, or of a content:// URI that the provider backs with a
     * file it names; null otherwise.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A URI without a scheme is treated as a plain path.
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
            return null;
        // From API 19 only documents of the external storage provider are mapped by id. A volume
        // other than primary gives null rather than falling through to the column query.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // document ids look like "primary:folder/game.sgf"
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0]))
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            return null;
        }
        // Other content URIs ask the provider for its _data column, and a provider without one
        // gives null.
        return queryColumn(context, uri, "_data");
    }

    /** The value of column in the first row the provider gives for uri, or null. */
    public static String queryColumn(Context context, Uri uri, String column) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // Only the first row is used. A missing column gives index -1 and leaves value null,
            // and any provider exception is turned into null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0)
                    value = cursor.getString(index);
            }
        } catch (Exception e) {
            value = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    /** The app's external cache folder, or its internal one when there is none. */
    public static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * The local file for uri: a file:// path as is, a content:// URI through its file path or
     * else copied into the app's cache folder. Other schemes give null. An empty scheme is
     * taken from the URI.
     */
    public static File resolveFile(MainActivity activity, Uri uri, String scheme) throws IOException {
        if (uri == null)
            return null;
        if (scheme == null || scheme.length() == 0)
            scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return new File(uri.getPath());
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
            return null;
        // A provider path is used only when it can be read. Otherwise the content is copied into
        // the cache.
        String path = getPathFromUri(activity.getApplicationContext(), uri);
        if (path != null) {
            File file = new File(path);
            if (file.canRead())
                return file;
        }
        String name = queryColumn(activity, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null)
            name = uri.getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "download.sgf";
        // Only the last path element of the name is kept, so a display name with slashes still
        // lands directly in the cache folder. An existing file of that name is overwritten.
        name = new File(name).getName();
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot open " + uri);
        File file = new File(cacheDir(activity), name);
        try {
            copyStream(in, file);
        } finally {
            in.close();
        }
        return file;
    }

    /** The file an intent carries: its data, or for SEND the shared stream, or the shared SGF text in a cache file. */
    public static File resolveIntentFile(MainActivity activity, Intent intent) throws IOException {
        // A share with no data but a stream uses that stream. Plain text shares are written as
        // UTF-8 into the fixed cache file shared.sgf, replacing any earlier one. Every other
        // intent, including SEND with data, goes through its data URI and scheme.
        if (intent.getData() == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null)
                return resolveFile(activity, stream, null);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null)
                return null;
            File file = new File(cacheDir(activity), "shared.sgf");
            copyStream(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), file);
            return file;
        }
        return resolveFile(activity, intent.getData(), intent.getScheme());
    }
}
