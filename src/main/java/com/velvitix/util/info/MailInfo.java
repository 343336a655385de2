/*
 * Reads the header lines of a stored mail file into a map that get looks up and close empties.
 */
package com.velvitix.util.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

/**
 * 저장된 메일 파일의 헤더 (첫 빈 줄까지)
 */
public class MailInfo {
	HashMap header = new HashMap();

	public void load(File file) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null && line.length() > 0) {
				int i = line.indexOf(':');
				// Keys keep their colon: the line Subject: Hi stores Hi under Subject:, and a
				// repeated header keeps its last value.
				if (i > 0)
					header.put(line.substring(0, i + 1), line.substring(i + 1).trim());
			}
		} finally {
			br.close();
		}
	}

	/**
	 * @param name 헤더 이름 ("Subject:")
	 */
	public String get(String name) {
		return (String) header.get(name);
	}

	public void close() {
		header.clear();
	}
}
