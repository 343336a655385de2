/*
 * Sends one message described by a MsgInfo through a plain socket SMTP dialogue on its own thread,
 * with run storing the outcome of sendSocket in sent. sendSocket sends HELO, MAIL FROM, RCPT TO
 * and DATA in fixed order and reads one reply line after each. It then writes the headers, the
 * dot-stuffed body and the terminator. Progress goes to one logger and the final result to
 * another.
 */
package com.velvitix.util;

import com.velvitix.util.info.MsgInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

class SendMail extends Thread {

	MsgInfo info = null;
	/**
	 * Stays false until run has stored the outcome, and is false when any step fails.
	 */
	boolean sent = false;

	SendMail(MsgInfo info){
		this.info = info;

	}

	public void run(){
		sent = sendSocket(info);
	}

	/**
	 * Returns true only if no exception occurs and no reply read begins with 5; later commands are
	 * still sent after a 5xx reply, and errmsg keeps only the first such reply for the result log.
	 */
	public boolean sendSocket(MsgInfo info){
		boolean ret = true;
		Socket soc = null;
		InputStream is = null;
		OutputStream os = null;

		BufferedInputStream bis = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		String msg = "";
		String errmsg = null; //5로 시작하는 첫 응답. 에러가 없으면 true return.
		try {
			soc = new Socket();

			/* Socket 5초 연결 타임아웃 설정 */
			soc.connect(new InetSocketAddress(InetAddress.getByName(info.server),info.port), 5000);
			/* Socket 60초 읽기 타임아웃 설정 */
			soc.setSoTimeout(60000);
			is = soc.getInputStream();
			os = soc.getOutputStream();
			bis = new BufferedInputStream(is);
			br  = new BufferedReader(new InputStreamReader(bis));

			/*******************/
			//Connect.
			/*******************/
			msg = br.readLine();
			logger.info(info.to +"Connect... OK " +msg);
			// Only the first line of each reply is read and only its first character is checked,
			// so "550 ..." sets ret false while other codes leave it unchanged.
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}

			/*******************/
			//HELO
			/*******************/
			sb = new StringBuffer("HELO ");
			// Envelope and header values pass through singleLine so an embedded CR or LF cannot
			// begin an extra SMTP command or header line.
			os.write(sb.append(singleLine(info.server)).append("\r\n").toString().getBytes());
			os.flush();

			msg = br.readLine();
			logger.info(info.to+"HELO... OK " +msg);
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}

			//MAIL FROM
			/*******************/
			sb = new StringBuffer("MAIL FROM:  ");
			os.write(sb.append(singleLine(info.from)).append("\r\n").toString().getBytes());
			os.flush();

			msg = br.readLine();
			logger.info(info.to+"FROM... OK " +msg);
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}

			//RCPT
			/*******************/
			sb = new StringBuffer("RCPT TO:  ");
			os.write(sb.append(singleLine(info.to)).append("\r\n").toString().getBytes());
			os.flush();

			msg = br.readLine();
			logger.info(info.to+"RCPT... OK " +msg);
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}

			//DATA
			/*******************/
			os.write("DATA\r\n".getBytes());
			os.flush();

			msg = br.readLine();
			logger.info(info.to+"DATA... OK " +msg);
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}

			//DATA 보내기
			/*******************/
			sb = new StringBuffer("Subject: ");
			os.write(sb.append(singleLine(info.subject)).append("\r\n").toString().getBytes());
			os.flush();

			sb = new StringBuffer("From: ");
			os.write(sb.append(singleLine(info.from)).append("\r\n").toString().getBytes());
			os.flush();

			sb = new StringBuffer("To: ");
			// The second CRLF is the blank line that separates the headers from the body.
			os.write(sb.append(singleLine(info.to)).append("\r\n\r\n").toString().getBytes());
			os.flush();


			// The body is written in the platform default charset through dotStuffed. Only the header
			// values go through singleLine.
			os.write(dotStuffed(info.content).getBytes());

			// CRLF, dot, CRLF ends the DATA section; the reply read after it reports whether the
			// server accepted the message.
			os.write("\r\n.\r\n".getBytes());
			os.flush();

			msg = br.readLine();
			logger.info(info.to+"SEND... OK " +msg);
			if(msg.startsWith("5")) {ret=false;if(errmsg==null)errmsg=msg;}






		} catch (Exception e) {
			ret=false;
			logresult.error(info.to+" ERROR "+e.getMessage() ,e);
			e.printStackTrace();
		}finally{
			/*******************/
			// 연결 종료
			/*******************/
			try {if (soc != null) soc.close();} catch (Exception fe5) {fe5.printStackTrace();}
			// Each close sits in its own try so one failure does not skip the remaining closes.
			try {if (is != null) is.close();} catch (Exception fe5) {fe5.printStackTrace();}
			try {if (os != null) os.close();} catch (Exception fe5) {fe5.printStackTrace();}
		}
		// Logged in every case, including after an exception.
		logresult.info(info.to+" RESULT="+ret +" " + errmsg +" "+info.subject +" " +info.content+"\n\n");
		return ret;
	}

	private static String singleLine(String value) {
		// Null stays null; "a\r\nb" becomes "ab".
		if (value == null) return null;
		return value.replaceAll("[\r\n]", "");
	}

	/**
	 * Puts a second dot before each line of a DATA body that starts with a dot. The server drops
	 * it again, and a body line holding a single dot no longer ends the message.
	 */
	static String dotStuffed(String body) {
		// Without MULTILINE, ^ matches only at the very start, so later lines are found through
		// the preceding \n; ".x\n.y" becomes "..x\n..y".
		return body.replaceAll("(^|\n)\\.", "$1..");
	}

	static Logger logger = Logger.getLogger("com.velvitix.util.SmtpUtil");
	static Logger logresult = Logger.getLogger("com.velvitix.util.smtp.result");
	boolean isdebug = logger.isDebugEnabled();


}
