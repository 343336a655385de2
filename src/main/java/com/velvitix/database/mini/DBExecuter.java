/*
 * Runs SQL statements kept under configuration keys on one JDBC connection opened from the
 * database.mini.* settings with auto-commit off. prepare turns each #name# marker into a
 * positional parameter bound from a map, and getRs and updateList execute the result.
 * getColumnNames and getMap turn result rows into maps of strings under lowercase keys, while
 * commit, rollback and close act on the shared connection. Statements from getRs stay open until
 * closeRs closes them.
 */
package com.velvitix.database.mini;

import com.velvitix.system.InfoSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 설정 key 에 있는 SQL 을 실행함. #name# 은 map 의 값으로 바인딩되는 파라미터
 */
public class DBExecuter {
	static Logger logger = Logger.getLogger(DBExecuter.class.getName());
	static final Pattern PARAM = Pattern.compile("#(\\w+)#");

	Connection con = null;

	public DBExecuter() {
		try {
			Class.forName(InfoSet.get("database.mini.driver"));
			con = DriverManager.getConnection(InfoSet.get("database.mini.url"), InfoSet.get("database.mini.user"), InfoSet.get("database.mini.passwd"));
			// With auto-commit off, updates take effect only when commit is called.
			con.setAutoCommit(false);
		} catch (Exception e) {
			logger.error("connect " + InfoSet.get("database.mini.url"), e);
		}
	}

	PreparedStatement prepare(String key, Map map) throws SQLException {
		String sql = InfoSet.get(key);
		if (sql == null)
			throw new SQLException("no sql " + key);
		ArrayList names = new ArrayList();
		// Names are collected in order of appearance, so a=#id# AND b=#id# yields two entries,
		// both bound to map.get("id"); the replaceAll below resets the matcher first.
		Matcher m = PARAM.matcher(sql);
		while (m.find())
			names.add(m.group(1));
		PreparedStatement pstmt = con.prepareStatement(m.replaceAll("?"));
		for (int i = 0; i < names.size(); i++)
			pstmt.setObject(i + 1, map.get(names.get(i)));
		return pstmt;
	}

	public ResultSet getRs(String key, Map map) throws SQLException {
		return prepare(key, map).executeQuery();
	}

	public int updateList(String key, Map map) throws SQLException {
		PreparedStatement pstmt = prepare(key, map);
		try {
			return pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}

	public String[] getColumnNames(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		String[] names = new String[md.getColumnCount()];
		// Labels are lowercased, so a column labelled HSMSGID becomes the map key hsmsgid.
		for (int i = 0; i < names.length; i++)
			names[i] = md.getColumnLabel(i + 1).toLowerCase();
		return names;
	}

	public Map getMap(ResultSet rs, String[] names) throws SQLException {
		HashMap map = new HashMap();
		for (int i = 0; i < names.length; i++)
			map.put(names[i], rs.getString(i + 1));
		return map;
	}

	public Map getMap(ResultSet rs) throws SQLException {
		return getMap(rs, getColumnNames(rs));
	}

	public void closeRs(ResultSet rs) throws SQLException {
		if (rs != null) {
			// Closing the owning statement also closes the result set.
			rs.getStatement().close();
		}
	}

	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}

	public void close() {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
			logger.error("close", e);
		}
	}
}
