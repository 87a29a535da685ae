package com.zentalin.glue.util.xml;

import com.zentalin.glue.util.PosFileResourceUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PosXMLUtil {

	private Map xmlData = null;
	/**
	 * SAX is the default. xmlData keeps only the latest result and is replaced on every load.
	 */
	private PosXMLParser parser = new PosSAXParser();
	private boolean enabled = true;
	private int counter = 0;
	protected PosLog logger;
	
	public PosXMLUtil() {		
		this.logger = PosLogFactory.getLogger(PosXMLUtil.class);
	}
	
	public PosXMLUtil(PosXMLParser  aParser) {		
		this.logger = PosLogFactory.getLogger(PosXMLUtil.class);
		this.parser = aParser;
	}
	
	public void loadXML( String xml ) throws ParserConfigurationException, IOException, SAXException{
		this.xmlData = this.parser.loadXML 	( xml );
	}
	
	public void loadXML( File aFile)
		throws ParserConfigurationException, IOException, SAXException, FileNotFoundException{
		this.xmlData = this.parser.loadXML	( aFile);
	}

	public void loadXML( InputSource aInputSource) 
		throws ParserConfigurationException, IOException, SAXException{
		this.xmlData = this.parser.loadXML( aInputSource );
	}

	/**
	 * Null until a load has succeeded.
	 */
	public Map getXMLDat(){
		return xmlData;
	}

	/**
	 * 주어진 이름의 XML File 을 parsing 한 Data를 return한다.
	 * @param aFileName - Parsing할 XML Data File Name
	 * @return Map - parsing 후의 내부값 
	 * @exception Exception
	 */
	public java.util.Map loadXMLFileName(java.lang.String aFileName) throws Exception {
		File xmlFile = null;

		// Rejected here with a message instead of failing inside the File constructor.
		if (aFileName == null) {
			throw new Exception("XML File Name is null");
		}

		xmlFile = new File(aFileName);
		// A directory passes this check, and the FileInputStream then throws
		// FileNotFoundException.
		if (!xmlFile.exists()) {
			throw new Exception("XML File[" + xmlFile.getName() + "] dose not exists");
		}

		java.io.FileInputStream xmlStream = new java.io.FileInputStream(xmlFile);

		try {
			this.loadXML(new InputSource(xmlStream));
		} finally {
			xmlStream.close();
		}

		return this.getXMLDat();
	}

	/**
	 * File 형식의 XML Data를 return한다.
	 * @param aFile - Parsing할 XML Data file
	 * @return Map - parsing 후의 내부값
	 * @exception Exception
	 */
	public java.util.Map loadXMLFile(java.io.File aFile) throws Exception {
		if (!aFile.exists()) {
			throw new Exception("XML File[" + aFile.getName() + "] dose not exists");
		}

		java.io.FileInputStream xmlStream = new java.io.FileInputStream(aFile);

		try {
			this.loadXML(new InputSource(xmlStream));
		} finally {
			xmlStream.close();
		}

		return this.getXMLDat();
	}

	/**
	 * Classpath 에서 찾은 XML 파일을 wrapping한 객체로 return.<br>
	 * @param aFileName Map 파일 경로
	 * @return Map XML Wrapping된 Map
	 * @exception Exception
	 */
	public java.util.Map loadXMLFromClasspath(java.lang.String aFileName) throws Exception {
		URL xmlURL = null;

		if (aFileName == null) {
			throw new Exception("XML File Name is null");
		}

		// A null URL from this lookup surfaces on the next line as NullPointerException, not as
		// the Exception thrown above.
		xmlURL = PosFileResourceUtil.getResource(aFileName);

		java.io.InputStream xmlIn = xmlURL.openStream();
		try {
			this.loadXML(new InputSource(xmlIn));
		} finally {
			xmlIn.close();
		}

		return this.getXMLDat();
	}
}
