/*
 * Converts between fixed-width message text and PosMessage objects, using a per-transaction-code
 * layout that is read from a database query and kept in a shared cache region. getAttributes
 * returns a PosMessageDefinition from the cache, or on a miss loads the layout rows through
 * getDBAttributes, caches the result and returns it. That definition is then passed to
 * makeMessageString to build outgoing text, or to makeMessageParsing to slice incoming text into
 * typed values. Both directions measure field widths either in bytes or in characters, depending
 * on msgParsingType. The cache manager is looked up once in the constructor, so every layout
 * lookup depends on that bean being available when the instance is built.
 */
package com.zentalin.glue.component.layout;

import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.component.PosMessageDefinitionException;
import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageAttributeDefinition;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 전문을 Parsing하거나, 전문을 직접 만드는 기능을 수행한다.
 */
public class PosDBMessageLayout implements PosMessageLayoutIF {
    /**
     * Holds only "byte" or "string" once set through setMsgParsingType, and decides whether field
     * widths count encoded bytes or characters.
     */
    private String msgParsingType;
    /**
     * Shared cache whose "_message-definition-region" region holds parsed layouts keyed by
     * transaction code, so each layout is queried from the database once per cache lifetime.
     */
    private PosCacheManager cacheManager;

    private  PosLog logger;

    /**
     * Order matters here: the logger must exist before the parsing type is logged, and
     * initCacheManager must run before any getAttributes call dereferences cacheManager.
     */
    public PosDBMessageLayout(){
        logger = PosLogFactory.getLogger(PosDBMessageLayout.class);

        setMsgParsingType(PosContext.getGlueProperty("msg.parsing.type"));
        logger.logInfo("Message Parsing Type : " + msgParsingType);

        initCacheManager();
    }

	/**
	 * Message Parsing시 Byte단위로 끊을지, 문자(String)단위로 끊을지 설정한다.
	 */
	public void setMsgParsingType(String msgParsingType){
        // Any value other than "string", in any letter case, including null or a misspelling,
        // falls back to "byte", so the field never holds an unknown mode.
        if("string".equalsIgnoreCase(msgParsingType))
            this.msgParsingType = "string";
        else
		    this.msgParsingType = "byte";
	}

	public String getMsgParsingType(){
		// Covers a null field, which the public setter never produces, by defaulting to byte
		// parsing.
		if(msgParsingType == null)
			msgParsingType = "byte";

		return msgParsingType;
	}

	/**
	 * Builds outgoing text by concatenating every field in definition order; the result's width is
	 * the sum of the field widths as produced by the PosMessageUtil formatters.
	 */
	public String makeMessageString(PosMessageDefinition attributes, PosMessage attrs){

		StringBuffer transactionMessage = new StringBuffer();

		// Attributes 전부 순회하면서 Value 순서대로 붙인다.
		for(int i = 0; i < attributes.getLength(); i ++){
			// Only types "G" (group) and "E" (element) produce output; a top-level node of any
			// other type is skipped without a log entry.
			PosMessageAttributeDefinition node = (PosMessageAttributeDefinition)attributes.getAttribute(i);

            String messageType = (String)node.getType();

            if("G".equals(messageType)){
				// For a group node the node's length is the repeat count, not a width, and the
				// member definitions come from getGroupAttrs for that position.
				ArrayList arGroup = attributes.getGroupAttrs(i);
                transactionMessage.append(makeGroupString(arGroup, node.getLength(), attrs));

            } else if("E".equals(messageType)){

                // A plain element is always formatted with index 0, meaning its single value
                // rather than an array entry.
                transactionMessage.append(createString(node, attrs, 0));
			}
		}

		return transactionMessage.toString();
	}

	/**
	 * Group Type Element의 Data를 Message에 붙인다.
	 * 순서를 Sequence에 상관없이 정의하여 값을 끄집어 온다.
	 */
	private String makeGroupString(ArrayList arGroup, int groupCount, PosMessage attrs){

		// Output is row-major: the outer loop is the repetition and the inner loop the members, so
		// members A and B with a count of 2 produce A0 B0 A1 B1.
		StringBuffer messageBuf = new StringBuffer();
        PosMessageAttributeDefinition tempMsgAttrDef = null;
        String messageData = null;

        for(int i = 0; i < groupCount; i++){
			for(int j = 0; j < arGroup.size(); j++){
            	tempMsgAttrDef = (PosMessageAttributeDefinition)arGroup.get(j);
                messageBuf.append(createString(tempMsgAttrDef, attrs, i));

			}
		}

		return messageBuf.toString();
	}


    /**
     * Formats one field at array index idx by dispatching on its datatype; an unsupported
     * datatype, such as "ARRAY" from getDBAttributes, is logged and contributes an empty string.
     */
    private String createString(PosMessageAttributeDefinition tempAttrHash, PosMessage attrs, int idx){

        String id = tempAttrHash.getId();
        String messageData = "";
        String dataType =tempAttrHash.getDatatype();

        if("STRING".equals(dataType) || "VARCHAR2".equals(dataType) || "CHAR".equals(dataType)){

            // The byte and string formatters differ in how they pad or cut to the field width, so
            // this choice must match the receiver's parsing mode.
            if("byte".equals(getMsgParsingType())){

                messageData = PosMessageUtil.getByteMsgString(tempAttrHash, attrs, idx);

            } else if("string".equals(getMsgParsingType())){

                messageData = PosMessageUtil.getMsgString(tempAttrHash, attrs, idx);
            }

        } else if("NUMBER".equals(dataType)){

            messageData = PosMessageUtil.getMsgNumber(tempAttrHash, attrs, idx);

        } else if("DATE".equals(dataType)){

            messageData = PosMessageUtil.getMsgDate(tempAttrHash, attrs, idx);
        }else{

            logger.logError("Not support Message Type : Attribute ID-"+ id + " DataType-"+ tempAttrHash.getDatatype() + " Value-" + attrs.get(id) );
        }

        if(logger.isDebugEnabled())
            logger.logDebug(id + "=" + messageData);

        return messageData;
    }

	/**
	 * 메시지 Layout 정보를 Cache 또는 DB에서 가져와 MessageDefinition에 담는다.
	 */
	public PosMessageDefinition getAttributes(PosContext attrs) throws PosMessageDefinitionException {
		// The layout key is the message's TCID, so a message without a transaction code cannot be
		// resolved to a layout.
		String transactionCode = attrs.getMessage().getTCID();

		PosMessageDefinition messageDefinition = getCacheAttributes(transactionCode);

		if(messageDefinition == null){

            // getDBAttributes throws instead of returning empty, so a missing layout is reported
            // here and nothing is cached for that code.
            ArrayList layoutData = getDBAttributes(transactionCode);

            messageDefinition = new PosMessageDefinition();

            // layoutData is declared as ArrayList, so the List branch is the one taken.
            if(layoutData instanceof List){
                messageDefinition.setAttributes(layoutData);
            }else if(layoutData instanceof Map){
                ArrayList layoutAttrs = new ArrayList();
                layoutAttrs.add(0, layoutData);

                messageDefinition.setAttributes(layoutAttrs);
            }

            // Cache에 저장
            setCacheAttributes(transactionCode, messageDefinition);
        }

		return messageDefinition;
	}


    /**
     * Same cache-then-database lookup as the PosContext overload, but keyed by a transaction code
     * supplied directly by the caller.
     */
    public PosMessageDefinition getAttributes(String transactionCode) throws PosMessageDefinitionException {

		PosMessageDefinition messageDefinition = getCacheAttributes(transactionCode);

		if(messageDefinition == null){

            ArrayList layoutData = getDBAttributes(transactionCode);

            messageDefinition = new PosMessageDefinition();

            if(layoutData instanceof List){
                messageDefinition.setAttributes(layoutData);
            }else if(layoutData instanceof Map){
                ArrayList layoutAttrs = new ArrayList();
                layoutAttrs.add(0, layoutData);

                messageDefinition.setAttributes(layoutAttrs);
            }

            // Cache에 저장
            setCacheAttributes(transactionCode, messageDefinition);
        }

		return messageDefinition;
    }




    /**
	 * 캐쉬에 저장된 메시지 정의를 가져온다.
	 *
	 * @param transactionCode TC
	 * @return 메시지 정의 (없으면 null)
	 */
	private PosMessageDefinition getCacheAttributes(String transactionCode){
	    // A miss is expected for the first request per code and simply returns null for the caller
	    // to fill.
	    PosMessageDefinition messageAttributes = (PosMessageDefinition) cacheManager.getCacheObject(transactionCode, "_message-definition-region");

	    if(messageAttributes == null)
			logger.logInfo("CacheRegion is not loading MessageDefinition");

	    return messageAttributes;
	}

	/**
	 * 결과를 전문별 Parsing된 Layout을 따로 캐쉬한다.
	 */
	private void setCacheAttributes(String transactionCode, PosMessageDefinition attributes){
		// CacheRegion에 등록
		if(attributes != null){
		    // Stored under the same key and region that getCacheAttributes reads, which is what
		    // makes later lookups hit.
		    cacheManager.putCacheObject(transactionCode, attributes, "_message-definition-region");

		} else {

			logger.logWarn("It will not be able to store MessageDefinition in the CacheRegion.");
		}
	}

    private void initCacheManager(){
        // Resolved from the bean factory by the name "cacheManager"; the cast fails at
        // construction if that bean is a different type.
        cacheManager = (PosCacheManager)PosContext.getBeanFactory().getBeanObject("cacheManager");
    }

	/**
	 * Message에서 Transaction Code ID를 가져온다.
	 */
	protected String getTransactionCodeID(String messageString) {

        // Returns the leading TC_LENGTH characters; null input or a shorter string is rejected
        // with a parser exception instead of returning a partial code.
        String transactionCodeId = null;

		if(messageString == null)
			throw new PosMessageParserException("TC is null");

		if(messageString.length() < TC_LENGTH)
			throw new PosMessageParserException("TC is a abnormal. TC [" + messageString + "]");

		transactionCodeId = messageString.substring(0, TC_LENGTH);

		return transactionCodeId;
	}

    /**
     * Keeps null as null rather than turning it into the text "null", so absent database columns
     * stay absent in the layout map.
     */
    public String changeToString(Object o){

        if(o != null)
            return o.toString();
        else
            return null;

    }
	/**
	 * DB에서 조회한 Layout 항목을 Map으로 생성후 ArrayList에 담아 반환
	 * @param attributesNode Layout ID
	 * @return ArrayList
	 */
	private ArrayList getDBAttributes(String attributesNode) throws PosMessageDefinitionException {
        // Each row becomes a map with the keys seq, type, id, name, datatype, length and
        // precision, in query order, which is the field order used for building and parsing.
        ArrayList attrsArray = new ArrayList();

        try {

            PosRow dataRow = null;
            PosRowSet rs = getLayoutAttrsInfo(attributesNode);

            while (rs.hasNext()){

                dataRow = rs.next();
                Map attrInfo = new HashMap();

                attrInfo.put("seq", changeToString(dataRow.getAttribute("MDL_DEFINE_DT_NM_SEQ")));
                attrInfo.put("type", dataRow.getAttribute("MDL_DEFINE_DT_NM_GROUP_TP"));
                attrInfo.put("id", dataRow.getAttribute("STANDARD_ENGLISH_ID"));
                attrInfo.put("name", dataRow.getAttribute("STANDARD_KOREAN_NAME"));

                // A null data-type column raises a NullPointerException, which the catch below
                // wraps as a layout loading error.
                BigDecimal dataType = (BigDecimal)dataRow.getAttribute("MDL_DEFINE_DT_NM_DATA_TP");
                String typeName = "STRING";

                // Codes map as 1 to STRING, 2 to NUMBER, 3 and 4 to DATE and 6 to ARRAY; any other
                // code keeps the STRING default.
                if(dataType.intValue() == 1)
                    typeName = "STRING";
                else if(dataType.intValue() == 2)
                    typeName = "NUMBER";
                else if(dataType.intValue() == 3)
                    typeName = "DATE";
                else if(dataType.intValue() == 4)
                    typeName = "DATE";
                else if(dataType.intValue() == 6)
                    typeName = "ARRAY";

                attrInfo.put("datatype", typeName);
                attrInfo.put("length", changeToString(dataRow.getAttribute("MDL_DEFINE_DT_NM_LEN")));
                attrInfo.put("precision", changeToString(dataRow.getAttribute("MDL_DEFINE_DT_NM_V_DECI_PREC")));

                attrsArray.add(attrInfo);
            }

        } catch(Exception e) {

            // Every failure while querying or reading rows, including cast errors, is reported as
            // one definition exception with the cause attached.
            throw new PosMessageDefinitionException("Message Layout loading error!!", e);
        }

		// This check sits outside the try, so an empty layout raises its own "not exist" message
		// rather than the generic loading error.
		if(attrsArray.size() == 0) {

			throw new PosMessageDefinitionException("The Layout [" + attributesNode + "] is not exist!!");

		}

		return attrsArray;
    }


    /**
	 * 메시지 Layout 항목을 DB에서 가져오는 기능 수행
	 *
	 * @param attributesName Layout ID
	 * @return PosRowSet 조회 결과
	 */
    public PosRowSet getLayoutAttrsInfo(String attributesName){

        // The DAO is fetched from the bean factory on each call, and the layout ID binds to the
        // first where-clause parameter of the named query "get_msg_layout_query".
        PosGenericDao master = (PosGenericDao)PosContext.getBeanFactory().getBeanObject("masterdao");
        PosParameter param = new PosParameter();
        param.setWhereClauseParameter(0, attributesName);
        PosRowSet rs = master.find("get_msg_layout_query", param);

        return rs;
    }


	/**
	 * 외부에서 String형태로 들어온 전문을 Parsing하여 PosMessage형태로 변환한다.
	 */
	public PosMessage makeMessageParsing(PosMessageDefinition msgAttribute, PosMessage rawMessage) throws PosMessageParserException {

		// Parsed values are written back into rawMessage itself, which is also the object
		// returned.
		PosMessage parsedMessage = null;

		try{
            parsedMessage = rawMessage;

			String messageString = rawMessage.getTC();
			// lengthSum is the running end offset and startIndex the previous end, so fields are
			// read back to back with no gaps.
			int lengthSum = 0;
			int startIndex = 0;

			PosMessageAttributeDefinition MsgDef = null;

			// 전문 정보 (Node, Hash) 정보를 통해 전문분석 시작
			for(int i = 0; i < msgAttribute.getLength(); i ++){
				MsgDef = msgAttribute.getAttribute(i);

                String messageType = MsgDef.getType();
                String dataTypeOfData = MsgDef.getDatatype();
                String idOfData = MsgDef.getId();
                int lengthOfData = MsgDef.getLength();
                int precisionOfData = MsgDef.getPrecision();

                if("G".equals(messageType)){

                    MsgDef = null;
                    ArrayList arGroup = msgAttribute.getGroupAttrs(i);

                    PosMessageAttributeDefinition tempAttrDefinition = null;

                    for(int j = 0; j < lengthOfData; j++){

                        for(int k = 0; k < arGroup.size(); k++){

                            tempAttrDefinition = (PosMessageAttributeDefinition)arGroup.get(k);
                            String groupDataType = tempAttrDefinition.getDatatype();
                            String groupId = tempAttrDefinition.getId();
                            int groupLength = tempAttrDefinition.getLength();
                            int groupPrecision = tempAttrDefinition.getPrecision();
                            String groupType = tempAttrDefinition.getType();

                            // Example: with a repeat count of 2, members A of width 3 and B of
                            // width 2, and a start offset of 5, the slices are A0 [5,8), B0
                            // [8,10), A1 [10,13) and B1 [13,15).
                            lengthSum += groupLength;

                            if("byte".equals(getMsgParsingType()))
                                cutParseByteData(startIndex, lengthSum, groupType, messageString, groupId, groupDataType, groupPrecision, parsedMessage, j);
                            else if("string".equals(getMsgParsingType()))
                                cutParseStringData(startIndex, lengthSum, groupType, messageString, groupId, groupDataType, groupPrecision, parsedMessage, j);

                            startIndex = lengthSum;
                        }
                    }

                    // After slicing, each member's indexed values, such as A0 and A1, are
                    // collected in order into a list stored under the bare id A; the indexed keys
                    // stay in the message as well.
                    for(int j = 0; j < arGroup.size(); j++){

                        PosMessageAttributeDefinition attrHash = (PosMessageAttributeDefinition)arGroup.get(j);
                        idOfData = (String)attrHash.getId();

                        ArrayList tempArrGroup = new ArrayList();

                        for(int k = 0; k < lengthOfData; k++){
                            // Relies on setParseData having stored members of type "GE" under id
                            // plus index; a missing key adds a null entry to the list.
                            tempArrGroup.add(k, parsedMessage.get(idOfData+k));
                        }

                        // 배열의 값을 Message에 담는다.
                        parsedMessage.setObject(idOfData, tempArrGroup);
                    }

                }else if("E".equals(messageType)){

                    lengthSum += lengthOfData;

                    if("byte".equals(getMsgParsingType()))
                        cutParseByteData(startIndex, lengthSum, messageType, messageString, idOfData, dataTypeOfData, precisionOfData, parsedMessage, 0);
                    else if("string".equals(getMsgParsingType()))
                        cutParseStringData(startIndex, lengthSum, messageType, messageString, idOfData, dataTypeOfData, precisionOfData, parsedMessage, 0);

                    startIndex = lengthSum;
                }
            }
		} catch(PosMessageParserException me){
			// Parser exceptions pass through unchanged so their specific messages survive; any
			// other exception is wrapped with its message text.
			throw me;
		} catch(Exception e){
			throw new PosMessageParserException("Message Parseing Error!! - " + e.getMessage(), e);
		}

		return parsedMessage;
	}

	/**
	 * 전문을 Parsing하는데 실질적으로 문자단위로 잘라내는 기능 수행
	 */
	private void cutParseStringData(int begin, int end, String type, String bodyString, String id, String dataType, int dataScale, PosMessage posMessage, int groupIdx){

        String messageBody = null;
		// Offsets count characters here, so a field whose end goes past the text length fails as a
		// short message instead of being read partially.
		if(bodyString.length() >= end)
			messageBody = bodyString.substring(begin, end);
		else
			throw new PosMessageParserException("Short Message Length : Message Attribute-"+id+", Message Atttribute Length="+end+", Message Total Length-"+bodyString.length());

		// Parsing된 데이터를 Message에 담는다.
        setParseData(type, id, dataType, PosMessageUtil.rightTrim(messageBody), dataScale, posMessage, groupIdx);
	}

	/**
	 * 전문을 Parsing하는데 실질적으로 Byte단위로 잘라내는 기능 수행
	 */
	private void cutParseByteData(int begin, int end, String type, String bodyString, String id, String dataType, int dataScale, PosMessage posMessage, int groupIdx){

        // getBytes uses the platform default charset, so in byte mode offsets count encoded bytes
        // and a multi-byte character takes up several positions of a field's width.
        byte[] bHangul = bodyString.getBytes();
		int msgLen = bHangul.length;
        String bMessage = null;

		if(msgLen >= end)
			bMessage = PosMessageUtil.substringByte(bHangul, begin, end);
		else
			throw new PosMessageParserException("Short Message Length : Message Attribute-"+id+", Message Atttribute Length="+end+", Message Total Length-"+msgLen);

		// Parsing된 데이터를 Message에 담는다.
        setParseData(type, id, dataType, PosMessageUtil.rightTrim(bMessage), dataScale, posMessage, groupIdx);
	}

	/**
	 * 잘게 Parsing된 데이터를 MessageAttributes에 세팅
	 *
	 * @param dataType 데이터 타입(String, Number, Date)를 정의
	 * @param data Parsing된 데이터
	 */
	private void setParseData(String type, String id, String dataType, String data, int dataScale, PosMessage posMessage, int groupIdx){
        Object idObj = null;
        String idOfData = id;

        // Only members typed "GE" get the repetition index appended to their key, for example A
        // with index 1 becomes A1.
        if(type.equals("GE"))
            idOfData += String.valueOf(groupIdx);

        // Trailing spaces were already removed by the caller, so a blank text field is stored as
        // an empty string.
        if("STRING".equals(dataType) || "VARCHAR2".equals(dataType) || "CHAR".equals(dataType)){

            posMessage.setObject(idOfData, data);

        } else if("NUMBER".equals(dataType)){

            BigDecimal number = null;

            // An empty numeric field is stored as null rather than zero.
            if((data == null) || data.equals("")) {

                idObj = null;

            } else {

                try{
                    number = new BigDecimal(data.trim());

                    // A positive scale marks an implied decimal point, for example "12345" with
                    // scale 2 becomes 123.45.
                    if(dataScale > 0)
                        number = number.movePointLeft(dataScale);

                } catch(NumberFormatException ne){

                    String NumErrorMsg = "NumberFormatException : Message Attribute-"+idOfData+
                            ", Message Data-"+data+", "+" Data Type-"+dataType;

                    logger.logError(NumErrorMsg);
                    throw new PosMessageParserException(NumErrorMsg, ne);
                }

                idObj = number;
            }

            posMessage.setObject(idOfData, idObj);

        }else if("DATE".equals(dataType)){

			try{
                // A datatype other than STRING, VARCHAR2, CHAR, NUMBER or DATE matches no branch,
                // so nothing is stored for that field.
                posMessage.setObject(idOfData, PosMessageUtil.convertStringToDate(data));

			} catch(Exception e){
                String DateErrorMsg = "DateFormatException : Message Attribute-"+idOfData+
                        ", Message Data-"+data+", "+" Data Type-"+dataType;

                logger.logError(DateErrorMsg);
				throw new PosMessageParserException(DateErrorMsg, e);
			}
		}
	}
}
