/*
 * Starts an embedded Jetty server on a free port with the webapp from src/main/webapp at the root
 * and a second /inc context whose ContactFilter is set only through init parameters. The tests
 * then check status codes and bodies of GET requests sent with or without a Referer header.
 */
package com.velvitix.http.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContactFilterTest {
	static Server server;
	static String base;

	/** src/main/webapp 의 web.xml 그대로 / 에, excludePaths 없는 필터를 /inc 에 올림 */
	@BeforeAll
	static void start() throws Exception {
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		ServletContextHandler inc = new ServletContextHandler();
		inc.setContextPath("/inc");
		inc.setResourceBase("src/main/webapp");
		inc.addServlet(DefaultServlet.class, "/");
		FilterHolder filter = inc.addFilter(ContactFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("includePaths", "/inc/guarded");
		filter.setInitParameter("allowUrls", "http://localhost");
		filter.setInitParameter("msg", "denied");
		// The /inc context comes first in the list, so its paths reach it before the root webapp.
		server.setHandler(new HandlerList(inc, webapp));
		server.start();
		// Port 0 lets the server choose a free port, which is read back here to build the base
		// address.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String get(String path, String referer) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		if (referer != null)
			con.setRequestProperty("Referer", referer);
		int code = con.getResponseCode();
		// Error responses carry their body on the error stream, which may be null.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		return code + " " + (in == null ? "" : new String(in.readAllBytes()));
	}

	@Test
	void guardedPathNeedsAnAllowedReferer() throws Exception {
		String denied = get("/", null);
		// Expected: a missing Referer is refused with 500, as is a host that only begins with the
		// allowed one, while an added port or query still passes, and a missing page under
		// /public/ reaches 404 without any Referer.
		assertTrue(denied.startsWith("500") && denied.contains("Access denied: not an allowed referer"), denied);
		assertTrue(get("/", "http://localhost.evil/page").startsWith("500"));
		assertTrue(get("/", "http://localhost/page").startsWith("200"));
		assertTrue(get("/", "http://localhost:8080/page?x=1").startsWith("200"));
		assertTrue(get("/public/none.html", null).startsWith("404"));
	}

	@Test
	void withoutExcludePathsOnlyIncludePathsAreGuarded() throws Exception {
		assertTrue(get("/inc/", null).startsWith("200"));
		// Only the includePaths entry is guarded; with an allowed Referer the filter lets the
		// request through to a missing resource, giving 404.
		assertEquals("500", get("/inc/guarded", null).substring(0, 3));
		assertTrue(get("/inc/guarded", "http://localhost:8080/").startsWith("404"));
	}
}
