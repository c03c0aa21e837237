/*
 * Copies an input stream into a file in 16 KiB chunks, closing both streams when done.
 */
package com.tordenix.connectionmanager.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentProvider {

	/**
	 * Writes the whole stream to the file at the path, replacing what was there.
	 */
	public static Boolean saveBinaryFile(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[16 * 1024];
			int read;
			// Stops at the first read that returns 0 or -1; the result is true or an IOException,
			// never false.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
		return true;
	}
}
