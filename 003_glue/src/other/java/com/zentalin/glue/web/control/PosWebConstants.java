/*
 * Keys shared by the web layer: request and session attribute names, the upload-size setting, the
 * multipart content-type prefix and the context-root path used to locate the upload folder.
 */
package com.zentalin.glue.web.control;

public interface PosWebConstants {

    static final String FORWARDNAME = "forwardname";
    static final String CONTEXT = "PosContext";
    static final String MAXUPLOADSIZE = "MaxUploadSize";
    static final String SESSION_USER_DATA = "SessionUserData";

    static final String MULTIPART_FORM = "multipart/form-data";
    static final String CONTEXT_ROOT_PATH = "/";

    static final String USER_UI_LOCALE = "UserUILocale";
    
    static final String RESOURCE_FILE_NAME = "ResourceFileName";


	static final String PAGE_LOCALE = "PageLocale";
	
	/**
	 * Request attribute checked for an already-parsed PosMultipartRequest before the body is
	 * parsed.
	 */
	static final String MULTIPART_SECURITY = "multipartrequestBySecurity";
	
}
