/*
 * Resolves one requested file inside the upload directory and puts the File into the context under
 * resultkey. The directory comes from file-upload-path, prefixed with the web context root unless
 * is-real-path is "true", and then URL-decoded. isWithinDirectory makes sure the requested name
 * does not lead outside that directory.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * <code>FileDown</code> excutes File Download...
 * 
 */
public class PosFileDown extends PosActivity {

	/**
	 * @param ctx PosContext
	 * return String
	 */
	public String runActivity(PosContext ctx) {
		String uploadDir = getProperty("file-upload-path");
		boolean isRealPath = "true".equals(getProperty("is-real-path"));
		PosMultipartRequest mr = ctx.getMultiPartRequest();
		if (uploadDir != null) {
			// E.g. context root /app with either "files" or "/files" gives /app/files.
			if (mr != null && !isRealPath) {
				String contextRootDirectory = mr.getContextRootDirectory();
				if (uploadDir.startsWith("/")) {
					uploadDir = contextRootDirectory + uploadDir;
				} else {
					uploadDir = contextRootDirectory + "/" + uploadDir;
				}
			}
			try {
				uploadDir = URLDecoder.decode(uploadDir, "UTF-8");
			} catch (Exception e) {
			}
			File dir = new File(uploadDir);
			if (!dir.exists()) {
				throw new PosException("The Upload Dir is wrong![" + dir + "]");
			}
		}
		String[] fileNames = (String[]) ctx.get(getProperty("file-name-key"));
		// Only a single requested name is handled; nothing is stored when zero or several names
		// arrive, or when the file is missing or is not a regular file.
		if (fileNames != null && fileNames.length == 1) {
			File baseDir = new File(uploadDir + File.separator);
			File file = new File(uploadDir + File.separator + fileNames[0]);
			if (logger.isDebugEnabled()) {
				logger.logDebug("File Name : [" + file + "]");
			}
			if (isWithinDirectory(baseDir, file) && file.exists() && file.isFile()) {
				ctx.put(getProperty("resultkey"), file);
			}
		}
		return "success";
	}

	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The trailing
	 * separator keeps /up/dirX from matching the base /up/dir. An IOException counts as outside.
	 */
	private boolean isWithinDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
