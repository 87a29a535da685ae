/*
 * Loads a classpath XML resource through PosXMLUtil and its default SAX parser, then passes the
 * resulting map to a PosService constructor.
 */
package com.zentalin.glue.util.xml;

import com.zentalin.glue.biz.control.PosService;

import java.net.URL;
import java.util.Map;

import org.xml.sax.InputSource;

public class TestMainXML {
	public static void main(String[] args) throws Exception {
		try {
			
			PosXMLUtil xml = new PosXMLUtil();
			URL xmlURL = Thread.currentThread().getContextClassLoader().getResource("BizAServic.xml");
			xmlURL.getPath();
			xml.loadXML(new InputSource(xmlURL.openStream()));
			Map data = xml.getXMLDat();

            PosService service = new PosService(data );
                                    
        }
        catch( Exception aEx ){
        	// A missing resource makes getResource return null, and the NullPointerException that
        	// follows also ends up here.
        	aEx.printStackTrace();
        }
	}
}
