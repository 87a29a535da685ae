package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/* PosDOMParser
 *
 * XML Parser
*/
public class PosDOMParser implements PosXMLParser {
	//--------------------/ Variables Area /---------------------//
	

	private DocumentBuilderFactory documentBuilderFactory = null;
	private DocumentBuilder documentBuilder = null;
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());
	private Map unusedMap;

	private InputSource inputSource;

	/**
	 * Default Constructor 
	 */
	public PosDOMParser(){
		// Features must be set before newDocumentBuilder(), because a builder takes its settings
		// from the factory when it is created.
		this.documentBuilderFactory = DocumentBuilderFactory.newInstance();

		// external entities are not resolved
		try{
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(ParserConfigurationException ex ) {
			// the parser does not know these features
		}

		try{
			this.documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
		} catch(Exception ex ) {
			// Creation failure is only logged, so documentBuilder stays null and every later
			// parse() throws NullPointerException.
			logger.logFatal("Fail to load XML Parser! Please set XML Parser Lib." , ex );
		}
	}

	/**
	 * XML Data( String) 을 parsing 한다.
	 * @param xml
	 * @return Map
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public Map loadXML(String xml)
		throws ParserConfigurationException, IOException, SAXException{
		// The string is read as document text through a reader.
		this.inputSource = new InputSource( new StringReader( xml));
		return parse();
	}

	/**
	 * XML File 을 parsing 한다.
	 * @param aFile
	 * @return Map
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public Map loadXML(File aFile)
		throws ParserConfigurationException, IOException, SAXException, FileNotFoundException{
		FileInputStream in = new FileInputStream( aFile );
		try {
			this.inputSource = new InputSource( in );
			return parse();
		} finally {
			in.close();
		}
	}

	/**
	 * InputSource 
	 * @param aInputSource
	 * @return Map
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public Map loadXML(InputSource aInputSource)
		throws ParserConfigurationException, IOException, SAXException{
		// The source is instance state, so calls that overlap on one instance replace each other's
		// source before parse() reads it.
		this.inputSource = aInputSource;
		return parse();
	}

	/**
	 * 설정된 InputSource 를 parsing 한다.
	 * @return Map
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public Map parse()
		throws ParserConfigurationException, IOException, SAXException {

		Document doc = this.documentBuilder.parse(inputSource);

		Element el = doc.getDocumentElement();
		
		Map attrMap = parseEl(el);

		// Holds exactly one entry: the root tag name mapped to the root element's map.
		Map dataMap = new HashMap(1); 
		dataMap.put(el.getTagName(), attrMap);

		return dataMap;
	}
	
	/**
	 * parse specific Element
	 * @param el
	 * @return Map
	 */
	private Map parseEl(Element el) {
		// Attributes map name to String. Child elements map tag name to an ArrayList of child
		// maps, and it is a list even for a single child, unlike PosSAXParser.
		Map data = new HashMap();
		
		Node childNode = null;

		String qName = null;
		String value = null;
		int len = 0;
		Attr attrImp = null;
		Map childNodeList = null;
		Object childNodePart = new HashMap();
		Node childNodeTemp = null;
		
		if ( el.hasAttributes()){
			NamedNodeMap map = el.getAttributes();
			len = map.getLength(); 
			
			Node attrNode = null;
			for ( int i = 0; i < len; i ++){
				attrNode = map.item(i);
				
				data.put( attrNode.getNodeName(), attrNode.getNodeValue() );
			}
		}

		if (el.hasChildNodes() ){
			NodeList childList = el.getChildNodes();			
			len = childList.getLength();			

			for (int i = 0; i < len; i++) {
				childNode = childList.item(i);
				// CDATA and text are trimmed alike and blank pieces are skipped. Every non-blank
				// piece overwrites "#text", so the last one wins.
				if (Node.CDATA_SECTION_NODE == childNode.getNodeType()) {
					value = childNode.getNodeValue().trim();
					if (!"".equals(value))
						data.put("#text", value);
				} else if (Node.TEXT_NODE == childNode.getNodeType()) {
					value = childNode.getNodeValue().trim();
					if (!"".equals(value))
						data.put("#text", value);
				} else if (Node.ELEMENT_NODE == childNode.getNodeType()) {
					qName = ((Element) childNode).getTagName();
	 
					// Repeated tags append to the same list in document order.
					childNodePart = data.get(qName) instanceof ArrayList ? data.get(qName) : null;
					if(childNodePart == null ) {
 						childNodePart = new ArrayList();
						data.put(qName, childNodePart);
					}
	
					((ArrayList)childNodePart).add( parseEl((Element) childNode));
				}
			}
		}

		return data;
	}

}
