-- 메일 배치 테이블 (velvitix.properties 의 mail.* 쿼리가 읽음)
-- dbusermail : 발송할 메일 한 건이 한 행
CREATE TABLE IF NOT EXISTS mail_queue (mailfrom VARCHAR(200), mailto VARCHAR(200), subject VARCHAR(500), content VARCHAR(4000), regdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- userdb-mailfile, userdb-maildb : 알림 받을 사용자 (todir = rootdir 아래 메일 파일 폴더)
CREATE TABLE IF NOT EXISTS mail_user (userid VARCHAR(40) PRIMARY KEY, email VARCHAR(200), todir VARCHAR(200));
-- userdb-maildb : 사용자의 문서
CREATE TABLE IF NOT EXISTS mail_doc (userid VARCHAR(40), title VARCHAR(500), regdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
