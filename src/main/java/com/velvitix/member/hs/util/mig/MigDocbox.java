/*
 * Migrates electronic document box records and their attachment files from the version 5 layout to
 * the version 7 layout, using named queries whose keys are BASEKEY + version + "." + name. main
 * reflectively runs the configured methods, normally migrate, and then closes the database
 * connection. migrate walks the date range one day at a time. For each message row it fills an
 * IMigInfo, registers folder membership and, only when no approval record exists yet, registers
 * the approval, flow and attachments, then writes the docbox result. Each message is its own
 * transaction: it is committed when mode is exactly EXEC and rolled back otherwise.
 */
package com.velvitix.member.hs.util.mig;

import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.gw.importer.info.AttachInfo;
import com.velvitix.database.mini.DBExecuter;
import com.velvitix.member.hs.util.GWFileUtil;
import com.velvitix.member.hs.util.mig.info.IMigInfo;
import com.velvitix.system.InfoSet;
import com.velvitix.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * 5 -> 7.x 전자문서함 마이그 (첨부파일 포함)
 *
 */
public class MigDocbox {
	/**
	 * getAttachList compares this with the first four bytes of each "w"-type attachment file; on a
	 * match the attachment gets a fixed ".opt" display name.
	 */
	public static String HEAD_OPT = "MDSF";
    public static Logger logger = Logger.getLogger(MigDocbox.class);
    /**
     * Receives one line per message (the accumulated result string) and one line per day with its
     * message count.
     */
    public static Logger out = Logger.getLogger(MigDocbox.class.getName()+ ".REPORT");
    /**
     * Only error() writes here, for attachment copy failures in regAttach.
     */
    public static Logger err = Logger.getLogger(MigDocbox.class.getName() + ".ERROR");
    /**
     * Read once when the class loads, so a later change of log level does not switch debugtime on
     * or off.
     */
    public static boolean isdebug = logger.isDebugEnabled();

    public static final String BASEKEY = "member.hs.util.mig.";

    /**
     * Method names are split on comma or semicolon, so "migrate;other" runs migrate and then
     * other. The loop sits inside a single try, so an exception in any method skips all the
     * remaining ones, but the finally still closes the connection.
     */
    public static void main(String[] args) {
        MigDocbox mig = new MigDocbox();

        try
        {
            mig.version = InfoSet.get(BASEKEY + "version", "gw5to7");
        	String methodname[] = InfoSet.get(BASEKEY + "method", "").split("[,;]");
        	
        	for(int i=0; i< methodname.length; i++)
        	{
	            logger.info("INVOKE " + methodname[i] + "() START");
	            // Null parameter types mean only public no-argument methods can be named; the
	            // private reg* helpers cannot be reached this way.
	            Method method = mig.getClass().getMethod(methodname[i], null);
	            method.invoke(mig, null);
	            logger.info("INVOKE " + methodname[i] + "() END");
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            mig.close();
            mig.report();
            mig = null;
        }
    }

    /**
     * Selects the query namespace for every dbe call; main sets it before any method runs.
     */
    public String version = "";

    /**
     * DBExecutor
     */
    DBExecuter dbe = null;

    /**
     * FileUtil
     */
    FileUtil fu = null;

    /**
     * 마이그 모드 (EXEC 일 때만 커밋, 그 외에는 롤백)
     */
    String mode = "INFO";

    /**
     * 시작시간
     */
    long timestart = 0L;

    int cntattfile = 0;
    int cntattfileerr = 0;
    /**
     * Parsed during construction, so a non-numeric setting makes the constructor throw
     * NumberFormatException.
     */
    int attachzipcount = Integer.parseInt(InfoSet.get(BASEKEY + "attach-zip-count", "50"));

    /**
     * Converted to numbers by GWFileUtil.getNumberDate in the fields below, and those numbers
     * bound the ymd query.
     */
    String datestart = InfoSet.get(BASEKEY + "date_start", "1970.1.1");
    String dateend = InfoSet.get(BASEKEY + "date_end", "2100.12.31");

    String docpath_old = InfoSet.get(BASEKEY + "docpath_old", "");
    String docpath_new = InfoSet.get(BASEKEY + "docpath_new", "");

    String exec = InfoSet.get(BASEKEY + "exec", "");

    /**
     * Report line for the current row: reset at the start of each message, extended with apprid
     * and outcome, and written to out in the finally.
     */
    String result = "";

    int tdatestart = GWFileUtil.getNumberDate(datestart);
    int tdateend = GWFileUtil.getNumberDate(dateend);

    /**
     * Field initializers run before this body, so all configuration-derived fields are already set
     * when init opens the DBExecuter.
     */
    public MigDocbox() {
        init();
    }

    public void init() {
        this.timestart = System.currentTimeMillis();
        this.dbe = new DBExecuter();
        this.fu = new FileUtil();
        this.mode = InfoSet.get(BASEKEY + "mode", "INFO");
    }

    public void close() {
        this.dbe.close();
    }

    public void report() {
    }

    /**
     * 마이그핵심
     */
    public void migrate() throws Exception {
    	debugtime("mig5to7 start"); 
        ResultSet rs_ymd = null;
        ResultSet rs = null;
        ResultSet rs_appr = null;

        HashMap hm = new HashMap();

        debugtime("START \t= " + tdatestart);
        debugtime("END \t\t= " + tdateend);
        hm.put("tdatestart", "" + tdatestart);
        hm.put("tdateend", "" + tdateend);

        try
        {
            // Each row gives one day (idxdate) and its count (cnt) within tdatestart..tdateend.
            rs_ymd = this.dbe.getRs(BASEKEY + this.version + ".ymd", hm);

            while (rs_ymd.next()) 
            {
                this.result = rs_ymd.getString("idxdate") + " = " + rs_ymd.getString("cnt");
                System.out.println("\n■ " + debugtime(this.result));
                out.info(this.result);

                // The day's start and its 23:59:59 end are converted to numbers so miglist selects
                // only that day's messages.
                hm.put("tidxdate_start", "" + GWFileUtil.getNumberDate(rs_ymd.getString("idxdate")));
                hm.put("tidxdate_end", "" + GWFileUtil.getNumberDate(rs_ymd.getString("idxdate") + " 23:59:59"));
                rs = this.dbe.getRs(BASEKEY + this.version + ".miglist", hm);

                // Column names are read once per day's result set and reused to build every row's
                // map.
                String[] column_miginfo = this.dbe.getColumnNames(rs);

                int cntrn = 0;

                while (rs.next()) 
                {
                	int cntexec = 0;
                    try
                    {
                        this.result = rs.getString("hsmsgid") + " >> ";
                        
                        // Starts a new console line after every 100 rows so the progress marks
                        // ("." or "X") wrap.
                        if(++cntrn >= 100)
                        {
                        	cntrn = 0;
                        	System.out.println();
                        }

                        // The info object is looked up for each row and filled by convert from the
                        // row map and both document roots.
                        IMigInfo info = (IMigInfo) InfoSet.getObject(BASEKEY + version + ".miginfo");
                        info.convert((HashMap) this.dbe.getMap(rs, column_miginfo), this.docpath_old, this.docpath_new);
                        // Removes only CRLF pairs; a lone \n or \r stays in the title, which later
                        // also names the attachment zip.
                        info.put("title", info.get("title").replaceAll("\r\n", ""));
                        debugtime(info.toString());
                        
                        this.result += info.getApprid();
                        // Only existence matters, so the result set is closed right after next().
                        rs_appr = this.dbe.getRs(BASEKEY + this.version + ".approval_find", info.getMap());
                        // 기안정보가 이미 등록되어 있는지 확인
                        boolean exist_appr = rs_appr.next();
                        this.dbe.closeRs(rs_appr);

                        // Runs for every row, including already migrated ones. getAttachList runs
                        // before regApproval, so any externaldocflag it puts into info is set
                        // before approval_reg reads the map.
                        regFolder(info);	// 폴더 멤버 정보 등록
                        
                        // 없으면 기안정보를 등록함
						if(exist_appr == false)
                        {
							// 먼저 유효한 첨부파일 리스트를 만듬
							ArrayList listAtt = getAttachList(info);
							// 기안정보 등록
                            regApproval(info);
                            // 폴더 정보 재 업데이트(새로 생성된 폴더 정보가 있을 수 있기 때문)
                            info.put("approvaltype", "0");
                            // After the approval is inserted, folder registration runs again with
                            // approvaltype "0". The fldrmbr2_exist check in regFolder prevents a
                            // duplicate membership row.
                            regFolder(info);
                            // 결재선 정보 등록
                            regFlow(info);							
                            // 첨부파일 등록
                            regAttach(info, listAtt);
                        }

                        // 전자문서함 등록
                        regResult(info);
                        
                        // 커밋
                        if ("EXEC".equals(this.mode)) 
                            this.dbe.commit();
                        else
                            this.dbe.rollback();
                        
                        logger.info(mode + " IS OK");
                        this.result += " OK " + cntexec;
                        System.out.print(".");
                    }
                    catch (Exception e)
                    {
                    	// Rolling back discards whatever this message had already inserted. The
                    	// loop goes on with the next row and marks the failure with "X".
                    	e.printStackTrace();
                        this.dbe.rollback();
                        logger.error(mode + " IS ERROR", e);
                        this.result += " ERROR " + e.getMessage();
                        System.out.print("X");
                    }
                    finally
                    {
                        out.info(this.result);
                    }

                }

                this.dbe.closeRs(rs);
            }
        }
        catch (Exception e)
        {
            // Reached when a day-level query fails. After the rollback, the rethrow reaches main,
            // which then skips the remaining configured methods.
            this.dbe.rollback();
            throw e;
        }
        finally
        {
            this.dbe.closeRs(rs_ymd);
            this.fu = null;
            if (hm != null) hm.clear();
            hm = null;
            System.out.println(debugtime("END"));
        }
    }

    /**
     * 기안정보를 등록함
     * @param info
     */
    private void regApproval(IMigInfo info) throws Exception {
        // Inserts the approval from the full info map, including keys set earlier by convert and
        // getAttachList.
        dbe.updateList(BASEKEY + this.version + ".approval_reg", info.getMap());
    }

    /**
     * 폴더 정보를 등록함
     * @param info
     * @throws Exception
     */
    private void regFolder(IMigInfo info) throws Exception {
        // When folder_find returns no row, nothing is registered. Otherwise fldrid is copied into
        // info so the fldrmbr2 queries can bind it, and the membership row is inserted only if
        // none exists.
        ResultSet rs = dbe.getRs(BASEKEY + this.version + ".folder_find", info.getMap());
        ResultSet rsexist = null;
        try
        {
            if(rs.next())
            {
                info.put("fldrid", rs.getString("fldrid"));
                rsexist = dbe.getRs(BASEKEY + this.version + ".fldrmbr2_exist", info.getMap());
                if(!rsexist.next())
                {
                	dbe.updateList(BASEKEY + this.version + ".fldrmbr2_reg", info.getMap());
                }
            }
        }
        finally
        {
            dbe.closeRs(rsexist);
            dbe.closeRs(rs);
        }
    }

    /**
     * Builds one map per attachment, using the index as objectseq (0 is the body). Old and new
     * paths come from the two roots plus GWFileUtil.getPath with layout 5 and 7. If there are more
     * entries than attachzipcount, all entries except the body are packed into a single zip entry.
     */
    private ArrayList getAttachList(IMigInfo info) throws Exception {
    
        int size = info.getAttachList().size();
        ArrayList list = new ArrayList();

        for (int i = 0; i < size; i++) 
        {
            HashMap hm = new HashMap();
            AttachInfo att = (AttachInfo) info.getAttachList().get(i);
            String msgid = (att.hsMsgID != null) ? att.hsMsgID.toString() : "";

            // 결재ID
            String apprid = (!"".equals(msgid)) ? GWFileUtil.getAppridFromMsgid(msgid) : info.getApprid();

            // 첨부파일 로케이션 타입 결정 (a/w)
            String type = "a";
            // Example: hsMsgID is null, so msgid is "" and apprid falls back to info.getApprid();
            // the type becomes "w" and msgid is then replaced with the message's own msgid for the
            // old path.
            if (att.hsMsgID == null) {
                type = "w";
                msgid = info.getMsgid();
            }

            String objectid = GWFileUtil.getObjectID(apprid, type, att.uwID); // 관리번호
            String pathold = this.docpath_old + GWFileUtil.getPath(msgid, 5, type, att.uwID);
            String pathnew = this.docpath_new + GWFileUtil.getPath(apprid, 7, type, att.uwID);

            // 파일명 변환
            if (type.equals("w")) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(pathold);
                    byte[] head = new byte[4];
                    // Reads at most four bytes; a shorter file yields a shorter string that cannot
                    // match. If opening fails, externaldocflag "2" is put into info and the
                    // attachment is still listed.
                    if (fis.available() > 0) {
                        int len = fis.read(head);
                        if (HEAD_OPT.equals(new String(head, 0, len))) {
                            att.szName = "결재문서(구).opt";
                        }
                    }
                } catch (Exception e) {
                    info.put("externaldocflag", "2");
                } finally {
                    if (fis != null) fis.close();
                }
            }

            hm.put("objectid", objectid);
            hm.put("name", att.szName);
            hm.put("size", String.valueOf(att.ulSize));
            hm.put("indexdate", info.get("indexdate"));
            hm.put("apprid", info.getApprid());
            hm.put("objectseq", String.valueOf(i)); // 0:본문+  1~n : 첨부파일
            hm.put("msgid", msgid);
            hm.put("type", type);
            hm.put("pathold", pathold);
            hm.put("pathnew", pathnew);

            list.add(hm);
        }

        size = list.size();
        logger.debug("attachzipcount=" + attachzipcount + ", size=" + size);
        // Example: with the default 50 and 60 entries, entries 1..59 go into the zip and the list
        // shrinks to [body, zip map].
        if (size > this.attachzipcount) {
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            String path_tmp = InfoSet.get(BASEKEY + "docpath_tmp", "");
            // Evaluated outside the try, so an apprid shorter than 18 characters throws out of
            // getAttachList, and migrate records the row as ERROR and rolls it back.
            String path_zip = path_tmp + info.getApprid().substring(0, 18) + "50";
            int cnt = 0;
            try {
                fos = new FileOutputStream(path_zip);
                zos = new ZipOutputStream(fos);

                for (int i = 1; i < size; i++) {
                    HashMap hm = (HashMap) list.get(i);
                    FileInputStream fis = null;
                    File file = new File((String) hm.get("pathold"));
                    File filetmp = new File(path_tmp + file.getName());
                    try {
                        // Each old file is expanded into a temp file named after it; the finally
                        // deletes that temp file whether or not zipping succeeded.
                        FileUtils.uncompressFromHC20File(file, filetmp);

                        String name = (String) hm.get("name");
                        // When enabled, the name's bytes in the "from" charset are decoded as the
                        // "to" charset before becoming the zip entry name.
                        if ("true".equals(InfoSet.get(BASEKEY + "attach-zip-enc"))) {
                            name = new String(name.getBytes(InfoSet.get(BASEKEY + "attach-zip-enc-from")), InfoSet.get(BASEKEY + "attach-zip-enc-to")); 
                        }

                        if (logger.isDebugEnabled())
                            logger.debug(name);
                        ZipEntry entry = new ZipEntry(name);
                        entry.setSize(filetmp.length());
                        zos.putNextEntry(entry);

                        fis = new FileInputStream(filetmp);
                        int len = 0;
                        byte[] data = new byte[4096];
                        while (fis.available() > 0) {
                            len = fis.read(data);
                            zos.write(data, 0, len);
                        }

                        zos.flush();
                        zos.closeEntry();
                        cnt++;
                    } catch (Exception e) {
                        logger.error(file.getPath(), e);
                        // The failed file is left out of the zip and not counted in cnt; migstatus
                        // "2" marks the whole message.
                        info.put("migstatus", "2");
                    } finally {
                        if (fis != null)  fis.close();
                        if (filetmp != null) filetmp.delete();

                        file = null;
                        filetmp = null;
                        fis = null;
                    }
                }

                zos.finish();

                // The map at index 1 is reused for the zip, so it keeps its objectid, objectseq
                // "1", type and pathnew; only name and pathold change. Example: title "Report"
                // with 59 files zipped gives a name of "Report_첨부(59).zip".
                HashMap hmbody = (HashMap) list.get(0);
                HashMap hm = (HashMap) list.get(1);

                hm.put("name", info.get("title") + "_첨부(" + cnt + ").zip");
                hm.put("pathold", path_zip);

                list.clear();
                list.add(hmbody);
                list.add(hm);
            } catch (Exception e) {
                // A failure before the list is replaced leaves the full unzipped list to be
                // returned.
                logger.error(e.getMessage(), e);
            } finally {
                try {
                    zos.close();
                } catch (Exception ex) {
                }
                try {
                    fos.close();
                } catch (Exception ex) {
                }
                zos = null;
                fos = null;
            }

        }
        return list;
    }

    /**
     * 첨부정보를 등록함
     * @param info
     * @param list
     * @throws Exception
     */
    private void regAttach(IMigInfo info, ArrayList list) throws Exception {
        // For each map this inserts the document row, registers the admin member, creates the
        // parent directories and copies the file. A copy failure is logged and sets migstatus "2"
        // without stopping the loop or the message.
        int size = list.size();
        logger.info("regAttach size=" + size);

        for (int i = 0; i < size; i++) {
            HashMap hm = (HashMap) list.get(i);

            String pathnew = (String) hm.get("pathnew");
            String pathold = (String) hm.get("pathold");

            try
            {
                // INSERT
                dbe.updateList(BASEKEY + this.version + ".document_reg", hm);
            }
            catch(Exception e)
            {
            	// ORA-00001 is Oracle's unique-constraint violation, so a document row that
            	// already exists is tolerated and processing continues; any other error aborts the
            	// message.
            	if(e.getMessage().indexOf("ORA-00001") == -1) throw e;
            }

            // 관리자 권한
            dbe.updateList(BASEKEY + this.version + ".docmbr_reg", hm);

            // 디렉토리 정보
            fu.mkParDirs(pathnew);

            // 파일 COPY
            try {
                logger.debug("COPY " + i + " " + pathold + " TO " + pathnew);
                fu.copy(pathold, pathnew, true, false);
            } catch (Exception e) {
                error(pathold + " " + e.getMessage(), e);
                info.put("migstatus", "2");
            }
            debugtime("ATTINFO " + hm.toString());
            // Clears each map after use, so the list holds only empty maps once this returns.
            hm.clear();
            hm = null;
        }
    }

    /**
     * 마이그 결과를 등록함
     * @param info
     * @throws Exception
     */
    private void regResult(IMigInfo info) throws Exception {
        // Runs for every message, whether or not the approval already existed, and inside the same
        // transaction as the steps before it.
        dbe.updateList(BASEKEY + this.version + ".docbox_result", info.getMap());
    }

    /**
     * 결재선 정보를 등록함
     * @param info
     * @throws Exception
     */
    private void regFlow(IMigInfo info) throws Exception {
        int cnt = 0;
        // Each sboxlog row becomes a map tagged with the message's apprid and is inserted both as
        // a participant and as a flow step. cnt sums the update counts but is not returned.
        ResultSet rs = dbe.getRs(BASEKEY + this.version + ".sboxlog", info.getMap());
        while (rs.next()) {
            HashMap hmtmp = (HashMap) dbe.getMap(rs);
            hmtmp.put("apprid", info.get("apprid"));
            cnt += dbe.updateList(BASEKEY + this.version + ".participant_reg", hmtmp);
            cnt += dbe.updateList(BASEKEY + this.version + ".flow_reg", hmtmp);
            hmtmp.clear();
            hmtmp = null;
        }
        dbe.closeRs(rs);
    }

    /**
     * 디버그 정보를 출력함
     * @param msg
     */
    String debugtime(String msg) {
        // Returns "" when debug is off, so the day header printed in migrate is then just "■" with
        // no text.
        String str = "";
        if (MigDocbox.isdebug) {
            str = "[" + (System.currentTimeMillis() - this.timestart) + " ms] " + msg;
            logger.debug(str);
        }
        return str;
    }

    /**
     * 에러정보 디버그 정보를 복합출력함
     * @param errmsg
     * @param e
     */
    void error(String errmsg, Exception e) {
        // Writes the message and stack trace to the error logger and also adds a timed debug line.
        err.error(errmsg, e);
        debugtime(errmsg);
    }
}
