/*
 * A servlet that takes a transaction sent as Java properties text in the ITRS request parameter.
 * It copies each entry into a new PosContext marked as an edge-server event and hands that context
 * to the business controller. Success answers 200 with a fixed message. Any exception answers 406
 * with the exception message.
 */
package com.zentalin.glue.web;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <PRE>
 * Glue 
 * 
 * <b>특징</b>
 * Glue framework 자료교환부분 servlet
 * </PRE>
 * 
 */
public class PosEdgeServerAdapter extends HttpServlet {
	
	
	
	/** 
	 * EDGE 서버 전송으로 들어오는 키값
	 */
	public final String REQUEST_KEY = "ITRS";

	private PosLog log = PosLogFactory.getLogger(PosEdgeServerAdapter.class);
	

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

	}
	
	public void service(HttpServletRequest request,
						   			HttpServletResponse response)
								throws ServletException, IOException {
		
		log.logInfo("Glue framework Edge server adapter called.");
		
		// If the parameter is absent, reqString is null, and getBytes below throws
		// NullPointerException, which is caught and answered with 406.
		String reqString = request.getParameter(REQUEST_KEY);
		if(log.isDebugEnabled())
			log.logDebug("Request String : " +reqString);
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(reqString.getBytes());
			
			Properties reqProp = new Properties();
			// Properties.load on a stream decodes bytes as ISO 8859-1, so non-Latin text has to
			// arrive as unicode escapes.
			reqProp.load(bis);
			PosContext context = new PosContext();
			context.setEdgeServerEvent();
			Enumeration keys = reqProp.propertyNames();
			String tempKey = null;
			while(keys.hasMoreElements()){
				tempKey = (String)keys.nextElement();
				context.put(tempKey, (String)reqProp.get(tempKey));
			}
			
			// For example, an entry TRANSACTION_CODE=T100 gives the service name "T100-service".
			String sName = context.get("TRANSACTION_CODE")+"-service";
			context.put("ServiceName", sName);
			PosBizProvider.getController().doAction(context);

			response.setStatus(HttpServletResponse.SC_OK);
			log.logInfo("Glue framework service succeeded.");
			response.getWriter().println("Glue framework service succeeded.");
		} catch (Exception e) {
			log.logError("Glue framework Edge Server adapter error!! : " +e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
			response.getWriter().println(e.getMessage());
		} 
	}
	

}
