package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;

/**
 * PosFileSave extends from PosActivity and implements PosActivity's
 * runActivity() 
 * to handle files come through a multipart request and 
 *    + save the files onto the server 
 * The properties specify: 
 *    + file-upload-path - directory the files are saved to
 *    + is-real-path - if not "true", file-upload-path is relative to the upload path
 *    + resultkey - key for the number of saved files
 * 
 */
public class PosFileSave extends PosActivity {

    /**
     * 파일을 업로드 설정을 관련 Property의 정의 값에 따라서 수행한다. 업로드 성공시 "success"가 return된다. 파일의 업로드를
     * 위해서 업로드 경로 등을 지정해 주어야 하며, 이를 위해 "file-upload-path"로 업로드하여 저장될 경로를 지정한다. 
     */
    public String runActivity(PosContext context) {
        String fileUploadPath = getProperty("file-upload-path");
        String isRealPath = getProperty("is-real-path");
        // Without a multipart request nothing is saved and no count is stored, yet "success" is
        // still returned.
        PosMultipartRequest multi = context.getMultiPartRequest();
        
        if (multi != null) {
            try {
                /*
                  File 업로드를 위한 경로설정을 dynamic하게 설정한다. 업로드 경로 정보가 설정되어 있어야 하며, 이를 위한 설정 Key는
                  "file-upload-path"로 설정한다.
                */
                if (fileUploadPath != null) {
                    // Only an unset value or exactly "false" makes the path relative. Any other
                    // value, such as "yes", uses the path as given.
                    if (isRealPath == null || "false".equals(isRealPath)) {
                        String rootPath = multi.getUploadPath();
                        // path relative to the upload path
                        if (fileUploadPath.startsWith("/")) {
                            // The separator is added only when missing. With root "/upload", both
                            // "/img" and "img" become "/upload/img".
                            fileUploadPath = rootPath + fileUploadPath;
                        } else {
                            fileUploadPath = rootPath + "/" + fileUploadPath;
                        }
                    }
                    
                    File folder = new File(fileUploadPath);
                    if (folder.exists() == false) {
                        // mkdirs also creates any missing parent directories.
                        folder.mkdirs();
                    }
                    multi.setTargetDirectory(fileUploadPath);
                }
                // Without file-upload-path, files go to whatever target directory the request
                // already has.
                multi.saveAllFiles();
                String key = getProperty("resultkey");
                if (key != null)
                    context.put(key, new Integer(multi.countFile()));
                
                logger.logInfo("Save File Size : " + multi.countFile());
                
            } catch (Exception e) {
                // Checked failures are rethrown as the unchecked PosException, with the original
                // exception kept as the cause.
                throw new PosException(e.getMessage(), e);
            }
        }

        return "success";
    }

}
