/*
 * Loads one UTF-8 properties file lazily and serves its values to every caller through static
 * accessors.
 */
package com.velvitix.system;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 설정 파일 (UTF-8) 하나를 읽어 값을 돌려줌.
 * -Dvelvitix.config=FILE 이 가리키는 파일, 없으면 classpath 의 velvitix.properties
 */
public class InfoSet {
	static Logger logger = Logger.getLogger(InfoSet.class.getName());

	private static Properties props = null;
	private static String loaded = null;

	private static synchronized Properties props() {
		String file = System.getProperty("velvitix.config");
		// The file is reread whenever the velvitix.config property differs from the one last
		// loaded; String.valueOf records an unset property as "null", so the classpath copy is
		// read only once.
		if (props == null || !String.valueOf(file).equals(loaded)) {
			Properties p = new Properties();
			InputStream is = null;
			try {
				is = (file != null) ? new FileInputStream(file) : InfoSet.class.getResourceAsStream("/velvitix.properties");
				p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			} catch (Exception e) {
				logger.error(new StringBuffer("config ").append(file).toString(), e);
			} finally {
				try { if (is != null) is.close(); } catch (Exception e) {}
			}
			// After a failed load the possibly empty set is still stored, so get returns null
			// until the property changes.
			props = p;
			loaded = String.valueOf(file);
		}
		return props;
	}

	public static String get(String key) {
		return props().getProperty(key);
	}

	public static String get(String key, String def) {
		return props().getProperty(key, def);
	}

	/**
	 * 설정 값이 가리키는 클래스의 새 인스턴스
	 */
	public static Object getObject(String key) throws Exception {
		return Class.forName(get(key)).getDeclaredConstructor().newInstance();
	}
}
