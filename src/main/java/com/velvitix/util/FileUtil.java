/*
 * Wraps java.io and java.nio file calls that create parent folders and copy or move one file.
 */
package com.velvitix.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * path 의 상위 디렉토리를 만듬
	 */
	public void mkParDirs(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/**
	 * 파일 복사 (move 이면 원본을 옮김)
	 */
	public void copy(String from, String to, boolean overwrite, boolean move) throws Exception {
		// Without overwrite, an existing target makes the copy or move fail with an exception.
		StandardCopyOption[] opt = overwrite ? new StandardCopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new StandardCopyOption[0];
		if (move)
			Files.move(new File(from).toPath(), new File(to).toPath(), opt);
		else
			Files.copy(new File(from).toPath(), new File(to).toPath(), opt);
	}
}
