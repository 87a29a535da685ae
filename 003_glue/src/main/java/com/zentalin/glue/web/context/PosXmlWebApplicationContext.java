/*
 * A Spring XML web context whose path-based lookups return PosContextResource, so configuration
 * files can also come from the class path.
 */
package com.zentalin.glue.web.context;

import org.springframework.core.io.Resource;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class PosXmlWebApplicationContext extends XmlWebApplicationContext {
 
	protected Resource getResourceByPath(String path) {
		return new PosContextResource(getServletContext(), path);
	}
 
}
