/*
 * Empties a folder tree depth-first: each sub-folder is emptied by the recursive call before it is
 * deleted, because File.delete cannot remove a folder that still has contents.
 */
package com.welnorel.wearcam.wasp.helpers;

import java.io.File;

public class DataCacheManager {

	/** Deletes everything inside dir, sub-folders included, and keeps dir itself. */
	public static void clearCacheFolder(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				clearCacheFolder(child);
			}
			child.delete();
		}
	}
}
