/*
 * Finds a resource through the current thread's context class loader and returns it either as a
 * URL or as an opened stream. Both methods first try the name as given and then try again with
 * every backslash turned into a forward slash. When both lookups fail they throw PosException, and
 * the message ends with the class root path in brackets, or with empty brackets when that path
 * cannot be found.
 */
package com.zentalin.glue.util;

import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class PosFileResourceUtil {

    public static PosLog logger = PosLogFactory.getLogger(PosFileResourceUtil.class);

    public static java.net.URL getResource(String fileName) throws PosException {
        java.net.URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(fileName);
        if (resourceUrl == null) {
            // The regex matches a single backslash, so a name such as conf\db.xml becomes
            // conf/db.xml, the separator form the class loader resolves.
            fileName = fileName.replaceAll("\\\\", "/");
            resourceUrl = Thread.currentThread().getContextClassLoader().getResource(fileName);

            if (resourceUrl == null) {
                StringBuffer errMsg = new StringBuffer();
                errMsg.append("File not found from class root path");
                // The error message names the class root, looked up with File.pathSeparator and
                // then with "" (the class root itself).
                java.net.URL classResource = Thread.currentThread().getContextClassLoader().getResource(File.pathSeparator);

                if (classResource == null) {
                    classResource = Thread.currentThread().getContextClassLoader().getResource("");
                }

                errMsg.append("[" + (classResource != null ? classResource.getPath() : "") + "]");
                throw new PosException(errMsg.toString());
            }
        }
        return resourceUrl;
    }

    public static InputStream getResourceAsStream(String fileName) throws PosException {
        // The stream is returned open, and the caller is responsible for closing it.
        InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        if (inStream == null) {
            fileName = fileName.replaceAll("\\\\", "/");
            inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);

            if (inStream == null) {
                StringBuffer errMsg = new StringBuffer();
                errMsg.append("File not found from class root path");
                // This is the same class root lookup as in getResource, and it is used only to
                // build the error message.
                java.net.URL classResource = Thread.currentThread().getContextClassLoader().getResource(File.pathSeparator);

                if (classResource == null) {
                    classResource = Thread.currentThread().getContextClassLoader().getResource("");
                }

                errMsg.append("[" + (classResource != null ? classResource.getPath() : "") + "]");
                throw new PosException(errMsg.toString());
            }
        }
        return inStream;
    }
}
