/*
 * Turns one migration record held in the caller's HashMap into source and target locations for a
 * document, passing 5 for the old side and 7 for the new side to GWFileUtil.getPath. convert must
 * run first: it reads hsmsgid, derives apprid, writes apprid, status and both relative directories
 * back into the same map, and builds the attachment list. The other methods only read the state
 * that convert leaves behind.
 */
package com.velvitix.member.hs.util.mig.info;

import com.hs.gw.importer.bizproc.AHFileReader;
import com.hs.gw.importer.info.AttachInfo;
import com.velvitix.member.hs.util.GWFileUtil;
import com.velvitix.member.hs.util.mig.MigDocbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MigInfo5to7 implements IMigInfo {
	private String oldroot = "";
	private String newroot = "";

	private HashMap		map = null;

	private int attachcnt = 0;

	public	String		msgid = "";
	public	String		apprid = "";
	public	String		olddir = "";
	public	String		newdir = "";

	private ArrayList listattach = null;

	/**
	 * 변환 정보 생성.
	 * @param map
	 */
	public void convert(HashMap map, String oldroot, String newroot){
		// A fresh list on each call, so a reused instance does not keep attachments from an
		// earlier record.
		this.listattach = new ArrayList();
		this.oldroot = oldroot;
		this.newroot = newroot;

		this.map = map;
		this.msgid		= get("hsmsgid");
		this.apprid		= GWFileUtil.getAppridFromMsgid(this.msgid);

		// Both directories stay relative; oldroot and newroot are prefixed only by getPathOld,
		// getPathNew and the AH read below.
		this.olddir = GWFileUtil.getPath(this.msgid , 5, "", 0);
		this.newdir = GWFileUtil.getPath(this.apprid , 7, "", 0);

		// These entries go into the caller's own map, so anyone holding that map sees the derived
		// values.
		this.map.put ("apprid"  ,this.apprid);
		this.map.put ("migstatus" , "1"); //대기.
		this.map.put ("docboxpath" ,olddir);
		this.map.put ("approvalpath" , newdir);


		// Placeholder for the body with zero size, zero id and no message id; when added it comes
		// first, ahead of the entries from the AH file.
		AttachInfo body = new AttachInfo();
		body.szName = "결재본문(구).hwn";
		body.ulSize = 0;
		body.uwID = 0;
		body.hsMsgID = null;

		// convert expects attachcnt in the map as a decimal string; zero skips reading the AH
		// file.
		attachcnt = Integer.parseInt(get("attachcnt"));
		if ("2".equals(get("externaldocflag"))) { // externaldocflag가 "2"이면 기본 본문을 첨부 목록에 넣지 않는다.
			if ( MigDocbox.isdebug ) {
				MigDocbox.out.info("External2");
			}
		} else {
			listattach.add(body);
		}

		if(attachcnt != 0){
			try {
				// getAttachInfoAHFile appends to listattach, so its entries follow the body
				// placeholder; any exception sets migstatus to "3" instead of "1", and convert
				// still returns normally.
				AHFileReader.getAttachInfoAHFile(oldroot + GWFileUtil.getPath(this.msgid , 5, "ah", 0), listattach);
			} catch (Exception e) {
				this.map.put ("migstatus" , "3");
			}
		}
	}

	/**
	 * 파일 명을 반환함.
	 * @param  type 파일 종류
	 */
	public String getPathOld(String type ,int seq) {
		return oldroot + GWFileUtil.getPath(this.msgid ,5,type,seq);
	}

	/**
	 * 파일 명을 반환함.
	 * @param  type 파일 종류
	 */
	public String getPathNew(String type ,int seq){
		return newroot + GWFileUtil.getPath(this.apprid ,7,type,seq);
	}

	/**
	 * 첨부 정보를 반환함.
	 */
	public ArrayList getAttachList(){
		return this.listattach;
	}

	/**
	 * 데이터를 반환함.
	 * @param  name 데이터의 key 값
	 */
	public String get(String name){
		return (String)this.map.get(name);
	}

	/**
	 *  데이터를 설정함.
	 * @param  name - 데이터 명 , obj - 데이터
	 */
	public void put(Object name , Object obj){
		this.map.put(name, obj);
	}

	/**
	 * 데이터 정보를 반환함.
	 */
	public HashMap getMap(){
		return this.map;
	}

	/**
	 *  기본 정보 반환
	 */
	public String toString(){
		String str = "\n[ MIGINFO";

		for(Iterator it=map.keySet().iterator();it.hasNext();){
			String name = (String) it.next();
			str += "\n\t\t "+name + " = " + "\"" + map.get(name)+"\"";
		}

		str += "\n\t attachcnt = "+this.attachcnt;
		if(listattach != null){
			for (int i = 0; i < listattach.size(); i++) {
				AttachInfo attach =(AttachInfo) listattach.get(i);
				str += "\n\t\t "+attach.szName + "("+attach.ulSize + "), "+attach.hsMsgID + " . "+attach.hsMsgID;
			}
		}

		str += "\n"+this.olddir +" > " +this.newdir;
		str += "\nMIGINFO ]";


		return str;
	}
	public String getMsgid() {
		return msgid;
	}
	public String getApprid() {
		return apprid;
	}
	public String getOlddir() {
		return olddir;
	}
	public String getNewdir() {
		return newdir;
	}


}
