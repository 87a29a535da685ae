/*
 * Converts between raw fixed-length POS message text and named fields, using layouts defined per
 * transaction code in XML files on the classpath. getAttributes loads a layout from
 * layout/<TC>-msg.xml, wraps it in a PosMessageDefinition and caches it by TC in the shared cache
 * manager, so later calls for that TC skip the XML. makeMessageParsing walks that definition with
 * a running offset, cutting each field from the message text and storing it converted by data
 * type. makeMessageString goes the other way and concatenates formatted field values. Offsets
 * count bytes or characters depending on the glue property msg.parsing.type, read once when the
 * object is built.
 */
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

/**
 * 전문 XML 정보의 로딩 및 전문 파싱 기능을 제공한다.<br>
 * 
 * 1. PosXmlMessageLayout layoutParser = new PosXmlMessageLayout() <br>
 * 2. layoutParser.getAttributes(TC) : 전문 XML의 로딩하는 메쏘드 <br>
 * 3. layoutParser.makeMessageParsing(PosMessageDefinition, PosMessage msg) :
 * 전문 파싱 메쏘드 <br>
 */
public class PosXmlMessageLayout implements PosMessageLayoutIF {

    /**
     * Logger bound to this class; it also reports unsupported data types and conversion errors
     * before they are thrown.
     */
    private PosLog logger;
    /**
     * Holds "byte" or "string" and decides whether field lengths count encoded bytes or Java
     * characters, for both parsing and building.
     */
    private String msgParsingType;
    /**
     * Shared cache that holds parsed layouts per TC in the "_message-definition-region" region;
     * the constructor sets it once.
     */
    private PosCacheManager cacheManager;

    static Class layoutClass;
    /**
     * Resolves this class by name on first use and keeps it in the static field; a
     * ClassNotFoundException becomes an unchecked NoClassDefFoundError.
     */
    static Class getLayoutClass() {
        Class cls = layoutClass;
        if (cls == null)
            try {
                cls = layoutClass = Class.forName("com.zentalin.glue.component.layout.PosXmlMessageLayout");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        return cls;
    }

    /**
     * Order matters: the logger must exist before the parsing type is logged, and the cache
     * manager must be fetched before any getAttributes call can use it.
     */
    public PosXmlMessageLayout() {
        logger = PosLogFactory.getLogger(getLayoutClass());
        String parsingType = PosContext.getGlueProperty("msg.parsing.type");
        setMsgParsingType(parsingType);
        logger.logInfo(new StringBuffer("Message Parsing Type : ").append(msgParsingType).toString());
        initCacheManager();
    }

    /**
     * Only "string", in any letter case, selects string mode; null or any other value, such as
     * "BYTE", falls back to "byte".
     */
    public void setMsgParsingType(String parsingType) {
        if ("string".equalsIgnoreCase(parsingType))
            msgParsingType = "string";
        else
            msgParsingType = "byte";
    }

    /**
     * Falls back to "byte" if the field was never set, so the mode checks in the parse and build
     * paths always match one of the two modes.
     */
    public String getMsgParsingType() {
        if (msgParsingType == null)
            msgParsingType = "byte";
        return msgParsingType;
    }

    /**
     * Builds the outgoing text by appending each top-level attribute in definition order; an
     * attribute whose type is neither "G" nor "E" adds nothing.
     */
    public String makeMessageString(PosMessageDefinition pmd, PosMessage msg) {
        String result = "";
        for (int i = 0; i < pmd.getLength(); i++) {
            PosMessageAttributeDefinition attr = (PosMessageAttributeDefinition) pmd.getAttribute(i);
            String attrType = attr.getType();

            if ("G".equals(attrType)) {
                // For a group, the attribute's length is the repeat count, not a width; the
                // group's member definitions are emitted that many times.
                ArrayList grpList = pmd.getGroupAttrs(i);
                result = new StringBuffer(String.valueOf(result)).append(makeGroupString(grpList, attr.getLength(), msg))
                        .toString();
            } else if ("E".equals(attrType)) {
                result = new StringBuffer(String.valueOf(result)).append(createString(attr, msg, 0)).toString();
            }
        }

        return result;
    }

    /**
     * Emits every member for repetition 0, then every member for repetition 1, and so on, passing
     * the repetition index so each value comes from that position; loop 2 with members A and B
     * gives A0 B0 A1 B1.
     */
    private String makeGroupString(ArrayList grpList, int loop, PosMessage grpMsg) {
        String result = "";
        Object groupMsg = null;
        for (int i = 0; i < loop; i++) {
            for (int j = 0; j < grpList.size(); j++) {
                PosMessageAttributeDefinition grpAttr = (PosMessageAttributeDefinition) grpList.get(j);
                result = new StringBuffer(String.valueOf(result)).append(createString(grpAttr, grpMsg, i)).toString();
            }

        }

        return result;
    }

    /**
     * Formats one field by data type: NUMBER and DATE use their own helpers in either mode, while
     * STRING, VARCHAR2 and CHAR use the byte or string helper for the current mode; an unsupported
     * type is logged and adds an empty string.
     */
    private String createString(PosMessageAttributeDefinition attr, PosMessage msg, int index) {
        String result = "";
        String dataType = attr.getDatatype();
        if (!"STRING".equals(dataType) && !"VARCHAR2".equals(dataType) && !"CHAR".equals(dataType)) {
            if ("NUMBER".equals(dataType))
                result = PosMessageUtil.getMsgNumber(attr, msg, index);
            else if ("DATE".equals(dataType))
                result = PosMessageUtil.getMsgDate(attr, msg, index);
            else
                logger.logError(new StringBuffer("Not support Message Type : Attribute ID-").append(attr.getId())
                        .append(" DataType-").append(attr.getDatatype()).append(" Value-")
                        .append(msg.get(attr.getId())).toString());
        } else if ("byte".equals(getMsgParsingType()))
            result = PosMessageUtil.getByteMsgString(attr, msg, index);
        else if ("string".equals(getMsgParsingType()))
            result = PosMessageUtil.getMsgString(attr, msg, index);
        if (logger.isDebugEnabled())
            logger.logDebug(new StringBuffer(String.valueOf(attr.getId())).append("=").append(result).toString());
        return result;
    }

    /**
     * Returns the cached layout for the message's TC, or loads it from XML and stores it under
     * that TC, so later calls with the same TC get the stored object.
     */
    public PosMessageDefinition getAttributes(PosContext context) throws PosMessageDefinitionException {
        PosMessageDefinition pmd = null;
        String tc = context.getMessage().getTCID();
        pmd = getCacheAttributes(tc);

        if (pmd == null) {
            Object attribute = getXMLAttributes(context);
            pmd = new PosMessageDefinition();

            // A list of attributes is used directly, while a single map is wrapped into a
            // one-element list, so the definition holds a list in both cases.
            if (attribute instanceof List)
                pmd.setAttributes((ArrayList) attribute);
            else if (attribute instanceof Map) {
                ArrayList attrList = new ArrayList();
                attrList.add(0, attribute);
                pmd.setAttributes(attrList);
            }
            // The definition was just created and is not null here, so the warning branch in
            // setCacheAttributes is not reached from this path.
            setCacheAttributes(tc, pmd);
        }

        return pmd;
    }

    /**
     * Same lookup as the context variant, but keyed by an explicit TC, so a layout can be loaded
     * without a message.
     */
    public PosMessageDefinition getAttributes(String tc) throws PosMessageDefinitionException {
        PosMessageDefinition pmd = null;
        pmd = getCacheAttributes(tc);

        if (pmd == null) {
            Object attribute = getXMLAttributes(tc);
            pmd = new PosMessageDefinition();

            if (attribute instanceof List)
                pmd.setAttributes((ArrayList) attribute);
            else if (attribute instanceof Map) {
                ArrayList attrList = new ArrayList();
                attrList.add(0, attribute);
                pmd.setAttributes(attrList);
            }
            setCacheAttributes(tc, pmd);
        }

        return pmd;
    }

    /**
     * Returns null on a miss, and the info log records that the layout is not cached yet.
     */
    private PosMessageDefinition getCacheAttributes(String tc) {
        PosMessageDefinition pmd = (PosMessageDefinition) cacheManager.getCacheObject(tc, "_message-definition-region");
        if (pmd == null)
            logger.logInfo("CacheRegion is not loading MessageDefinition");
        return pmd;
    }

    private void setCacheAttributes(String tc, PosMessageDefinition pmd) {
        if (pmd != null)
            cacheManager.putCacheObject(tc, pmd, "_message-definition-region");
        else
            logger.logWarn("It will not be able to store MessageDefinition in the CacheRegion.");
    }

    /**
     * Fetches the bean named "cacheManager" from the context's bean factory; getAttributes depends
     * on this having run.
     */
    private void initCacheManager() {
        cacheManager = (PosCacheManager) PosContext.getBeanFactory().getBeanObject("cacheManager");
    }

    /**
     * Returns the first eight characters as the transaction code ID; "ABCD1234XYZ" gives
     * "ABCD1234". Null input, or input shorter than eight characters, raises
     * PosMessageParserException.
     */
    protected String getTransactionCodeID(String tc) {
        if (tc == null)
            throw new PosMessageParserException("TC is null");
        if (tc.length() < 8) {
            throw new PosMessageParserException(new StringBuffer("TC is a abnormal. TC [").append(tc).append("]")
                    .toString());
        } else {
            return tc.substring(0, 8);
        }
    }

    private ArrayList getXMLAttributes(PosContext context) throws PosMessageDefinitionException {
        Map msgMap = null;
        String tc = context.getMessage().getTCID();
        // The resource path is layout/<TC>-msg.xml; TC "T001" gives "layout/T001-msg.xml". Any
        // load failure is rethrown as PosMessageDefinitionException carrying that path.
        String fileName = new StringBuffer(String.valueOf(tc)).append("-msg.xml").toString();
        String resource = new StringBuffer("layout").append("/").append(fileName).toString();
        Object msgFiles = null;
        try {
            PosXMLUtil xmlUtil = new PosXMLUtil();
            msgFiles = xmlUtil.loadXMLFromClasspath(resource);
        } catch (Exception e) {
            throw new PosMessageDefinitionException(new StringBuffer("Message Layout loading error!! : ")
                    .append(resource).toString(), e);
        }
        // Descends from the root into the msgs node and then its msg node, which may be a list of
        // entries or a single entry.
        Object msgs = PosMessageUtil.getSource((Map) msgFiles, "msgs");
        msgs = PosMessageUtil.getSource((Map) msgs, "msg");
        int count = 0;
        // With several entries, it scans them by position for the one whose id equals the TC.
        // msgMap is cleared after each non-match, so it is null only when no entry matched, and
        // that case is raised as an error.
        if (PosMessageUtil.isList(msgs)) {
            count = ((List) msgs).size();
            for (int k = 0; k < count; k++) {
                msgMap = (Map) PosMessageUtil.getSource(msgs, String.valueOf(k));
                if (tc.equals((String) PosMessageUtil.getSource(msgMap, "id")))
                    break;
                msgMap = null;
            }
            if (msgMap == null) {
                throw new PosMessageDefinitionException("Message Layout not found for TC : " + tc);
            }

        } else {
            // A single entry is used as it is, without checking its id against the TC.
            msgMap = (Map) msgs;
        }
        // Returns the chosen entry's attribute node, the field definitions the caller wraps into a
        // PosMessageDefinition.
        return (ArrayList) PosMessageUtil.getSource(msgMap, "attribute");
    }

    /**
     * Identical to the context variant except that the TC is given directly.
     */
    private ArrayList getXMLAttributes(String tc) throws PosMessageDefinitionException {
        Map msgMap = null;
        String fileName = new StringBuffer(String.valueOf(tc)).append("-msg.xml").toString();
        String resource = new StringBuffer("layout").append("/").append(fileName).toString();
        Object msgFiles = null;
        try {
            PosXMLUtil xmlUtil = new PosXMLUtil();
            msgFiles = xmlUtil.loadXMLFromClasspath(resource);
        } catch (Exception e) {
            throw new PosMessageDefinitionException(new StringBuffer("Message Layout loading error!! : ")
                    .append(resource).toString(), e);
        }
        Object msgs = PosMessageUtil.getSource((Map) msgFiles, "msgs");
        msgs = PosMessageUtil.getSource((Map) msgs, "msg");
        int count = 0;
        if (PosMessageUtil.isList(msgs)) {
            count = ((List) msgs).size();
            for (int k = 0; k < count; k++) {
                msgMap = (Map) PosMessageUtil.getSource(msgs, String.valueOf(k));
                if (tc.equals((String) PosMessageUtil.getSource(msgMap, "id")))
                    break;
                msgMap = null;
            }
            if (msgMap == null) {
                throw new PosMessageDefinitionException("Message Layout not found for TC : " + tc);
            }

        } else {
            msgMap = (Map) msgs;
        }
        return (ArrayList) PosMessageUtil.getSource(msgMap, "attribute");
    }

    /**
     * Parses the raw text, keeping s as the start and e as the end of the current slice. Each
     * field's length is added to e, the slice [s, e) is cut, and s moves to e, so fields sit back
     * to back; element widths 4 and 6 give slices [0,4) and [4,10).
     */
    public PosMessage makeMessageParsing(PosMessageDefinition pmd, PosMessage msg) throws PosMessageParserException {
        try {
            // The whole raw message is read from getTC(), and every slice is cut from this one
            // string.
            String tc = msg.getTC();
            int s = 0;
            int e = 0;
            Object grpMsg = null;

            for (int i = 0; i < pmd.getLength(); i++) {
                PosMessageAttributeDefinition attr = (PosMessageAttributeDefinition) pmd.getAttribute(i);
                String type = attr.getType();
                String dataType = attr.getDatatype();
                String id = attr.getId();
                int len = attr.getLength();
                int scale = attr.getPrecision();

                // The group attribute itself takes no width; only its members advance the offsets,
                // repeated len times. With len 2 and members A(3) and B(5) starting at 10, the
                // slices are A [10,13), B [13,18), A [18,21) and B [21,26).
                if ("G".equals(type)) {
                    ArrayList grpAttrList = null;
                    Object gMsg = null;
                    grpAttrList = pmd.getGroupAttrs(i);
                    for (int j = 0; j < len; j++) {
                        for (int k = 0; k < grpAttrList.size(); k++) {
                            PosMessageAttributeDefinition gAttr = (PosMessageAttributeDefinition) grpAttrList.get(k);
                            String gDataType = gAttr.getDatatype();
                            String gId = gAttr.getId();
                            int gLen = gAttr.getLength();
                            int gScale = gAttr.getPrecision();
                            String gType = gAttr.getType();

                            e += gLen;
                            if ("byte".equals(getMsgParsingType()))
                                cutParseByteData(s, e, gType, tc, gId, gDataType, gScale, msg, j);
                            else if ("string".equals(getMsgParsingType()))
                                cutParseStringData(s, e, gType, tc, gId, gDataType, gScale, msg, j);
                            s = e;
                        }

                    }

                    // After all repetitions, it gathers the values stored under keys such as A0
                    // and A1 into one list of len entries and stores that list under the member's
                    // plain id A.
                    for (int k = 0; k < grpAttrList.size(); k++) {
                        PosMessageAttributeDefinition gAttr = (PosMessageAttributeDefinition) grpAttrList.get(k);
                        String gId = gAttr.getId();
                        ArrayList grpAttrValue = new ArrayList();
                        for (int m = 0; m < len; m++)
                            grpAttrValue.add(m, msg.get(new StringBuffer(String.valueOf(gId)).append(m).toString()));

                        msg.setObject(gId, grpAttrValue);
                    }

                } else if ("E".equals(type)) {
                    // A plain element is parsed once with index 0; setParseData appends no index
                    // because its type is "E".
                    e += len;
                    if ("byte".equals(getMsgParsingType()))
                        cutParseByteData(s, e, type, tc, id, dataType, scale, msg, 0);
                    else if ("string".equals(getMsgParsingType()))
                        cutParseStringData(s, e, type, tc, id, dataType, scale, msg, 0);
                    s = e;
                }
            }

        } catch (PosMessageParserException glueExp) {
            // Parser exceptions, such as a short message or a bad number, pass through unchanged;
            // any other failure is wrapped below with its message.
            throw glueExp;
        } catch (Exception e) {
            throw new PosMessageParserException(new StringBuffer("Message Parseing Error!! - ").append(e.getMessage())
                    .toString(), e);
        }
        return msg;
    }

    /**
     * String mode counts offsets in characters, and the slice passes through
     * PosMessageUtil.rightTrim before it is converted.
     */
    private void cutParseStringData(int s, int e, String type, String tmpMsg, String id, String dataType, int scale,
            PosMessage msg, int index) {
        Object tmpAttr = null;
        // Only the end offset is checked, because s is always the previous end. A message shorter
        // than e fails, and the error gives the field id, the required end and the actual length.
        if (tmpMsg.length() >= e) {
            tmpAttr = PosMessageUtil.rightTrim(tmpMsg.substring(s, e));
            setParseData(type, id, dataType, (String) tmpAttr, scale, msg, index);
        } else {
            throw new PosMessageParserException(new StringBuffer(
                    "Short Message Length : Message Attribute-")
                    .append(id).append(", Message Atttribute Length=").append(e).append(", Message Total Length-")
                    .append(tmpMsg.length()).toString());
        }
    }

    /**
     * Byte mode encodes the message with the platform default charset and checks the end offset
     * against the encoded byte length, so a multi-byte character counts by its encoded width.
     */
    private void cutParseByteData(int s, int e, String type, String tmpMsg, String id, String dataType, int scale,
            PosMessage msg, int index) {
        byte tmpMsgByte[] = tmpMsg.getBytes();
        int tmpMsgByteLength = tmpMsgByte.length;
        Object tmpAttr = null;

        if (tmpMsgByteLength >= e) {
            tmpAttr = PosMessageUtil.rightTrim(PosMessageUtil.substringByte(tmpMsgByte, s, e));
            setParseData(type, id, dataType, (String) tmpAttr, scale, msg, index);
        } else {
            throw new PosMessageParserException(new StringBuffer(
                    "Short Message Length : Message Attribute-")
                    .append(id).append(", Message Atttribute Length=").append(e).append(", Message Total Length-")
                    .append(tmpMsgByteLength).toString());
        }
    }

    /**
     * Stores one converted field. A member of type "GE" is stored under its id plus the repetition
     * index, so A with index 1 becomes A1, which the group collection step then reads.
     */
    private void setParseData(String type, String id, String dataType, String tmpAttr, int scale, PosMessage msg,
            int index) {
        if (type.equals("GE"))
            id = new StringBuffer(String.valueOf(id)).append(String.valueOf(index)).toString();
        if ("STRING".equals(dataType) || "VARCHAR2".equals(dataType) || "CHAR".equals(dataType)) {
            msg.setObject(id, tmpAttr);
        } else if ("NUMBER".equals(dataType)) {
            // A field that is empty after right-trimming is stored as null rather than zero.
            if (tmpAttr == null || tmpAttr.equals("")) {
                msg.setObject(id, null);
            } else {
                try {
                    BigDecimal bd = new BigDecimal(tmpAttr);
                    // Scale gives implied decimal places, so text "12345" with scale 2 becomes
                    // 123.45; with scale 0 or less the value stays as parsed.
                    if (scale > 0)
                        bd = bd.movePointLeft(scale);
                    msg.setObject(id, bd);
                } catch (NumberFormatException e) {
                    String errMsg = new StringBuffer("NumberFormatException : Message Attribute-").append(id)
                            .append(", Message Data-").append(tmpAttr).append(",  Data Type-").append(dataType)
                            .toString();
                    logger.logError(errMsg);
                    // The error is logged and then thrown, which stops the parse at this field.
                    throw new PosMessageParserException(errMsg, e);
                }
            }
        } else if ("DATE".equals(dataType)) {
            try {
                // Any failure from the date helper is logged and rethrown as a parser exception
                // naming the field and its raw text; data types outside the five handled ones
                // store nothing.
                msg.setObject(id, PosMessageUtil.convertStringToDate(tmpAttr));
            } catch (Exception e) {
                String errMsg = new StringBuffer("DateFormatException : Message Attribute-").append(id)
                        .append(", Message Data-").append(tmpAttr).append(",  Data Type-").append(dataType).toString();
                logger.logError(errMsg);
                throw new PosMessageParserException(errMsg, e);
            }
        }
    }
}
