// Stand-in for the groupware importer's attachment info (not available here): the fields that MigDocbox and MigInfo5to7 use.
package com.hs.gw.importer.info;

public class AttachInfo {
	public String hsMsgID;
	public String szName;
	public long ulSize;
	public int uwID;
}
