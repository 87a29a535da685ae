/*
 * Turns XML into nested maps by way of a DOM tree. Each loadXML overload stores its source in the
 * shared inputSource field and then calls parse. parse builds the document and converts the root
 * through the recursive parseElement. It returns a one-entry map keyed by the root tag name.
 * Within each element map, attributes map their name to a string value, child tags map to a list
 * of child maps, and non-blank trimmed text sits under XML_CDATA.
 */
package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 이 클래스는 DOM Parser 를<br>
 * 이용해서 XML 파일을 읽는다.<br>
 */
public class PosDOMParser implements PosXMLParser {
    
    /** DocumentBuilderFactory */
    private DocumentBuilderFactory factoryBuilder = null;

    /** documentBuilder */
    private DocumentBuilder documentBuilder = null;

    protected PosLog log = PosLogFactory.getLogger(this.getClass());
    
    /**
     * Holds the source for the next parse; calling parse() directly reuses whatever the last
     * loadXML set, or null if none did.
     */
    private InputSource inputSource;
    
    /**
     * Creates a new PosDOMParser object.
     */
    public PosDOMParser() {
        factoryBuilder = DocumentBuilderFactory.newInstance();

        // If creating the builder fails, the error is only logged and documentBuilder stays null,
        // so each later parse fails at documentBuilder.parse.
        try {
            documentBuilder = factoryBuilder.newDocumentBuilder();
        } catch (Exception e) {
            log.logFatal("Fail to load XML Parser! Please set XML Parser Lib.", e);
        }
    }

    /**
     * 시스템 id를 이용해서 xml을 파싱한다.
     *
     * @param systemId 
     *
     * @return 
     *
     * @throws ParserConfigurationException 
     * @throws IOException  
     * @throws SAXException 
     */
    public Map loadXML(String systemId) throws ParserConfigurationException, IOException, SAXException {
    	inputSource = new InputSource(systemId);
        return this.parse();
    }

    /**
     * 주어진 파일을 이용해서 XML을 파싱한다.
     *
     * @param file 
     *
     * @return 
     *
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     * @throws FileNotFoundException 
     */
    public Map loadXML(File file) throws ParserConfigurationException, IOException, SAXException, FileNotFoundException {
    	FileInputStream in = new FileInputStream(file);
    	// The stream is closed in finally whether parse returns or throws, and only after the
    	// whole document has been read.
    	try {
    		inputSource = new InputSource(in);
    		return this.parse();
    	} finally {
    		in.close();
    	}
    }

    /**
     * 매개변수로 넘어온 InputSource를 이용해서 XML을 파싱한다.
     *
     * @param inputSource 
     *
     * @return 
     */
    public Map loadXML(InputSource inputSource) throws ParserConfigurationException, IOException, SAXException {
    	this.inputSource = inputSource;
    	return this.parse();
    }
    
    /**
     * 설정된 InputSource를 이용해서 xml을 파싱한다.
     *
     * @return 
     *
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     */
    public Map parse() throws ParserConfigurationException, IOException, SAXException {
        Document document = documentBuilder.parse(inputSource);
        Element rootElement = document.getDocumentElement();

        Map xmlMap = this.parseElement(rootElement);

        // Example: <cfg a="1"><item>x</item><item>y</item></cfg> yields {cfg={a=1,
        // item=[{#text=x}, {#text=y}]}}.
        Map resultMap = new HashMap(1);
        resultMap.put(rootElement.getTagName(), xmlMap);

        return resultMap;
    }

    /**
     * Element 의 속성과 자식 노드를 Map 으로 변환한다.
     *
     * @param ele 
     *
     * @return 
     */
    private Map parseElement(Element ele) {
        NamedNodeMap attributes = null;
        ArrayList subList = null;
        NodeList childNodes = null;
        int len = 0;
        Element child = null;
        Node node = null;
        String name = null;

        Map dataMap = new HashMap();

        // ATTRIBUTE 처리
        // dataMap.put( nodeName, value )
        if (ele.hasAttributes()) {
            attributes = ele.getAttributes();
            len = attributes.getLength();

            for (int i = 0; i < len; i++) {
                node = attributes.item(i);
                dataMap.put(node.getNodeName(), node.getNodeValue());
            }
        }

        // CHILD 처리
        // dataMap.put( name, arrayList )
        if (ele.hasChildNodes()) {
            childNodes = ele.getChildNodes();
        } else {
            // An element with no children yields just its attribute map, which is empty when it
            // has no attributes.
            return dataMap;
        }
        len = childNodes.getLength();

        for (int i = 0; i < len; i++) {
            node = childNodes.item(i);

            // CDATA and plain text are handled alike, and each non-blank piece overwrites the
            // previous one, so <a>x<b/>y</a> keeps only #text=y.
            if (Node.CDATA_SECTION_NODE == node.getNodeType()) {
                String cdata = node.getNodeValue().trim();

                if (!("".equals(cdata))) {
                    dataMap.put(XML_CDATA, cdata);
                }
            } else if (Node.TEXT_NODE == node.getNodeType()) {
                String cdata = node.getNodeValue().trim();

                if (!("".equals(cdata))) {
                    dataMap.put(XML_CDATA, cdata);
                }
            } else if (Node.ELEMENT_NODE == node.getNodeType()) {
                child = (Element) node;
                name = child.getTagName();

                Object existing = dataMap.get(name);
                // The key may already hold an attribute string, in which case that value is
                // dropped and a fresh list is started.
                subList = (existing instanceof ArrayList) ? (ArrayList) existing : null;

                if (subList == null) {
                    subList = new ArrayList();
                    dataMap.put(name, subList);
                }

                // Recursion depth equals the nesting depth of the document.
                subList.add(parseElement((Element) node));
            }
        }

        return dataMap;
    }
}
