/*
 * A Spring Resource for a path inside the web application, which PosXmlWebApplicationContext
 * returns for the paths it resolves. Reading tries the servlet context first and then the current
 * thread's context class loader. URL and File lookups use only the servlet context. Equality
 * compares both the servlet context and the cleaned path, while the hash uses only the path.
 */
package com.zentalin.glue.web.context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;

import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * Webappl resource
 *
 */
public class PosContextResource extends AbstractResource {

	private final ServletContext servletContext;

	private final String path;


	public PosContextResource(ServletContext servletContext, String path) {
	    Assert.notNull(servletContext, "Cannot resolve ServletContextResource without ServletContext");
		this.servletContext = servletContext;
		Assert.notNull(path, "path is required");
		// cleanPath normalizes the path, e.g. "WEB-INF/./conf/../app.xml" becomes
		// "WEB-INF/app.xml", so paths written differently for the same resource compare equal.
		this.path = StringUtils.cleanPath(path);
	}

	public final ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Return the path for this resource.
	 */
	public final String getPath() {
	    return this.path;
	}
	
	/**
	 * Falls back to the context class loader when the servlet context has no such resource.
	 *
	 * @see java.io.InputStream
	 * @see javax.servlet.ServletContext#getResourceAsStream
	 */
	public InputStream getInputStream() throws IOException {
        InputStream inputStream = null;
        inputStream = this.servletContext.getResourceAsStream(this.path);
		if(inputStream == null) {
			// Only reached when the servlet context has no stream for the path; the same path
			// string is then handed to the context class loader.
			URL classPathUrl = Thread.currentThread().getContextClassLoader().getResource(this.path);
			if(classPathUrl != null) {
				inputStream = classPathUrl.openStream();
			}
		}
	    // When neither source finds the path, callers get FileNotFoundException rather than a null
	    // stream.
	    if (inputStream == null) {
			throw new FileNotFoundException("Could not open " + getDescription());
		}

		return inputStream;
	}

	/**
	 * @see java.net.URL
	 * @see javax.servlet.ServletContext#getResource
	 */
	public URL getURL() throws IOException {
		// There is no class path fallback here, so a resource found only on the class path can be
		// read but has no URL.
		URL url = this.servletContext.getResource(this.path);
		if (url == null) {
			throw new FileNotFoundException(getDescription() +
					" cannot be resolved to URL because it does not exist");
		}
		return url;
	}

	/**
	 * @see java.io.File
	 * @see javax.servlet.ServletContext#getRealPath
	 */
	public File getFile() throws IOException {
		// WebUtils.getRealPath throws FileNotFoundException when the container cannot map the path
		// onto the file system.
		String realPath = WebUtils.getRealPath(this.servletContext, this.path);
		return new File(realPath);
	}

	public Resource createRelative(String relativePath) throws IOException {
		// The relative path replaces the last segment, e.g. "/WEB-INF/app.xml" with "db.xml" gives
		// "/WEB-INF/db.xml".
		String pathToUse = StringUtils.applyRelativePath(this.path, relativePath);
		return new PosContextResource(this.servletContext, pathToUse);
	}

	public String getFilename() {
		return StringUtils.getFilename(this.path);
	}

	public String getDescription() {
		return "ServletContext resource [" + this.path + "]";
	}


	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof PosContextResource) {
			PosContextResource otherRes = (PosContextResource) obj;
			return (this.servletContext.equals(otherRes.servletContext) && this.path.equals(otherRes.path));
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		return this.path.hashCode();
	}

}
