package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Diff folders of the bus DBs: a diff folder holds, per DB file, the added lines followed by one line of the
 * removed line indexes ("-3-17-20"), as ReadBusInfoDB.mergeDiffLines reads them. A diff folder is used only
 * once it is marked valid for its DB.
 */
public class DiffFolderManager {
	/* true: no "$" sequence-change lines in the diffs */
	public static boolean stopDiffFileUseSeq = false;
	/**
	 * Marker file inside a diff folder; its content is the DB folder it was made for.
	 */
	static String validMark = "/validdiff";

	public static boolean isValidFolder(String folderPath) {
		return new File(folderPath + validMark).exists();
	}

	public static boolean setValidFolder(String dbFolder, String diffFolder) {
		if (!new File(diffFolder).isDirectory()) return false;
		FileUtil.writeFile(diffFolder + validMark, dbFolder);
		// Reports whether the marker was actually written.
		return isValidFolder(diffFolder);
	}

	public static void clearValidFolder(String folderPath) {
		new File(folderPath + validMark).delete();
	}

	/* writes the diff of each file of newFolder against oldFolder into diffFolder; returns "added@@@removed" lines */
	public static String buildDiffPackage(String oldFolder, String newFolder, String diffFolder) {
		StringBuilder added = new StringBuilder();
		StringBuilder removed = new StringBuilder();
		new File(diffFolder).mkdirs();
		File[] files = new File(newFolder).listFiles();
		for (int f = 0; files != null && f < files.length; f++) {
			if (!files[f].isFile()) continue;
			String name = files[f].getName();
			String[] newLines = FileUtil.readLine(files[f].getPath());
			// A file missing from oldFolder counts as empty, so all its lines are added.
			String[] oldLines = FileUtil.readLine(oldFolder + "/" + name);
			// An unreadable new file gets no diff file at all.
			if (newLines == null) continue;
			if (oldLines == null) oldLines = new String[0];
			// Sets ignore order and repeats: a line that moves within a file, or is duplicated,
			// makes no diff entry.
			HashSet oldSet = new HashSet(Arrays.asList(oldLines));
			HashSet newSet = new HashSet(Arrays.asList(newLines));
			ArrayList<String> out = new ArrayList<String>();
			for (String line : newLines) {
				if (!oldSet.contains(line)) {
					out.add(line);
					added.append(name).append(":").append(line).append("\n");
				}
			}
			StringBuilder removedIndexes = new StringBuilder();
			for (int i = 0; i < oldLines.length; i++) {
				if (!newSet.contains(oldLines[i])) {
					removedIndexes.append("-").append(i);
					removed.append(name).append(":").append(oldLines[i]).append("\n");
				}
			}
			// Always the last line of the diff file; a lone "-" means nothing was removed.
			out.add(removedIndexes.length() == 0 ? "-" : removedIndexes.toString());
			FileUtil.writeLine(diffFolder + "/" + name, out.toArray(new String[0]));
		}
		return added + "@@@" + removed;
	}

	/* true when every file of the two folders has the same lines */
	public static boolean compareDiffs(String folder1, String folder2) {
		File[] files = new File(folder1).listFiles();
		for (int f = 0; files != null && f < files.length; f++) {
			if (!files[f].isFile()) continue;
			String[] a = FileUtil.readLine(files[f].getPath());
			String[] b = FileUtil.readLine(folder2 + "/" + files[f].getName());
			// Lines are compared as sets, ignoring order and repeats; files found only in folder2
			// are not checked.
			if (a == null || b == null || !new HashSet(Arrays.asList(a)).equals(new HashSet(Arrays.asList(b)))) return false;
		}
		return true;
	}
}
