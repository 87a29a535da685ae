package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

/**
 * 이 클래스는 SAX Parser 를 이용해서 XML 파일을 읽는다.<br>
 *
 * <TABLE CELLSPACING=0 CELLPADDING=0 ALIGN=LEFT><TR><TD WIDTH=560>
 *   <hr size=1>
 *   <ol>
 *     <li><strong>이 클래스는 SAXParserFactory 를 반드시 생성해야한다.<BR>
 *	     파라미터가 없으면, SAXParserFactoryImpl.class 를 반환한다.<BR>
 *       <I>public static SAXParserFactory newInstance() throws FactoryConfigurationError</I>
 *     </li>
 *     <li>
 *	      생성된 SAXParserFactory 로 SAXParser 를 생성하고,<BR>
 * 	      SAXParser 에서 다시 XMLReader 를 생성해야 된다.<BR>
 *       <I>public SAXParser newSAXParser() throws ParserConfigurationException, SAXException</I><BR>
 *       <I>public XMLReader getXMLReader() throws SAXException</I>
 *     </li>
 *     <li>
 *	      parsing 된 데이터를 이용하다면,<BR>
 *	      ContentHandler 의 함수들을 오버라이드 해야한다.<BR>
 *       <I>public void startElement(String namespaceURI, String localName, String qName, Attributes atts)</I><BR>
 *       <I>public void endElement(String namespaceURI, String localName, String qName)</I><BR>
 *       <I>public void characters(char ch[], int start, int len)</I><BR>
 *     </li>
 *     <li>
 *	      생성된 XMLReader의 setContentHandler 에<BR>
 *       상기한 ContentHandler를 implements한 클래스를 넣어주고, XML을 Parsing한다.<BR>
 *       <I>public void setContentHandler(ContentHandler handler) throws NullPointerException</I><BR>
 *     </li>
 *   </ol>
 *   <hr size=1>
 * </TD></TR></TABLE>
 *
 */
public class PosSAXParser
    implements  ContentHandler, PosXMLParser
{
    /** xerces 라이브러리의 SAXParserFactoryImpl 클래스 */
	protected static final String XERCES_FACTORY_CLASS = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

    /** crimson 라이브러리의 SAXParserFactoryImpl 클래스 */
    protected static final String CRIMSON_FACTORY_CLASS = "org.apache.crimson.jaxp.SAXParserFactoryImpl";

    /** JDK 내장 xerces 라이브러리의 SAXParserFactoryImpl 클래스 (텍스트를 여러 조각으로 나누어 준다) */
    protected static final String JDK_XERCES_FACTORY_CLASS = "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";

    /** 텍스트를 이어 붙일 때 쓰는 줄바꿈 문자 */
    protected static final String NEWLINE = "\n";

    /** SAX Factory 클래스명 */
    protected static String factoryClassName = findFactoryClassName();
    
    /** documentData 를 보관하기 위한 Map */
    private Map result;

    /** 엘레먼트 단위로 스택에 쌓으기 위한 리스트*/
    private List elementStack;

    protected PosLog log;
    
    private InputSource inputSource;
    
    static Class callerClass;
    
    /**
     * 사용 중인 SAXParserFactory 의 클래스명을 구한다
     *
     * @return 
     */
    private static String findFactoryClassName() {
        String factoryClassName = "";

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factoryClassName = factory.getClass().getName();
        } catch (Exception e)
        {
        	System.err.println("Fail to load SAX Factory - " + e.toString());
        }
        return factoryClassName;
    }

    /**
     * Creates a new PosSAXParser object.
     */
    public PosSAXParser() {
    	Class class1 = callerClass;
		if(class1 == null)
			try
			{
				class1 = Class.forName("com.zentalin.glue.util.xml.PosSAXParser");
			}
			catch(ClassNotFoundException classnotfoundexception)
			{
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		callerClass = class1;
		log = PosLogFactory.getLogger(class1);
    }
    
    /**
     * 시스템 id를 파싱 대상으로 설정한다.
     *
     * @param systemId 
     */
    public PosSAXParser(String systemId) {
    	Class class1 = callerClass;
		if(class1 == null)
			try
			{
				class1 = Class.forName("com.zentalin.glue.util.xml.PosSAXParser");
			}
			catch(ClassNotFoundException classnotfoundexception)
			{
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		callerClass = class1;
		log = PosLogFactory.getLogger(class1);
    	inputSource = new InputSource(systemId);
    }

    /**
     * 주어진 파일을 파싱 대상으로 설정한다.
     *
     * @param file 
     *
     * @throws FileNotFoundException 
     */
    public PosSAXParser(File file) throws FileNotFoundException {
    	Class class1 = callerClass;
		if(class1 == null)
			try
			{
				class1 = Class.forName("com.zentalin.glue.util.xml.PosSAXParser");
			}
			catch(ClassNotFoundException classnotfoundexception)
			{
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		callerClass = class1;
		log = PosLogFactory.getLogger(class1);
    	inputSource = new InputSource(new FileInputStream(file));
    }
    
    /**
     * 매개변수로 넘어온 InputSource를 파싱 대상으로 설정한다.
     *
     * @param inputSource 
     */
    public PosSAXParser(InputSource inputSource) {
    	Class class1 = callerClass;
		if(class1 == null)
			try
			{
				class1 = Class.forName("com.zentalin.glue.util.xml.PosSAXParser");
			}
			catch(ClassNotFoundException classnotfoundexception)
			{
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		callerClass = class1;
		log = PosLogFactory.getLogger(class1);

		this.inputSource = inputSource;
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
     * 설정된 XML InputSource을 읽어 파싱한다.
     *
     * @return 
     *
     * @throws IOException 읽기에 실패한 경우(파일이 존재하지 않는 경우)
     * @throws SAXException 파싱에 실패한 경우
     * @throws ParserConfigurationException 파서를 생성할 수 없는 경우
     */
    public Map parse() throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = null;
        factory = SAXParserFactory.newInstance();
        factory.setValidating(Boolean.getBoolean("javax.xml.parsers.validation"));

        SAXParser parser = factory.newSAXParser();

        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(this);
        reader.setErrorHandler(new DefaultHandler());	// ErrorHandler

        reader.parse(inputSource);

        return result;
    }

    /**
     * SAX를 이용하여 xml 파싱할 때 document locator가 주어짐
     * 
     * @param locator 
     */
    public void setDocumentLocator(Locator locator) {
    }

    /**
     * document 의 파싱 시작, 파싱 전에 반드시 필요한 작업을 한다.
     */
    public void startDocument() throws SAXException {
        result = new LinkedHashMap();
        elementStack = new ArrayList();
    }

    /**
     * document 의 파싱 종료
     */
    public void endDocument() throws SAXException {
    }


    /**
     * 네임스페이스에 대한 정의가 존재하는 XML의 경우에 새로운 mapping이 생성되는 시점에 호출됨.
     * 
     * @param prefix 네임스페이스 전치어
     * @param uri (prefix에 의해서 네임스페이스가 결정되므로 무시됨)
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    /**
     * 네임스페이스에 대한 정의가 존재하는 XML의 경우에 시작이 되었던 mapping이 끝난 상태일 때 호출됨.
     * 
     * @param prefix 
     */
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Element 의 시작 태그 확인. <xxx>
     *
     * @param uri 
     * @param localName 
     * @param qName 
     * @param attributes 
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        Map elementMap = new LinkedHashMap();
        Map parentMap = null;
        Object parentObject = null;
        List list = new ArrayList();

        for (int i = 0; i < attributes.getLength(); i++) {
            elementMap.put(attributes.getQName(i), attributes.getValue(i));
        }

        // 스택이 비었을 땐 root태그 이기 때문에 바로 데이터를 삽입한다.
        if (elementStack.isEmpty()) {
            result.put(qName, elementMap);
        } 
        // 상위 Map 에 현재 파싱된 Element 의 이름으로 데이터를 삽입한다
        else {
            parentMap = (Map) elementStack.get(elementStack.size() - 1);
            
            parentObject = parentMap.get(qName);
            
            // 엘리먼트 명이 중복된 경우 List 로 담는다.
            if (parentObject instanceof Map) {
                parentMap.remove(qName);
                list.add(parentObject);
                list.add(elementMap);
                
                parentMap.put(qName, list);
            }
            // 해당엘리먼트 명으로 이미 List를 생성한 경우에 기존 LIST에 추가 
            else if (parentObject instanceof List) {
            	((List) parentObject).add(elementMap);
            }
            // 해당 엘리먼트명으로 데이터가 한번도 들어가지 않은 경우
            else {	// parentObject == null
            	parentMap.put(qName, elementMap);
            }
        }

        elementStack.add(elementMap);

        return;
    }

    /**
     * Element 의 끝 태그 확인. </xxx>
     *
     * @param uri 
     * @param localName 
     * @param qName 
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        //가장 최근에 들어간 element 삭제
        if (!elementStack.isEmpty()) {
            Map elementMap = (Map) elementStack.remove(elementStack.size() - 1);
            Object text = elementMap.get(XML_CDATA);

            if (text instanceof String) {
                elementMap.put(XML_CDATA, ((String) text).trim());
            }
        }

        return;
    }

    /**
     * 데이터 구간의 파싱.
     *
     * @param ch 
     * @param start 
     * @param length 
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        String CHARACTERS = new String(ch, start, length);
        boolean joinChunks = factoryClassName.equals(CRIMSON_FACTORY_CLASS) || factoryClassName.equals(XERCES_FACTORY_CLASS)
                || factoryClassName.equals(JDK_XERCES_FACTORY_CLASS);

        // 데드 스페이스에 대한 케릭터가 나오는 경우 일단 무시한다.
        if (CHARACTERS.trim().length() > 0 || (joinChunks && !elementStack.isEmpty()
                && ((Map) elementStack.get(elementStack.size() - 1)).get(XML_CDATA) != null)) {
            Map parentMap = (Map) elementStack.get(elementStack.size() - 1);

            if (joinChunks) {
            	
                // single element with character section like 
                // <STRING_TEST> test start tag 
                // test string 
                // test end tag 
                // </STRING_TEST> 
                
                StringBuffer textBuffer = new StringBuffer(500);
                Object oldText = parentMap.get(XML_CDATA);

                if (oldText != null) {
                    textBuffer.append(oldText).append(CHARACTERS);

                    parentMap.put(XML_CDATA, textBuffer.toString());
                } else {
                    parentMap.put(XML_CDATA, CHARACTERS);
                }
            } else {
                parentMap.put(XML_CDATA, CHARACTERS.trim());
            }
        }

        return;
    }

    /**
     * 애플리케이션에 따라 무시할지를 결정한다. 이 경우는 데드 스페이스를 무시하도록 한다.
     *
     * @param ch 
     * @param start 
     * @param length 
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }


    /**
     * XML 중간에서 application에 대한 명령 지시자를 처리함.
     * 일반적인 XML에는 해당 지시자가 사용되지 않음. 
     *
     * @param target 
     * @param pData 
     */
    public void processingInstruction(String target, String pData) throws SAXException {
    }

    /**
     * XML 중간에 DTD에서 참조한 엔티티의 구현이 skip된 경우 삽입됨.
     *
     * @param name 
     */
    public void skippedEntity(String name) throws SAXException {
    }
}
