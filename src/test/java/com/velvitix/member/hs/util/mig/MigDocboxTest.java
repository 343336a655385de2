/*
 * Runs the document migration end to end against an in-memory H2 database built from mig.sql and a
 * temporary old store, then checks the new tables and files. migrate seeds legacy rows and store
 * files, writes a config file from the deployed properties with database, mode and path overrides,
 * points velvitix.config at it and calls MigDocbox.main. The tests then read tables through rows
 * and open files under the new store.
 */
package com.velvitix.member.hs.util.mig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigDocboxTest {
	@TempDir
	File dir;

	/** 두 날짜의 5.x 문서 셋 (M1002 의 a3 은 깨진 첨부, M1003 은 첨부헤더 파일 없음) 과 저장소로 MigDocbox.main 을 돌림 */
	Connection migrate(String db, String mode) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, and each
		// test passes its own name so their data stays apart.
		String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
		Connection con = DriverManager.getConnection(url, "sa", "");
		con.createStatement().execute("RUNSCRIPT FROM 'classpath:mig.sql'");
		con.createStatement().execute("INSERT INTO docbox5 VALUES ('M1001', '출장 보고서', 'kim', '1', 29432700, 1, NULL), "
				+ "('M1002', '구매 요청', 'kim', '1', 29434200, 3, NULL), ('M1003', '헤더 없음', 'lee', '1', 29434210, 1, NULL)");
		con.createStatement().execute("INSERT INTO sboxlog5 VALUES ('M1001', 1, 'kim', '김기안', 'D', 29432700), ('M1001', 2, 'park', '박결재', 'A', 29432760)");
		con.createStatement().execute("INSERT INTO fldr7 VALUES ('F1', 'kim', '1', '결재함'), ('F0', 'kim', '0', '기안함')");
		store("M1001/M1001.w", "MDSF body".getBytes());
		store("M1001/M1001.ah", "1\t5\tM1001\t보고.txt\n".getBytes(StandardCharsets.UTF_8));
		store("M1001/M1001.a1", gzip("hello"));
		store("M1002/M1002.w", "body".getBytes());
		// Attachment header lines are tab-separated id, size, message id and name, one line per
		// attachment.
		store("M1002/M1002.ah", "1\t2\tM1002\ta.txt\n2\t2\tM1002\tb.txt\n3\t2\tM1002\tc.txt\n".getBytes());
		store("M1002/M1002.a1", gzip("aa"));
		store("M1002/M1002.a2", gzip("bb"));
		// The third attachment is not gzip data, so it cannot be uncompressed.
		store("M1002/M1002.a3", "not gzip".getBytes());
		store("M1003/M1003.w", "body".getBytes());
		new File(dir, "tmp").mkdirs();

		Properties p = new Properties();
		// Starting from the classpath properties keeps every setting the migration needs besides
		// the overridden ones.
		p.load(new InputStreamReader(getClass().getResourceAsStream("/velvitix.properties"), StandardCharsets.UTF_8));
		p.setProperty("database.mini.url", url);
		p.setProperty(MigDocbox.BASEKEY + "mode", mode);
		p.setProperty(MigDocbox.BASEKEY + "attach-zip-count", "2");
		p.setProperty(MigDocbox.BASEKEY + "docpath_old", dir + "/gw5/");
		p.setProperty(MigDocbox.BASEKEY + "docpath_new", dir + "/gw7/");
		p.setProperty(MigDocbox.BASEKEY + "docpath_tmp", dir + "/tmp/");
		File file = new File(dir, "mig.properties");
		FileWriter w = new FileWriter(file, StandardCharsets.UTF_8);
		p.store(w, null);
		w.close();
		// InfoSet rereads the configuration when this property changes, so each run sees its own
		// file.
		System.setProperty("velvitix.config", file.getPath());
		MigDocbox.main(new String[0]);
		return con;
	}

	void store(String path, byte[] data) throws Exception {
		File file = new File(dir, "gw5/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(text.getBytes());
		gz.close();
		return bos.toByteArray();
	}

	static String rows(Connection con, String sql) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(sql);
		StringBuffer sb = new StringBuffer();
		// Columns are joined by commas and each row ends with a semicolon, for example M1001,1;.
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append(rs.getString(i)).append(i == rs.getMetaData().getColumnCount() ? ";" : ",");
		return sb.toString();
	}

	@Test
	void execMigratesTwoDaysWithFlowFilesAndZipMarkingABrokenAttachment() throws Exception {
		Connection con = migrate("exec", "EXEC");
		// A five-character message id is left-padded with 13 zeros to 18 characters, and the
		// suffix 00 is added.
		String a1 = "0000000000000M100100", a2 = "0000000000000M100200";
		// Status 1 is expected for the complete document, 2 for the one with the broken attachment
		// and 3 for the one without a header file.
		assertEquals("M1001,1;M1002,2;M1003,3;", rows(con, "SELECT hsmsgid, migstatus FROM migresult ORDER BY hsmsgid"));
		assertEquals("F0," + a1 + ";F0," + a2 + ";F1," + a1 + ";F1," + a2 + ";", rows(con, "SELECT * FROM fldrmbr2 ORDER BY fldrid, apprid"));
		assertEquals(a1 + ",1,kim,김기안;" + a1 + ",2,park,박결재;", rows(con, "SELECT * FROM participant7 ORDER BY seq"));
		assertEquals(a1 + ",1,D,29432700;" + a1 + ",2,A,29432760;", rows(con, "SELECT * FROM flow7 ORDER BY seq"));
		// Object ids are the approval id plus w0 for the body, or a plus the attachment number;
		// the second document's attachments become one zip named from its title and the count 2.
		assertEquals(a1 + "a1,보고.txt;" + a1 + "w0,결재문서(구).opt;" + a2 + "a1,구매 요청_첨부(2).zip;" + a2 + "w0,결재본문(구).hwn;"
				+ "0000000000000M100300w0,결재본문(구).hwn;", rows(con, "SELECT objectid, name FROM document7 ORDER BY objectid"));
		assertEquals("5", rows(con, "SELECT COUNT(*) FROM docmbr7").replace(";", ""));
		assertEquals("MDSF body", Files.readString(new File(dir, "gw7/" + a1 + "/" + a1 + ".w").toPath()));
		// The attachment is copied still gzip-compressed, unlike the zip entries checked below.
		assertEquals(new String(gzip("hello")), new String(Files.readAllBytes(new File(dir, "gw7/" + a1 + "/" + a1 + ".a1").toPath())));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, "gw7/" + a2 + "/" + a2 + ".a1")));
		String entries = "";
		for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			entries += e.getName() + "=" + new String(zip.readAllBytes()) + ";";
		zip.close();
		// Only the two readable attachments end up in the zip, and they are uncompressed.
		assertEquals("a.txt=aa;b.txt=bb;", entries);
		con.close();
	}

	@Test
	void infoModeCommitsNothing() throws Exception {
		Connection con = migrate("info", "INFO");
		// In INFO mode, all four tables stay empty after the run.
		assertEquals("0,0,0,0;", rows(con, "SELECT (SELECT COUNT(*) FROM appr7), (SELECT COUNT(*) FROM document7), (SELECT COUNT(*) FROM flow7), (SELECT COUNT(*) FROM migresult)"));
		con.close();
	}
}
