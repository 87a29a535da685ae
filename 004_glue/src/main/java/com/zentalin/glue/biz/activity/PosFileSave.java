/*
 * Saves all uploaded files of the multipart request through the request itself and reports how
 * many there were. When an upload path is configured, it is made relative to the context root
 * unless is-real-path is "true". It is then created if missing and set as the request's target
 * directory; without it, the request's current target is used. The file count goes into the
 * context under resultkey when that is set. Any failure resets the target directory to the context
 * root before being rethrown as a PosException.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;

/**
 * <pre>
 * 파일을 저장한다. (Upload)
 * </pre>
 */
public class PosFileSave extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {
        String uploadPath = getProperty("file-upload-path");
        String isRealPath = getProperty("is-real-path");
        isRealPath = "true".equals(isRealPath) ? "true" : "false";

        PosMultipartRequest mr = ctx.getMultiPartRequest();
        // A request that is not multipart succeeds with nothing saved.
        if (mr == null) {
            return "success";
        }
        try {
            if (uploadPath != null) {
                if (isRealPath.equals("false")) {
                    String c = mr.getContextRootDirectory();
                    if (uploadPath.startsWith("/")) {
                        uploadPath = new StringBuffer().append(c).append(

                        uploadPath).toString();
                    } else {
                        uploadPath = new StringBuffer().append(c).append("/")
                            .append(uploadPath).toString();
                    }
                }
                File file = new File(uploadPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                mr.setTargetDirectory(uploadPath);
            }

            mr.saveAllFiles();
            String resultKey = getProperty("resultkey");
            if (resultKey != null) {
                // countFile is read after saveAllFiles and gives the same value that is logged
                // below.
                ctx.put(resultKey, new Integer(mr.countFile()));
            }
            logger.logInfo(new StringBuffer().append("Saved File Count : ")
                .append(mr.countFile()).toString());
        } catch (Exception e) {
            try {
                mr.setTargetDirectory(mr.getContextRootDirectory());
            } catch (Exception e1) {
                throw new PosException(e1.getMessage(), e1);
            }
            throw new PosException(e.getMessage(), e);
        }
        return "success";
    }
}
