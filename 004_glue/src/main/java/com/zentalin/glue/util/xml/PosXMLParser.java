package com.zentalin.glue.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 이 인터페이스는 XML 파일을 읽어서<br>
 * 그 데이터를 Map 으로 반환하는 파서를 정의한다.<br>
 *
 */
public interface PosXMLParser {
	
	/** XML 데이터의 CDATA 를 대신해서 Map 에 쓰이는 key */
    public final static String XML_CDATA = "#text";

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
    public Map loadXML(String systemId) throws ParserConfigurationException, IOException, SAXException;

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
    public Map loadXML(File file) throws ParserConfigurationException, IOException, SAXException, FileNotFoundException;
    
    /**
     * 매개변수로 넘어온 InputSource를 이용해서 XML을 파싱한다.
     *
     * @param inputSource 
     *
     * @return 
     */
    public Map loadXML(InputSource inputSource) throws ParserConfigurationException, IOException, SAXException;
    
    public Map parse() throws ParserConfigurationException, IOException, SAXException;
}
