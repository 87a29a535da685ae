/*
 * Runs a business service for a single HTTP call whose request parameter holds properties-format
 * text. Each entry is copied into a new PosContext flagged as an edge-server event, and a service
 * name is built from the TRANSACTION_CODE entry. The context then goes to the controller from
 * PosBizProvider. The reply is 200 with a success line, or 406 with the exception message when any
 * step throws.
 */
package com.zentalin.glue.web;

import com.zentalin.glue.biz.control.PosBizControlIF;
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

public class PosEdgeServerAdapter extends HttpServlet {
  /**
   * serialVersionUID Field.
   */
  private static final long serialVersionUID = 3763601505865381906L;
  /**
   * Name of the request parameter that carries the request as properties text.
   */
  public final String REQUEST_KEY = "ITRS";
  private PosLog logger = PosLogFactory.getLogger(this.getClass());

  /**
   * Initializes the servlet.
   * @param config - ServletConfig
   * @throws ServletException
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }
  
  /**
   * Loads the request parameter as properties into a PosContext and runs
   * the "TRANSACTION_CODE-service" service through the biz controller.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws ServletException
   * @throws IOException
   * void
   */
  public void service(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    logger.logInfo("Glue framework Edge server adapter called.");
    
    // When the parameter is absent, dataString is null and getBytes below throws, so the call ends
    // in the catch branch with a 406 status.
    String dataString = request.getParameter(REQUEST_KEY);
    
    if (logger.isDebugEnabled()) {
      logger.logDebug(new StringBuffer("Request String : ").append(dataString).toString());  
    }
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(dataString.getBytes());
      Properties props = new Properties();
      // Standard properties syntax applies, so a line such as TRANSACTION_CODE=ORD01 yields that
      // key and value; if a key repeats, the later line wins.
      props.load(is);
      
      PosContext ctx = new PosContext();
      ctx.setEdgeServerEvent();
      
      Enumeration eum = props.propertyNames();
      
      while (eum.hasMoreElements()) {
        String key = (String) eum.nextElement();
        ctx.put(key, props.get(key));
      }
      
      // For TRANSACTION_CODE=ORD01 the service name becomes "ORD01-service", replacing any
      // ServiceName entry copied from the text above.
      ctx.put("ServiceName", new StringBuffer().append(ctx.get("TRANSACTION_CODE")).append("-service").toString());
      
      PosBizControlIF controller = PosBizProvider.getController();
      controller.doAction(ctx);
      
      response.setStatus(HttpServletResponse.SC_OK);
      logger.logInfo("Glue framework service succeeded.");
      response.getWriter().println("Glue framework service succeeded.");
    } catch (Exception e) {
      logger.logError(new StringBuffer("Glue framework Edge Server adapter error!! : ").append(e.getMessage()).toString(), e);
      response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
      response.getWriter().println(e.getMessage());
    }
  }
}
