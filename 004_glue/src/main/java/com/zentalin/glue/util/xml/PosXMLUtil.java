package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.PosFileResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML 파일을 읽어서 Map type의 객체로 생성함<br>
 *
 */
public class PosXMLUtil {
	
	private Map xmlData = null;
	
	private PosXMLParser parser = new PosSAXParser();
	
    /**
     * Creates a new PosXMLUtil object.
     */
    public PosXMLUtil() {
    }
    
    /**
     * Creates a new PosXMLUtil object.
     *
     * @param parser 
     */
    public PosXMLUtil(PosXMLParser parser) {
    	this.parser = parser;
    }
    
    /**
     * 시스템 id를 이용해서 xml을 파싱한다.
     *
     * @param systemId 
     *
     * @throws ParserConfigurationException 
     * @throws IOException  
     * @throws SAXException 
     */
    public void loadXML(String systemId) throws ParserConfigurationException, IOException, SAXException {
    	xmlData = parser.loadXML(systemId);
    }

    /**
     * 주어진 파일을 이용해서 XML을 파싱한다.
     *
     * @param file 
     *
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     * @throws FileNotFoundException 
     */
    public void loadXML(File file) throws ParserConfigurationException, IOException, SAXException, FileNotFoundException {
    	xmlData = parser.loadXML(file);
    }
    
    /**
     * 매개변수로 넘어온 InputSource를 이용해서 XML을 파싱한다.
     *
     * @param inputSource 
     */
    public void loadXML(InputSource inputSource) throws ParserConfigurationException, IOException, SAXException {
    	xmlData = parser.loadXML(inputSource);
    }

    /**
     * xmlData 를 반환한다.
     *
     * @return 
     */
    public Map getXMLDat() {
        return xmlData;
    }
    
    /**
     * XML 파일에서 데이터를 읽어 MAP 컬렉션에 담아서 return<br>
     * 파일 이름으로 읽어오는 경우
     *
     * @param fileName XML 파일 이름
     *
     * @return XML DATA 를 담은 Map
     *
     * @throws Exception 
     */
    public Map loadXMLFileName(String fileName) throws Exception {
        
    	if (fileName == null)
        {
            throw new Exception("XML File Name is null");
        }
    	
        File file = new File(fileName);

        if (!file.exists()) {
            throw new Exception("XML File[" +
                file.getName() + "] dose not exists");
        }

        FileInputStream fis = new FileInputStream(file);

        try {
            this.loadXML(new InputSource(fis));
        } finally {
            fis.close();
        }

        return getXMLDat();
    }

    /**
     * XML 파일에서 데이터를 읽어 MAP 컬렉션에 담아서 return<br>
     * file 객체로 읽어오는 경우
     *
     * @param file 
     *
     * @return XML DATA 를 담은 Map
     *
     * @throws Exception 파일이 존재하지 않는 경우
     */
    public Map loadXMLFile(File file) throws Exception {
        
    	if (!file.exists()) {
            throw new Exception("XML File[" + file.getName() + "] dose not exists");
        }

        FileInputStream fis = new FileInputStream(file);

        try {
            loadXML(new InputSource(fis));
        } finally {
            fis.close();
        }
        
        return getXMLDat();
    }
    
    /**
     * XML 파일에서 데이터를 읽어 MAP 컬렉션에 담아서 return<br>
     * Class Path 에서 읽어 오는 경우
     *
     * @param fileName XML 파일 이름
     *
     * @return XML DATA 를 담은 Map
     *
     * @throws Exception 
     */
    public Map loadXMLFromClasspath(String fileName) throws Exception {
        if (fileName == null)
        {
            throw new Exception("XML File Name is null");
        }

        URL url = PosFileResourceUtil.getResource(fileName);
        
        InputStream is = url.openStream();
        try {
            loadXML(new InputSource(is));
        } finally {
            is.close();
        }
        
        return this.getXMLDat();
    }
}
