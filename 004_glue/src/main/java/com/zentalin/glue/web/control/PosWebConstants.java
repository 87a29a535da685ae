/*
 * String keys and values shared by the web layer: names of request and session attributes, request
 * parameters and glue properties, a forward-path marker, a content-type prefix and two charset
 * names.
 */
package com.zentalin.glue.web.control;

public interface PosWebConstants {
	public static final String FORWARDNAME="forwardname";
	/**
	 * Marks a forward path whose real target is read from a request parameter.
	 */
	public static final String FORWARDPATH_VAR="$";
	public static final String CONTEXT="PosContext";
	public static final String SESSION_USER_DATA="SessionUserData";
	public static final String MULTIPART_FORM ="multipart/form-data";
  public static final String CONTEXT_ROOT_PATH ="/";
  public static final String USER_UI_LOCALE = "UserUILocale";
  public static final String RESOURCE_FILE_NAME = "ResourceFileName";
  public static final String PAGE_LOCALE = "PageLocale";
  public static final String MULTIPART_SECURITY = "multipartrequestBySecurity";
  public static final String MAXUPLOADSIZE="MaxUploadSize";
  public static final String DEFAULT_FIlE_DIR="DefaultFileDir";
  public static final String CHARTERSET_EUC_KR = "EUC-KR";
  public static final String CHARTERSET_UTF_8 = "UTF-8";
}
