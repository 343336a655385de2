// Stand-in for the groupware importer's attachment-header (AH) file reader (not available here).
// Its own plain format: one line per attachment, tab-separated uwID, ulSize, hsMsgID, szName (UTF-8).
package com.hs.gw.importer.bizproc;

import com.hs.gw.importer.info.AttachInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class AHFileReader {

	public static void getAttachInfoAHFile(String path, List list) throws Exception {
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0)
				continue;
			String[] col = line.split("\t", 4);
			AttachInfo att = new AttachInfo();
			att.uwID = Integer.parseInt(col[0].trim());
			att.ulSize = Long.parseLong(col[1].trim());
			att.hsMsgID = col[2];
			att.szName = col[3];
			list.add(att);
		}
	}
}
