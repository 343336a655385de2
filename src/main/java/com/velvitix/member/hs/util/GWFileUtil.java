package com.velvitix.member.hs.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * 그룹웨어 5.x / 7.x 공통 규칙
 * - 날짜 숫자 : 1970.1.1 00:00 부터의 분 (시간대 없이 적힌 시각 그대로, int)
 * - 결재ID : msgid 를 앞에 0을 채워 18자로 + "00" (zip 은 앞 18자 + "50")
 * - 관리번호 : 결재ID + 종류(w 본문, a 첨부) + 번호
 * - 저장소 경로 (docpath 아래) : id/ 폴더, id/id.ah 첨부헤더, id/id.w 본문, id/id.a{seq} 첨부.
 *   5.x 와 7.x 는 같은 배치를 씀
 */
public class GWFileUtil {
	static final DateTimeFormatter DATE = new DateTimeFormatterBuilder().appendPattern("yyyy.M.d[ H:m:s]")
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter();

	/**
	 * @param date yyyy.M.d[ H:m:s]
	 */
	public static int getNumberDate(String date) {
		return (int) (LocalDateTime.parse(date.trim(), DATE).toEpochSecond(ZoneOffset.UTC) / 60);
	}

	public static String getAppridFromMsgid(String msgid) {
		StringBuffer sb = new StringBuffer(msgid);
		while (sb.length() < 18)
			sb.insert(0, '0');
		return sb.append("00").toString();
	}

	public static String getObjectID(String apprid, String type, int uwID) {
		return new StringBuffer(apprid).append(type).append(uwID).toString();
	}

	/**
	 * @param version 5 또는 7
	 * @param type "" 폴더, "ah" 첨부헤더, "w" 본문, "a" 첨부
	 */
	public static String getPath(String id, int version, String type, int seq) {
		StringBuffer sb = new StringBuffer(id).append('/');
		if ("".equals(type))
			return sb.toString();
		sb.append(id).append('.').append(type);
		if ("a".equals(type))
			sb.append(seq);
		return sb.toString();
	}
}
