/*
 * Saves every uploaded file of the multipart request into a configured directory, choosing a new
 * name when a file with the same name already exists there. The upload path is resolved against
 * the request's context root unless is-real-path is "true". It is created if missing and set as
 * the request's target directory before any file is written. Each file is either saved directly by
 * the request or moved or written by this class under a numbered name reserved with createNewFile.
 * The names finally used are stored in the context under resultkey; on any error the target
 * directory is reset to the context root and a PosException is thrown.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * 파일을 저장한다. (Upload)
 * 동일한 이름이 있을 경우 숫자를 붙인다.
 * 그리고 저장된 파일명을 ArrayList로 반환(ctx에 담는다.)한다.
 * </pre>
 */
public class PosFileRenameDefault extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {
        String uploadDirName = getProperty("file-upload-path");
        String isRealPath = getProperty("is-real-path");
        // Normalizes the flag so any value other than exactly "true", including null, counts as
        // "false".
        isRealPath = "true".equals(isRealPath) ? "true" : "false";

        PosMultipartRequest mr = ctx.getMultiPartRequest();
        File uploadDir = null;

        // Without a multipart request there is nothing to save, so the activity succeeds
        // immediately.
        if (mr == null) {
            return "success";
        }
        try {
            if (uploadDirName != null) {
                if (isRealPath.equals("false")) {
                    String c = mr.getContextRootDirectory();
                    // Both forms yield a single slash after the root: "/upload" and "upload" both
                    // become root plus "/upload".
                    if (uploadDirName.startsWith("/")) {
                        uploadDirName = new StringBuffer().append(c).append(

                        uploadDirName).toString();
                    } else {
                        uploadDirName = new StringBuffer().append(c).append("/")
                            .append(uploadDirName).toString();
                    }
                }
                uploadDir = new File(uploadDirName);
                if (!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }
                // Points the request's own save operations at the resolved directory; mr.saveFile
                // below relies on this setting.
                mr.setTargetDirectory(uploadDirName);
            }

            // Each key is a file name, used both as the name to store under and as the key for
            // fetching the content.
            Iterator fileNames = mr.getFileNames();
            File savedFile = null;
            File existedFile = null;
            List savedFileNames = new ArrayList();
            String savedFileName = null;
            String[] fileWithoutExtension = null;
            String dotpattern = "\\.";
            String fileNameKey = null;
            // Numeric suffix appended to a clashing name; it is reset to 1 for each clashing file.
            int b = 1;

            while (fileNames.hasNext()) {
                fileNameKey = (String) fileNames.next();
                // Splits on a literal dot, so only names with exactly one dot, such as "a.txt",
                // take the base-plus-number-plus-extension route below.
                fileWithoutExtension = fileNameKey.split(dotpattern);
                savedFileName = fileNameKey;
                existedFile = new File(new StringBuffer().append(uploadDir)
                    .append(File.separator).append(savedFileName).toString());
                // A name already present in the directory is not overwritten; a new name is
                // chosen, while a free name is saved by mr.saveFile under the key itself.
                if (existedFile.exists()) {
                    b = 1;
                    // Example: with "report.pdf" already present, the candidates are
                    // "report1.pdf", "report2.pdf" and so on until one can be created.
                    if (fileWithoutExtension.length == 2) {
                        savedFileName = new StringBuffer().append(
                            fileWithoutExtension[0]).append(b).append(".")
                            .append(fileWithoutExtension[1]).toString();
                        savedFile = new File(new StringBuffer().append(
                            uploadDir).append(File.separator).append(
                            savedFileName).toString());
                        // createNewFile creates an empty file and returns false if the name exists
                        // or creation fails, so the chosen name is reserved before the content is
                        // written; the loop moves to the next number until creation succeeds.
                        while (!createNewFile(savedFile)) {
                            b++;
                            savedFileName = new StringBuffer().append(
                                fileWithoutExtension[0]).append(b).append(".")
                                .append(fileWithoutExtension[1])
                                .toString();
                            savedFile = new File(new StringBuffer().append(
                                uploadDir).append(File.separator).append(
                                savedFileName).toString());
                        }
                        // The request holds each file's content either as a temporary File or as a
                        // byte array.
                        Object obj = mr.getFileContentsForHuge(fileNameKey);
                        OutputStream os = null;
                        if (obj instanceof File) {
                            File file = (File) obj;
                            // Renaming can fail, for example across file systems, so the content
                            // is copied instead and the temporary file deleted.
                            if (!file.renameTo(savedFile)) {
                                PosMultipartRequest.copyFile(file, savedFile);
                                file.delete();
                            }
                            logger.logDebug(new StringBuffer().append(
                                "Save File form File : [").append(savedFile)
                                .append("]").toString());

                        } else if (obj instanceof byte[]) {
                            // Writes over the empty placeholder reserved by createNewFile.
                            os = new FileOutputStream(savedFile);
                            try {
                                os.write((byte[]) obj);
                                os.flush();
                            } finally {
                                os.close();
                            }
                            logger.logDebug(new StringBuffer().append(
                                "Save File from byte[] : [").append(savedFile)
                                .append("]").toString());
                        } else {
                            // Any other content type, including a missing entry, aborts the whole
                            // upload through the catch block below.
                            if (obj == null) {
                                throw new PosException(
                                    "Requested File is null !");
                            } else {
                                throw new PosException(
                                    new StringBuffer()
                                        .append("Requested File is wrong ! [")
                                        .append(obj).append("]").toString());
                            }
                        }
                    } else {
                        // Names without exactly one dot, such as "archive.tar.gz" or "README", get
                        // the number at the end: "README1", then "README2", each rebuilt from the
                        // original key.
                        savedFileName = new StringBuffer().append(savedFileName)
                            .append(b).toString();
                        savedFile = new File(new StringBuffer().append(
                            uploadDir).append(File.separator).append(
                            savedFileName).toString());
                        while (!createNewFile(savedFile)) {
                            b++;
                            savedFileName = new StringBuffer().append(
                                fileNameKey).append(b).toString();
                            savedFile = new File(new StringBuffer().append(
                                uploadDir).append(File.separator).append(
                                savedFileName).toString());
                        }

                        Object obj = mr.getFileContentsForHuge(fileNameKey);
                        OutputStream os = null;

                        if (obj instanceof File) {
                            File file = (File) obj;
                            if (!file.renameTo(savedFile)) {
                                PosMultipartRequest.copyFile(file, savedFile);
                                file.delete();
                            }
                            logger.logDebug(new StringBuffer().append(
                                "Save File form File : [").append(savedFile)
                                .append("]").toString());

                        } else if (obj instanceof byte[]) {
                            os = new FileOutputStream(savedFile);
                            try {
                                os.write((byte[]) obj);
                                os.flush();
                            } finally {
                                os.close();
                            }
                            logger.logDebug(new StringBuffer().append(
                                "Save File from byte[] : [").append(savedFile)
                                .append("]").toString());
                        } else {
                            if (obj == null) {
                                throw new PosException(
                                    "Requested File is null !");
                            } else {
                                throw new PosException(
                                    new StringBuffer()
                                        .append("Requested File is wrong ! [")
                                        .append(obj).append("]").toString());
                            }
                        }
                    }

                } else {
                    mr.saveFile(fileNameKey);
                }
                // Records the final name, which differs from the key only when a clash forced a
                // rename.
                savedFileNames.add(savedFileName);
            }

            String resultKey = getProperty("resultkey");
            if (resultKey != null) {
                // The list is stored only when resultkey is configured; the count is logged either
                // way.
                ctx.put(resultKey, savedFileNames);
            }
            logger.logInfo(new StringBuffer().append("Saved File Count : ")
                .append(savedFileNames.size()).toString());
        } catch (Exception e) {
            try {
                // Restores the request's target directory so later activities do not keep writing
                // into the upload directory; if this fails, its error is thrown instead of the
                // original one.
                mr.setTargetDirectory(mr.getContextRootDirectory());
            } catch (Exception e1) {
                throw new PosException(e1.getMessage(), e1);
            }
            throw new PosException(e.getMessage(), e);
        }

        return "success";
    }

    /**
     * Wraps File.createNewFile so an IOException counts as "name not available", which makes the
     * caller try the next number.
     */
    public boolean createNewFile(File file) {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
