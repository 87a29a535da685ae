package com.zentalin.glue.web;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * <p>
 *  This is Preloader.
 *  Loading initializer class in preload startup.
 *   "web.xml" example
 *   <servlet>
 *     <display-name>Preloader</display-name>
 *     <servlet-name>PosPreLoader</servlet-name>
 *     <servlet-class>com.zentalin.glue.web.PosPreLoader</servlet-class>
 *     <init-param>
 *      <param-name>EventHandler</param-name>
 *      <param-value>initializeClassNameA</param-value>
 *     </init-param>
 *     <init-param>
 *       <param-name>EventHandler2</param-name>
 *       <param-value>initializeClassNameB</param-value>
 *     </init-param>
 *     <load-on-startup>1</load-on-startup>
 *   </servlet>
 */
public class PosPreLoader extends HttpServlet {
  private static final long serialVersionUID = -1054550281528319834L;
  
  private static boolean preLoading = false;  // -- set once the initializers have been launched
  
  /**
   * 
   * <p>
   *  Load init parameter.
   *  Errors are printed and do not stop the servlet.
   *  
   *  web.xml
   *      <init-param>
   *          <param-name>EventHandler</param-name>
   *          <param-value>initializeClassNameA</param-value>
   *      </init-param>
   *          <init-param>
   *          <param-name>EventHandler2</param-name>
   *          <param-value>initializeClassNameB</param-value>
   *      </init-param>
   * 
   * Needed "public void initialize()" 
   * <p>
   * 복잡한 "초기화(initializer)" 작업은 해당 클래스에서 전담하여 처리하도록 한다.
   * 
   * @param config ServletConfig instance 
   *        throws ServletException
   */
  public void init(ServletConfig config)
      throws ServletException {
    super.init(config);
    System.out.println("PreLoader start : isPreLoading = " + preLoading);
    try {
      if(!preLoading) 
      	loadInitParameters(config);
      
      preLoading = true;
    } catch (Exception e) {
    	// Exception 처리 방식 체크필요.
    	System.out.println("PreLoader loading error!!");
    	e.printStackTrace();
    } catch (Throwable e) {
    	System.out.println("PreLoader loading error!!");
    	e.printStackTrace();
    }
  }

  private void loadInitParameters(ServletConfig config) throws Exception {
    Enumeration names = config.getInitParameterNames();
    String paramName = null;
    String paramValue = null;
    while (names.hasMoreElements()) {
      paramName = (String) names.nextElement();
      paramValue = config.getInitParameter(paramName);
      System.out.println("paramName="+paramName+", paramValue="+paramValue);
      launchInitializer(paramValue);
    }
  }
  
  private void launchInitializer(String className) {
    Thread worker = new Thread(new Runnable(){
      private final String initializerClassName=className;
      public void run(){
        try {
          ClassLoader classloader = Thread.currentThread().getContextClassLoader();
          Class init = classloader.loadClass(initializerClassName);
          Object target = init.newInstance();
          try {
            Method method = init.getDeclaredMethod("initialize", (Class[])null);
            method.invoke(target, (Object[])null);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }); 
    worker.setDaemon(true);
    worker.setContextClassLoader(Thread.currentThread().getContextClassLoader());
    worker.start();
  }
}
