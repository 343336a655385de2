package com.velvitix.http.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * @title 허용되지 않은 URL 접근을 막기 위한 필터
 * @remark 외부에서 호출되는 URL을 체크
 * 			   1. 허용되지 않은 접근시 응답을 주지 않고 msg 로 ServletException 을 발생시킴
 * 			   2. excludePaths에 지정된 URL은 필터링 되지 않음
 *             3. 만약 excludePaths 가 없으면 includePaths 내의 URL만 대상으로 필터링 함
 *             4. 필터 대상 URL은 referer가 allowUrls 중 하나로 시작할 때만 허용됨
 * 			   5. 이 필터에 별도 세션정보 없음
 *       
 */
public class ContactFilter implements Filter
{
	List excludePaths = null;
	List includePaths = null;
	List allowUrl = null;
	
    public void init(FilterConfig filterConfig) throws ServletException 
    {
    	String tmpPath = filterConfig.getInitParameter("excludePaths");
    	String tmpInc = filterConfig.getInitParameter("includePaths");
    	String tmpUrl = filterConfig.getInitParameter("allowUrls");
    	
    	msg = filterConfig.getInitParameter("msg");

    	String [] tmp;
    	if(tmpPath != null && !"".equals(tmpPath))
    	{
    		this.excludePaths = new ArrayList();
    		tmp = tmpPath.split(";");
    		for(int i=0; i<tmp.length; i++) excludePaths.add(tmp[i].trim());
    	}
    	if(tmpInc != null && !"".equals(tmpInc))
    	{
    		this.includePaths = new ArrayList();
    		tmp = tmpInc.split(";");
    		for(int i=0; i<tmp.length; i++) includePaths.add(tmp[i].trim());
    	}
    	if(tmpUrl != null && !"".equals(tmpUrl))
    	{
    		this.allowUrl = new ArrayList();
    		tmp = tmpUrl.split(";");
    		for(int i=0; i<tmp.length; i++) allowUrl.add(tmp[i].trim());
    	}
    }
    
    public void destroy() {}
    
    /**
     * 
     * @title doFilter
     * @param req
     * @param res
     * @param next
     * @exception IOException
     * @exception ServletException
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain next) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;

        // 컨테이너가 정규화한 요청 경로 (RequestURI 는 . 세그먼트와 경로 파라미터를 그대로 가짐)
        String uri = request.getContextPath()+request.getServletPath()+(request.getPathInfo() == null ? "" : request.getPathInfo())+"?"+request.getQueryString();

        // 참조 URL(referer)
        String referer = request.getHeader("Referer");

        // 허용유무 및 적용유무
        boolean isAllow = false;
        boolean isApply = true;
        
        System.out.println("URI="+uri);
        System.out.println("REF="+referer);
        System.out.println("EXC="+this.excludePaths );
        System.out.println("ALO="+this.allowUrl);
        
        // 필터 적용 유무 체크
        if(this.excludePaths != null && this.excludePaths.size()>0)
        { 
        	for(int i=0; i<this.excludePaths.size(); i++)
        	{
        		if(uri.startsWith((String)excludePaths.get(i))) { isApply = false; isAllow = true; break; }
        	}
        }
        else if(this.includePaths != null && this.includePaths.size()>0)        	
        {
        	isApply = false;
        	isAllow = true;

        	for(int i=0; i<this.includePaths.size(); i++)
        	{
        		if(uri.startsWith((String)this.includePaths.get(i))) { isApply = true; isAllow = false; break; }
        	}
        }

        // 필터 적용시
        if(isApply)
        {
        	// referer가 있어야 함
        	if(referer != null)
        	{
        		isAllow = false;
	        	// referer가 지정된 서버 내에 있는지 확인
	        	for(int i=0; i<this.allowUrl.size(); i++)
	        	{
	            	if(matchesAllowUrl(referer, (String) this.allowUrl.get(i)))
	            	{
	            		isAllow = true;
	            		break;
	            	}        		
	        	}
        	}
        	else
        	{
        		isAllow = false;
        	}
        }
        
        // 결과에 따라서
        if(isAllow)
        {
        	next.doFilter(req, res);
        }
        else
        {
        	System.out.println("DENY "+uri + " " + request.getRemoteAddr() + " "+msg);
        	throw new ServletException(msg);
        }
    }

    String msg = "";

    private static boolean matchesAllowUrl(String referer, String allowed)
    {
    	if(!referer.startsWith(allowed)) return false;
    	int n = allowed.length();
    	if(referer.length() == n || allowed.endsWith("/")) return true;
    	char c = referer.charAt(n);
    	if(c == '/' || c == '?' || c == '#') return true;
    	if(c != ':') return false;
    	int i = n + 1;
    	while(i < referer.length() && Character.isDigit(referer.charAt(i))) i++;
    	return i > n + 1 && (i == referer.length() || "/?#".indexOf(referer.charAt(i)) >= 0);
    }
}
