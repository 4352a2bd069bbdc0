/*
 * Static file helpers: the app's data directory under the external storage root, and a depth-first
 * delete that empties each directory before removing it.
 */
package com.fenrivo.travel;

import android.os.Environment;

import java.io.File;

public class Helper {

	public static String getAppDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GlobalSettings.STORAGE_DIR;
	}

	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
}
