package com.selrobex;

import com.selrobex.stardog.Kernel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The stand-in database server on its default port, shared by the tests, and the servlet
 * settings that point the web services at one of its databases.
 */
public final class TestServer {

	private static Kernel sKernel;

	private TestServer() {
	}

	public static synchronized Kernel kernel() throws IOException {
		if (sKernel == null) {
			sKernel = new Kernel().start(5820);
		}
		return sKernel;
	}

	/**
	 * Loads the sample data into a fresh database of this name and returns the web.xml settings
	 * for it.
	 */
	public static ServletConfig database(String theName) throws IOException {
		kernel().load(theName, new File("stubs/data/sample.ttl"));
		final Map<String, String> aParams = new HashMap<String, String>();
		aParams.put("annex.db.protocol", "http");
		aParams.put("annex.db.host", "localhost");
		aParams.put("annex.db.port", "5820");
		aParams.put("annex.db.user", "admin");
		aParams.put("annex.db.password", "admin");
		aParams.put("annex.db.repository", theName);
		aParams.put("annex.db.reasoning", "RDFS");
		return new ServletConfig() {
			public String getServletName() {
				return "annex";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String theName) {
				return aParams.get(theName);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(aParams.keySet());
			}
		};
	}

	public static InputStream body(String theText) {
		return new ByteArrayInputStream(theText.getBytes(StandardCharsets.UTF_8));
	}
}
