/*
 * Sends e-mail over SMTP in two ways. An instance drives the SMTP dialog itself through a
 * sun.net.smtp.SmtpClient: setServer first, then setHeader, setBody and sendServer, then close.
 * The static batch send instead reads the configured applications and queries each one's database
 * for recipients. It builds one MsgInfo per recipient and hands each to sendSocket, which runs a
 * SendMail thread to completion. Batch apps come in three types: rows sent as they are, rows
 * extended with a digest of recent mail files from a per-user directory, and rows extended with
 * content rows from a second keyed query.
 */
package com.velvitix.util;

import com.velvitix.system.Config;
import com.velvitix.util.info.MailInfo;
import com.velvitix.util.info.MsgInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import sun.net.smtp.SmtpClient;

public class SmtpUtil {
	static Logger logger = Logger.getLogger(SmtpUtil.class.getName());
	/**
	 * Read once when the instance is created, so a later change of log level does not affect an
	 * existing instance.
	 */
	boolean isdebug = logger.isDebugEnabled();

	/**
	 * Runs the static batch send once and prints any exception that escapes it.
	 */
	public static void main(String[] args) {
		try {
			send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until setServer and again after close; setHeader, setBody and sendServer all write to
	 * it.
	 */
	SmtpClient smtp = null;
	/**
	 * Construction time in milliseconds, used by close to log how long the send took.
	 */
	long start = 0;

	public SmtpUtil() {
		start = System.currentTimeMillis();
		logger.info(new StringBuffer("send mail start ").append(start).toString());
	}

	/**
	 * Closes any previous connection first, which also logs elapsed time, so an instance holds at
	 * most one connection; returns whether the client reports the server open.
	 */
	public boolean setServer(String ip) throws Exception {
		boolean ret = false;
		if (smtp != null) {
			close();
		}
		logger.info(ip);
		smtp = new SmtpClient(ip);
		ret = smtp.serverIsOpen();
		logger.info(new StringBuffer("setServer:").append(ret).toString());
		return ret;
	}

	/**
	 * Sends HELO, MAIL FROM, RCPT TO and DATA, then the Subject, From and To headers and the blank
	 * line that ends the header block. Replies to the first three commands are only logged, and
	 * the header lines are written whatever the DATA reply was. The result is true only when the
	 * DATA reply is 354. setServer must have run first.
	 */
	public boolean setHeader(String from, String to, String subject, String helo) throws Exception {
		boolean rtn = false;
		int rtcode = 0;
		smtp.sendServer(new StringBuffer("HELO ").append(helo).append("\n").toString());
		rtcode = smtp.readServerResponse();
		if (isdebug)
			logger.debug(new StringBuffer("HELO \t:").append(rtcode).append(" ").append(helo).toString());

		smtp.sendServer(new StringBuffer("MAIL FROM: ").append(from).append("\n").toString());
		rtcode = smtp.readServerResponse();
		if (isdebug)
			logger.debug(new StringBuffer("MAIL \t:").append(rtcode).append(" FROM ").append(from).toString());

		smtp.sendServer(new StringBuffer("RCPT TO: ").append(to).append("\n").toString());
		rtcode = smtp.readServerResponse();
		if (isdebug)
			logger.debug(new StringBuffer("RCPT \t:").append(rtcode).append(" TO ").append(to).toString());

		smtp.sendServer("DATA\n");
		rtcode = smtp.readServerResponse();
		if (isdebug)
			logger.debug(new StringBuffer("DATA \t:").append(rtcode).toString());

		smtp.sendServer(new StringBuffer("Subject: ").append(subject).append("\n").toString());

		smtp.sendServer(new StringBuffer("From: ").append(from).append("\n").toString());
		smtp.sendServer(new StringBuffer("To: ").append(to).append("\n\n").toString());

		if (isdebug)
			logger.debug(new StringBuffer(String.valueOf(subject)).append(" = ").append(rtcode).toString());

		if (rtcode == 354) {
			rtn = true;
		}

		return rtn;
	}

	/**
	 * Passes the body through SendMail.dotStuffed before writing it; it belongs after a setHeader
	 * that returned true.
	 */
	public void setBody(String message) {
		smtp.sendServer(SendMail.dotStuffed(message));
	}

	/**
	 * Ends the DATA block with a line holding only a dot; the result is true only when the server
	 * answers it with 250.
	 */
	public boolean sendServer() throws Exception {
		boolean rtn = false;
		int rtcode = 0;
		smtp.sendServer("\r\n.\r\n");
		rtcode = smtp.readServerResponse();
		if (isdebug)
			logger.debug(new StringBuffer("sendServer = ").append(rtcode).toString());

		if (rtcode == 250) {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * The elapsed-time log in finally runs on every call, even with no connection or a failed
	 * close, so it also fires when setServer replaces a connection.
	 */
	public void close() {
		try {
			if (smtp != null) {
				smtp.closeServer();
				if (isdebug)
					logger.debug("SMTP Server closed");
			}
			smtp = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			logger.info(new StringBuffer("send mail end [").append(System.currentTimeMillis() - start).append(" ms]").toString());
		}
	}

	/**
	 * Body and terminator go out only if setHeader succeeded; the summary line is logged either
	 * way. setServer must have been called first.
	 */
	public boolean send(String from, String to, String subject, String content, String helo) throws Exception {
		boolean issended = false;
		if (setHeader(from, to, subject, helo)) {
			this.setBody(content);
			issended = this.sendServer();
		}
		logger.info(new StringBuffer(String.valueOf(from)).append(" > ").append(to).append(" : ").append(subject).toString());
		return issended;
	}

	/**
	 * Does not use this instance's connection; delegates to sendSocket with the whole MsgInfo.
	 */
	public boolean send(MsgInfo info) throws Exception {
		return SmtpUtil.sendSocket(info);
	}

	/**
	 * Sends each element over this instance's connection; a failure does not stop the loop but
	 * makes the result false. A null or empty list returns true, and every element must be a
	 * MsgInfo or the cast throws.
	 */
	public boolean send(List list) throws Exception {
		boolean isall = true;
		boolean issend = false;
		MsgInfo info = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				info = (MsgInfo) list.get(i);
				issend = this.send(info.from, info.to, info.subject, info.content, info.helo);
				if (!issend)
					isall = issend;
			}
		} else {
			return isall;
		}
		return isall;
	}

	/**
	 * Each entry of the comma-separated mail.apps list reads its settings as mail.<app>.<name>,
	 * and its type picks the branch; unknown types are skipped. Being static synchronized, two
	 * runs cannot overlap. The SmtpUtil made here is used only for send(MsgInfo) and cutstring, so
	 * it never opens a connection, and the final close only logs elapsed time.
	 */
	public synchronized static void send() throws Exception {
		boolean isdebug = logger.isDebugEnabled();
		SmtpUtil smtp = null;
		boolean isall = true;
		boolean issend = false;
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String server = "";
		int port = 0;
		try {
			System.out.println("start");
			smtp = new SmtpUtil();
			String[] apps = Config.get("mail.apps").split(",");
			for (int i = 0; i < apps.length; i++) {
				// Reset for each app and only reported in that app's log line; the final print
				// shows the last app's value.
				isall = true;
				if ("dbusermail".equals(Config.get("mail." + apps[i] + ".type"))) {
					// Loading the driver, and in the other branches parsing the limits, happens
					// outside the inner try. A failure there reaches the outer handler and ends
					// the run, skipping the remaining apps.
					Class.forName(Config.get("mail." + apps[i] + ".driver"));
					try {
						if (isdebug) {
							logger.debug(Config.get("mail." + apps[i] + ".server"));
							logger.debug(Config.get("mail." + apps[i] + ".url"));
							logger.debug(Config.get("mail." + apps[i] + ".user"));
							logger.debug(Config.get("mail." + apps[i] + ".query"));
						}
						server = Config.get("mail." + apps[i] + ".server");
						// Port defaults to 25 when not configured.
						port = Integer.parseInt(Config.get("mail." + apps[i] + ".port", "25"));
						con = DriverManager.getConnection(Config.get("mail." + apps[i] + ".url"), Config.get("mail." + apps[i] + ".user"), Config.get("mail." + apps[i] + ".passwd"));
						stmt = con.createStatement();
						rs = stmt.executeQuery(Config.get("mail." + apps[i] + ".query"));

						// One message per row; from, to, subject and content are column names
						// taken from msginfo settings, while helo is a fixed setting.
						while (rs.next()) {
							MsgInfo info = new MsgInfo();
							info.server = server;
							info.port = port;
							info.from = rs.getString(Config.get("mail." + apps[i] + ".msginfo.from"));
							info.to = rs.getString(Config.get("mail." + apps[i] + ".msginfo.to"));
							info.subject = rs.getString(Config.get("mail." + apps[i] + ".msginfo.subject"));
							info.content = rs.getString(Config.get("mail." + apps[i] + ".msginfo.content"));
							info.helo = Config.get("mail." + apps[i] + ".msginfo.helo");
							issend = smtp.send(info);
							if (!issend)
								isall = false;

						}
						logger.info(new StringBuffer(apps[i]).append(" send OK ").append(isall).toString());
					} catch (Exception e) {
						logger.error("send mail", e);
						isall = false;
					} finally {
						// Each close has its own try, so one failure does not skip the others;
						// nulling lets the next app start clean.
						try {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						} catch (Exception e) {
							logger.error("rs", e);
						}
						try {
							if (stmt != null) {
								stmt.close();
								stmt = null;
							}
						} catch (Exception e) {
							logger.error("stmt", e);
						}
						try {
							if (con != null) {
								con.close();
								con = null;
							}
						} catch (Exception e) {
							logger.error("con", e);
						}
					}
				}
				else if ("userdb-mailfile".equals(Config.get("mail." + apps[i] + ".type"))) {
					Class.forName(Config.get("mail." + apps[i] + ".driver"));
					// limit caps how many files go into one digest, and limitsubject caps how many
					// subject characters are kept; 0 means no cap for either.
					int limit = Integer.parseInt(Config.get("mail." + apps[i] + ".limit", "0"));
					int limitsubject = Integer.parseInt(Config.get("mail." + apps[i] + ".msginfo.subject.limit", "0"));
					File dir = null;
					File[] flist = null;
					try {
						server = Config.get("mail." + apps[i] + ".server");
						port = Integer.parseInt(Config.get("mail." + apps[i] + ".port", "25"));
						con = DriverManager.getConnection(Config.get("mail." + apps[i] + ".url"), Config.get("mail." + apps[i] + ".user"), Config.get("mail." + apps[i] + ".passwd"));
						stmt = con.createStatement();
						rs = stmt.executeQuery(Config.get("mail." + apps[i] + ".query"));

						String rootdir = Config.get("mail." + apps[i] + ".rootdir");
						Date date = new Date();
						// Computed once per app, so every row uses the same window: a run at 10:00
						// takes files modified after 10:00 the previous day.
						long preday = date.getTime() - (24 * 60 * 60 * 1000);

						while (rs.next()) {
							MsgInfo info = new MsgInfo();
							info.server = server;
							info.port = port;
							info.from = rs.getString(Config.get("mail." + apps[i]
									+ ".msginfo.from"));
							info.to = rs.getString(Config.get("mail." + apps[i]
									+ ".msginfo.to"));
							info.subject = rs.getString(Config.get("mail." + apps[i]
									+ ".msginfo.subject"));
							info.content = "<HTML><BODY>"
									+ rs.getString(Config.get("mail." + apps[i]
											+ ".msginfo.content"));
							info.helo = Config.get("mail." + apps[i]
									+ ".msginfo.helo");

							// rootdir and the todir column are joined with no separator added.
							// listFiles returns null when the path is not a readable directory,
							// which leads to the else branch.
							dir = new File(rootdir
									+ rs.getString(Config.get("mail." + apps[i]
											+ ".msginfo.todir")));

							flist = dir.listFiles();
							int cnt = 0;
							if (flist != null && flist.length > 0) {
								// cnt counts only files loaded successfully, in whatever order
								// listFiles gives. Old or failing files do not use up the limit;
								// with limit 3, files are read until three digest lines are added
								// or the list ends.
								for (int j = 0; flist != null && j < flist.length
										&& (limit == 0 || cnt < limit); j++) {
									if (flist[j].lastModified() < preday) {
										// 24시간 이전 파일은 처리하지 않는다.
										if (isdebug) {
											logger.debug("제외 : "+ flist[j].getPath());
										}
										continue;
									}
									MailInfo mail = null;
									try {
										mail = new MailInfo();
										mail.load(flist[j]);
										// The subject is cut before escaping, so limitsubject
										// counts raw characters.
										info.content += "<br>&nbsp;&nbsp;- "
												+ escapeHtml(smtp.cutstring(
														mail.get("Subject:"), limitsubject))
												+ "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;["
												+ escapeHtml(mail.get("Date:")) + "]  from "
												+ escapeHtml(mail.get("From:"));
										cnt++;
									} catch (Exception e) {
										logger.error("mail.load(" + flist[j].getPath() + ")", e);
									} finally {
										// MailInfo is closed whether load succeeded or not.
										if (mail != null)
											mail.close();
									}
								}
								// With no recent files the recipient gets no message; continue
								// moves to the next row.
								if (cnt == 0) {
									logger.debug("발송할 내용이 없습니다.");
									continue;
								}
								info.content += "</BODY></HTML>";
								logger.info(new StringBuffer(String.valueOf(cnt)).append(
										" 건의 받은 메일제목을 발송합니다. TO=").append(
										info.to).toString());
								if (isdebug)
									logger.debug(info.content);
								issend = smtp.send(info);
								if (!issend)
									isall = false;
							} else {
								logger.debug("발송할 내용이 없습니다.");
							}
						}
						logger.info(new StringBuffer(apps[i]).append(" send OK ").append(isall).toString());
					} catch (Exception e) {
						logger.error("send mail", e);
						isall = false;
					} finally {
						try {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						} catch (Exception e) {
							logger.error("rs", e);
						}
						try {
							if (stmt != null) {
								stmt.close();
								stmt = null;
							}
						} catch (Exception e) {
							logger.error("stmt", e);
						}
						try {
							if (con != null) {
								con.close();
								con = null;
							}
						} catch (Exception e) {
							logger.error("con", e);
						}
					}
				}
				else if ("userdb-maildb".equals(Config.get("mail." + apps[i] + ".type"))) {
					Class.forName(Config.get("mail." + apps[i] + ".driver"));
					int limit = Integer.parseInt(Config.get("mail." + apps[i] + ".limit", "0"));
					PreparedStatement pstmt = null;
					ResultSet prs = null;
					try {
						server = Config.get("mail." + apps[i] + ".server");
						port = Integer.parseInt(Config.get("mail." + apps[i] + ".port", "25"));
						con = DriverManager.getConnection(Config.get("mail." + apps[i] + ".url"), Config.get("mail." + apps[i] + ".user"), Config.get("mail." + apps[i] + ".passwd"));
						stmt = con.createStatement();
						// Prepared once and re-run for every outer row, with parameter 1 set from
						// that row's msginfo.key column.
						pstmt = con.prepareStatement(Config.get("mail." + apps[i] + ".query.content"));
						rs = stmt.executeQuery(Config.get("mail." + apps[i] + ".query"));
						while (rs.next()) {
							MsgInfo info = new MsgInfo();
							info.server = server;
							info.port = port;
							info.from = rs.getString(Config.get("mail." + apps[i] + ".msginfo.from"));
							info.to = rs.getString(Config.get("mail." + apps[i] + ".msginfo.to"));
							info.subject = rs.getString(Config.get("mail." + apps[i] + ".msginfo.subject"));
							info.content = "<HTML><BODY>" + rs.getString(Config.get("mail." + apps[i] + ".msginfo.content"));
							info.helo = Config.get("mail." + apps[i] + ".msginfo.helo");

							int j = 0;
							pstmt.setString(1, rs.getString(Config.get("mail." + apps[i] + ".msginfo.key")));

							prs = pstmt.executeQuery();
							if (prs.next()) {
								int cnt = 0;
								do {
									// The same msginfo.content column name is read from both the
									// outer row and each content row.
									info.content += prs.getString(Config.get("mail." + apps[i] + ".msginfo.content"));
									cnt++;
								} while (prs.next() && (limit == 0 || ++j < limit));
								info.content += "</BODY></HTML>";
								logger.info(new StringBuffer(String.valueOf(cnt)).append(" 건의 문서제목을 발송합니다. TO=").append(info.to).toString());
								if (isdebug)
									logger.debug(info.content);
								issend = smtp.send(info);
								if (!issend)
									isall = false;
							} else {
								logger.debug("발송할 내용이 없습니다.");
							}
							// Closed per row so the next executeQuery starts fresh; finally covers
							// the row that was open when an exception hit.
							if (prs != null)
								prs.close();
						}
						logger.info(new StringBuffer(apps[i]).append(" send OK ").append(isall).toString());
					} catch (Exception e) {
						logger.error("send mail", e);
						isall = false;
					} finally {
						// Closes the content results and statement, then the main results,
						// statement and connection, each in its own try so one failure does not
						// skip the rest.
						try {
							if (prs != null) {
								prs.close();
								prs = null;
							}
						} catch (Exception e) {
							logger.error("rs", e);
						}
						try {
							if (pstmt != null) {
								pstmt.close();
								pstmt = null;
							}
						} catch (Exception e) {
							logger.error("stmt", e);
						}
						try {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						} catch (Exception e) {
							logger.error("rs", e);
						}
						try {
							if (stmt != null) {
								stmt.close();
								stmt = null;
							}
						} catch (Exception e) {
							logger.error("stmt", e);
						}
						try {
							if (con != null) {
								con.close();
								con = null;
							}
						} catch (Exception e) {
							logger.error("con", e);
						}
					}
				}
			}

			// Reached only when no exception got to the outer handler.
			System.out.println(new StringBuffer("end ").append(isall));
		} catch (Exception e) {
			logger.error("",e);
			isall = false;
		} finally {
			// Runs whatever happened, so the elapsed time of the whole batch is always logged.
			if (smtp != null)
				smtp.close();
			smtp = null;
		}
	}

	/**
	 * Replaces &, <, >, double quote and single quote with entities, so a<b becomes a&lt;b; null
	 * is returned as null.
	 */
	private static String escapeHtml(String string) {
		if (string == null) return null;
		StringBuffer sb = new StringBuffer(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the string unchanged when it is null, when limit is 0, or when it already fits.
	 * Otherwise it keeps the first limit characters and appends "...", so ("Hello World", 5) gives
	 * "Hello...".
	 */
	public String cutstring(String string, int limit) {
		if (string ==null || string.length() <= limit || limit == 0) return string;
		return new StringBuffer(string.substring(0, limit)).append("...").toString();
	}
	
	/**
	 * Wraps filename in a File and delegates; exceptions pass through unchanged.
	 */
	public String getValue(String filename, String key) throws Exception {
		File file = null;
		String value = "";
		try {
			file = new File(filename);
			value = getValue(file, key);
			file = null;
		} catch (Exception e) {
			throw e;
		} finally {
			file = null;
		}
		return value;
	}

	/**
	 * Returns what follows key on the first line that starts with it, keeping any leading space:
	 * key "From:" on the line "From: x" gives " x". Returns "" when ready() reports nothing more
	 * to read before a match. Errors are logged and rethrown, and both readers are closed in
	 * finally.
	 */
	public String getValue(File file, String key) throws Exception {

		if (isdebug)
			logger.debug(file.getAbsolutePath());
		String value = "";
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while (true) {
				if (!br.ready())
					return "";
				value = br.readLine();
				if (value.startsWith(key))
					break;
			}

			value = value.substring(key.length());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(file.getAbsolutePath(), e);
			throw e;
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(new StringBuffer("fr.close() ").append(file.getAbsolutePath()).toString(), e);
			}
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(new StringBuffer("br.close() ").append(file.getAbsolutePath()).toString(), e);
			}
		}
		return value;
	}

	// ///////////////////////////////////////////////////////////
	//
	// SOCKET
	//
	// ///////////////////////////////////////////////////////////
	public static boolean sendSocket(MsgInfo info) throws InterruptedException {
		boolean ret = false;
		SendMail sm = new SendMail(info);
		sm.start();
		sm.join();
		ret = sm.sent;
		return ret;
	}
}
