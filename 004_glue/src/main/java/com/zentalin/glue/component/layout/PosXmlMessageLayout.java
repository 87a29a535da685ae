package com.zentalin.glue.component.layout;

import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.component.PosMessageDefinitionException;
import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageAttributeDefinition;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.util.xml.PosXMLUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * <pre>
 * Program ID   : PosXmlMessageLayout.java     
 *     
 * Description  : 메시지 정의 클래스    
 * 
 *     Layout XML 파일을 읽어 Mapping 클래스에 설정한다.
 *     ※ String, ByteArray 메시지 모두 지원
 * </pre>
 */
public class PosXmlMessageLayout implements PosMessageLayoutIF {
    private PosCacheManager cacheManager;

    // get log instance
    private PosLog log = PosLogFactory.getLogger(this.getClass());

    // 메시지 전문 타입 String 또는 byte(default)
    private String msgParsingType;


    public PosXmlMessageLayout() {
        // The property is read once per instance; changing it later needs setMsgParsingType.
        setMsgParsingType(PosContext.getGlueProperty("msg.parsing.type"));
        log.logInfo("Message Parsing Type : " + msgParsingType);
        // The cache manager must be in place before getAttributes, which uses it on every call.
        initCacheManager();
    }

    public void setMsgParsingType(String msgParsingType) {
        // Any value other than "string" (any case), including null or a missing property, selects
        // byte parsing.
        if("string".equalsIgnoreCase(msgParsingType)) {
            this.msgParsingType = "string";
        } else {
            this.msgParsingType = "byte";
        }
    }

    public String getMsgParsingType() {
        // Falls back to byte mode if the field was never set.
        if(msgParsingType==null) {
            msgParsingType = "byte";
        }
        return msgParsingType;
    }

    /**
     * PosMessage 을 메시지전문으로 변환
     * @param msgDefinition
     * @param msgMap
     * @return
     */
    public String makeMessageString(PosMessageDefinition msgDefinition, PosMessage msgMap) {
        String messageString = "";

        // Only "G" and "E" attributes produce output; any other type is left out of the message
        // string.
        for(int i=0; i < msgDefinition.getLength(); i++) {
            PosMessageAttributeDefinition attribute = msgDefinition.getAttribute(i);
            String type = attribute.getType();
            if("G".equals(type)) {// GROUP
                ArrayList groupAttrs = msgDefinition.getGroupAttrs(i);
                messageString += makeGroupString(groupAttrs, attribute.getLength(), msgMap);
            } else if("E".equals(type)) {//ELEMENT
                messageString += makeAttributeString(attribute, msgMap, 0);
            }
        }

        return messageString;
    }

    /**
     * Group String 을 만든다.
     * @param src
     * @param length
     * @param msgMap
     * @return
     */
    private String makeGroupString(ArrayList src, int length, PosMessage msgMap) {
        String result = "";
        PosMessageAttributeDefinition groupAttr = null;
        // Output is row-major to match makeMessageParsing: all fields of row 0, then all of row 1,
        // and so on for length rows.
        for(int i=0; i < length; i++) {
            for(int j=0; j < src.size(); j++) {
                groupAttr = (PosMessageAttributeDefinition)src.get(j);
                result += makeAttributeString(groupAttr, msgMap, i);
            }
        }

        return result;
    }

    /**
     * Attribute Field String 을 만든다.
     * @param attrDef
     * @param msgMap
     * @param index
     * @return
     */
    private String makeAttributeString(PosMessageAttributeDefinition attrDef, PosMessage msgMap, int index) {
        String result = "";
        String type = attrDef.getDatatype();
        if("STRING".equals(type) || "VARCHAR2".equals(type)|| "CHAR".equals(type)) {// STRING,VARCHAR2,CHAR
            // Byte mode builds fields measured in bytes, string mode in characters, matching how
            // makeMessageParsing reads them back.
            if("byte".equals(getMsgParsingType())) {
                result = PosMessageUtil.getByteMsgString(attrDef, msgMap, index);
            } else if("string".equals(getMsgParsingType())) {
                result = PosMessageUtil.getMsgString(attrDef, msgMap, index);
            }
        } else if("NUMBER".equals(type)) {// NUMBER
            result = PosMessageUtil.getMsgNumber(attrDef, msgMap, index);
        } else if("DATE".equals(type)) {// DATE
            result = PosMessageUtil.getMsgDate(attrDef, msgMap, index);
        } else {
            // An unsupported data type contributes an empty string, so the built message is
            // shorter than the layout describes.
            log.logError("Not support Message Type : Attribute ID-" + attrDef.getId() + " DataType-" + attrDef.getDatatype() + " Value-" + msgMap.get(attrDef.getId()));
        }

        if(log.isDebugEnabled()) {
            log.logDebug(attrDef.getId() + "=" +result);
        }

        return result;
    }

    /**
     * Layout 파일과 메시지 타입으로 Layout Definition 을 로딩
     */
    public PosMessageDefinition getAttributes(PosContext posContext) throws PosMessageDefinitionException {
        String tc = posContext.getMessage().getTCID();

        // 캐시에서 먼저 Layout 정보를 check
        PosMessageDefinition msgDef = (PosMessageDefinition) getCachedDefinition(tc);

        // 캐시에 없으면 Xml 에서 Layout 정보를 읽음.
        if(msgDef == null) {
            // The layout file is chosen by the message's own TC id.
            ArrayList attributes = loadAttributes(posContext);

            // 메시지 정의자를 생성 set 해 주고
            msgDef = new PosMessageDefinition();
            if(attributes instanceof List) {
                msgDef.setAttributes(attributes);
            } else if (attributes instanceof Map) {
                ArrayList tmp = new ArrayList();
                tmp.add(0, attributes);
                msgDef.setAttributes(tmp);
            }

            // 캐쉬에 Layout 정보를 저장
            cacheDefinition(tc, msgDef);
        }

        return msgDef;
    }

    /**
     * TC 로 Layout Definition 을 로딩
     */
    public PosMessageDefinition getAttributes(String tc) throws PosMessageDefinitionException {
        // 캐시에서 먼저 Layout 정보를 check
        PosMessageDefinition msgDef = (PosMessageDefinition) getCachedDefinition(tc);

        // 캐시에 없으면 Xml 에서 Layout 정보를 읽음.
        if(msgDef == null) {
            ArrayList attributes = loadAttributesByTcId(tc);

            // 메시지 정의자를 생성 set 해 주고
            msgDef = new PosMessageDefinition();
            if(attributes instanceof List) {
                msgDef.setAttributes(attributes);
            } else if (attributes instanceof Map) {
                ArrayList tmp = new ArrayList();
                tmp.add(0, attributes);
                msgDef.setAttributes(tmp);
            }

            // 캐쉬에 Layout 정보를 저장
            cacheDefinition(tc, msgDef);
        }

        return msgDef;
    }

    /**
     * 캐쉬에서 Layout 정보를 읽어옴.
     * @param tcid
     * @return
     */
    private PosMessageDefinition getCachedDefinition(String tcid) {
        // Definitions live in the "_message-definition-region" cache region under the TC id.
        PosMessageDefinition msgDef = (PosMessageDefinition) cacheManager.getCacheObject(tcid, "_message-definition-region");
        if(msgDef == null) {
            log.logInfo("CacheRegion is not loading MessageDefinition");
        }
        return msgDef;
    }

    /**
     * 캐쉬에 Layout 정보를 저장
     * @param tcid
     * @param msgDef
     */
    private void cacheDefinition(String tcid, PosMessageDefinition msgDef) {
        if(msgDef != null) {
            cacheManager.putCacheObject(tcid, msgDef, "_message-definition-region");
        } else {
            log.logWarn("It will not be able to store MessageDefinition in the CacheRegion.");
        }
    }

    private void initCacheManager() {
        cacheManager = (PosCacheManager) (PosContext.getBeanFactory()).getBeanObject("cacheManager");
    }

    /**
     * TC에서 TC Prefix 를 read.
     * @param tc
     * @return
     */
    protected String getTcPrefix(String tc) {
        // A null TC or one shorter than 8 characters is rejected rather than returning a partial
        // prefix.
        if(tc == null){
            throw new PosMessageParserException("TC is null");
        }

        if(tc.length() < TC_LENGTH) {
            throw new PosMessageParserException("TC is a abnormal. TC [" + tc + "]");
        }

        // The prefix is always exactly the first 8 characters, e.g. "ABCD1234XY" gives "ABCD1234".
        return tc.substring(0, TC_LENGTH);
    }

    /**
     * 컨텍스트의 TCID 에 해당하는 Layout XML 에서 Attribute 목록을 로딩
     */
    @SuppressWarnings("unchecked")
    private ArrayList loadAttributes(PosContext posContext) throws PosMessageDefinitionException{
        String tcid = posContext.getMessage().getTCID();

        //Layout 파일명을 생성한다.
        String layoutFileName =  tcid + "-msg.xml";
        // Resolved on the classpath as layout/<tcid>-msg.xml.
        String dsLayoutPath = "layout/" + layoutFileName;

        //Layout 파일 로드
        Map msgs = null;
        try {
            PosXMLUtil util = new PosXMLUtil();
            msgs = util.loadXMLFromClasspath(dsLayoutPath);
        } catch (Exception e) {
            // Any load or parse failure is reported with the path that was tried.
            throw new PosMessageDefinitionException("Message Layout loading error!! : " + dsLayoutPath, e);
        }

        // Attribute 목록을 반환 한다.
        ArrayList msgDef = null;
        Object objMsg = PosMessageUtil.getSource(msgs,"msgs");
        objMsg = PosMessageUtil.getSource((Map)objMsg,"msg");
        Map msg = null;
        // A file may hold several msg entries; the loop stops at the first whose id equals the TC
        // id.
        if(PosMessageUtil.isList(objMsg)) {//메시지설정이 여러개일 경우
            for(int i=0; i < ((List)objMsg).size(); i++) {
                msg = (Map)PosMessageUtil.getSource(objMsg,String.valueOf(i));

                String id = (String)PosMessageUtil.getSource(msg, "id");
                if(tcid.equals(id)) {//전문 아이디가 tcid 와 일치
                    break;
                }
                msg = null;
            }
            if(msg == null) {
                throw new PosMessageDefinitionException("Message Layout not found for TC : " + tcid);
            }
        } else {// msg설정이 1개
            msg = (Map)objMsg;
        }

        // The attribute list of the chosen msg entry becomes the layout definition; a msg with a
        // single attribute element comes back from the parser as one Map.
        Object attrs = PosMessageUtil.getSource(msg,"attribute");
        if(attrs instanceof Map) { msgDef = new ArrayList(); msgDef.add(attrs); } else msgDef = (ArrayList)attrs;

        return msgDef;
    }

    /**
     * TC 에 해당하는 Layout XML 에서 Attribute 목록을 로딩
     */
    @SuppressWarnings("unchecked")
    private ArrayList loadAttributesByTcId(String tc) throws PosMessageDefinitionException{
        String tcid = tc;

        //Layout 파일명을 생성한다.
        String layoutFileName =  tc + "-msg.xml";
        // Same lookup as loadAttributes, keyed by a TC string instead of the context's message.
        String dsLayoutPath = "layout/" + layoutFileName;

        //Layout 파일 로드
        Map msgs = null;
        try {
            PosXMLUtil util = new PosXMLUtil();
            msgs = util.loadXMLFromClasspath(dsLayoutPath);
        } catch (Exception e) {
            throw new PosMessageDefinitionException("Message Layout loading error!! : " + dsLayoutPath, e);
        }

        // Attribute 목록을 반환 한다.
        ArrayList msgDef = null;
        Object objMsg = PosMessageUtil.getSource(msgs,"msgs");
        objMsg = PosMessageUtil.getSource((Map)objMsg,"msg");
        Map msg = null;
        if(PosMessageUtil.isList(objMsg)) {//메시지설정이 여러개일 경우
            for(int i=0; i < ((List)objMsg).size(); i++) {
                msg = (Map)PosMessageUtil.getSource(objMsg,String.valueOf(i));

                String id = (String)PosMessageUtil.getSource(msg, "id");
                if(tcid.equals(id)) {//전문 아이디가 tcid 와 일치
                    break;
                }
                msg = null;
            }
            if(msg == null) {
                throw new PosMessageDefinitionException("Message Layout not found for TC : " + tcid);
            }
        } else {// msg설정이 1개
            msg = (Map)objMsg;
        }

        Object attrs = PosMessageUtil.getSource(msg,"attribute");
        if(attrs instanceof Map) { msgDef = new ArrayList(); msgDef.add(attrs); } else msgDef = (ArrayList)attrs;

        return msgDef;
    }

    /**
     * Message Definition 으로 Message String을 parsing 하여 Map에 set 하고  Map을 반환
     * @param msgDefinition
     * @param posMsg
     * @return
     * @throws PosMessageParserException
     */
    public PosMessage makeMessageParsing(PosMessageDefinition msgDefinition, PosMessage posMsg) throws PosMessageParserException {


        try {

        String messageString = posMsg.getTC();

        int from = 0;
        int to = 0;
        String type = null;
        // Attribute Definition 만큼 loop
        for(int i=0; i < msgDefinition.getLength(); i++) {
            // Message Attribute Definition - Row
            PosMessageAttributeDefinition attribute = msgDefinition.getAttribute(i);
            type = attribute.getType();
            String datatype = attribute.getDatatype();
            String id = attribute.getId();
            int length = attribute.getLength();
            int precision = attribute.getPrecision();

            // GROUP Attribute
            if("G".equals(type)) {
                String gid = null; 
                // Group Attribute List..
                ArrayList groupAttrs = msgDefinition.getGroupAttrs(i);
                // For a group, length is the repeat count, not a width. Rows are read one after
                // another, all fields of row 0 first. With fields A (2) and B (4) repeated 3
                // times, the group takes 18 positions and row 1's A starts 6 past the group start.
                for(int j = 0; j < length; j++) {
                    PosMessageAttributeDefinition subAttr = null;
                    // Group Attribute 갯수만큼 loop
                    for(int k = 0; k < groupAttrs.size(); k++) {
                        // Group Attribute Definition
                        subAttr = (PosMessageAttributeDefinition)groupAttrs.get(k);

                        // Message Attribute Type
                        String mDataType = subAttr.getDatatype();
                        String mId = subAttr.getId();
                        int mLength = subAttr.getLength();
                        int mPrecision = subAttr.getPrecision();
                        String mType = subAttr.getType();

                        // to is advanced before parsing and copied into from afterwards, so each
                        // field covers exactly [from, to).
                        to = to + mLength;
                        if("byte".equals(getMsgParsingType())) {
                            parseByteField(from, to, mType, messageString, mId, mDataType, mPrecision, posMsg, j);
                        } else if("string".equals(getMsgParsingType())) {
                            parseStringField(from, to, mType, messageString, mId, mDataType, mPrecision, posMsg, j);
                        }
                        from = to;
                    }
                }
                //Group Attribute에 List set
                for(int j = 0; j < groupAttrs.size(); j++) {
                    String key  = ((PosMessageAttributeDefinition)groupAttrs.get(j)).getId();
                    ArrayList list = new ArrayList();
                    for(int k = 0; k < length; k++) {
                        list.add(k, posMsg.get(key+k));
                    }

                    posMsg.setObject(key, list);
                }
            } else if("E".equals(type)) {
                to = to + length;
                // Fixed-length layout: each field starts where the previous one ended, so from/to
                // run on across elements and groups alike and a field's position depends on the
                // lengths of everything defined before it.
                if("byte".equals(getMsgParsingType())) {
                    parseByteField(from, to, type, messageString, id, datatype, precision, posMsg, 0);
                } else if("string".equals(getMsgParsingType())) {
                    parseStringField(from, to, type, messageString, id, datatype, precision, posMsg, 0);
                }
                from = to;
            }
        }
        return posMsg;

        } catch(PosMessageParserException pex) {
            throw pex;
        }catch(Exception ex) {
            throw new PosMessageParserException("Message Parseing Error!! - " + ex.getMessage(), ex);
        }
    }

    /**
     * Message String을  Message Definition 으로 parsing  하여 Map에 set 하고  지정된 Map key의 value를 반환
     * @param from
     * @param to
     * @param type
     * @param messageString
     * @param attrId
     * @param datatype
     * @param precision
     * @param msgMap
     * @param rowIndex
     * @return
     * @throws PosMessageParserException
     */
    private String parseStringField(int from, int to, String type, String messageString, String attrId, String datatype, int precision,
            PosMessage msgMap, int rowIndex) {
        String result = null;

        // In string mode offsets count characters; a message shorter than to raises an exception
        // instead of yielding a partial field.
        if(messageString.length() >= to) {//메시지길이가 parsing 위치 까지 도착했는지 Check
            result = messageString.substring(from, to);
            // Only trailing padding is removed; leading spaces stay part of the value.
            result = PosMessageUtil.rightTrim(result);
        } else {
            throw new PosMessageParserException("Short Message Length : Message Attribute-" + attrId + ", Message Atttribute Length=" + to + ", Message Total Length-" + messageString.length());
        }

        setAttributeValue(type, attrId, datatype, result, precision, msgMap, rowIndex);

        return result;
    }

    /**
     * Message String을 byte 단위로 Message Definition 에 따라 parsing 하여 Map에 set
     * @param from
     * @param to
     * @param type
     * @param messageString
     * @param attrId
     * @param datatype
     * @param precision
     * @param msgMap
     * @param rowIndex
     * @throws PosMessageParserException
     */
    private void parseByteField(int from, int to, String type, String messageString, String attrId, String datatype, int precision,
            PosMessage msgMap, int rowIndex) {
        String result = null;//택스트 결과
        // Offsets in byte mode count bytes in the platform default charset, not characters, so a
        // multi-byte character takes several positions.
        byte[] bytes = messageString.getBytes();

        // The whole field must be present; a message that ends inside a field is rejected rather
        // than parsed short.
        if(bytes.length >= to) {//메시지길이가 parsing 위치 까지 도착했는지 Check
            result = PosMessageUtil.substringByte(bytes, from, to);
            result = PosMessageUtil.rightTrim(result);
        } else {
            throw new PosMessageParserException("Short Message Length : Message Attribute-" + attrId + ", Message Atttribute Length=" + to + ", Message Total Length-" + bytes.length);
        }

        setAttributeValue(type, attrId, datatype, result, precision, msgMap, rowIndex);
    }

    /**
     * parsing 된  값을 DataType에 맞게 변환 하여 Map에 set
     * @param type
     * @param attrId
     * @param datatype
     * @param value
     * @param precision
     * @param msgMap
     * @param rowIndex
     */
    private void setAttributeValue(String type, String attrId, String datatype, String value, int precision, PosMessage msgMap, int rowIndex) {
        //GroupAttribute (ID+Index)
        String id = attrId;
        // Only a group field (type "GE") gets the row suffix; a plain element keeps its id even
        // though rowIndex 0 is passed.
        if(type.equals("GE")) {
            id = id + String.valueOf(rowIndex);
        }

        if("STRING".equals(datatype) || "VARCHAR2".equals(datatype) || "CHAR".equals(datatype)) {// STRING
            msgMap.setObject(id, value);
        } else if("NUMBER".equals(datatype)) {// NUMBER
            try {
                BigDecimal result = null;// 결과 변수
                // A blank field, after right-trimming, is stored as null rather than zero.
                if(value != null && !value.equals("")) {
                    result = new BigDecimal(value);// 결과 input
                    // The message carries no decimal point; precision says how many trailing
                    // digits are decimals. "12345" with precision 2 becomes 123.45.
                    if(precision > 0) {// precision 이 있으면
                        result = result.movePointLeft(precision);// 소수점을 자리수 만큼 << 시프트
                    }
                    msgMap.setObject(id, result);// 결과를 Map에 set
                } else {
                    msgMap.setObject(id, null);
                }
            } catch(NumberFormatException nfe) {//숫자형식이 잘못됨
                String strError = "NumberFormatException : Message Attribute-" + id + ", Message Data-" + value + ",  Data Type-" + datatype;
                log.logError(strError);
                // A malformed number stops the whole parse instead of leaving the field unset.
                throw new PosMessageParserException(strError, nfe);
            }
        } else if("DATE".equals(datatype)) {// DATE
            try {
                // Any conversion failure is reported as a date error and stops the parse.
                msgMap.setObject(id, PosMessageUtil.convertStringToDate(value));// 결과를 Map에 set
            } catch(Exception dfe) {//날자형식이 잘못됨
                String strError = "DateFormatException : Message Attribute-" + id + ", Message Data-" + value + ",  Data Type-" + datatype;
                log.logError(strError);
                throw new PosMessageParserException(strError, dfe);
            }
        }
    }
}
