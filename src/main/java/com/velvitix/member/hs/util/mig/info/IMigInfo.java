/*
 * Declares the operations on one migrated document: convert with a map and two root paths, named
 * values, the backing map, ids and attachments.
 */
package com.velvitix.member.hs.util.mig.info;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 마이그 문서 한 건의 변환 정보
 */
public interface IMigInfo {
	public void convert(HashMap map, String oldroot, String newroot);

	public String get(String name);

	public void put(Object name, Object obj);

	public HashMap getMap();

	public String getApprid();

	public String getMsgid();

	public ArrayList getAttachList();
}
