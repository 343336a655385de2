/*
 * Holds one outgoing mail as public fields that callers set directly.
 */
package com.velvitix.util.info;

/**
 * 발송할 메일 한 건
 */
public class MsgInfo {
	public String server;
	public int port;
	public String from;
	public String to;
	public String subject;
	public String content;
	public String helo;
}
