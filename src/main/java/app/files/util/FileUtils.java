/*
 * Static helpers shared across the app, grouped by use. They request storage permissions and open
 * file or folder pickers. They unpack .zip and .7z archives, plain or wrapped in a signed
 * container, into a target directory, with every entry path checked to stay inside it, and they
 * verify such containers with an RSA signature. They also read and write Parcel fields in a
 * size-prefixed layout. Each field header is an int with the field id in the low 16 bits and the
 * size in the high 16 bits; when the high bits are all ones, the size follows as a separate int.
 * The rest are ads logging, varint, byte-order and checksum helpers.
 */
package app.files.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;

import app.board.FilePickCallback;
import app.board.FilePicker;
import app.board.FolderPickCallback;
import app.board.LevelGzipStream;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.wrappers.InstantApps;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.ads.AdRequestParcel;
import com.google.android.gms.internal.ads.Converter;
import com.google.android.gms.internal.ads.ExceptionReporter;
import com.google.android.gms.internal.ads.RemoteCreatorException;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipEncoding;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.tukaani.xz.CorruptedInputException;
import org.tukaani.xz.UnsupportedOptionsException;
import org.tukaani.xz.common.StreamFlags;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.CharacterCodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.evmera.gridmaster.MainActivity;

public class FileUtils {

    public static Method cachedMethod;
    public static boolean cachedFlag;
    public static Boolean cachedFirstCheck;
    public static Boolean cachedSecondCheck;
    public static Boolean cachedThirdCheck;
    /**
     * appContext and cachedInstantApp together memoize isInstantApp for one application context;
     * both are read and written only while holding the InstantApps.class lock there.
     */
    public static Context appContext;
    public static Boolean cachedInstantApp;

    /**
     * Compares the main Looper with the calling thread's Looper and throws IllegalStateException
     * carrying the caller's message when they differ, so a thread without a Looper fails too.
     */
    public static void checkMainThread(String message) {
        boolean onMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (onMainThread == false) throw new IllegalStateException(message);
    }

    /**
     * Asks only when the permission is not already granted; the request goes out with request code
     * 2 through requestWriteStorageAccess, and the answer reaches the activity's permission-result
     * callback.
     */
    public static void requestWriteStoragePermission(Activity activity) {

        boolean hasPermission = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (hasPermission == false) {
            requestWriteStorageAccess(activity);
        }
    }

    /**
     * Read permission uses request code 1, so the activity can tell it apart from the write
     * request, which uses 2.
     */
    public static void requestReadStoragePermission(Activity activity) {

        boolean hasPermission = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (hasPermission == false) {
            // The runtime request is only issued on Jelly Bean or later; on older devices this
            // method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
            }
        }
    }

    /**
     * Reads an object header and returns the absolute parcel position where the object ends;
     * callers read the object's fields up to that position and then pass it to checkOverread. For
     * example, a body starting at position 8 with size 40 gives end 48, which must not exceed
     * dataSize.
     */
    public static int readObjectEnd(Parcel parcel) {
        int header = parcel.readInt();
        int fieldSize = readFieldSize(parcel,header);
        int start = parcel.dataPosition();
        // The low 16 bits must equal the fixed id that beginObjectHeader writes; any other header
        // means the data is not an object written by that method.
        if ((65535 & header) != 20293) {
            String toHexString = Integer.toHexString(header);
            throw new SafeParcelReader.ParseException(toHexString.length() != 0 ? "Expected object header. Got 0x".concat(toHexString) : new String("Expected object header. Got 0x"), parcel);
        }
        int end = fieldSize + start;
        // The end >= start test rejects negative sizes and an int sum that wrapped around.
        if (end >= start && end <= parcel.dataSize()) {
            return end;
        }
        StringBuilder stringBuilder = new StringBuilder(54);
        stringBuilder.append("Size read is invalid start=");
        stringBuilder.append(start);
        stringBuilder.append(" end=");
        stringBuilder.append(end);

        throw new SafeParcelReader.ParseException(stringBuilder.toString(), parcel);
    }

    /**
     * Assembles up to eight bytes in little-endian order, so the first byte is the lowest. For
     * example {0x34, 0x12} with count 2 gives 0x1234.
     */
    public static long bytesToLong(byte[] bytes, int offset, int count) {
        long v = 0;

        if(count > 8) {
            throw new IllegalArgumentException("can't read more than eight bytes into a long value");
        } else {
            for(int shift = 0; shift < count; ++shift) {
                long b = bytes[offset + shift];
                // Masking removes sign extension; without it a byte such as 0xFF would set every
                // higher bit of v.
                b = b & 255L;
                b <<= 8 * shift;
                v |= b;
            }

            return v;
        }
    }

    /**
     * The asset is an xz-compressed tar read as a stream; entries are scanned until one whose name
     * equals entryName exactly, and its bytes are copied to filesDir/targetName. When no entry
     * matches, the target is still returned but is empty, because opening the FileOutputStream
     * truncates it.
     */
    public static File extractFileFromAssets(Activity activity, String entryName, String archiveAsset, String targetName) throws ArchiveException, IOException {
        String log = "getFileFromAssets(.., " + entryName + " , " + archiveAsset +" , " + targetName + ")";

        String filesDir = activity.getApplicationContext().getFilesDir().toString();
        File targetFile = new java.io.File(filesDir, targetName);

        // The file is created first so its permissions can be adjusted before it is opened for
        // writing; a failed creation stops with IOException.
        if (!targetFile.exists() && !targetFile.createNewFile()) {
            throw new IOException("Failed to create new file");
        }

        if (!targetFile.canWrite()) {
            app.board.FileUtils.setPermissions(targetFile, true, true, true);
        }

        java.io.OutputStream os = new FileOutputStream(targetFile);

        try {
            XZCompressorInputStream source = new XZCompressorInputStream(activity.getAssets().open(archiveAsset));
            ArchiveStreamFactory factory = new ArchiveStreamFactory();
            TarArchiveInputStream tarInputStream = factory.createArchiveInputStream("tar",source,factory.getEntryEncoding());

            for (TarArchiveEntry entry = tarInputStream.getNextEntry(); entry != null; entry = tarInputStream.getNextEntry()) {

                // The match is exact and includes any directory prefix in the tar entry name;
                // directory entries are never extracted.
                if (entry.isDirectory() || !entry.getName().equals(entryName)) {
                    //only process the selected file in the archive
                    String.format("Skipping file %s.", entry.getName());   // Skip
                } else {
                    String unzipFileName = entry.getName();

                    String.format("Extracting file %s.", unzipFileName);

                    final byte[] buffer = new byte[16 * 1024];
                    int len;
                    // The tar stream only returns the current entry's bytes and then ends, so this
                    // loop copies exactly one file before the break stops the scan.
                    while ((len = tarInputStream.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    os.close();
                    break;
                }
            }
            tarInputStream.close();
            source.close();
        } finally {
            os.close();
        }

        return targetFile;
    }

    /**
     * Encodes s as US-ASCII and compares it with bytes[offset .. offset+length). The result is
     * true only when every byte matches and the lengths are equal. For example, "ab" against three
     * bytes that start with "ab" is false, because the prefix matches but 2 != 3.
     */
    public static boolean bytesEqual(String s,byte[] bytes, int offset, int length) {
        boolean equal;

        byte[] compareTo = null;
        try {
            compareTo = s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        int maxLength = compareTo.length;
        maxLength = (maxLength < length) ? maxLength : length;

        equal = false;

        int i;
        for (i = 0; i < maxLength; i++) {
            if (compareTo[0 + i] != bytes[offset + i]) {
                break;
            }
        }

        if (i == maxLength) {
            if (compareTo.length == length) {
                equal = true;
            }
        }

        return equal;
    }


    /**
     * Opens the in-app FilePicker at defaultDir, limited to the given extensions in lower case,
     * with null entries skipped. The choice comes back through FilePickCallback with
     * activityResultCode. If building or showing the picker throws, it falls back to the system
     * content chooser with the same request code.
     */
    public static void pickFiles(final Activity activity, final int activityResultCode, final String defaultDir, final String[] allowedExtensions) {
        try {
            final FilePicker picker = new FilePicker(activity);
            picker.setInitialPath(defaultDir);
            for(String ext:allowedExtensions) {
                if(ext != null) {
                    // The extension list is created only on the first non-null extension, so an
                    // array that is empty or all null leaves the picker's own default in place.
                    if(picker.extensions == null) picker.extensions = new ArrayList<>();
                    picker.extensions.add(ext.toLowerCase());
                }
            }

            picker.showDotEntries = false;
            picker.listener = new FilePickCallback(activityResultCode, activity, allowedExtensions, defaultDir);
            picker.show();
        } catch (Exception e) {
            String msg = "Exception:" + e.getMessage();

            openFileChooser(activity,activityResultCode);
        }
    }

    /**
     * Same picker with files hidden, so only directories can be chosen; the result goes through
     * FolderPickCallback. Here a failure is only logged and there is no fallback chooser.
     */
    public static void pickFolder(final Activity activity, final int activityResultCode, final String defaultDir) {

        final String logPrefix = "pickFolder: folderName=" + defaultDir;

        try {
            final FilePicker picker = new FilePicker(activity);
            picker.setInitialPath(defaultDir);
            picker.showFiles = false;
            picker.listener = new FolderPickCallback(activityResultCode, activity);
            picker.show();
        } catch (Exception e) {
            String msg = "Exception:" + e.getMessage();
            MainActivity.logDebugLine(logPrefix + " " + msg);
        }
    }

    /**
     * Dispatches on the case-sensitive name suffix: .zip and .7z are unpacked directly. For the
     * .signed forms only the inner payload archive is unpacked, and the signature entry is
     * ignored; checking the signature is left to verifySignature. Any other suffix throws
     * IOException.
     */
    public static void unzipFile(File file,File targetDir) throws IOException {

        if (file.getName().endsWith(".zip") || file.getName().endsWith(".zip.signed")) {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (file.getName().endsWith(".zip")) {
                    unzipStream(zis, targetDir);
                } else {
                    // file.getName().endsWith(".zip.signed")
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        if (ze.getName().endsWith(".zip")) {
                            // The nested zip is read straight from the outer stream's current
                            // entry. zis2 is not closed, since closing it would also close the
                            // outer stream the loop is still reading.
                            ZipInputStream zis2 = new ZipInputStream(zis);
                            unzipStream(zis2, targetDir);
                        } else {
                            //other entries hold the signature and are not unpacked
                        }
                    }
                }
            } finally {
                zis.close();
            }
        } else if (file.getName().endsWith(".7z") || file.getName().endsWith(".7z.signed")) {
            // SevenZFile needs random access, so the whole file is loaded into memory and wrapped
            // in an in-memory seekable channel.
            byte[] bytes = app.board.FileUtils.readBytes(file);
            SeekableInMemoryByteChannel in = new SeekableInMemoryByteChannel(bytes);
            SevenZFile sevenZipReader = new SevenZFile(in);
            if(file.getName().endsWith(".7z")) {
                unpack7zStream(sevenZipReader, targetDir);
            } else {
                // file.getName().endsWith(".7z.signed")
                SevenZArchiveEntry ze;
                while ((ze = sevenZipReader.getNextEntry()) != null) {
                    if (ze.getName().endsWith(".7z")) {
                        // The inner archive is buffered in full with a size taken from the entry
                        // and cast to int, so it must fit in one array.
                        byte[] innerBytes = new byte[(int)ze.getSize()];
                        readEntryFully(sevenZipReader, innerBytes);
                        SevenZFile innerSevenZipReader = new SevenZFile(new SeekableInMemoryByteChannel(innerBytes));
                        unpack7zStream(innerSevenZipReader, targetDir);
                        innerSevenZipReader.close();
                    } else {
                        //other entries hold the signature and are not unpacked
                    }
                }
            }
            sevenZipReader.close();
        } else {
            throw new IOException("Unzip failed, unknown file type");
        }
    }

    /**
     * For each entry it resolves the path inside targetDir (escaping paths throw), creates the
     * needed directories, replaces any existing file and streams the entry's bytes into it. The
     * entry's modification time is then applied.
     */
    public static void unzipStream(final ZipInputStream zis,final File targetDir) throws FileNotFoundException,IOException {
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            File file = resolveEntryFile(targetDir, ze.getName());
            File dir = ze.isDirectory() ? file : file.getParentFile();
            if (dir == null)
            {
                throw new FileNotFoundException("Failed to get directory");
            }
            // Directories are created before the directory check below, so directory entries still
            // produce their folders, even empty ones.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
            if (ze.isDirectory()) continue;
            // A failed delete is only logged; the FileOutputStream below then overwrites the
            // existing file anyway.
            if (file.exists() == true) {
                if (file.delete() == true) {
                    MainActivity.logDebugLine("Replacing file " + file.getAbsolutePath());
                } else {
                    MainActivity.logDebugLine("Could not delete "  + file.getAbsolutePath());
                }
            }
            byte[] buffer = new byte[8192];
            FileOutputStream fos = new FileOutputStream(file);
            try {
                final OutputStream output = fos;
                try {
                    int n;
                    while ((n = zis.read(buffer)) != -1) output.write(buffer, 0, n);
                }
                finally {
                    output.close();
                }
            }
            finally {
                fos.close();
            }

            final long time = ze.getTime();
            // ZipEntry reports -1 when no time is stored, so only positive times are applied.
            if (time > 0) file.setLastModified(time);
        }
    }

    /**
     * Unpacks every 7z entry under targetDir the same way unzipStream does, holding each file
     * fully in memory. Entries whose name ends with the marker suffix are stored gzip-compressed
     * under a .gz name. For example, "lv/a.dat__gzip_after_unpacking" is written as lv/a.dat.gz.
     * Compression runs in memory at level 2 first; the external gzip command is used only when
     * that runs out of memory.
     */
    public static void unpack7zStream(final SevenZFile sevenZipReader,final File targetDir) throws IOException {
        SevenZArchiveEntry ze;
        while ((ze = sevenZipReader.getNextEntry()) != null) {
            String zeName = ze.getName();
            boolean doGzip = false;

            if(zeName.endsWith("__gzip_after_unpacking")) {
                doGzip = true;
                zeName = zeName.replace("__gzip_after_unpacking", ".gz");
            }
            File file = resolveEntryFile(targetDir, zeName);
            File dir = ze.isDirectory() ? file : file.getParentFile();
            if (dir == null)
            {
                throw new FileNotFoundException("Failed to get directory");
            }
            if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
            if (ze.isDirectory()) continue;
            // The buffer size comes from the entry's declared size cast to int; readEntryFully
            // then fills it completely or throws EOFException.
            byte[] buffer = new byte[(int)ze.getSize()];
            readEntryFully(sevenZipReader, buffer);
            if(doGzip) {
                try {
                    buffer = gzipCompress(buffer,2);
                    // Clearing doGzip on success means the command-line path below runs only when
                    // in-memory compression hit OutOfMemoryError, in which case the raw bytes are
                    // written first.
                    doGzip = false;
                } catch (OutOfMemoryError e) {  }
            }
            if (file.exists() == true) {
                if (file.delete() == true) {
                    MainActivity.logDebugLine("Replacing file " + file.getAbsolutePath());
                } else {
                    MainActivity.logDebugLine("Could not delete "  + file.getAbsolutePath());
                }
            }

            FileOutputStream output = new FileOutputStream(file);
            output.write(buffer);
            output.close();

            if(doGzip) {
                String absPath = file.getAbsolutePath();

                boolean compressed = false;
                String command = "gzip -2 " + absPath;
                String logMessage = ">>" + command;
                try {
                    // The gzip command writes absPath plus ".gz" and normally removes its input.
                    // Because absPath already ends in .gz, the block below moves that output back
                    // onto the expected name.
                    Runtime.getRuntime().exec(new String[]{"gzip", "-2", absPath}).waitFor();
                    compressed = true;
                } catch (IOException e) {
                    String msg = "IOException: " + e.getMessage();
                    MainActivity.logDebugLine(logMessage + " " + msg);
                } catch (InterruptedException e) {
                    String msg = "InterruptedException: " + e.getMessage();
                    MainActivity.logDebugLine(logMessage + " " + msg);
                } catch (java.lang.OutOfMemoryError e) {
                    String msg = "OutOfMemoryError: " + e.getMessage();
                    // an OutOfMemoryError still lets the rename below run
                    compressed = true;
                }

                // The rename happens only when gzip reported no failure and its output file
                // actually exists; otherwise the uncompressed bytes stay under the .gz name.
                if(compressed && absPath.endsWith(".gz")) {
                    File cmpFile = new File(absPath+".gz");
                    if(cmpFile.exists()) {
                        if(file.exists() == true) {
                            if(file.delete()) {
                            } else {
                                MainActivity.logDebugLine("Failed to delete " + absPath);
                            }
                        }
                        String msg = "Renaming file to " + absPath;
                        boolean moved = cmpFile.renameTo(file);
                        if(moved == false) {
                            MainActivity.logDebugLine("Failed to rename " + absPath);
                        }
                    }
                }
            }

            if (ze.getHasLastModifiedDate()) {
                // The date is converted to NTFS ticks of 100 ns since 1601-01-01 UTC and then
                // back. Dividing by 10000 gives milliseconds since 1601; adding the 1601 epoch in
                // Java milliseconds, which is negative, yields a normal Java timestamp truncated
                // to whole milliseconds.
                long ntfsTime = SevenZArchiveEntry.javaTimeToNtfsTime(ze.getLastModifiedDate());
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                c.set(1601, Calendar.JANUARY, 1, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                long epoch = c.getTimeInMillis();
                Date d = new Date(epoch + (ntfsTime / 10000));
                final long time = d.getTime();
                // Times at or before 1970 are not applied, so such files keep the time they were
                // written.
                if (time > 0) file.setLastModified(time);
            } else {
                //Not a date: the file keeps the time it was written
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the containment test. For example,
     * with target /d/x, the entry "../y" resolves to /d/y and is rejected. Appending the separator
     * keeps a sibling such as /d/xy from passing as if it were inside /d/x.
     */
    private static File resolveEntryFile(File targetDir, String entryName) throws IOException {
        File file = new File(targetDir, entryName);
        String basePath = targetDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    /**
     * Reads until -1. On a ZipInputStream that is the end of the current entry, so only that
     * entry's bytes are returned.
     */
    private static byte[] readEntryBytes(InputStream in) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) byteOutput.write(buffer, 0, n);
        return byteOutput.toByteArray();
    }

    /**
     * A single read may return fewer bytes than asked, so it loops until the buffer is full; an
     * early end of the entry throws EOFException instead of leaving the rest zeroed.
     */
    private static void readEntryFully(SevenZFile reader, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int n = reader.read(buffer, offset, buffer.length - offset);
            if (n == -1) throw new EOFException();
            offset += n;
        }
    }

    /**
     * Treats the header as 256 little-endian ints, so it must hold at least 1024 bytes. The word
     * at byte 24 must equal a fixed value. The word at byte 28 is a checksum: the wrapping int sum
     * of all other words plus that checksum must equal the fixed constant.
     */
    public static final boolean verifyHeader(byte[] header) {
        if (bytesToInt(header, 24) != 0x0000EA6C) return false;
        // sum all header words, then take the checksum word itself back out
        int total = 0;
        for (int i = 0; i < 256; i ++) total += bytesToInt(header, i * 4);
        total -= bytesToInt(header, 28);
        return bytesToInt(header, 28) == (0x000149DE - total);
    }

    /**
     * Accepts a lowercase-insensitive .zip.signed or .7z.signed container only if it holds exactly
     * one payload archive and one .sig entry, with no directories and no other names. The payload
     * bytes are then verified with SHA512withRSA against the DER X.509 public key bundled in the
     * assets. Every other outcome, including unknown suffixes, load failures and verify errors,
     * gives false.
     */
    public static boolean verifySignature(File file) throws IOException  {
        byte[] zipFileContent = null;
        byte[] signatureFileContent = null;

        String fileName = file.getName().toLowerCase();
        if(fileName.endsWith(".zip.signed")) {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            // The DataInputStream wraps the zip stream, so each readEntryBytes call consumes only
            // the current entry's data.
            DataInputStream dis = new DataInputStream(zis);
            ZipEntry ze;
            try {
                while ((ze = zis.getNextEntry()) != null) {
                    // Returning from inside the try still runs the finally block, so the streams
                    // are closed on every early rejection.
                    if(ze.isDirectory()) return false;
                    String zeName = ze.getName();
                    if(zeName.endsWith(".zip")) {
                         if(zipFileContent == null) {
                             zipFileContent = readEntryBytes(dis);
                         } else {
                             //already loaded?
                             return false;
                         }
                    } else if(zeName.endsWith(".sig")) {
                        if(signatureFileContent == null) {
                            signatureFileContent = readEntryBytes(dis);
                        } else {
                            //already loaded?
                            return false;
                        }
                    } else {
                        //invalid name
                        return false;
                    }
                }
            } finally {
                dis.close();
                zis.close();
            }
        } else if(fileName.endsWith(".7z.signed")) {
            byte[] bytes = app.board.FileUtils.readBytes(file);
            SeekableInMemoryByteChannel in = new SeekableInMemoryByteChannel(bytes);
            SevenZFile sevenZipReader = new SevenZFile(in);
            SevenZArchiveEntry ze;
            try {
                while ((ze = sevenZipReader.getNextEntry()) != null) {
                    if(ze.isDirectory()) return false;
                    String zeName = ze.getName();
                    if(zeName.endsWith(".7z")) {
                        if(zipFileContent == null) {
                            zipFileContent = new byte[(int)ze.getSize()];
                            readEntryFully(sevenZipReader, zipFileContent);
                        } else {
                            //already loaded?
                            return false;
                        }
                    } else if(zeName.endsWith(".sig")) {
                        if(signatureFileContent == null) {
                            signatureFileContent = new byte[(int)ze.getSize()];
                            readEntryFully(sevenZipReader, signatureFileContent);
                        } else {
                            //already loaded?
                            return false;
                        }
                    } else {
                        //invalid name
                        return false;
                    }
                }
            } finally {
                sevenZipReader.close();
            }
        }

        // Both parts must be present; a container missing either one, or with an unrecognized
        // suffix, ends here with false.
        if(zipFileContent == null || signatureFileContent == null) return false;

//now check signature

        try {

            // The key is read through MainActivity.instance, so this needs that activity to exist
            // when verification runs.
            byte[] keyBytes = readAssetBytes(MainActivity.instance,"gridmaster_public_key.der");
            boolean result = false;

            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(pubKeySpec);

            try {
                Signature publicSignature = Signature.getInstance("SHA512withRSA");
                publicSignature.initVerify(pk);
                publicSignature.update(zipFileContent);
                result = publicSignature.verify(signatureFileContent);
            } catch(Exception e) {
                // This exception is caught by the outer catch below, so a failing verifier also
                // ends in false rather than propagating.
                throw new IllegalStateException("could not verify",e);
            }

            if(result) {
                return true;
            } else {
                return false;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the ads dynamite module with the DynamiteModule.i policy, instantiates className from
     * it and converts the returned binder with binderConverter. Any failure, including a load
     * error, a failed instantiation or a failed conversion, reaches the caller as
     * RemoteCreatorException.
     */
    public static <T> T loadRemoteCreator(Context context, String className, Converter<IBinder, T> binderConverter) throws RemoteCreatorException {
        try {
            DynamiteModule module = null;
            try {
                module = DynamiteModule.load(context, DynamiteModule.i, "com.google.android.gms.ads.dynamite");
            } catch (Exception e) {
                throw new RemoteCreatorException(e);
            }

            IBinder binder = module.instantiate(className);
            return binderConverter.convert(binder);
        } catch (Exception e) {
           throw new RemoteCreatorException(e);
        }
    }

    /**
     * Calculates the expected length of the varint encoding
     */
    public static int varintLength(long value) {
        // Counts 7-bit groups using an unsigned shift, so 0 gives 1, 300 gives 2, and any negative
        // value gives 10, because all 64 bits must be emitted.
        int count = 0;
        do {
            count++;
            value >>>= 7;
        } while (value != 0);
        return count;
    }

    /**
     * Writes the object header whose id readObjectEnd checks for; the caller writes the body and
     * then passes the returned position to writeObjectSize.
     */
    public static int beginObjectHeader(Parcel parcel) {
        return writeObjectStart(parcel,20293);
    }

    /**
     * Maps a {@link AdRequest.ErrorCode} ad request error to an int error code.
     */
    public static int toAdErrorCode(AdRequest.ErrorCode errorCode) {
        // Any code not listed here maps to 0.
        switch (errorCode) {
            case INVALID_REQUEST:
                return 1;
            case NETWORK_ERROR:
                return 2;
            case NO_FILL:
                return 3;
            default:
                return 0;
        }
    }


    public static final int bytesToInt(byte[] bytes, int offset) {
        // Reads four little-endian bytes; the int cast keeps the bit pattern, so a top byte of
        // 0x80 or more gives a negative int.
        return (int)bytesToLong(bytes, offset, 4);
    }

    /**
     * Reads a varint of at most nine bytes from an InputStream.
     */
    public static long readVarint(InputStream stream) throws IOException {
        // Decodes little-endian base-128 groups, seven bits per byte, while the high bit is set.
        // For example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300. A tenth byte (shift 9) is rejected,
        // and so is a zero continuation byte, since it would only add empty high groups.
        int unsignedByte = stream.read();
        if (unsignedByte == -1) {
            throw new EOFException();
        }

        long result = unsignedByte & 0x7f;
        int shift = 0;
        while ((unsignedByte & 0x80) != 0) {
            shift += 1;
            if (shift >= 9) {
                throw new CorruptedInputException();
            }

            unsignedByte = stream.read();
            if (unsignedByte == -1) {
                throw new EOFException();
            }
            if (unsignedByte == 0x00) {
                throw new CorruptedInputException();
            }

            result |= (long) (unsignedByte & 0x7f) << (shift * 7);
        }

        return result;
    }

    /**
     * A zero size means the writer stored an explicit null field, so null is returned. Otherwise
     * the position is reset to start+size after reading, so the next header is read at the right
     * place however many bytes readBundle consumed.
     */
    public static Bundle readBundleField(Parcel parcel, int header) {
        int size = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }

        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return bundle;
    }

    public static <T extends Parcelable> T readParcelableField(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }

        // Same sizing rule as readBundleField: the creator reads the value, then the position
        // jumps to the field's recorded end.
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Keywords are copied into a HashSet, so duplicates collapse, and a null list stays null.
     * Gender 1 and 2 map to MALE and FEMALE and any other value to UNKNOWN. The birthday is passed
     * to Date as milliseconds.
     */
    public static MediationAdRequest buildMediationAdRequest(AdRequestParcel requestParcel,boolean testing) {
        HashSet hashSet;
        List list = requestParcel.keywords;
        if (list != null) {
            hashSet = new HashSet(list);
        } else {
            hashSet = null;
        }

        AdRequest.Gender gender;
        switch (requestParcel.gender) {
            case 1:
                gender = AdRequest.Gender.MALE;
                break;
            case 2:
                gender = AdRequest.Gender.FEMALE;
                break;
            default:
                gender = AdRequest.Gender.UNKNOWN;
                break;
        }

        return new MediationAdRequest(new Date(requestParcel.birthday),gender,hashSet,testing,requestParcel.location);
    }

    /**
     * Temporarily allows disk reads and writes on the current thread's StrictMode policy while the
     * callable runs. The old policy is restored in finally even when the call throws. Any
     * Throwable is logged and reported instead of rethrown, so the result is then null.
     */
    public static <T> T runWithLaxStrictMode(Context context, Callable<T> callable) {
        T result = null;
        android.os.StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().permitDiskWrites().build());
            result = callable.call();
        } catch (Throwable throwable) {
            logError("Unexpected exception.", throwable);
            ExceptionReporter.getInstance(context).report(throwable, "StrictModeUtil.runWithLaxStrictMode");
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return result;
    }

    public static <T> T checkNotNull(T obj) {
        if (obj == null)
        {
            throw new NullPointerException("null reference");
        }
        return obj;
    }

    public static <T> T checkNotNullWithMessage(T reference,Object errorMessage) {
        if (reference != null) {
            return reference;
        }

        // String.valueOf turns a null message into the text "null" instead of failing.
        throw new NullPointerException(String.valueOf(errorMessage));
    }

    public static String decodeString(ZipEncoding decoder,byte[] byteArray,int start,int len) throws IOException {
        byte[] dst = Arrays.copyOfRange(byteArray, start, len+start);
        return decoder.decode(dst);
    }

    /**
     * Opens the system chooser for content of any MIME type; the pick arrives in the activity's
     * onActivityResult with requestCode. A failure to start it is only logged.
     */
    public static void openFileChooser(Activity activity,int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            MainActivity.logDebugLine(e.getMessage());
        }
    }

    /**
     * Write an int value into the parcel as the given field
     *
     * @param parcel the parcel to write to
     * @param field the field id
     * @param value the int value to be written
     */
    public static void writeIntField(Parcel parcel, int field, int value) {
        // Fixed four-byte field; readIntField on the reading side demands exactly this size.
        writeFieldHeader(parcel,field,4);
        parcel.writeInt(value);
    }

    /**
     * Write a long value into the parcel as the given field
     *
     * @param parcel the parcel to write to
     * @param field the field id
     * @param value the long value to be written
     */
    public static void writeLongField(Parcel parcel, int field, long value) {
        writeFieldHeader(parcel,field,8);
        parcel.writeLong(value);
    }

    public static void writeBundleField(Parcel parcel, int field, Bundle bundle, boolean writeNull) {
        // A null bundle either writes nothing or, with writeNull, writes a zero-size header that
        // makes readBundleField return null.
        if (bundle == null) {
            if (writeNull) {
                writeFieldHeader(parcel, field, 0);
            }
            return;
        }
        // The size is not known before writing, so a placeholder is reserved and then patched by
        // writeObjectSize.
        int beginObjectHeader = writeObjectStart(parcel, field);
        parcel.writeBundle(bundle);
        writeObjectSize(parcel, beginObjectHeader);
    }

    public static void writeParcelableField(Parcel parcel, int field,Parcelable parcelable,int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                writeFieldHeader(parcel, field, 0);
            }
            return;
        }

        // Same reserve-then-patch pattern, with the parcelable writing its own body between the
        // two calls.
        int objectStart = writeObjectStart(parcel, field);
        parcelable.writeToParcel(parcel, flags);
        writeObjectSize(parcel, objectStart);
    }

    public static void writeStringField(Parcel parcel,int field,String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeFieldHeader(parcel,field, 0);
            }
            return;
        }

        // String fields use the same object form; readStringField returns null for the zero-size
        // header written on the null path.
        int objectStart = writeObjectStart(parcel,field);
        parcel.writeString(value);
        writeObjectSize(parcel,objectStart);
    }

    public static void writeBooleanField(Parcel parcel, int field, boolean value) {
        // Booleans are stored as a four-byte int 1 or 0; readBooleanField treats any nonzero value
        // as true.
        writeFieldHeader(parcel,field,4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void logDebugError(String message,Throwable throwable) {
        isLoggable(Log.DEBUG);
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Write any long value as a byte array to {@code byte[]} with a given
     * offset.
     *
     * @param bytes the output byte array
     * @param v        the long value
     * @param offset     the offset where the value should start
     * @param count the number of bytes to write
     */
    public static void longToBytes(byte[] bytes, long v, int offset, int count) {
        // Little-endian inverse of bytesToLong, writing the lowest byte first. For example, v =
        // 0x1234 with count 2 gives {0x34, 0x12}. Only the low byte is used each step, so the
        // arithmetic shift on negative values does no harm.
        for (int index = 0; index < count; index++) {
            bytes[offset + index] = (byte) (255 & v);
            v >>= 8;
        }
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLoggable(int level) {
        // Warnings and errors always pass; lower levels pass only when the "Ads" tag has been
        // enabled for that level.
        return level >= Log.WARN || Log.isLoggable("Ads", level);
    }

    /**
     * Results are cached per application context; a different context triggers a fresh check. From
     * Oreo on the PackageManager answers; before that, an app is treated as instant when the
     * instant-apps runtime class can be loaded.
     */
    public static boolean isInstantApp(Context context) {

        // The check and the two cached fields are updated together under this lock, so concurrent
        // callers never see a context paired with another context's result.
        synchronized(InstantApps.class) {
            Context applicationContext = context.getApplicationContext();
            if (appContext != null && cachedInstantApp != null) {
                if(appContext == applicationContext) {
                    return cachedInstantApp.booleanValue();
                }
            }
            cachedInstantApp = null;
            if (isOreoOrLater()) {
                cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstantApp = Boolean.valueOf(true);
                } catch (ClassNotFoundException e) {
                    cachedInstantApp = Boolean.valueOf(false);
                }
            }
            appContext = applicationContext;
            return cachedInstantApp.booleanValue();
        }
    }

    /**
     * Computes CRC32 over msgBytes[from .. from+length) and compares it, lowest byte first, with
     * the four bytes stored at crcOffset; the first mismatching byte gives false.
     */
    public static boolean verifyCrc32(byte[] msgBytes, int from, int length, int crcOffset) {
        CRC32 crc32 = new CRC32();
        crc32.update(msgBytes, from, length);
        long crcChecksum = crc32.getValue();
        for (int i = 0; i < 4; i++) {
            if (((byte) (crcChecksum >>> (8 * i))) != msgBytes[crcOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the whole asset into memory in 1 KiB chunks, ending at the first read that returns
     * zero or less.
     */
    public static byte[] readAssetBytes(Activity activity, String file) throws IOException {
        InputStream fileInStream = activity.getAssets().open(file);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        while (true) {
            int len = fileInStream.read(buffer);
            if (len <= 0) {
                break;
            }
            byteOutput.write(buffer, 0, len);
        }
        fileInStream.close();
        return byteOutput.toByteArray();
    }

    public static StreamFlags decodeStreamFlags(byte[] data, int offset) throws UnsupportedOptionsException {
        // Follows the XZ stream-flags layout: the first byte must be zero, and the second holds
        // the check type in its low four bits with the high four bits zero. Any other value throws
        // UnsupportedOptionsException.
        if ((data[offset] != (byte) 0) || ((data[offset + 1] & 255) >= 16)) {
            throw new UnsupportedOptionsException();
        } else {
            StreamFlags flags = new StreamFlags();
            flags.checkType = data[offset + 1];
            return flags;
        }
    }

    public static String readStringField(Parcel parcel, int header) {
        // A zero size yields null; otherwise the position is moved to the field's recorded end
        // after reading.
        int size = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }

        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Fixed-size fields must match exactly. For example, readLongField expects 8, and a header
     * declaring 4 throws ParseException with both sizes in the message.
     */
    public static void checkFieldSize(Parcel parcel, int header, int expectedSize) {
        int fieldSize = readFieldSize(parcel,header);
        if (fieldSize != expectedSize) {
            String toHexString = Integer.toHexString(fieldSize);
            StringBuilder stringBuilder = new StringBuilder((toHexString.length() + 46));
            stringBuilder.append("Expected size ");
            stringBuilder.append(expectedSize);
            stringBuilder.append(" got ");
            stringBuilder.append(fieldSize);
            stringBuilder.append(" (0x");
            stringBuilder.append(toHexString);
            stringBuilder.append(")");

            throw new SafeParcelReader.ParseException(stringBuilder.toString(), parcel);
        }
    }

    public static void logDebug(String message) {
        isLoggable(Log.DEBUG);
    }

    public static void logError(String message, Throwable e) {
        if (isLoggable(Log.ERROR)) {
            Log.e("Ads", message, e);
        }
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean objectsEqual(Object o,Object o2) {
        return o == o2 || (o != null && o.equals(o2));
    }

    public static ArrayList<String> readStringList(Parcel parcel, int header) {
        int size = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }

        ArrayList<String> stringArrayList = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return stringArrayList;
    }

    public static void requestWriteStorageAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(activity,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},2);
        }
    }

    public static void writeFieldHeader(Parcel parcel, int field, int size) {
        // Sizes below 65535 fit in the high 16 bits, so field 3 with size 4 becomes 0x00040003. A
        // size of 65535 or more uses the all-ones marker followed by the size as its own int,
        // because high bits of 0xffff always mean the size follows.
        if (size >= 65535) {
            parcel.writeInt(field | -65536);
            parcel.writeInt(size);
            return;
        }
        parcel.writeInt(field | (size << 16));
    }

    public static void logErrorMessage(String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e("Ads", message);
        }
    }

    /**
     * Compresses the whole array in memory through LevelGzipStream at the given level and returns
     * the collected bytes. The output buffer starts at the input's size. Failures propagate as
     * IOException, or as OutOfMemoryError, which unpack7zStream catches.
     */
    public static byte[] gzipCompress(byte[] uncompressedData,int level) throws IOException {
        byte[] result = new byte[0];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(uncompressedData.length);
        LevelGzipStream gzipOS = null;
        try {
            gzipOS = new app.board.LevelGzipStream(bos);
            gzipOS.setCompressionLevel(level);
            gzipOS.write(uncompressedData,0,uncompressedData.length);
            gzipOS.finish();
            gzipOS.flush();//for safety
            bos.flush();//for safety
            result = bos.toByteArray();
        } finally {
            if(gzipOS != null) gzipOS.close();
            if(gzipOS != null) gzipOS.close();
        }
        return result;
    }

    public static void checkOverread(Parcel parcel, int end) {
        // After reading an object's fields, the position must land exactly on the end from
        // readObjectEnd; stopping short or reading past it both throw.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException(new StringBuilder(37).append("Overread allowed size end=").append(end).toString(), parcel);
        }
    }

    public static void logWarnMessage(String str) {
        if (isLoggable(Log.WARN)) {
            Log.w("Ads", str);
        }
    }

    /**
     * Only when warnings are loggable does it tag the message with the calling line, then logs it
     * with or without the throwable.
     */
    public static void logWarnWithStack(String str,Throwable th) {
        if (FileUtils.isLoggable(Log.WARN)) {
            str = appendCallerLine(str);

            if (th != null) {
                FileUtils.logWarning(str, th);
            } else {
                FileUtils.logWarnMessage(str);
            }
        }
    }

    public static String appendCallerLine(String str) {
        // Index 0 is getStackTrace and index 1 is this method, so index 3 is the caller of the
        // method that called this one. Through logWarnWithStack, that is the code that asked for
        // the warning. Shorter traces leave the message unchanged.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length >= 4) {
            int lineNumber = stackTrace[3].getLineNumber();
            StringBuilder stringBuilder = new StringBuilder(str.length() + 13);
            stringBuilder.append(str);
            stringBuilder.append(" @");
            stringBuilder.append(lineNumber);
            str = stringBuilder.toString();
        }
        return str;
    }

    public static void logWarning(String str,Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            Log.w("Ads", str, throwable);
        }
    }

    public static boolean readBooleanField(Parcel parcel, int header) {
        checkFieldSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    /**
     * Read an binder value from the parcel at the current dataPosition().
     */
    public static IBinder readBinderField(Parcel parcel, int header) {
        // A zero size yields null; otherwise the strong binder is read and the position is moved
        // to the field's recorded end.
        int size = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }

        IBinder strongBinder = parcel.readStrongBinder();
        parcel.setDataPosition(start + size);
        return strongBinder;
    }

    /**
     * Read an int value from the parcel at the current dataPosition()
     */
    public static int readIntField(Parcel parcel, int header) {
        checkFieldSize(parcel, header, 4);
        return parcel.readInt();
    }

    /**
     * Read an long value from the parcel at the current dataPosition()
     */
    public static long readLongField(Parcel parcel, int header) {
        checkFieldSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static int readFieldSize(Parcel parcel, int header) {
        // Ids occupy only the low 16 bits. Header 0x00080002 gives size 8 from its high half,
        // while 0xffff0002 makes the size come from the next int, which this call consumes.
        return (header & 0xffff0000) != 0xffff0000 ? (header >> 16) & 0xffff : parcel.readInt();
    }

    public static void skipField(Parcel parcel, int header) {
        // Skips a field this reader does not handle by jumping over its size, using the extended
        // size int when the header has the marker.
        int skipSize = readFieldSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + skipSize);
    }

    public static int writeObjectStart(Parcel parcel, int field) {
        // Writes the marker header and a zero placeholder, then returns the position just after
        // the placeholder, where the body starts.
        parcel.writeInt(0xffff0000 | field);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void writeObjectSize(Parcel parcel, int objectStart) {
        // The body length is the current position minus objectStart. It is written into the
        // placeholder four bytes before objectStart, and the position is then restored. For
        // example, objectStart 8 and a current position of 48 write 40 at position 4.
        int objectSize = parcel.dataPosition();
        parcel.setDataPosition(objectStart - 4);
        parcel.writeInt(objectSize - objectStart);
        parcel.setDataPosition(objectSize);
    }
}
