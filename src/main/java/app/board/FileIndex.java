/*
 * Builds a flat index of files whose names end in a given extension across a directory tree. The
 * index is three parallel lists: directory paths, file names, and for each file the position of
 * its directory in the path list. An index is either read back from the stream layout that write
 * produces, or starts empty and is filled by scan (File.listFiles) or scanWithLs (the ls command
 * run in each folder). getFile joins a file's stored directory and name back into a File.
 */
package app.board;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

//
// Array index on all files in a directory tree.
//
public class FileIndex {

	/**
	 * Gets one entry per scanned directory, even when it holds no matching files, so stored
	 * positions stay valid.
	 */
	public ArrayList<String> dirPaths;
	public ArrayList<String> fileNames;
	/**
	 * Entry i is the dirPaths position of the folder holding fileNames entry i.
	 */
	public ArrayList<Integer> dirIndexes;
	
	/**
	 * Reads both counts first, then every path, every name and every directory position, in the
	 * order write emits them; a truncated stream ends in an IOException.
	 */
	public FileIndex(DataInputStream stream) throws IOException {
		int nrDirs = stream.readInt();
		int nrFiles = stream.readInt();

		dirPaths = new ArrayList<String>(nrDirs);
		fileNames = new ArrayList<String>(nrFiles);
		dirIndexes = new ArrayList<Integer>(nrFiles);
		
		for (int i = 0; i < nrDirs; i++) dirPaths.add( stream.readUTF());
		for (int i = 0; i < nrFiles; i++) fileNames.add(stream.readUTF());
		for (int i = 0; i < nrFiles; i++) dirIndexes.add(stream.readInt());
	}

	/** Writes the index in the layout the stream constructor reads. */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeInt(dirPaths.size());
		stream.writeInt(fileNames.size());
		for (String dir : dirPaths) stream.writeUTF(dir);
		for (String name : fileNames) stream.writeUTF(name);
		for (Integer dirIndex : dirIndexes) stream.writeInt(dirIndex.intValue());
	}
	
	public FileIndex() {
		dirPaths = new ArrayList<String>();
		fileNames = new ArrayList<String>();
		dirIndexes = new ArrayList<Integer>();
	}

	public int count() {
		return dirIndexes.size();
	}
	
	public File getFile(int idx) {
		return new File(dirPaths.get(dirIndexes.get(idx).intValue()), fileNames.get(idx));
	}

	/**
	 * Matches against the lowercased name, so an extension with capitals never matches. Subfolders
	 * are scanned in the middle of the loop, so their entries interleave with this folder's.
	 */
	public final void scan(File dir, String extension, boolean recursive) {
		if (!dir.canRead()) {
			MainActivity.appendResourceMessage(R.string.CannotReadFolder, " " + dir.getPath());
			return;
		}
		// Taken before the add, so it is this folder's position; later recursive adds do not
		// change it.
		int dirIdx = dirPaths.size();
		dirPaths.add(dir.getPath());
		File[] files = dir.listFiles();
		// listFiles gives null on an I/O error; the folder then stays listed with no files.
		if (files == null) return;
		for (File file : files) {
			if (file == null) continue;
			if (file.isDirectory()) {
				if (recursive) scan(file, extension, true);
			} else if (file.getName().toLowerCase().endsWith(extension)) {
				fileNames.add(file.getName());
				dirIndexes.add(dirIdx);
			}
		}
	}
	
	/**
	 * Skips names starting with '.' and takes any name ending in the extension as a file without
	 * checking it. Subfolders are scanned only after this folder's ls output is read and its
	 * process destroyed. An IOException is printed, and earlier results are kept.
	 */
	public final void scanWithLs(File dir, String extension, boolean recursive) {
		if (!dir.isDirectory()) return;
		String buf;
		try {
			int dirIdx = dirPaths.size();
			dirPaths.add(dir.getPath());
			ArrayList<File> subDirs = new ArrayList<File>();
			Process sgfProcess = new ProcessBuilder().directory(dir).command("ls").redirectErrorStream(false).start();
			BufferedReader sgfBuf = new BufferedReader(new InputStreamReader(sgfProcess.getInputStream()));
			while ((buf = sgfBuf.readLine()) != null) {
				if (buf.startsWith(".")) continue;
				if (buf.toLowerCase().endsWith(extension)) {
					fileNames.add(buf);
					dirIndexes.add(dirIdx);
				} else if (recursive) {
					File file = new File(dir, buf);
					if (file.isDirectory()) subDirs.add(file);
				}
			}
			sgfBuf.close();
			sgfProcess.destroy();
			for (File d: subDirs)
				scanWithLs(d, extension, recursive);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
