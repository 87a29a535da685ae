/*
 * Turns an XML document into nested maps by acting as its own SAX content handler: parse() runs a
 * reader over the stored InputSource, and the callbacks build the result as events arrive. Each
 * element becomes a LinkedHashMap holding its attributes, its child elements under their tag names
 * and its trimmed text under "#text"; the root sits in the result under its own tag. The callbacks
 * share a stack of open element maps, the current text run and the text seen before it.
 * startDocument resets these, so one instance parses one document at a time.
 */
package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/*
 *  PosSAXParser.java
 *  XML Parser
*/
public class PosSAXParser implements ContentHandler, PosXMLParser {

	protected static final String XERCES_SAX_PARSER_FACTORY_CLASS = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

	protected static final String CRIMSON_SAX_PARSER_FACTORY_CLASS = "org.apache.crimson.jaxp.SAXParserFactoryImpl";

	protected static final String CARRIAGE_RETURN = "\n";

	/**
	 * Computed once when the class loads, from whatever factory SAXParserFactory.newInstance()
	 * picks; it stays empty if that lookup fails, which sends characters() down the overwrite
	 * branch.
	 */
	protected static String parserFactoryClass = getFactoryClassName();
	
	protected PosLog logger;

	private Map result;

	private List stack;

	private InputSource inputSource;

	private FileInputStream fileStream;

	/**
	 * Text received since the last start or end tag; it is cleared at each tag, so a run never
	 * spans elements.
	 */
	private StringBuffer textRun = new StringBuffer();

	/**
	 * Value of "#text" in the open element when the current run began, used by the joining branch
	 * in characters().
	 */
	private Object textBefore;

	/**
	 * getFactoryClassName
	 * @return String
	 */
	private static String getFactoryClassName() {
		String factoryClassName = "";

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factoryClassName = factory.getClass().getName();
		} catch (Exception e) {
			System.err.println("Fail to load SAX Factory - " + e.toString());
		}

		return factoryClassName;
	}

	/**
	 * 생성자<br>
	 */
	public PosSAXParser() {
		
		logger = PosLogFactory.getLogger(PosSAXParser.class);
	}

	/**
	 * 생성자<br>
	 */
	public PosSAXParser(String aString) {
		
		logger = PosLogFactory.getLogger(PosSAXParser.class);
		// InputSource(String) treats the string as a system identifier, a URI to read from, not as
		// document text the way loadXML(String) does.
		this.inputSource = new InputSource(aString);
	}

	/**
	 * 생성자<br>
	 */
	public PosSAXParser(File aFile) throws FileNotFoundException {
		
		logger = PosLogFactory.getLogger(PosSAXParser.class);

		// The stream stays open until parse() closes it in its finally block.
		this.fileStream = new FileInputStream(aFile);
		inputSource = new InputSource(this.fileStream);
	}

	/**
	 * 생성자<br>
	 */
	public PosSAXParser(InputSource aInputSource) {
		
		logger = PosLogFactory.getLogger(PosSAXParser.class);

		this.inputSource = aInputSource;
	}

	/**
	 * loadXML 함수<br>
	 */
	public Map loadXML(String aString) throws ParserConfigurationException, IOException, SAXException {

		this.inputSource = new InputSource(new StringReader(aString));

		return parse();
	}

	/**
	 * loadXML 함수<br>
	 */
	public Map loadXML(File aFile) throws ParserConfigurationException, IOException, SAXException, FileNotFoundException {

		this.fileStream = new FileInputStream(aFile);
		this.inputSource = new InputSource(this.fileStream);

		return parse();
	}

	/**
	 * loadXML 함수<br>
	 */
	public Map loadXML(InputSource aInputSource) throws ParserConfigurationException, IOException, SAXException {

		this.inputSource = aInputSource;

		return parse();
	}

	/**
	 * parse 함수<br>
	 */
	public Map parse() throws IOException, SAXException, ParserConfigurationException {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case; otherwise the parser does not validate.
		factory.setValidating(Boolean.getBoolean("javax.xml.parsers.validation"));

		SAXParser parser = factory.newSAXParser();

		XMLReader reader = parser.getXMLReader();

		// external entities are not resolved
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not know these features
		}

		reader.setContentHandler(this);
		// DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so only
		// fatal errors end the parse.
		reader.setErrorHandler(new DefaultHandler());
		try {
			reader.parse(this.inputSource);
		} finally {
			// Closes a stream opened from a File whether or not parsing failed, and clears it so a
			// later parse does not close it again.
			if (this.fileStream != null) {
				this.fileStream.close();
				this.fileStream = null;
			}
		}

		return this.result;
	}

	/**
	 * setDocumentLocator함수<br>
	 */
	public void setDocumentLocator(Locator aLocator) {
	}

	/**
	 * startDocument함수<br>
	 */
	public void startDocument() throws SAXException {

		// A new result map per document, so a map returned by an earlier parse is not changed by
		// reuse of the instance.
		this.result = new LinkedHashMap();

		this.stack = new ArrayList();

		this.textRun.setLength(0);
	}

	/**
	 * endDocument함수<br>
	 */
	public void endDocument() throws SAXException {
	}

	/**
	 * startPrefixMapping함수<br>
	 */
	public void startPrefixMapping(String aPrefix, String aUri) throws SAXException {
	}

	/**
	 * endPrefixMapping함수<br>
	 */
	public void endPrefixMapping(String aPrefix) throws SAXException {
	}

	/**
	 * startElement함수<br>
	 */
	public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) throws SAXException {
		this.textRun.setLength(0);

		Map currentMap = null;

		Object currentObj = null;

		Map parentMap = null;

		List list = new ArrayList();

		// attribute 처리
		currentMap = new LinkedHashMap();
		// Attributes are keyed by qualified name, in document order.
		for (int i = 0; i < aAttributes.getLength(); i++) {
			currentMap.put(aAttributes.getQName(i), aAttributes.getValue(i));
		}

		//      element 처리
		if (this.stack.isEmpty()) {
			// An empty stack means this is the root element.
			this.result.put(aQName, currentMap);
		} else {
			parentMap = (Map) this.stack.get(this.stack.size() - 1);

			currentObj = parentMap.get(aQName);

			// Repeated tags grow from a map to a list: for three <b/> children, the first is
			// stored as a map, the second replaces it with [first, second] and the third is
			// appended.
			if (currentObj instanceof Map) {
				parentMap.remove(aQName);
				list.add((Map) currentObj);
				list.add(currentMap);

				parentMap.put(aQName, list);
			} else if (currentObj instanceof List) {
				((List) currentObj).add(currentMap);
			} else {
				// First occurrence of the tag; if the parent has an attribute of the same name,
				// the child map replaces that value.
				parentMap.put(aQName, currentMap);
			}
		}

		// Pushed after being linked to its parent, so nested elements and text find it at the top.
		this.stack.add(currentMap);
	}

	/**
	 * endElement함수<br>
	 */
	public void endElement(String aUri, String aLocalName, String aQName) throws SAXException {
		this.textRun.setLength(0);
		if (!this.stack.isEmpty()) {
			// Pops the element's map; the emptiness check keeps the pop from failing on an empty
			// stack.
			this.stack.remove(this.stack.size() - 1);
		}
	}

	/**
	 * characters함수<br>
	 */
	public void characters(char[] aCh, int aStart, int aLength) throws SAXException {
		// A parser may deliver one text node in several chunks. The chunks of a run of text are
		// collected and trimmed together, and whitespace-only runs are dropped.
		if ((this.textRun.length() == 0) && (!this.stack.isEmpty())) {
			// Captured once per run, before any chunk of this run is stored, so the joining branch
			// adds to earlier text and not to this run's own partial value.
			this.textBefore = ((Map) this.stack.get(this.stack.size() - 1)).get("#text");
		}
		this.textRun.append(aCh, aStart, aLength);
		String data = this.textRun.toString().trim();

		if (data.length() > 0) {
			Map currentMap = (Map) this.stack.get(this.stack.size() - 1);

			// For other parsers the last run of text overwrites "#text". For Xerces or Crimson runs
			// separated by child elements are joined with "\n": "ab" then "cd" gives "ab\ncd".
			if ((!parserFactoryClass.equals(CRIMSON_SAX_PARSER_FACTORY_CLASS)) && (!parserFactoryClass.equals(XERCES_SAX_PARSER_FACTORY_CLASS))) {
				currentMap.put("#text", data);
			} else {
				StringBuffer buffer = new StringBuffer(500);
				Object original = this.textBefore;

				if (original != null) {
					buffer.append(original).append(CARRIAGE_RETURN).append(data);

					currentMap.put("#text", buffer.toString());
				} else {
					currentMap.put("#text", data);
				}
			}
		}
	}

	/**
	 * ignorableWhitespace 함수<br>
	 */
	public void ignorableWhitespace(char[] aCh, int aStart, int aLength) throws SAXException {
	}

	/**
	 * processingInstruction함수<br>
	 */
	public void processingInstruction(String aTarget, String aData) throws SAXException {
	}

	/**
	 * skippedEntity함수<br>
	 */
	public void skippedEntity(String aName) throws SAXException {
	}
}
