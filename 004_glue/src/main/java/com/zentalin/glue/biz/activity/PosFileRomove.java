/*
 * Deletes files whose names are given as a String array in the context, taking them from a
 * configured upload directory. The directory is resolved against the multipart request's context
 * root when is-real-path is absent or "false", URL-decoded as UTF-8, and must exist. Each target
 * is deleted only if its canonical path lies inside that directory and it is a regular file.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * <pre>
 * 파일을 삭제함.
 * 삭제할 아이템들은 ctx내의 배열에 들어있다.
 * </pre>
 */
public class PosFileRomove extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {
        String isRealPath = getProperty("is-real-path");
        String uploadPath = getProperty("file-upload-path");
        PosMultipartRequest mr = ctx.getMultiPartRequest();
        if (uploadPath != null) {
            // Resolving against the context root needs a multipart request; without one, the
            // configured path is used as given.
            if (mr != null && (isRealPath == null || "false".equals(isRealPath))) {
                String c = mr.getContextRootDirectory();
                if (uploadPath.startsWith("/")) {
                    uploadPath = new StringBuffer().append(c).append(

                    uploadPath).toString();
                } else {
                    uploadPath = new StringBuffer().append(c).append("/")
                        .append(uploadPath).toString();
                }
            }
            try {
                // If decoding fails, the path is kept undecoded.
                uploadPath = URLDecoder.decode(uploadPath, "UTF-8");
            } catch (Exception e) {
            }
            File f = new File(uploadPath);
            if (!f.exists()) {
                throw new PosException(new StringBuffer().append(
                    "The Upload Dir is wrong![").append(f).append("]")
                    .toString());
            }
        }

        // The chkname property names the context entry holding the file names; an absent entry
        // deletes nothing.
        String[] chkName = (String[]) ctx.get(getProperty("chkname"));
        File file = null;
        File baseDir = new File(new StringBuffer().append(uploadPath).append(
            File.separator).toString());

        if (chkName != null) {
            for (int a = 0; a < chkName.length; a++) {
                String fileName = chkName[a];
                file = new File(new StringBuffer().append(uploadPath).append(
                    File.separator).append(fileName).toString());
                if (logger.isDebugEnabled()) {
                    logger.logDebug(new StringBuffer().append(
                        "Deleted File Name : [").append(file).append("]")
                        .toString());
                }
                // Names such as "../other.txt" that resolve outside the base directory, missing
                // files and directories are skipped silently, and the result of delete is not
                // checked.
                if (isInsideDirectory(baseDir, file) && file.exists()
                    && file.isFile()) {
                    file.delete();
                }
            }
            return "success";
        } else {
            return "success";
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps a base "/up" from matching a sibling such as "/upload2/x". An IOException counts as
     * outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
