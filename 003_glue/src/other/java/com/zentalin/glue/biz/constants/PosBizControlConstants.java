/*
 * Shared string keys for the service-controller layer. They cover element and attribute names read
 * from service definitions, context keys such as the service name, and outcome names that drive
 * transitions. They also hold glue configuration keys and the one-letter caller types stored in
 * audit data.
 */
package com.zentalin.glue.biz.constants;

/**
 * @desc	Service Controller 정의시 사용되는 Constants
 *
 */
public interface PosBizControlConstants {

	public static final String SERVICE                 = "service";
	public static final String NAME				       = "name";
	public static final String ACTIVITY				   = "activity";
	public static final String CLASS				   = "class";
	public static final String OBJECT				   = "object";
	public static final String VALUE				   = "value";
	public static final String TRANSITION			   = "transition";
	public static final String PROPERTY				   = "property";
	/**
	 * The reserved next-activity name that stops the controller's activity loop and leads to
	 * commit.
	 */
	public static final String END				       = "end";
	public static final String INITIAL				   = "initial";
	public static final String CONNECTIONS			   = "connections";
	public static final String PROVIDER				   = "provider";
	public static final String DATASOURCE			   = "datasource";
	public static final String JDBCURL			       = "jdbcurl";
	public static final String ISWAS			       = "ISWAS";
    public static final String QUERY                   = "query";
    public static final String FILE                    = "file";
    public static final String QUERYMAP                = "queryMap";
	public static final String ID				       = "id";
	/**
	 * Context key holding the name of the service to run; it must be set before the controller is
	 * called.
	 */
	public static final String SERVICE_NAME			   = "ServiceName";
	public static final String PARAM				   = "param";
	/**
	 * SUCCESS and FAILURE are outcome names; PosActivityHandler leaves both out of its event list
	 * and uses FAILURE as the route when an activity throws.
	 */
	public static final String SUCCESS				   = "success";
	public static final String FAILURE				   = "failure";
	/**
	 * An activity returning this makes its handler pick the outcome from whichever event key has a
	 * value in the context.
	 */
	public static final String ROUTER			       = "router";
	public static final String TRANSACTION_MANAGER     = "transaction-manager";
	public static final String COMMIT			   	   = "commit";
	public static final String BEANFACTORY	           = "beanFactory";
	public static final String GLUE_CONFIG_FILE	       = "glue.properties";
	public static final String CONTROL_REGION	       = "controller-region";
	public static final String TRANSACTION	           = "transaction";
	/**
	 * Activity property read by PosSubBizControlActivity; "true" runs the sub-service in its own
	 * transactions.
	 */
	public static final String NEW_TRANSACTION         = "new-transaction";
	public static final String CACHE_MANAGER    	   = "cacheManager";
	/**
	 * Compared, ignoring case, with a transaction manager's commit attribute.
	 */
	public static final String TRUE			           = "true";
	public static final String SERVICE_DIR			   = "service";	
	public static final String CONFIG_PATH 			   = "CONFIG_PATH";
	
	/**
	 * Audit caller types: C when no caller is found, A for a web session user, B for a received
	 * message or an edge-server event.
	 */
	public static final String DEFAULT_OBJECT_TYPE     = "C"; // Do Controller 
	public static final String WEB_OBJECT_TYPE         = "A"; // J2ee Controller(Web Object)
	public static final String TC_OBJECT_TYPE          = "B"; // TC
	
	public static final String SESSION_USER_ID		   = "user";
	/**
	 * User id stored in audit data when no caller can be identified.
	 */
	public static final String DEFAULT_USER_ID		   = "unkown";
	
	/**
	 * Context key whose value becomes the audit user id for edge-server events.
	 */
	public static final String EDGE_SERVICE_NAME	   = "TRANSACTION_CODE";
	
	public static final String USER_MESSAGE_CACHE_REGION       = "region-user-message";
    public static final String CACHE_MANAGER_KEY       = "cacheManager";
	
	public static final String MESSAGE_PARSING_TYPE    = "msg.parsing.type"; // 전문 Parsing Type
    public static final String RECEIVE_TC              = "ReceiveTC";    
    
    /**
     * Glue properties holding comma-separated column lists; setAudit builds attributes from them
     * only when both are set.
     */
    public static final String GLUE_AUDIT_INSERT_PARAM = "audit.insert.key";
    public static final String GLUE_AUDIT_UPDATE_PARAM = "audit.update.key";

}
