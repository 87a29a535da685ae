package com.zentalin.glue.biz.activity;

/**
 * @desc    getProperty()반환값에 사용되는 상수정의
 *
 */

/*
 * <Activity 이름 : "DetailActivity">
 * <property name = "dao"				value = "main" 			/>
	<property name = "sqlkey"			value = "sample.detail"	 	/>
	<property name = "param-count"		value = "1"					/>
	<property name = "param0"			value = "id"				/>
	<property name = "resultkey"		value = "selectDetailRS"	/>
	<property name = "message-key"		value = "select.success"	/>
 */

public interface PosServiceParamIF {
	public static final String SQLKEY				= "sqlkey"; //sample.detail (SQL Key값)
	public static final String DAO					= "dao";//main
	public static final String PARAM_COUNT 			= "param-count";//Dao 에서 사용될 param갯수
	/**
	 * Prefix for indexed property names: "param0", "param1", up to param-count minus one.
	 */
	public static final String PARAM				= "param";//param 0
	public static final String RESULT_KEY 			= "resultkey";//selectDetailRS
	/**
	 * Context key for the current page when no "cur-page-name" property is given.
	 */
	public static final String CURRENT_PAGE 		= "curPage";
	public static final String PAGE_SIZE 			= "pageSize";
	public static final String CHK_NAME 			= "chkname";//값 체크용 컬럼명
	/**
	 * Activity property read for the page size. Note the lower case, unlike PAGE_SIZE.
	 */
	public static final String PAGE_SIZE_PRAM		= "pagesize";
	public static final String CUR_PAGE_NAME 		= "cur-page-name";
	public static final String LIST_KEY				= "list-key";//Dao 에서 사용될 List값의 param키
	public static final String FILE_UPLOAD_PATH		= "file-upload-path";//경로
	public static final String IS_REAL_PATH			= "is-real-path";
	/**
	 * Context key whose mere presence lets the requested page number be used.
	 */
	public static final String IS_PAGE_EVENT		= "pageEvent";
	public static final String IS_AUDIT				= "isAudit";
	public static final String LAYOUT				= "layout";
	public static final String MESSAGE_KEY			= "message-key";//메세지 키
}
