package com.velvitix.system;

/**
 * mail.* 설정 (InfoSet 과 같은 설정 파일)
 */
public class Config extends InfoSet {
}
