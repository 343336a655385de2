/*
 * Tests the mail batch against a Wiser SMTP server on a free port and an in-memory H2 database
 * built from mail.sql. runBatch writes a config file for one app from the deployed properties,
 * points velvitix.config at it, runs SmtpUtil.main and returns each received mail as a line. A
 * hand-written responder on port 25 checks the raw SMTP dialogue of one SmtpUtil session, and a
 * last test reads key lines from a text file.
 */
package com.velvitix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvitix.util.info.MsgInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

class SmtpUtilTest {
	static final String URL = "jdbc:h2:mem:mail;DB_CLOSE_DELAY=-1";
	static Wiser wiser = new Wiser();
	static Connection con;
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		// The throwaway socket reserves a free port number and is closed again before Wiser binds
		// it.
		wiser.setPort(free.getLocalPort());
		free.close();
		wiser.start();
		con = DriverManager.getConnection(URL, "sa", "");
		con.createStatement().execute("RUNSCRIPT FROM 'classpath:mail.sql'");
	}

	@AfterAll
	static void stop() throws Exception {
		wiser.stop();
		con.close();
	}

	@BeforeEach
	void purge() throws Exception {
		// Wiser and its message list are shared by all tests, so each test starts with the list
		// emptied.
		wiser.getMessages().clear();
	}

	/** 배포 설정의 앱 하나를 이 테스트의 DB, SMTP 서버, 폴더로 돌림 */
	static String runBatch(String app, int mails, String... more) throws Exception {
		Properties p = new Properties();
		p.load(new InputStreamReader(SmtpUtilTest.class.getResourceAsStream("/velvitix.properties"), StandardCharsets.UTF_8));
		p.setProperty("mail.apps", app);
		p.setProperty("mail." + app + ".url", URL);
		p.setProperty("mail." + app + ".port", String.valueOf(wiser.getServer().getPort()));
		p.setProperty("mail." + app + ".rootdir", dir.getPath() + "/");
		// The extra arguments are key and value pairs under mail.<app>., so their count must be
		// even.
		for (int i = 0; i < more.length; i += 2)
			p.setProperty("mail." + app + "." + more[i], more[i + 1]);
		File file = new File(dir, app + ".properties");
		FileWriter w = new FileWriter(file, StandardCharsets.UTF_8);
		p.store(w, null);
		w.close();
		System.setProperty("velvitix.config", file.getPath());
		SmtpUtil.main(new String[0]);
		List<WiserMessage> got = wiser.getMessages();
		assertEquals(mails, got.size());
		String all = "";
		for (WiserMessage m : got)
			all += m.getEnvelopeReceiver() + "|" + m.getMimeMessage().getSubject() + "|" + m.getMimeMessage().getContent() + "\n";
		return all;
	}

	@Test
	void dbusermailSendsOneMailPerRowWithDotLines() throws Exception {
		// The first body has a line holding only a dot, and the expected content keeps it, so that
		// dot must survive the SMTP transfer.
		con.createStatement().execute("INSERT INTO mail_queue (mailfrom, mailto, subject, content) VALUES "
				+ "('admin@localhost', 'kim@localhost', 'Notice 1', 'first body' || CHAR(13) || CHAR(10) || '.' || CHAR(13) || CHAR(10) || '.after the dot'), "
				+ "('admin@localhost', 'lee@localhost', 'Notice 2', 'second body')");
		String all = runBatch("notice", 2);
		assertTrue(all.contains("kim@localhost|Notice 1|first body\r\n.\r\n.after the dot"), all);
		assertTrue(all.contains("lee@localhost|Notice 2|second body"), all);
	}

	@Test
	void mailfileDigestsRecentSubjectsCutAndEscapedOnlyForUsersWithThem() throws Exception {
		File todir = new File(dir, "park");
		todir.mkdirs();
		Files.writeString(new File(todir, "1.eml").toPath(), "Subject: <b>Quarterly report & budget for the next year</b>\nDate: Thu, 17 Dec 2026 09:00:00 +0900\nFrom: boss@localhost\n\nbody\n");
		Files.writeString(new File(todir, "2.eml").toPath(), "From: old@localhost\nSubject: Old mail\nDate: Mon, 14 Dec 2026 09:00:00 +0900\n\nbody\n");
		// Both old mails get a modification time two days back, so only the user with a recent
		// mail should receive a digest and no old subject should appear.
		new File(todir, "2.eml").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		File handir = new File(dir, "han");
		handir.mkdirs();
		Files.writeString(new File(handir, "1.eml").toPath(), "Subject: Old mail\n\nbody\n");
		new File(handir, "1.eml").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		con.createStatement().execute("INSERT INTO mail_user VALUES ('park', 'park@localhost', 'park'), ('han', 'han@localhost', 'han')");
		String body = runBatch("newmail", 1);
		assertTrue(body.startsWith("park@localhost|New mail|"), body);
		// The expected subject is its first 40 raw characters, escaped for HTML after the cut and
		// followed by an ellipsis.
		assertTrue(body.contains("- &lt;b&gt;Quarterly report &amp; budget for the nex...<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[Thu, 17 Dec 2026 09:00:00 +0900]  from boss@localhost"), body);
		assertFalse(body.contains("Old mail"), body);
	}

	@Test
	void maildbDigestHoldsAtMostLimitRows() throws Exception {
		con.createStatement().execute("INSERT INTO mail_user VALUES ('choi', 'choi@localhost', NULL)");
		con.createStatement().execute("INSERT INTO mail_doc (userid, title) VALUES ('choi', 'Doc A'), ('choi', 'Doc B'), ('choi', 'Doc C')");
		String body = runBatch("newdoc", 1, "limit", "2");
		assertTrue(body.startsWith("choi@localhost|New documents|"), body);
		// Splitting on the entry prefix gives one more piece than there are entries, so 3 rows
		// with limit 2 should give 2.
		assertEquals(2, body.split("- Doc ").length - 1, body);
	}

	/**
	 * The timeout runs the test in a separate thread, so a stalled socket read fails the test
	 * after 20 seconds.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void sessionSendsThroughPort25AndFailsOnRefusedRecipient() throws Exception {
		// Binding port 25 on loopback needs the right to open a low port; the backlog of 1 fits
		// the single connection expected.
		ServerSocket server = new ServerSocket(25, 1, InetAddress.getLoopbackAddress());
		StringBuffer got = new StringBuffer();
		Thread responder = new Thread(() -> respond(server, got));
		responder.start();
		SmtpUtil smtp = new SmtpUtil();
		assertTrue(smtp.setServer("127.0.0.1"));
		assertTrue(smtp.send("admin@localhost", "kim@localhost", "Hello", "one body\n.\nmore", "localhost"));
		MsgInfo refused = new MsgInfo();
		refused.from = "admin@localhost";
		refused.to = "nobody@localhost";
		refused.subject = "Lost";
		refused.content = "lost body";
		// The responder rejects this recipient with 550, so send returns false and the body never
		// reaches DATA.
		assertFalse(smtp.send(Arrays.asList(refused)));
		smtp.close();
		// The responder stops after QUIT, and the join waits at most five seconds for it.
		responder.join(5000);
		// The body's lone dot is expected doubled, and the message is expected to end with a
		// single dot line.
		assertTrue(got.toString().contains("RCPT TO: kim@localhost\nDATA\nSubject: Hello\nFrom: admin@localhost\nTo: kim@localhost\n\none body\n..\nmore\n.\n"), got.toString());
		assertFalse(got.toString().contains("lost body"));
	}

	/** 이 테스트의 SMTP 응답기: nobody 수신자를 거부함 */
	static void respond(ServerSocket server, StringBuffer got) {
		// Only one connection is accepted, so both sends above must share one SmtpUtil session,
		// and the server socket closes with it.
		try (ServerSocket s = server; Socket c = s.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			PrintStream out = new PrintStream(c.getOutputStream(), true);
			out.print("220 test\r\n");
			boolean data = false, rcpt = false;
			for (String line; (line = in.readLine()) != null;) {
				got.append(line).append('\n');
				String cmd = line.toUpperCase();
				if (data) {
					// While in DATA every line is recorded, and only a line that is exactly a dot
					// ends the message with 250.
					data = !".".equals(line);
					if (!data)
						out.print("250 ok\r\n");
				} else if (cmd.startsWith("HELO") || cmd.startsWith("MAIL")) {
					out.print("250 ok\r\n");
				} else if (cmd.startsWith("RCPT")) {
					rcpt = !line.contains("nobody");
					out.print(rcpt ? "250 ok\r\n" : "550 no such user\r\n");
				} else if (cmd.startsWith("DATA")) {
					// DATA is accepted only when the latest RCPT was accepted; otherwise the reply
					// is 503.
					data = rcpt;
					out.print(rcpt ? "354 go on\r\n" : "503 no recipient\r\n");
				} else if (cmd.startsWith("QUIT")) {
					out.print("221 bye\r\n");
					return;
				} else {
					out.print("500 unknown\r\n");
				}
			}
		} catch (Exception e) {
			// A failure is appended to the transcript so it shows in the assertion messages.
			got.append(e);
		}
	}

	@Test
	void getValueReadsKeyLineOrEmpty() throws Exception {
		File file = new File(dir, "values.txt");
		Files.writeString(file.toPath(), "name=kim\nmail=kim@localhost\nlast line\n");
		SmtpUtil smtp = new SmtpUtil();
		assertEquals("kim@localhost", smtp.getValue(file.getPath(), "mail="));
		// A missing key gives an empty string, and the lookup accepts either a path string or a
		// File.
		assertEquals("", smtp.getValue(file, "phone="));
	}
}
