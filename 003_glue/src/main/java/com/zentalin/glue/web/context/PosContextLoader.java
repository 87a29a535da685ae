/*
 * Overrides Spring's ContextLoader so the root web application context is always created as
 * PosXmlWebApplicationContext, whatever else is configured. The class is loaded by its fully
 * qualified name, and a missing class is rethrown as an ApplicationContextException that keeps the
 * cause.
 */
package com.zentalin.glue.web.context;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContextException;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.ContextLoader;

public class PosContextLoader extends ContextLoader {
	/**
	 * The default WebApplicationContext implementation class to use,
	 * 
	 * @see com.zentalin.glue.web.context.PosXmlWebApplicationContext
	 * @see #determineContextClass
	 */
	protected Class determineContextClass(ServletContext servletContext) throws ApplicationContextException {
		String fileName = "com.zentalin.glue.web.context.PosXmlWebApplicationContext";
		try {
			return ClassUtils.forName(fileName);
		}
		catch (ClassNotFoundException ex) {
			throw new ApplicationContextException(
					"Failed to load default context class [ PosXmlWebApplicationContext ]", ex);
		}
	}
}
