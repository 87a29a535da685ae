/*
 * Shared constants that the message components take in by implementing this interface. They cover
 * processing codes, date-format lengths, XML tag and section names, data-type names, and the keys
 * used to read layout, job and parsing-type settings from the context or the glue properties.
 */
package com.zentalin.glue.component;

/**
 *  message component 공통 상수 
 *
 */
public interface PosConstants {

    // Message 처리 Constant
    public static final int CREATE_MESSAGE  = 1;
    /**
     * Distinct integer codes for the three message operations and their file variants.
     */
    public static final int PARSE_MESSAGE   = 2;
    public static final int SEND_MESSAGE    = 3;
	public static final int CREATE_FILE_MESSAGE  = 4;
	public static final int PARSE_FILE_MESSAGE   = 5;
	public static final int SEND_FILE_MESSAGE    = 6; 
	
	// scheduler
	public static final int EXECUTE_JOBSCHEDULER  = 7;    
	
	// Java 공통 구문 
    public static final String EMPTY_STRING = "";
    
	// 날짜 Format
    public static final int FORMAT_YYYYMMDDHHMMSS = 14;    
    /**
     * Each format value is the character count of its pattern; for example, YYYYMMDDHHMM has 12
     * characters.
     */
    public static final int FORMAT_YYYYMMDDHHMM = 12;    
    public static final int FORMAT_YYYYMMDDHH = 10;    
    public static final int FORMAT_YYYYMMDD = 8;
    public static final int FORMAT_YYYYMM = 6;    
    public static final int FORMAT_YYYY = 4;    
    
    // 특수문자
    public static final String CR = "\r";    
    public static final String LF = "\n";
    public static final String TXT = ".txt";
    
	// section 구문상수 
    public static final String Group = "G";
    /**
     * Section type codes for a group, a group element and an element.
     */
    public static final String GroupElement = "GE";
    public static final String Element = "E";
    // section 구문상수 ENd

    //    tag 구문상수     시작
    public static final String TYPE = "type"; // 유형
    public static final String SEQ = "seq"; // 순서
    public static final String ID = "id"; // 아이디
    public static final String NAME = "name"; // 이름
    public static final String DATATYPE = "datatype"; // 데이터타입
    public static final String LENGTH = "length"; // 길이
    public static final String PRECISION = "precision"; // 정밀도
    public static final String MSGS = "msgs";
    public static final String MSG = "msg";
    public static final String ATTRIBUTE = "attribute";
    public static final String STRING = "STRING";
    public static final String VARCHAR2 = "VARCHAR2";
    public static final String CHAR = "CHAR";
    public static final String NUMBER = "NUMBER";
    public static final String DATE = "DATE";
    public static final String FILE_MESSAGE_DIR = "FileMsg";
    public static final String MSG_FILE_NAME    = "-msg.xml";
    /**
     * Expected values of the MESSAGE_PARSING_TYPE property, which the components pass to the
     * layout through setMsgParsingType.
     */
    public static final String MSG_TYPE_BYTE    = "byte";
    public static final String MSG_TYPE_STRING  = "string";

    //  tag 구문상수 끝
    
    public static final String LAYOUT_BEAN_ID	= "layout_bean_id";
	/**
	 * Context key whose value PosJobScheduler.fireJob passes to the scheduler; when it is absent,
	 * doProcess may run a class and method instead.
	 */
	public static final String JOB_DETAIL_BEAN_NAME	= "_job_detail_bean_name_";
	
	// Job property mapped key
	public static final String JOB_MAP	= "_job_map_";
	
	// default layout bean id
	public static final String MSG_LAYOUT = "layout";
	/**
	 * MSG_LAYOUT is the context key and DEFAULT_LAYOUT the fallback bean id in
	 * PosComponentImpl.getLayout, and both have the value "layout".
	 */
	public static final String DEFAULT_LAYOUT = "layout";
	
    // context property key
    public static final String CHAIN_CODE = "chainCode";
    
	// parsing type definition key
	public static final String MESSAGE_PARSING_TYPE = "msg.parsing.type"; 
}
