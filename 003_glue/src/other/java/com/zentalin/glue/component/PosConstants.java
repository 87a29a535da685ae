/*
 * Shared constants for the glue components, which implement this interface to use them
 * unqualified. The int codes 1 to 7 select a component in PosComponentFactory.getComponent; any
 * other value makes it log an error and return null. The String values are context keys, glue
 * property keys, layout attribute names, data type names and file-naming pieces. Changing a value
 * changes every reader of that key at once.
 */
package com.zentalin.glue.component;

/**
 * Posdata Glue Component Interface Definition
 * 
 */
public interface PosConstants {
	
	
	
	
	/** First 전문 생성 */
	public static final int CREATE_MESSAGE = 1;
	/** Second 전문 파싱  */
	public static final int PARSE_MESSAGE = 2;
	/** 전문 송신 */
	public static final int SEND_MESSAGE = 3;
	
	/** 화일 전문 생성 */
	public static final int CREATE_FILE_MESSAGE = 4;
	/** 화일 전문 파싱 */
	public static final int PARSE_FILE_MESSAGE = 5;
	/** 화일 전문 송신 */
	public static final int SEND_FILE_MESSAGE = 6;
	/** 스케쥴서 실행 */
	public static final int EXECUTE_JOBSCHEDULER = 7;	
	
	
	public static final String EMPTY_STRING = "";
	
	
	/**
	 * Each FORMAT value equals the digit count of the pattern in its name, e.g. YYYYMMDDHHMMSS is
	 * 4+2+2+2+2+2 = 14 and YYYYMM is 4+2 = 6.
	 */
	public static final int FORMAT_YYYYMMDDHHMMSS = 14;
	
	public static final int FORMAT_YYYYMMDDHHMM = 12;
	
	public static final int FORMAT_YYYYMMDDHH = 10;
	
	public static final int FORMAT_YYYYMMDD = 8;
	
	public static final int FORMAT_YYYYMM = 6;
	
	public static final int FORMAT_YYYY = 4;
	
	/** Carriage Return */
	public static final String CR = "\r";
	
	/** Line Feed */
	public static final String LF = "\n";
	
	/** 화일 확장자 txt */
	public static final String TXT = ".txt";
	
	public static final String Group = "G";
	
	public static final String GroupElement = "GE";
	
	public static final String Element = "E";
	
	public static final String TYPE = "type";
	
	public static final String SEQ = "seq";
	
	public static final String ID = "id";
	
	public static final String NAME = "name";
	
	public static final String DATATYPE = "datatype";
	
	public static final String LENGTH = "length";
	
	public static final String PRECISION = "precision";
	
	public static final String MSGS = "msgs";
	
	public static final String MSG = "msg";
	
	public static final String ATTRIBUTE = "attribute";
	
	public static final String STRING = "STRING";
	
	public static final String VARCHAR2 = "VARCHAR2";
	
	public static final String CHAR = "CHAR";
	
	public static final String NUMBER = "NUMBER";
	
	public static final String DATE = "DATE";
	
	public static final String FILE_MESSAGE_DIR = "FileMsg";
	
	public static final String CHAIN_CODE = "chainCode";
	
	/**
	 * PosComponentImpl.getMessageLayoutImpl reads this context key as the layout bean id.
	 */
	public static final String MSG_LAYOUT = "layout";
	
	public static final String MSG_FILE_NAME = "-msg.xml";
	
	public static final String MSG_TYPE_BYTE = "byte";
	
	public static final String MSG_TYPE_STRING = "string";
	
	public static final String LAYOUT_BEAN_ID = "layout_bean_id";
	
	/**
	 * Bean id used when the context has no MSG_LAYOUT entry, so both keys resolve to the same bean
	 * name.
	 */
	public static final String DEFAULT_LAYOUT = "layout";
	
	/**
	 * Glue property key whose value is passed to layout.setMsgParsingType before any message is
	 * built or parsed.
	 */
	public static final String MESSAGE_PARSING_TYPE = "msg.parsing.type";
	
	/**
	 * Context key for the job bean name that PosJobScheduler.fireJob requires.
	 */
	public static final String JOB_DETAIL_BEAN_NAME = "_job_detail_bean_name_";
	
	public static final String JOB_MAP = "_job_map_";


}
