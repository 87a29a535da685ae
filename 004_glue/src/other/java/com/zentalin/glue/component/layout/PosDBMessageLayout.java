/*
 * Maps fixed-layout message text to and from PosMessage objects, using per-TC layout definitions
 * read from the database. getAttributes looks a definition up in the cache manager's
 * message-definition region. On a miss it builds the definition from query rows via
 * loadLayoutAttributes and stores it there. makeMessageString walks the definition's attributes
 * and concatenates each field as rendered by PosMessageUtil. makeMessageParsing walks the same
 * attributes with a running offset, cuts each field out of the TC text and converts it by datatype
 * in setParsedValue. The parsing mode, byte or string, is read from the glue property at
 * construction and picks the helper that cuts and renders text fields.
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

public class PosDBMessageLayout implements PosMessageLayoutIF {

	private PosLog logger = PosLogFactory.getLogger(getClass());
	private PosCacheManager cacheManager;
	/**
	 * Holds either "byte" or "string" once set; getMsgParsingType treats a null value as "byte".
	 */
	private String msgParsingType;

	public PosDBMessageLayout() {
		// The property is read once here; setMsgParsingType turns any value other than "string"
		// (ignoring case), including a missing one, into "byte".
		setMsgParsingType(PosContext.getGlueProperty("msg.parsing.type"));
		logger.logInfo(new StringBuffer().append("Message Parsing Type : ").append(msgParsingType).toString());
		// The cache manager must be in place before getAttributes runs, because both cache helpers
		// dereference it.
		this.initCacheManager();
	}

	public void setMsgParsingType(String msgParsingType) {
		if("string".equalsIgnoreCase(msgParsingType)) {
			this.msgParsingType = "string";
		} else {
			this.msgParsingType = "byte";
		}
	}

	public String getMsgParsingType() {
		// Covers the case where the field was never set, so the render and parse paths only ever
		// compare against one of the two modes.
		if(msgParsingType == null) {
			msgParsingType = "byte";
		}

		return msgParsingType;
	}

	public String makeMessageString(PosMessageDefinition msgDefinition, PosMessage posMsg) {
		String msgString = "";
		PosMessageAttributeDefinition attrDefinition = null;
		String type = "";

		// Attributes are emitted in definition order: a "G" attribute expands to its grouped
		// attributes, an "E" attribute renders alone with group sequence 0, and any other type
		// adds nothing.
		for( int i = 0; i < msgDefinition.getLength(); i++ ) {
			attrDefinition = msgDefinition.getAttribute( i );
			type = attrDefinition.getType();

			if( "G".equals( type ) ) {
				ArrayList groupAttrs = msgDefinition.getGroupAttrs( i );
				msgString = new StringBuffer(msgString).append(makeGroupString(groupAttrs,
																			   attrDefinition.getLength(),
																			   posMsg)).toString();
			} else if( "E".equals( type ) ) {
				msgString = new StringBuffer(msgString).append(makeAttributeString(attrDefinition,
																				   posMsg,
																				   0)).toString();
			}
		}

		return msgString;
	}

	private String makeGroupString(ArrayList groupAttrs,
								   int groupLength,
								   PosMessage posMsg) {
		PosMessageAttributeDefinition groupedAttr = null;
		String groupString = "";

		// The group attribute's length is a repeat count, not a width; with count 2 and grouped
		// attributes A and B, the output is A0 B0 A1 B1, each rendered with its repetition index.
		for( int i = 0; i < groupLength; i++ ) {
			for( int j = 0; j < groupAttrs.size(); j++ ) {
				groupedAttr = (PosMessageAttributeDefinition)groupAttrs.get( j );
				groupString = new StringBuffer(groupString).append(makeAttributeString(groupedAttr,
																					   posMsg,
																					   i)).toString();
			}
		}

		return groupString;
	}

	private String makeAttributeString(PosMessageAttributeDefinition def,
									   PosMessage posMsg,
									   int groupSeq) {
		String attrString = "";
		String datatype = def.getDatatype();

		// Text datatypes go through the helper for the current mode, while NUMBER and DATE use the
		// same helper in both modes.
		if( "STRING".equals( datatype ) ||
			"VARCHAR2".equals( datatype ) ||
			"CHAR".equals( datatype ) ) {
			if("byte".equals(this.getMsgParsingType())) {
				attrString = PosMessageUtil.getByteMsgString(def, posMsg, groupSeq);
			} else if("string".equals(this.getMsgParsingType())) {
				attrString = PosMessageUtil.getMsgString(def, posMsg, groupSeq);
			}
		} else if( "NUMBER".equals( datatype ) ) {
			attrString = PosMessageUtil.getMsgNumber(def, posMsg, groupSeq);
		} else if( "DATE".equals( datatype ) ) {
			attrString = PosMessageUtil.getMsgDate(def, posMsg, groupSeq);
		} else {
			// Datatypes without a renderer, such as the ARRAY type that loadLayoutAttributes can
			// assign, are logged and contribute an empty string.
			logger.logError(new StringBuffer().append("Not support Message Type :")
							.append(" Attribute ID-").append( def.getId() )
							.append(" DataType-").append( def.getDatatype() )
							.append(" Value-").append( posMsg.get( def.getId() ) ).toString());
		}

		if(logger.isDebugEnabled()) {
			logger.logDebug(new StringBuffer().append(def.getId()).append("=").append(attrString).toString());
		}

		return attrString;
	}

	/**
	 * Takes the TC ID from the context's message, then follows the same cache-then-database path
	 * as getAttributes(String).
	 */
	public PosMessageDefinition getAttributes( PosContext posCtx ) throws PosMessageDefinitionException {
		String tcID = posCtx.getMessage().getTCID();
		// A hit returns the cached definition object; only a miss queries the database, and the
		// new definition is cached under the same TC ID so later calls hit.
		PosMessageDefinition msgDefinition = getCachedDefinition(tcID);
		if(msgDefinition == null) {
			ArrayList layoutAttrs = loadLayoutAttributes(tcID);
			msgDefinition = new PosMessageDefinition();
			if( layoutAttrs instanceof List ) {
				msgDefinition.setAttributes( layoutAttrs );
			} else if( layoutAttrs instanceof Map ) {
				ArrayList mapList = new ArrayList();
				mapList.add( 0, layoutAttrs );
				msgDefinition.setAttributes( mapList );
			}
			cacheDefinition(tcID, msgDefinition);
		}

		return msgDefinition;
	}

	/**
	 * Looks up by TC ID in the cache first and loads on a miss; a layout with no rows fails in
	 * loadLayoutAttributes before anything is cached.
	 */
	public PosMessageDefinition getAttributes( String tcID ) throws PosMessageDefinitionException {
		PosMessageDefinition msgDefinition = getCachedDefinition(tcID);
		if(msgDefinition == null) {
			ArrayList layoutAttrs = loadLayoutAttributes(tcID);
			msgDefinition = new PosMessageDefinition();
			if( layoutAttrs instanceof List ) {
				msgDefinition.setAttributes( layoutAttrs );
			} else if( layoutAttrs instanceof Map ) {
				ArrayList mapList = new ArrayList();
				mapList.add( 0, layoutAttrs );
				msgDefinition.setAttributes( mapList );
			}
			cacheDefinition(tcID, msgDefinition);
		}

		return msgDefinition;
	}

	private PosMessageDefinition getCachedDefinition(String tcID) {
		// Definitions are kept in the "_message-definition-region" region keyed by TC ID; a miss
		// is logged at info level and returned as null.
		PosMessageDefinition msgDefinition = (PosMessageDefinition)cacheManager
		.getCacheObject(tcID, "_message-definition-region");

		if(msgDefinition == null) {
			logger.logInfo(new StringBuffer().append("CacheRegion is not loading MessageDefinition").toString());
		}

		return msgDefinition;
	}

	private void cacheDefinition(String tcID, PosMessageDefinition msgDefinition) {
		if(msgDefinition != null) {
			cacheManager.putCacheObject(tcID, msgDefinition, "_message-definition-region");
		} else {
			logger.logWarn("It will not be able to store MessageDefinition in the CacheRegion.");
		}
	}

	private void initCacheManager() {
		// Fetched by bean name from the context's bean factory.
		cacheManager = (PosCacheManager)PosContext.getBeanFactory().getBeanObject("cacheManager");
	}

	/**
	 * Returns the first TC_LENGTH (8) characters, so "ABCD1234XYZ" gives "ABCD1234"; null or
	 * shorter input throws PosMessageParserException before substring is reached.
	 */
	protected String extractTC(String tcID) {
		if(tcID == null) {
			throw new PosMessageParserException("TC is null");
		} else if(tcID.length() < TC_LENGTH) {
			throw new PosMessageParserException(new StringBuffer()
												.append("TC is a abnormal. TC [")
												.append(tcID).append("]").toString());
		}

		return tcID.substring( 0, TC_LENGTH );
	}

	/**
	 * A null stays null, so absent numeric columns are stored as null map values and not as the
	 * text "null".
	 */
	public String changeToString( Object bigDecimal ) {
		if( bigDecimal != null )
			return bigDecimal.toString();
		else
			return null;
	}

	/**
	 * Builds one map per query row with the keys seq, type, id, name, datatype, length and
	 * precision; numeric columns are stored as strings via changeToString.
	 */
	private ArrayList loadLayoutAttributes( String tcID )
		throws PosMessageDefinitionException {

		Map layoutAttrInfo = null;
		ArrayList layoutAttrs = new ArrayList();
		// Any failure while querying or reading rows, including a bad cast, is rethrown as
		// PosMessageDefinitionException with the cause attached.
		try {
			PosRowSet rsLayoutAttrs = getLayoutAttrsInfo( tcID );
			
			PosRow layoutAttrInfoRow = null;
			while( rsLayoutAttrs.hasNext() ) {
				layoutAttrInfoRow = rsLayoutAttrs.next();
				layoutAttrInfo = new HashMap();
				layoutAttrInfo.put( "seq",
									changeToString( layoutAttrInfoRow.getAttribute( "MDL_DEFINE_DT_NM_SEQ" ) ) );
				layoutAttrInfo.put( "type",
									layoutAttrInfoRow.getAttribute( "MDL_DEFINE_DT_NM_GROUP_TP" ) );
				layoutAttrInfo.put( "id",
									layoutAttrInfoRow.getAttribute( "STANDARD_ENGLISH_ID" ) );
				layoutAttrInfo.put( "name",
									layoutAttrInfoRow.getAttribute( "STANDARD_KOREAN_NAME" ) );

				// Numeric type codes map 1 to STRING, 2 to NUMBER, 3 and 4 to DATE, and 6 to
				// ARRAY; any other code keeps the STRING default.
				String layoutAttrDataType = "STRING";
				BigDecimal dataType = (BigDecimal)layoutAttrInfoRow.getAttribute( "MDL_DEFINE_DT_NM_DATA_TP" );
					if( dataType.intValue() == 1 ) {
						layoutAttrDataType = "STRING";
					} else if( dataType.intValue() == 2 ) {
						layoutAttrDataType = "NUMBER";
					} else if( dataType.intValue() == 3 ) {
						layoutAttrDataType = "DATE";
					} else if( dataType.intValue() == 4 ) {
						layoutAttrDataType = "DATE";
					} else if( dataType.intValue() == 6 ) {
						layoutAttrDataType = "ARRAY";
					}

				layoutAttrInfo.put( "datatype", layoutAttrDataType );
				layoutAttrInfo.put( "length",
									changeToString( layoutAttrInfoRow.getAttribute( "MDL_DEFINE_DT_NM_LEN" ) ) );
				layoutAttrInfo.put( "precision",
									changeToString( layoutAttrInfoRow.getAttribute( "MDL_DEFINE_DT_NM_V_DECI_PREC" ) ) );
				layoutAttrs.add( layoutAttrInfo );
			}
		} catch( Exception e ) {
			throw new PosMessageDefinitionException( "Message Layout loading error!!", e );
		}

		// An empty result means no layout exists for this TC ID, and that is reported as an error
		// instead of returning an empty definition.
		if( layoutAttrs.size() == 0 )
			throw new PosMessageDefinitionException( new StringBuffer().append( "The Layout [" ).append( tcID)
					.append("] is not exist!!").toString());

		return layoutAttrs;
	}
	
	/**
	 * Runs the named query "get_msg_layout_query" through the "masterdao" bean, with the TC ID as
	 * the first where-clause parameter.
	 */
	public PosRowSet getLayoutAttrsInfo( String tcID ) {		
		PosGenericDao dao = (PosGenericDao)PosContext.getBeanFactory().getBeanObject( "masterdao" );
		PosParameter params = new PosParameter();
		params.setWhereClauseParameter(0, tcID);
		PosRowSet rsLayoutAttrs = dao.find("get_msg_layout_query", params);
		
		return rsLayoutAttrs;
	}


	public PosMessage makeMessageParsing( PosMessageDefinition msgDefinition, PosMessage posMsg )
		throws PosMessageParserException {

		try {
			String tc = posMsg.getTC();
			// offset marks the start of the current field and attrLength its end, and both advance
			// cumulatively so fields are read back to back; widths 4 then 6 give the ranges 0-4
			// and 4-10.
			int offset = 0;
			int attrLength = 0;
			PosMessageAttributeDefinition attrDefinition = null;

			for( int i = 0; i < msgDefinition.getLength(); i++ ) {
				attrDefinition = msgDefinition.getAttribute( i );

				String type = attrDefinition.getType();
				String datatype = attrDefinition.getDatatype();
				String id = attrDefinition.getId();
				int length = attrDefinition.getLength();
				int precision = attrDefinition.getPrecision();

				if( "G".equals( type ) ) {
					PosMessageAttributeDefinition groupedAttr = null;
					ArrayList groupAttrs = msgDefinition.getGroupAttrs( i );
					// Repetitions are read in the order makeGroupString writes them: for each
					// repetition j, every grouped attribute in turn, with j passed as the group
					// sequence.
					for( int j = 0; j < length; j++ ) {
						for( int k = 0; k < groupAttrs.size(); k++ ) {
							groupedAttr = (PosMessageAttributeDefinition)groupAttrs.get(k);
							String groupedDatatype = groupedAttr.getDatatype();
							String groupedId = groupedAttr.getId();
							int groupedLength = groupedAttr.getLength();
							int groupedPrecision = groupedAttr.getPrecision();
							String groupedType = groupedAttr.getType();
							attrLength += groupedLength;

							if("byte".equals(this.getMsgParsingType())) {
								parseByteField(offset, attrLength, groupedType, tc, groupedId, groupedDatatype, groupedPrecision, posMsg, j);
							} else if("string".equals(this.getMsgParsingType())) {
								parseStringField(offset, attrLength, groupedType, tc, groupedId, groupedDatatype, groupedPrecision, posMsg, j);
							}

							offset = attrLength;
						}
					}

					// Gathers the per-repetition values stored under suffixed keys into one list
					// under the plain id; with repeat count 3 and id QTY, the values at QTY0 to
					// QTY2 become the list under QTY.
					for( int j = 0; j < groupAttrs.size(); j++ ) {
						groupedAttr = (PosMessageAttributeDefinition)groupAttrs.get(j);
						id = groupedAttr.getId();
						ArrayList arrL = new ArrayList();
						for( int k = 0; k < length; k++ ) {
							arrL.add(k, posMsg.get(new StringBuffer(String.valueOf(id)).append(k).toString()));
						}
						posMsg.setObject(id, arrL);

					}
				} else if( "E".equals( type ) ) {
					// Top-level fields pass group sequence 0, which setParsedValue ignores because
					// their type is "E" and not "GE".
					attrLength += length;

					if("byte".equals(this.getMsgParsingType())) {
						parseByteField(offset, attrLength, type, tc, id, datatype, precision, posMsg, 0);
					} else if("string".equals(this.getMsgParsingType())) {
						parseStringField(offset, attrLength, type, tc, id, datatype, precision, posMsg, 0);
					}

					offset = attrLength;
				}

			}

			return posMsg;
		} catch( PosMessageParserException pe ) {
			throw pe;
		} catch( Exception e ) {
			throw new PosMessageParserException( new StringBuffer().append( "Message Parseing Error!! - " )
					.append( e.getMessage() ).toString(), e );
		}
	}

	private void parseStringField( int offset, int length, String type,
			String tc, String id, String datatype, int precision, PosMessage posMsg, int groupSeq ) {
		String data = null;
		// Checks only that the text reaches the field's end index; substring then takes the range
		// from offset to that end, and trailing blanks are trimmed before conversion.
		if(tc.length() >= length) {
			data = tc.substring( offset, length );
			data = PosMessageUtil.rightTrim( data );
			setParsedValue( type, id, datatype, data, precision, posMsg, groupSeq );
		} else {
			throw new PosMessageParserException(new StringBuffer().append( "Short Message Length : " )
												.append("Message Attribute-").append(id)
												.append(", Message Atttribute Length=").append(length)
												.append(", Message Total Length-").append(tc.length()).toString());
		}
	}
	
	private void parseByteField( int offset, int length, String type,
			String tc, String id, String datatype, int precision, PosMessage posMsg, int groupSeq ) {
		String data = null;
		int inputLength = 0;
		// Byte mode measures positions in bytes of the platform default charset, so a character
		// encoded as several bytes takes up several layout positions.
		byte[] totalData = tc.getBytes();
		inputLength = totalData.length;

		if(inputLength >= length) {
			byte[] parsedData = PosMessageUtil.substringByte(totalData, offset, length);
				data = PosMessageUtil.rightTrim(parsedData);
				setParsedValue( type, id, datatype, data, precision, posMsg, groupSeq );
		} else {
			throw new PosMessageParserException(new StringBuffer().append( "Short Message Length : " )
												.append("Message Attribute-").append(id)
												.append(", Message Atttribute Length=").append(length)
												.append(", Message Total Length-").append(inputLength).toString());
		}
	}
	
	private void setParsedValue( String type, String id, String datatype,
			String data, int precision, PosMessage posMsg, int groupSeq ) {
		String strTmp;
		// Only grouped elements of type "GE" get the repetition index appended to their key, which
		// produces keys like QTY0 that makeMessageParsing later collects.
		if( type.equals( "GE" ) ) { 
			strTmp = new StringBuffer().append( id ).append( String.valueOf( groupSeq ) )
					.toString();
		} else {
			strTmp = id;
		}
		
		if( "STRING".equals( datatype ) ||
			"VARCHAR2".equals( datatype ) ||
			"CHAR".equals( datatype ) ) {
			posMsg.setObject( strTmp, data );
		} else if( "NUMBER".equals( datatype ) ) {
			BigDecimal bigdata;
			// A blank numeric field becomes null; otherwise the value is scaled by precision, so
			// "12345" with precision 2 becomes 123.45.
			if( data == null || data.equals( "" ) ) {
				posMsg.setObject( strTmp, null );
			} else {
				try {
					bigdata = new BigDecimal( data.trim() );
					if( precision > 0 )
						bigdata = bigdata.movePointLeft( precision );
					posMsg.setObject( strTmp, bigdata );
				} catch( NumberFormatException e ) {
					String errMsg = new StringBuffer()
							                                 .append( "NumberFormatException : " )
							                                 .append( "Message Attribute-" ).append( strTmp )
							                                 .append( ", " ).append( "Message Data-" ).append( data ).append(",  ")
							                                 .append( "Data Type-" ).append( datatype ).toString();
					logger.logError( errMsg );
					// A malformed number is logged and aborts the whole parse through
					// makeMessageParsing.
					throw new PosMessageParserException( errMsg, e );
				}
			}
		} else if( "DATE".equals( datatype ) ) {
			// Any date conversion failure is logged and rethrown as a parser exception; datatypes
			// other than text, NUMBER and DATE store nothing in the message.
			try {
				posMsg.setObject( strTmp, PosMessageUtil.convertStringToDate( data ) );
			} catch( Exception e ) {
				String errMsg = new StringBuffer()
						                                 .append( "DateFormatException : " )
						                                 .append( "Message Attribute-" ).append( strTmp )
						                                 .append( ", " ).append( "Message Data-" ).append( data ).append(",  ")
						                                 .append( "Data Type-" ).append( datatype ).toString();
				logger.logError( errMsg );
				throw new PosMessageParserException( errMsg, e );
			}
		}
	}
}
