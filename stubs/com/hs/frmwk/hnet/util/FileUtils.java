// Stand-in for the groupware framework's file utilities (not available here):
// a stored file is taken to be a GZIP stream, and java.util.zip uncompresses it.
package com.hs.frmwk.hnet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public class FileUtils {

	public static void uncompressFromHC20File(File in, File out) throws Exception {
		InputStream is = new GZIPInputStream(new FileInputStream(in));
		try {
			Files.copy(is, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
	}
}
