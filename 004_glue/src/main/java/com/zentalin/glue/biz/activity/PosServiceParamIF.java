/*
 * Names the configuration properties that activities read with getProperty, plus a few context
 * keys they share. The named query activities use sqlkey, dao, param-bindings and resultkey. The
 * update loop uses chkname and list-key, message parsing uses layout and id-length, and the
 * reusable component activity uses method and the job entries.
 */
package com.zentalin.glue.biz.activity;

public interface PosServiceParamIF {

    /**
     * Key of the query definition the DAO runs. The named activities also build default result
     * keys from it.
     */
    public static final String SQLKEY                   = "sqlkey";
    public static final String TABLE_ID                 = "tablename";
    public static final String PROCEDURE_ID             = "procedurename";
    public static final String PACKAGE_ID               = "packagename";
    public static final String DAO                      = "dao";
    public static final String PARAM_COUNT              = "param-count";
    /**
     * Format is param=key pairs separated by "|", where each key is the context or row-map entry
     * read for that parameter.
     */
    public static final String PARAM_BINDINGS           = "param-bindings";
    public static final String PARAM_COLUMNS            = "param-columns";
    public static final String PARAM_COLUMN_TYPE        = "param-column-type";
    public static final String DML_TYPE                 = "dml-type";
    public static final String PARAM                    = "param";
    /**
     * Context key for an activity's result. When it is absent, the named activities build one from
     * the sqlkey.
     */
    public static final String RESULT_KEY               = "resultkey";
    /**
     * Holds the name of the property whose value is the context key for the page size.
     * PAGE_SIZE_PRAM is the property carrying a fixed size.
     */
    public static final String PAGE_SIZE                = "page-size-name";
    /**
     * Property naming the context entry that holds a String[] of row indexes for repeated updates.
     */
    public static final String CHK_NAME                 = "chkname";
	public static final String PAGE_SIZE_PRAM           = "pagesize";
	/**
	 * When this property is absent, the paging activities read the current page from the context
	 * key "curPage", the same text as CURRENT_PAGE.
	 */
	public static final String CUR_PAGE_NAME            = "cur-page-name";
    /**
     * Property naming the context entry that holds a List of Map rows, one update per row. A
     * missing list throws.
     */
    public static final String LIST_KEY                 = "list-key";
    public static final String FILE_UPLOAD_PATH         = "file-upload-path";
    public static final String IS_REAL_PATH             = "is-real-path";
    public static final String IS_AUDIT                 = "isAudit";

    public static final String LAYOUT                   = "layout";

    public static final String MESSAGE_KEY              = "message-key";
    public static final String FILE_NAME_KEY            = "file-name-key";

    public static final String FORWARDNAME              = "forwardname";

    public static final String URL_PARAM_COUNT          = "url-param-count";
    public static final String URL_PARAM                = "url-param";
    public static final String URL_ADDRESS              = "url-address";
    public static final String URL_ADDRESS_NAME         = "url-address-name";

    public static final String IGNORE_ERROR             = "IGNORE_ERROR";

    public static final String IFID                     = "IFID";

    /* sender tag name */
    public static final String SEND_TYPE                = "send-type";
	public static final String JOB_EVENT_SENDER			= "sender";

    /* schedule job_name */
    public static final String JOB_NAME                 = "job-name";
    public static final String SCHEDULER_SERVER_IP      = "server-ip";
    public static final String SCHEDULER_SERVER_PORT    = "server-port";
    public static final String JOB_LOGGING_ID           = "job-log-no";

    /* transaction 방법 설정 */
    public static final String NEW_TRANSACTION          = "new-transaction";

    public static final String SERVICE_NAME             = "ServiceName";

    public static final String CTX_KEY_LIST             = "ctx-keys";

    public static final String RESULT_KEY_LIST          = "resultKeyList";
    public static final String STATIC_RESULT_KEY_FILE   = "staticResultKeyFile";
    public static final String CURRENT_PAGE             = "curPage";

    /**
     * Context key holding the raw TC when the context has no message yet.
     */
    public static final String RECEIVE_TC               = "ReceiveTC";
    /**
     * Number of leading TC characters taken as the TCID; the parser uses 8 when this is unset.
     */
    public static final String TCID_LENGTH              = "id-length";

    /**
     * Selects the reusable component. The value must be one of the method names the reuse activity
     * maps to a component type, otherwise it throws PosException.
     */
    public static final String METHOD                        = "method";

    public static final String IS_PAGE_EVENT                 = "pageEvent";

    public static final String TC_RESULT                     = "TC_RESULT";

    /* reuse service method */
    public static final String JOB_METHOD_NAME               = "jobMethodName";
    /**
     * The reuse activity copies this and jobMethodName into the context as one-element String[]
     * values under "JobClassName" and "JobMethodName". For executeJobScheduler it stores the
     * job-name property under "_job_detail_bean_name_".
     */
    public static final String JOB_CLASS_NAME                = "jobClassName";
    /**
     * Copied into the context under the same key text, without wrapping.
     */
    public static final String MSG_OBJ_KEY                   = "msgObjKey";
}
