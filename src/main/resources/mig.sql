-- 5.x -> 7.x 전자문서함 마이그 테이블 (날짜는 GWFileUtil.getNumberDate 의 분 단위 숫자)
-- 5.x 전자문서함
CREATE TABLE IF NOT EXISTS docbox5 (hsmsgid VARCHAR(40) PRIMARY KEY, title VARCHAR(500) NOT NULL, ownerid VARCHAR(40), approvaltype VARCHAR(2), indexdate INT, attachcnt INT DEFAULT 0, externaldocflag VARCHAR(1));
-- 5.x 결재함 로그 (결재선)
CREATE TABLE IF NOT EXISTS sboxlog5 (hsmsgid VARCHAR(40), seq INT, userid VARCHAR(40), username VARCHAR(100), signtype VARCHAR(2), signdate INT);
-- 7.x 결재, 폴더, 폴더 멤버, 결재자, 결재선, 문서, 문서 멤버
CREATE TABLE IF NOT EXISTS appr7 (apprid VARCHAR(40) PRIMARY KEY, title VARCHAR(500), ownerid VARCHAR(40), indexdate INT, approvalpath VARCHAR(200), externaldocflag VARCHAR(1));
CREATE TABLE IF NOT EXISTS fldr7 (fldrid VARCHAR(40) PRIMARY KEY, ownerid VARCHAR(40), approvaltype VARCHAR(2), name VARCHAR(100));
CREATE TABLE IF NOT EXISTS fldrmbr2 (fldrid VARCHAR(40), apprid VARCHAR(40), PRIMARY KEY (fldrid, apprid));
CREATE TABLE IF NOT EXISTS participant7 (apprid VARCHAR(40), seq INT, userid VARCHAR(40), username VARCHAR(100));
CREATE TABLE IF NOT EXISTS flow7 (apprid VARCHAR(40), seq INT, signtype VARCHAR(2), signdate INT);
CREATE TABLE IF NOT EXISTS document7 (objectid VARCHAR(60) PRIMARY KEY, apprid VARCHAR(40), objectseq INT, name VARCHAR(500), filesize BIGINT, indexdate INT, type VARCHAR(1));
CREATE TABLE IF NOT EXISTS docmbr7 (objectid VARCHAR(60), apprid VARCHAR(40), auth VARCHAR(10) DEFAULT 'ADMIN');
-- 마이그 결과 (migstatus 1 대기, 2 파일복사 또는 zip 압축 오류, 3 첨부헤더 오류)
CREATE TABLE IF NOT EXISTS migresult (hsmsgid VARCHAR(40), apprid VARCHAR(40), migstatus VARCHAR(1), docboxpath VARCHAR(200), approvalpath VARCHAR(200), externaldocflag VARCHAR(1));
