/*
 * String names and values for the business-control layer. They cover element and attribute names
 * read from parsed service definitions, markers that steer the activity flow, context keys for
 * audit data and received messages, and property names looked up in glue.properties and system
 * settings. The interface holds only constants, so any class can reach them through the interface
 * name without implementing it.
 */
package com.zentalin.glue.biz.constants;

public interface PosBizControlConstants {
    /**
     * Holds the same text as CACHE_MANAGER further down, so either name yields the key
     * "cacheManager".
     */
    public final static String CACHE_MANAGER_KEY = "cacheManager";

    /**
     * CLASS, NAME, VALUE, TRANSITION and PROPERTY are the map keys PosActivityHandler reads from
     * an activity element. ID and COMMIT are the keys PosBizController reads from each
     * transaction-manager entry.
     */
    public final static String CLASS = "class";
    public final static String SERVICE = "service";
    public final static String QUERY = "query";
    public final static String TRANSACTION_MANAGER =
        "transaction-manager";
    public final static String ACTIVITY = "activity";
    public final static String NAME = "name";
    public final static String VALUE = "value";
    public final static String TRANSITION = "transition";
    public final static String PROPERTY = "property";
    public final static String INITIAL = "initial";
    /**
     * PosActivityHandler leaves SUCCESS and FAILURE out of its event list. FAILURE also names the
     * transition taken when an activity throws, and handleEvent returns SUCCESS when no event is
     * raised.
     */
    public final static String SUCCESS = "success";
    public final static String FAILURE = "failure";
    /**
     * When a handler returns END as the next step, the controller stops walking activities and
     * runs its commit step.
     */
    public final static String END = "end";
    public final static String ID = "id";
    public final static String SERVICE_NAME = "ServiceName";
    /**
     * When an activity returns ROUTER, its handler picks the event by inspecting the context
     * instead of using the returned name.
     */
    public final static String ROUTER = "router";
    public final static String COMMIT = "commit";
    /**
     * The controller compares these case-insensitively against a transaction entry's commit
     * attribute: TRUE commits, FALSE rolls back, and anything else is a definition error.
     */
    public final static String TRUE = "true";
    public final static String FALSE = "false";
    /**
     * These are the audit object types chosen by applyAuditAttributes: WEB when a session user
     * exists, TC for received messages and edge events, and DEFAULT otherwise.
     */
    public final static String WEB_OBJECT_TYPE = "A";
    public final static String TC_OBJECT_TYPE = "B";
    public final static String DEFAULT_OBJECT_TYPE =  "C";
    /**
     * Audit object id used when no user, message or edge event supplies one. The text is stored
     * exactly as written here.
     */
    public final static String DEFAULT_USER_ID = "unkown";
    /**
     * Context key whose value becomes the audit object id for edge-server events.
     */
    public final static String EDGE_SERVICE_NAME = "TRANSACTION_CODE";
    public static final String USER_MESSAGE_CACHE_REGION = "region-user-message";
    public static final String CONTROL_REGION = "controller-region";
    /**
     * Context key under which doFileTCAction stores the current input line. RECEIVE_TC_SEQUENCE is
     * derived from it and reads "ReceiveTCSequence".
     */
    public static final String RECEIVE_TC = "ReceiveTC";
    public static final String RECEIVE_TC_SEQUENCE = RECEIVE_TC + "Sequence";
    public static final String HTTP_SERVLET_RESPONSE_CODE = "HttpServletResponseCode";

    /**
     * Context keys that the default audit path fills with object type, object id, program id and a
     * java.sql.Timestamp.
     */
    public static final String AUDIT_OBJECT_TYPE = "ObjectType";
    public static final String AUDIT_OBJECT_ID = "ObjectId";
    public static final String AUDIT_PROGRAM_ID = "ProgramId";
    public static final String AUDIT_TIMESTAMP = "Timestamp";
    /**
     * Session attribute looked up for the logged-in user; applyAuditAttributes casts it to
     * PosUserIF.
     */
    public static final String SESSION_USER_INFO = "Security_User_Info";

    public static final String GLUE_CONFIG_FILE = "glue.properties";
    public static final String GLUE_CUSTOM_PROPERTY = "glue.custom.property";
    public static final String GLUE_HOST_NAME = "host.name";
    public static final String GLUE_DEFAULT_MSG_LOCALE = "default.msg.locale";
    public static final String GLUE_DEFAULT_UI_LOCALE = "default.ui.locale";
    /**
     * Each of the two audit keys holds a comma-separated list, and custom audit applies only when
     * both are present.
     */
    public static final String GLUE_AUDIT_INSERT_PARAM = "audit.insert.key";
    public static final String GLUE_AUDIT_UPDATE_PARAM = "audit.update.key";

    public static final String GLUE_MESSAGE_PARSING_TYPE ="msg.parsing.type";
    public static final String GLUE_RECEIVE_MSG_FILE_NAME="receiveMsgFile.name";
    public static final String GLUE_RECEIVE_FILE_MSG_FILE_NAME="receiveFileMsgFile.name";
    public static final String GLUE_SINGLE_HOST = "singleHost";
    /**
     * Property lookups compare keys exactly, so the lower-case and capitalised variants in this
     * group name separate entries.
     */
    public static final String GLUE_SEND_MSG_FILE_NAME="sendMsgFile.name";
    public static final String GLUE_SENDMSG_FILE_NAME="SendMsgFile.name";
    public static final String GLUE_SEND_FILE_MSG_FILE_NAME="sendFileMsgFile.name";
    public static final String GLUE_SENDFILEMSG_FILE_NAME="SendFileMsgFile.name";
    public static final String GLUE_CHAIN_CODE="chainCode";
    public static final String GLUE_EAI_SEND_CONFIG="EaiSendConfig";
    public static final String GLUE_EAI_SEND_TYPE = "EaiSender.Type";
    public static final String GLUE_MES_HOST_ENV = "mes.host.env";
    public static final String GLUE_PLANT_FLAG= "com.zentalin.glue.security.plantFlag";
    public static final String GLUE_DEFAULT_FIlE_DIR="DefaultFileDir";
    public static final String GLUE_MAXUPLOADSIZE="MaxUploadSize";

    /**
     * SYSTEM_CONFIG_PATH and CONFIG_PATH below share one value, as do GLUE_MESSAGE_PARSING_TYPE
     * and MESSAGE_PARSING_TYPE, so either name reads the same setting.
     */
    public static final String SYSTEM_CONFIG_PATH = "CONFIG_PATH";
    public static final String SYSTEM_FILE_BIGSIZE = "file.bigsize";
    public static final String SYSTEM_FILE_ENCODING = "file.encoding";
    public static final String SYSTEM_OS_NAME = "os.name";

    public static final String SYSTEM_SCHEDULER_SERVER_PORT = "glue.scheduler.server.port";
    public static final String SYSTEM_SCHEDULER_SERVER_ADDRESS = "glue.scheduler.server.address";
    public static final String SYSTEM_SCHEDULER_SERVER_TARGETURL = "glue.scheduler.server.targeturl";
    public static final String SYSTEM_SCHEDULER_SERVER_URLDECODER_CHARSET = "glue.scheduler.server.urldecoder.charset";

    public static final String SYSTEM_SCHEDULER_LAUNCHER = "glue.scheduler.launcher";


    public static final String OBJECT = "object";
    public static final String CONNECTIONS = "connections";
    public static final String PROVIDER = "provider";
    public static final String DATASOURCE = "datasource";
    public static final String JDBCURL = "jdbcurl";
    public static final String ISWAS = "ISWAS";
    public static final String FILE = "file";
    public static final String BEANFACTORY = "beanFactory";
    
    
    
    public static final String TRANSACTION = "transaction";
    public static final String SESSION_USER_ID = "user";
    public static final String NEW_TRANSACTION = "new-transaction";
    public static final String QUERYMAP = "queryMap";
    public static final String PARAM = "param";
    public static final String CACHE_MANAGER = "cacheManager";
    public static final String SERVICE_DIR = "service";
    public static final String CONFIG_PATH = "CONFIG_PATH";
    public static final String MESSAGE_PARSING_TYPE = "msg.parsing.type";
}
