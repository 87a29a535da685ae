/*
 * Builds a PosService from the map that PosXMLUtil parses out of service/forward-service.xml on
 * the classpath.
 */
package com.zentalin.glue.util.xml;

import com.zentalin.glue.biz.control.PosService;

import java.net.URL;
import java.util.Map;

import org.xml.sax.InputSource;

public class TestMainXML {
	
	public static void main(String[] args) throws Exception {
	try {	
		PosXMLUtil  m_xmlutil = new PosXMLUtil();
		// If the resource is absent, getResource returns null and the next line throws, which the
		// catch prints.
		URL url = Thread.currentThread().getContextClassLoader().getResource("service/forward-service.xml");		
		url.getPath();	
		
		InputSource is = new  InputSource(url.openStream());
		m_xmlutil.loadXML(is);
		
		Map m                 = m_xmlutil.getXMLDat();
		
		new PosService(m);
	
	}  catch (Exception e) {
			e.printStackTrace();
	}
	}
}
