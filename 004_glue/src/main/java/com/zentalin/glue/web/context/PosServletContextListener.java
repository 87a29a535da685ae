package com.zentalin.glue.web.context;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.ContextLoader;

/**
 * This class initializes Spring's Application Context.
 */
public class PosServletContextListener implements ServletContextListener {
  
  private ContextLoader contextLoader;
  
  /**
   * Initialize Application Context.
   * @param event  ServletContextEvent
   */
  public void contextInitialized(ServletContextEvent event) {
    this.contextLoader = createContextLoader();
    this.contextLoader.initWebApplicationContext(event.getServletContext());
  }
  
  /**
   * Creating Context Loader Instance.
   * @return ContextLoader instance
   */
  protected ContextLoader createContextLoader() {
    return new PosContextLoader();
  }
  
  /**
   * 
   * @return ContextLoader
   */
  public ContextLoader getContextLoader() {
    return this.contextLoader;
  }
  
  /**
   * Destroy ContextListener.
   * Spring releases Application Context 
   * @param event
   */
  public void contextDestroyed(ServletContextEvent event) {
    if (this.contextLoader != null) {
      this.contextLoader.closeWebApplicationContext(event.getServletContext());
    }
  }
}
