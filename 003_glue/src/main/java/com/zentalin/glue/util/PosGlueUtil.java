package com.zentalin.glue.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * File listing and quiet close helpers shared by the loaders and the message code.
 */
public class PosGlueUtil {

    /** Every file below dir, subfolders included; an empty list when there is none. */
    public static List getListOfFiles(File dir) {
        List files = new ArrayList();
        File[] entries = dir == null ? null : dir.listFiles();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    files.addAll(getListOfFiles(entries[i]));
                } else {
                    files.add(entries[i]);
                }
            }
        }
        return files;
    }

    public static void closeReader(Reader reader) {
        try {
            if (reader != null) reader.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeInputStream(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeOutputStream(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
    }
}
