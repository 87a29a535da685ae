package com.zentalin.glue.util.xml;

import com.zentalin.glue.PosException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * XML을 생성하는 클래스
 *
 */
public class PosXMLGenerator {
	/**
	 * List 객체로 XML을 생성한다
	 *
	 * @param encode 생성되는 XML의 Encode Type
	 * @param tagName root tag name
	 * @param listTagName List 의 각 Map 에 쓰이는 tag name
	 * @param dataList Map 을 담은 List
	 */
	public static String generateSimpleXMLFromList(String encode, String tagName,
	    String listTagName, List dataList) {
		StringBuffer output = new StringBuffer();

		if (encode == null) {
			encode = "EUC-KR";
		}

		if (tagName == null) {
			tagName = "root";
		}

		if ((dataList != null) && !dataList.isEmpty()) {
			output.append("<?xml version=\"1.0\" encoding=\"");
			output.append(encode).append("\" ?>");
			
			output.append("<").append(tagName).append(">");
			
			getXMLFromList(listTagName, dataList, output);

			output.append("</").append(tagName).append(">");
			
		} else {
			throw new PosException("The xml data(Map) is null or empty!");
		}

		return output.toString();
	}

	/**
	 * Map 객체로 XML을 생성한다
	 *
	 * @param encode 생성되는 XML의 Encode Type
	 * @param rootTagName root tag name
	 * @param outMap 입력받은 데이터를 담은 Map
	 */
	public static String generateSimpleXMLFromMap(String encode, String rootTagName,
	    Map outMap) {
		StringBuffer output = new StringBuffer();

		if (encode == null) {
			encode = "EUC-KR";
		}

		if (rootTagName == null) {
			rootTagName = "root";
		}

		if ((outMap != null) && !outMap.isEmpty()) {
			// XML 파일 선언 Tag를 설정한다.
			output.append("<?xml version=\"1.0\" encoding=\"");
			output.append(encode).append("\" ?>");

			getXMLFromMap(rootTagName, outMap, output);

		} else {
			throw new PosException("The xml data(Map) is null or empty!");
		}

		return output.toString();
	}

	/**
	 * Map 객체로 XML을 생성한다
	 *
	 * @param rootTagName root tag name
	 * @param map 입력받은 데이터를 담은 Map
	 * @param output XML 을 덧붙일 버퍼
	 */
	public static void getXMLFromMap(String rootTagName, Map map,
	    StringBuffer output) {
		Iterator it = map.keySet().iterator();
		Object key = null;
		Object value = null;

		// to append root tag
		output.append(new StringBuffer("<").append(rootTagName).append(">")
		    .toString());

		while (it.hasNext()) {
			key = it.next();

			// value 의 타입(List, Map, 그 외)에 따라 XML 을 만든다
			value = map.get(key);
			
			if (value == null) {
				output.append("<").append(key).append(">");
				output.append("</").append(key).append(">");
				continue;
			}

			if (value instanceof Map) {
				getXMLFromMap(key.toString(), (Map) value, output);
			} else if (value instanceof List) {
				getXMLFromList(key.toString(), (List) value, output);
			} else {
				output.append("<").append(key).append(">");
				output.append(escapeXml(String.valueOf(value)));
				output.append("</").append(key).append(">");
			}
		}

		output.append("</").append(rootTagName).append(">");
	}

	/**
	 * List 객체를 이용해서 XML을 생성한다
	 *
	 * @param tagName 각 Map 에 쓰이는 tag name.
	 * @param list Map 을 담은 List.
	 * @param output XML 을 덧붙일 버퍼.
	 *
	 */
	public static void getXMLFromList(String tagName, List list,
	    StringBuffer output) {
		int listSize = list.size();

		for (int i = 0; i < listSize; i++) {
			Object value = list.get(i);

			if (value instanceof Map) {
				getXMLFromMap(tagName, (Map) value, output);
			} else {
				throw new PosException("The List must have \"Map\" Type");
			}
		}
	}

	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
