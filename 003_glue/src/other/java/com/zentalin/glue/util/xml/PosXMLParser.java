/*
 * Contract shared by the DOM and SAX parsers for turning XML from a string, file or InputSource
 * into a nested Map.
 */
package com.zentalin.glue.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Xml Parsing interface
 */
public interface PosXMLParser {
	
	public Map loadXML(String xml) throws ParserConfigurationException, IOException, SAXException;
	public Map loadXML(File aFile) throws ParserConfigurationException, IOException, SAXException, FileNotFoundException;
	public Map loadXML( InputSource aInputSource ) throws ParserConfigurationException, IOException, SAXException;
	/**
	 * Parses whichever input source was set most recently.
	 */
	public Map parse() throws ParserConfigurationException, IOException, SAXException ;

}
