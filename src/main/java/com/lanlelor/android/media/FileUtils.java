package com.lanlelor.android.media;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.OpenOption;
import java.nio.file.Paths;

import compat.FileStreams;
import lombok.SneakyThrows;

public abstract class FileUtils {

	/**
	 * Children are deleted first, so that each directory is empty when it is deleted itself.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		fileOrDirectory.delete();
	}
	/**
	 * Copy input stream to file
	 *
	 * @param in of type {@link InputStream}
	 * @param fileName of file to save download content
	 * @throws IOException
	 */
	@SneakyThrows
	public static void copyStreamToFile(InputStream in, String fileName) {

		// Opened with no options, so an existing file at this path is truncated and overwritten,
		// and a missing one is created.
		try (OutputStream out = FileStreams.newOutputStream(Paths.get(fileName), new OpenOption[0])) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// The input stream is closed even when writing fails, so the caller must not reuse it
			// after this call.
			in.close();
		}

	}

}
