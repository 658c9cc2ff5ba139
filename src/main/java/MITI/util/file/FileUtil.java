package MITI.util.file;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes a file, or a folder with everything in it.
	 * @return true when the file or folder is gone
	 */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file or a folder that cannot be read, so only its own
		// delete is tried.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// The result is not used; the existence check below decides the return value.
		file.delete();
		return !file.exists();
	}
}
