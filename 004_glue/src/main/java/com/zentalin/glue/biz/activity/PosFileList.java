/*
 * Lists the regular files of the upload directory and stores them in the context under resultkey.
 * The directory path is built as in the download activity: file-upload-path with the context root
 * prepended unless is-real-path is "true", then URL-decoded. The directory is created when it does
 * not exist.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>FileList</code> retrieves the file list of the upload directory.
 * 
 */
public class PosFileList extends PosActivity {

	/**
	 * @param ctx PosContext
	 * return String
	 */
	@SuppressWarnings("unchecked")
	public String runActivity(PosContext ctx) {
		String uploadDir = getProperty("file-upload-path");
		boolean isRealPath = "true".equals(getProperty("is-real-path"));
		PosMultipartRequest mr = ctx.getMultiPartRequest();
		if (uploadDir != null) {
			if (mr != null && !isRealPath) {
				String contextRootDirectory = mr.getContextRootDirectory();
				if (uploadDir.startsWith("/")) {
					uploadDir = contextRootDirectory + uploadDir;
				} else {
					uploadDir = contextRootDirectory + "/" +uploadDir;
				}
			}
			try {
				uploadDir = URLDecoder.decode(uploadDir, "UTF-8");
			} catch (Exception e) {
			}
			File dir = new File(uploadDir);
			if (!dir.exists()) {
				// The result of mkdirs is not checked here; the exists/isDirectory test below
				// raises PosException if the directory is still missing.
				dir.mkdirs();
			}
		}
		if (uploadDir == null) {
			throw new PosException("The Upload Dir is wrong![" + uploadDir + "]");
		}
		File dir = new File(uploadDir);
		if (dir.exists() && dir.isDirectory()) {
			List fileList = getListOfFiles(dir);
			ctx.put(getProperty("resultkey"), fileList);
		} else {
			throw new PosException("The Upload Dir is wrong![" + uploadDir + "]");
		}
		return "success";
	}
	
	/**
	 * A plain file yields a one-element list holding itself. An empty directory, or one that
	 * cannot be listed, yields null rather than an empty list, so resultkey may hold null.
	 * Subdirectories are left out.
	 */
	public List getListOfFiles(File dir) {
	    File[] files = dir.isFile() ? new File[] {dir} : dir.listFiles();
	    if (files == null || files.length == 0) {
	      return null;
	    }

	    List fileList = new ArrayList();
	    for (int i = 0; i < files.length; i++) {
	      if (files[i].isFile()) {
	        fileList.add(files[i]);
	      }
	    }
	    return fileList;
	}
}
