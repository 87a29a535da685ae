/*
 * Builds and reads the fixed-width text fields of POS messages, and moves whole messages between a
 * text file and a PosContext. The getMsg* methods look up a field value in a PosMessage by the id
 * of a PosMessageAttributeDefinition, then pad it with spaces or cut it to the defined length.
 * Repeating "GE" fields are looked up by a key with the repeat index appended, or else by list
 * element. Numbers go through getStringFromNumber and dates through convertDateToString.
 * createFile writes each message's TC string as one line and records the file path in the context;
 * readFile(PosContext) reads the file at that recorded path back into one PosMESMessageImpl per
 * line.
 */
package com.zentalin.glue.msg.util;

import com.zentalin.glue.PosException;
import com.zentalin.glue.component.PosMessageCreatorException;
import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageAttributeDefinition;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Message Util Class
*/
public class PosMessageUtil {
	
	private static PosLog logger = PosLogFactory.getLogger(PosMessageUtil.class);

	/**
	 * get the character of the size
	 * 
	 * @param ch
	 * @param len
	 * @return
	 */	
	public static char[] getCharacters(char ch, int len) {
		// A len of zero gives an empty array and a negative len throws NegativeArraySizeException;
		// getCharacters('0', 3) gives the characters of "000".
		char[] ca = new char[len];
		for (int i = 0; i < len; i++) {
			ca[i] = ch;
		}
		return ca;
	}

	/**
	 * Message Cut from Front Content
	 * 
	 * @param value
	 * @param len
	 * @return
	 */	
	public static String cutString(String value, int len) {
		// Throws StringIndexOutOfBoundsException if len exceeds the length, so callers here call
		// it only after checking that the value is longer than len.
		return value.substring(0, len);
	}

	/**
	 * Cut from Front Message Byte Unit
	 * 
	 * @param value
	 * @param len
	 * @return
	 */	
	public static String cutByteString(String value, int len) {
		// Encodes with the platform default charset and decodes the first len bytes with the same
		// charset, so len counts bytes, not characters.
		byte[] bt = value.getBytes();
		return new String(bt, 0, len);
	}

	/**
	 * Append addLen spaces to the string
	 * 
	 * @param cnvtMsg
	 * @param addLen
	 * @return
	 */	
	public static String convertMsgToString(String cnvtMsg, int addLen) {
		// Appends one space per pass, so "AB" with addLen 3 gives "AB   ". An addLen of zero or
		// less returns the input unchanged, and a null input with a positive addLen becomes "null"
		// followed by the spaces.
		for (int i = 0; i < addLen; i++) {
			cnvtMsg = new StringBuffer(String.valueOf(cnvtMsg)).append(" ").toString();
		}
		return cnvtMsg;
	}

	/**
	 * String to int (0 for null or empty)
	 * 
	 * @param value
	 * @return
	 */	
	public static int getIntFromString(String value) {
		int iValue = 0;
		// Null and "" both give 0, but the text is not trimmed, so " 5" or "abc" throws
		// NumberFormatException.
		if (value != null && !value.equals("")) {
			iValue = Integer.parseInt(value);
		}
		return iValue;
	}

	/**
	 * String trim
	 * 
	 * @param value
	 * @return
	 */	
	public static String rightTrim(String value) {
		if (value == null || value.length() == 0) {
			return value;
		}
		char[] valueArray = value.toCharArray();
		int i = value.length();
		// Drops every trailing character whose code is at or below a space, including tabs and
		// newlines, so "ab \t" gives "ab" and an all-blank string gives "".
		while ((i > 0) && (valueArray[i - 1] <= ' ')) {
			i--;
		}
		return value.substring(0, i);
	}

	/**
	 * Substring by byte index
	 * 
	 * @param b
	 * @param idx1
	 * @param idx2
	 * @return
	 */	
	public static String substringByte(byte[] b, int idx1, int idx2) {
		if (b == null || b.length == 0)
			return "";
		int arraylen = b.length;
		// An out-of-range or reversed index pair gives "" instead of throwing, and idx1 equal to
		// idx2 also gives "".
		if (idx1 < 0 || idx1 > idx2 || idx2 > arraylen)
			return "";
		String msg = "";
		String tmp = new String(b, idx1, idx2 - idx1);
		// If a non-empty byte range decodes to nothing, the range is retried one byte shorter,
		// recursing until text appears or the range is empty.
		if (tmp.length() == 0 && idx2 != idx1) {
			tmp = substringByte(b, idx1, idx2 - 1);
		}
		return tmp;
	}

	/**
	 * Substring by byte index
	 * 
	 * @param b
	 * @param idx1
	 * @param idx2
	 * @return
	 */	
	public static String substringByte(String b, int idx1, int idx2) {
		// Converts with the default charset first, so idx1 and idx2 are byte offsets into the
		// encoded string.
		return substringByte(b.getBytes(), idx1, idx2);
	}

	/**
	 * read file
	 * 
	 */	
	public static PosMessage readFile(String passmsgName) throws PosMessageParserException {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader in = null;
		try {
			File srcFile = new File(passmsgName);
			fis = new FileInputStream(srcFile);
			isr = new InputStreamReader(fis);
			in = new BufferedReader(isr);
			ArrayList list = new ArrayList();
			String s = null;
			// Reading stops at end of file or at the first blank or whitespace-only line, so any
			// lines after a blank line are ignored.
			while ((s = in.readLine()) != null && s.trim().length() != 0) {
				list.add(s);
			}
			PosMessage mesmsg = new PosMESMessageImpl();
			// Only the first line becomes the message. An empty file makes get(0) throw, and the
			// catch below turns that into a PosException.
			String msgstr = (String) list.get(0);
			mesmsg.setTC(msgstr);
			return mesmsg;
		} catch (Exception e) {
			throw new PosException("File Message is not read. - " + e.getMessage());
		} finally {
			// Runs on success and on failure, closing the readers and the stream in reverse order
			// of opening.
			PosGlueUtil.closeReader(in);
			PosGlueUtil.closeReader(isr);
			PosGlueUtil.closeInputStream(fis);
		}
	}

	/**
	 * read file
	 * (String file to PosMessage)
	 * 
	 */	
	public static PosContext readFile(PosContext context) throws PosMessageParserException {
		PosMessage[] messages = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader in = null;
		try {
			File srcFile = new File(context.getMessagesFileName());
			fis = new FileInputStream(srcFile);
			isr = new InputStreamReader(fis);
			in = new BufferedReader(isr);
			
			ArrayList list = new ArrayList();
			String s = null;
			while ((s = in.readLine()) != null && s.trim().length() != 0) {
				list.add(s);
			}

			// One message per non-blank line, in file order, each holding the whole line as its TC
			// string.
			messages = new PosMessage[list.size()];
			for (int i = 0; i < list.size(); i++) {
				messages[i] = new PosMESMessageImpl();
				messages[i].setTC((String) list.get(i));
				if (logger.isDebugEnabled()) {
					logger.logDebug("File Message read - " + list.get(i));
				}
			}
			
			context.setMessages(messages);
			return context;

		} catch (Exception e) {
			// Any failure, including a missing file, is rethrown as a PosException that carries
			// the original message.
			throw new PosException("File Message is not read. - " + e.getMessage());
		} finally {
			PosGlueUtil.closeReader(in);
			PosGlueUtil.closeReader(isr);
			PosGlueUtil.closeInputStream(fis);
		}
	}

	/**
	 * timestamp -> string yyyyMMdd funtion
	 * 
	 * @param date
	 * @param datetype
	 * @return
	 */	
	public static String convertDateToString(Timestamp date, int datetype) {
		String convertDate = null;
		SimpleDateFormat sdateformat = null;
		// datetype is the output width, and each supported width maps to a pattern of that many
		// letters: 8 gives year, month and day, and 14 adds hours, minutes and seconds.
		switch (datetype) {
			case 8 :
				sdateformat = new SimpleDateFormat("yyyyMMdd");
				break;
			case 4 :
				sdateformat = new SimpleDateFormat("yyyy");
				break;
			case 6 :
				sdateformat = new SimpleDateFormat("yyyyMM");
				break;
			case 10 :
				sdateformat = new SimpleDateFormat("yyyyMMddHH");
				break;
			case 12 :
				sdateformat = new SimpleDateFormat("yyyyMMddHHmm");
				break;
			case 14 :
				sdateformat = new SimpleDateFormat("yyyyMMddHHmmss");
				break;
			default :
				// Unsupported widths are not formatted but filled with that many spaces, so 7
				// gives seven spaces.
				convertDate = convertMsgToString("", datetype);
				return convertDate;
		}
		if (logger.isDebugEnabled()) {
			logger.logDebug("date.toString()=" + date.toString());
		}
		// Formats in the default time zone of the JVM.
		convertDate = sdateformat.format(date);
		return convertDate;
	}

	/**
	 * number -> string function
	 * 
	 * @param bdValue
	 * @param addLen
	 * @param precision
	 * @return
	 */	
	public static String getStringFromNumber(BigDecimal bdValue, int addLen, int precision) {
		if (logger.isDebugEnabled()) {
			logger.logDebug("Original Number  :: " + bdValue.toString());
		}
        if (logger.isDebugEnabled()) {
			// The truncated value is computed only for the debug log and does not change bdValue.
			BigDecimal trunc = bdValue.setScale(precision, BigDecimal.ROUND_DOWN);
			logger.logDebug("Truncat Number  :: " + trunc);
		}
		String nvalueTmp = "";
		try {
			if (bdValue != null) {
				if (precision > 0) {
					// Truncates toward zero to precision decimals, then shifts the point right to
					// make an implied-decimal integer: 12.345 with precision 2 gives 12.34, then
					// 1234.
					bdValue = bdValue.setScale(precision, BigDecimal.ROUND_DOWN).movePointRight(precision);
					if (logger.isDebugEnabled()) {
						logger.logDebug("Tru&Shi Number  :: " + bdValue);
					}
				}
				nvalueTmp = bdValue.toString();
			}
			int nValuelen = nvalueTmp.length();
			// An over-long value keeps its leftmost addLen characters, so the low-order digits are
			// lost: "123456" with addLen 4 gives "1234".
			if (nValuelen > addLen) {
				nvalueTmp = nvalueTmp.substring(0, addLen);
			} else if (nValuelen < addLen) {
				// Non-negative values get leading zeros: 1234 with addLen 6 gives "001234".
				if (bdValue.signum() >= 0) {
					nvalueTmp = new StringBuffer(
						new String(PosMessageUtil.getCharacters('0', (addLen - nValuelen)))
						).append(nvalueTmp).toString();
				} else {
					// Negative values keep the sign in front and put zeros after it: "-1234"
					// (length 5) with addLen 7 gives "-" + "00" + "1234", which is "-001234".
					nvalueTmp = new StringBuffer(
					    new String(PosMessageUtil.getCharacters('-', 1))
					    ).append(new String(PosMessageUtil.getCharacters('0', (addLen - nValuelen)))
						).append(nvalueTmp.substring(1)).toString();
				}
			}
			if (logger.isDebugEnabled()) {
				logger.logDebug("getStringFromNumber() value=" + nvalueTmp);
			}
			return nvalueTmp;
		} catch (Exception e) {
			// Any runtime failure during formatting is wrapped in a PosMessageCreatorException.
			throw new PosMessageCreatorException("Number message creation error", e);
		}
	}

	/**
	 * string -> timestamp funtion
	 * 
	 * @param datestr
	 * @return
	 */	
	public static java.util.Date convertStringToDate(String datestr) throws PosException {
		java.util.Date date = null;
		SimpleDateFormat sdateformat = null ;
		try {
			// The pattern is chosen from the string's length. A null datestr throws here, and the
			// catch below wraps it.
			switch (datestr.length()) {
				case 8 :
					sdateformat = new SimpleDateFormat("yyyyMMdd");
					break;
				case 0 :
					// An empty string yields null rather than a date.
					return date;
				case 4 :
					sdateformat = new SimpleDateFormat("yyyy");
					break;
				case 6 :
					sdateformat = new SimpleDateFormat("yyyyMM");
					break;
				case 10 :
					sdateformat = new SimpleDateFormat("yyyyMMddHH");
					break;
				case 12 :
					sdateformat = new SimpleDateFormat("yyyyMMddHHmm");
					break;
				case 14 :
					sdateformat = new SimpleDateFormat("yyyyMMddHHmmss");
					break;
				default :
					// Lengths other than 0, 4, 6, 8, 10, 12 and 14 throw here. The catch below
					// wraps this exception again, so the caller sees it as the cause.
					throw new PosMessageParserException(new StringBuffer(
					    String.valueOf(datestr)).append(" is unknown size format").toString());
			}
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			sdateformat.setLenient(false);
			date = sdateformat.parse(datestr);
			// The result is a java.sql.Timestamp, which is a Date subclass, so callers may cast
			// it.
			Timestamp t = new Timestamp(date.getTime());
			return t;
		} catch (Exception e) {
			throw new PosMessageParserException(new StringBuffer(
			        "Error occurrence while convertStringToDate() method accomplishing!!")
			        .append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * create file
	 * 
	 */	
	public static PosContext createFile(PosContext context) throws PosMessageCreatorException {
		FileOutputStream fos = null;
		try {
			PosMessage[] messages = context.getMessages();
			// The directory is the config path, then the chainCode property followed by "FileMsg",
			// then a separator.
			String msgDir = new StringBuffer(
			        String.valueOf(PosContext.getConfigPath())).append(File.separator).toString();
			msgDir = new StringBuffer(msgDir).append(
			        PosContext.getGlueProperty("chainCode")).append("FileMsg").toString();
	        msgDir = new StringBuffer(msgDir).append(File.separator).toString();
	        
	        File fileMKDIR = new File(msgDir);
	        // mkdirs also creates any missing parent directories.
	        if (!fileMKDIR.isDirectory()) {
			    fileMKDIR.mkdirs();
			}
	        
	        // The file is named after the first message's TCID plus ".txt". An empty messages
	        // array throws here and is wrapped below. A name that already exists is overwritten,
	        // because FileOutputStream truncates the file.
	        String fullPathMessagesFileName = new StringBuffer(
	                String.valueOf(msgDir)).append(messages[0].getTCID()).toString();
			fullPathMessagesFileName = new StringBuffer(
			        String.valueOf(fullPathMessagesFileName)).append(".txt").toString();
			
			File file = new File(fullPathMessagesFileName);
			fos = new FileOutputStream(file);
			for (int idx = 0; idx < messages.length; idx++) {
				// Each TC string is written in the default charset and followed by "\n", giving
				// one line per message, which matches the line-per-message parsing in
				// readFile(PosContext).
				fos.write(messages[idx].getTC().getBytes());
				fos.write("\n".getBytes());
			}
			// The finally block closes the stream again, which covers the failure path.
			fos.close();
			// Recording the path lets readFile(PosContext) find this file through
			// getMessagesFileName.
			context.setMessagesFileName(fullPathMessagesFileName);
			return context;
		} catch (Exception e) {
			throw new PosMessageCreatorException("Creating File is error!!" + e.getMessage(), e);
		} finally {
			PosGlueUtil.closeOutputStream(fos);
		}
	}

	/**
	 * Returns the list element at the index given by dataId,
	 * or the map value for the key dataId
	 * 
	 * @param indata
	 * @param dataId
	 * @return
	 */	
	public static Object getSource(Object indata, String dataId) {
		// For a List, dataId is parsed as an index. A non-numeric dataId throws
		// NumberFormatException, while an index outside the list or an empty list returns null.
		if (indata != null && indata instanceof List) {
			List tmplist = (List) indata;
			for (int k = 0; k < tmplist.size(); k++) {
				if (Integer.parseInt(dataId) == k) {
					indata = tmplist.get(k);
					return indata;
				}
			}
		} else if (indata != null && indata instanceof Map) {
			// For a Map, dataId is used as a plain String key, and an absent key returns null.
			indata = ((Map) indata).get(dataId);
			return indata;
		}
		// A null input or any type other than List or Map yields null.
		return null;
	}

	/**
	 * Returns true only for a non-null List, so a Map or null gives false.
	 */
	public static boolean isList(Object vlu) {
		if (vlu != null && vlu instanceof List) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prepends addChar repeatCnt times
	 * 
	 * @param inputData
	 * @param addChar
	 * @param repeatCnt
	 * @return
	 */	
	public static String getToString(String inputData, String addChar, int repeatCnt) {
		// Prepends addChar once per pass: ("12", "0", 3) gives "00012", and a repeatCnt of zero or
		// less returns inputData unchanged.
		for (int k = 0; k < repeatCnt; k++) {
			inputData = new StringBuffer(String.valueOf(addChar)).append(inputData).toString();
		}
		return inputData;
	}
    
    /**
	 * get corresponding message field string
	 * 
	 * @param mad
	 * @param mes
	 * @param repeatCnt
	 * @return
	 */	
	public static String getMsgString(PosMessageAttributeDefinition mad, PosMessage mes, int repeatCnt) {
		String f = "";
		String messageAttributeName = mad.getId();
		int messageAttributeLength = mad.getLength();
		String obj = null;
		// For a repeating "GE" field, the key id plus repeatCnt (for example id "ITEM" and 2 give
		// "ITEM2") is tried first; otherwise element repeatCnt of the ArrayList stored under the
		// plain id is used.
		if (mad.getType().equals("GE")) {
			String messageAttributeNameTmp =
			    new StringBuffer(String.valueOf(messageAttributeName)).append(String.valueOf(repeatCnt)).toString();
			if (mes.get(messageAttributeNameTmp) == null) {
				if (mes.get(messageAttributeName) != null) {
				    // The list must hold Strings, and a repeatCnt outside the list throws
				    // IndexOutOfBoundsException, which is not caught here.
				    obj = (String) ((ArrayList) mes.get(messageAttributeName)).get(repeatCnt);
				}
			} else if (mes.get(messageAttributeNameTmp) != null) {
			    obj = (String) mes.get(messageAttributeNameTmp);
			}
		} else {
			if (mes.get(messageAttributeName) != null) {
			    obj = (String) mes.get(messageAttributeName);
		    }
	    }
		// message stuffing
		if (obj == null) {
			// A missing value becomes a field of spaces of the defined length.
			f = convertMsgToString("", messageAttributeLength);
		} else {
			// Width is counted in characters: "ABC" with length 5 gives "ABC  ", and "ABCDEF" with
			// length 4 gives "ABCD".
			if (messageAttributeLength > obj.length()) {
			    f = convertMsgToString(obj, messageAttributeLength - obj.length());
			} else if (messageAttributeLength < obj.length()) {
			    f = cutString(obj, messageAttributeLength);
			} else {
			    f = obj;
			}
		}
		return f;
	}

    /**
	 * get corresponding message field string(byte 단위로 계산해야하는 경우)
	 * 
	 * @param mad
	 * @param mes
	 * @param repeatCnt
	 * @return
	 */	
	public static String getByteMsgString(PosMessageAttributeDefinition mad, PosMessage mes, int repeatCnt) {
		String f = "";
		String messageAttributeName = mad.getId();
		int messageAttributeLength = mad.getLength();
		String obj = null;
		if (mad.getType().equals("GE")) {
			String messageAttributeNameTmp =
				new StringBuffer(
				    String.valueOf(messageAttributeName)
				    ).append(String.valueOf(repeatCnt)).toString();
			if (mes.get(messageAttributeNameTmp) == null) {
				if (mes.get(messageAttributeName) != null) {
				    obj = (String) ((ArrayList) mes.get(messageAttributeName)).get(repeatCnt);
			    }
			} else if (mes.get(messageAttributeNameTmp) != null) {
			    obj = (String) mes.get(messageAttributeNameTmp);
			}
		} else {
			if (mes.get(messageAttributeName) != null) {
			    obj = (String) mes.get(messageAttributeName);
		    }
		}
		// message stuffing
		if (obj == null) {
			f = convertMsgToString("", messageAttributeLength);
		} else {
			// Width is counted in default-charset bytes, so under UTF-8 two three-byte characters
			// in a field of length 8 take 6 positions and get 2 spaces.
			int msgByte = obj.getBytes().length;
			if (messageAttributeLength > msgByte) {
				f = convertMsgToString(obj, messageAttributeLength - msgByte);
			} else if (messageAttributeLength < msgByte) {
				// An over-long value is cut at a byte boundary through cutByteString.
				f = cutByteString(obj, messageAttributeLength);
			} else {
				f = obj;
			}
		}
		return f;
	}

	/**
	 * get corresponding number message field string
	 * 
	 * @param mad
	 * @param mes
	 * @param repeatCnt
	 * @return
	 */	
	public static String getMsgNumber(PosMessageAttributeDefinition mad, PosMessage mes, int repeatCnt) {
		String f = "";
		String messageAttributeName = mad.getId();
		int messageAttributeLength = mad.getLength();
		BigDecimal bigVlu = null;
		try {
			if (mad.getType().equals("GE")) {
				String messageAttributeNameTmp =
				    new StringBuffer(String.valueOf(messageAttributeName)).append(String.valueOf(repeatCnt)).toString();
				if (mes.get(messageAttributeNameTmp) == null) {
					// A null list element is treated as absent, so it gives a blank field instead
					// of a zero.
					if (mes.get(messageAttributeName) != null && ((ArrayList) mes
						.get(
							messageAttributeName)).get(
							repeatCnt)
						!= null) {
							
						// A stored value that is not a BigDecimal fails this cast and is reported
						// by the catch below.
						bigVlu = (BigDecimal) ((ArrayList) mes.get(messageAttributeName)).get(repeatCnt);
					}
				} else if (mes.get(messageAttributeNameTmp) != null) {
					bigVlu = (BigDecimal) mes.get(messageAttributeNameTmp);
				}
			} else {
				if (mes.get(messageAttributeName) != null) {
				    bigVlu = (BigDecimal) mes.get(messageAttributeName);
			    }
			}
		} catch (Exception e) {
			// The message shows the value under the plain id, even when the failing value came
			// from the suffixed key.
			throw new PosMessageCreatorException(
				"It is Wrong Number : Message Attribute-"
					+ messageAttributeName
					+ ", Message Atttribute Value="
					+ mes.get(messageAttributeName),
				e);
		}
		// message stuffing
		if (bigVlu == null) {
			// An absent number is filled with spaces, not zeros.
			f = convertMsgToString("", messageAttributeLength);
		} else {
			try {
				// The definition's precision sets the implied decimals, so the field carries no
				// decimal point.
				f =
				PosMessageUtil.getStringFromNumber(
					bigVlu,
					messageAttributeLength,
					mad.getPrecision());
			} catch (PosMessageCreatorException e) {
				throw new PosMessageCreatorException(
					"Number message creation error : Message Attribute-"
						+ messageAttributeName
						+ ", Message Atttribute Value="
						+ mes.get(messageAttributeName),
					e);
			} catch (Exception e) {
				throw new PosMessageCreatorException(
					"Number message creation error : Message Attribute-"
						+ messageAttributeName
						+ ", Message Atttribute Value="
						+ mes.get(messageAttributeName),
					e);
			}
		}
		return f;
	}

	/**
	 * 해당하는 날자 메세지 필드 String 얻기
	 * 
	 * @param mad
	 * @param mes
	 * @param repeatCnt
	 * @return
	 */	
	public static String getMsgDate(
		PosMessageAttributeDefinition mad,
		PosMessage mes,
		int repeatCnt) {
		String f = "";
		String messageAttributeName = mad.getId();
		int messageAttributeLength = mad.getLength();
		java.sql.Timestamp bigVlu = null;
		try {
			if (mad.getType().equals("GE")) {
				String messageAttributeNameTmp =
				    new StringBuffer(String.valueOf(messageAttributeName)).append(String.valueOf(repeatCnt)).toString();
				if (mes.get(messageAttributeNameTmp) == null) {
					if (mes.get(messageAttributeName) != null
						&& ((ArrayList) mes
						.get(
							messageAttributeName)).get(
							repeatCnt)
						!= null) {
						// As with numbers, a null list element leaves the field blank, and a value
						// that is not a Timestamp fails the cast and is caught below.
						bigVlu =
							(java.sql.Timestamp) ((ArrayList) mes.get(messageAttributeName))
								.get(
								repeatCnt);
					}
				} else if (mes.get(messageAttributeNameTmp) != null) {
					bigVlu = (java.sql.Timestamp) mes.get(messageAttributeNameTmp);
				}
			} else {
				if (mes.get(messageAttributeName) != null) {
				    bigVlu = (java.sql.Timestamp) mes.get(messageAttributeName);
				}
			}
		} catch (Exception e) {
			throw new PosMessageCreatorException(
				"It is Wrong Date : Message Attribute-"
					+ messageAttributeName
					+ ", Message Atttribute Value="
					+ mes.get(messageAttributeName),
				e);
		}
		// message stuffing
		if (bigVlu == null) {
			f = convertMsgToString("", messageAttributeLength);
		} else {
			// The defined length picks the date pattern, so a length outside 4, 6, 8, 10, 12 and
			// 14 gives spaces even when a date is present.
			f = PosMessageUtil.convertDateToString(bigVlu, messageAttributeLength);
		}
		return f;
	}

}
//end of PosMessageUtil Class
