/*
 * A servlet that, on init, treats every init parameter value as a class name. For each one it
 * starts a daemon thread that loads the class, creates it with its no-argument constructor and
 * calls its declared no-argument initialize method. The static flag is set once the parameter loop
 * finishes, so later inits in the same class loader skip loading. Failures are printed and never
 * stop servlet start-up.
 */
package com.zentalin.glue.web;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class PosPreLoader extends HttpServlet {
	
	public static boolean isPreLoading = false;	
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("PreLoader start : isPreLoading = "+isPreLoading);
		try {
			if(!isPreLoading) {
				loading(config);
			}
			isPreLoading = true;
		} catch (Exception e) {
			System.out.println("PreLoader loading error!!");
			e.printStackTrace();
		} catch (Throwable e) {
			System.out.println("PreLoader loading error!!");
			e.printStackTrace();			
		}
	}
	
	private void loading(ServletConfig config) throws Exception {

		Enumeration paramEnum = config.getInitParameterNames();
		String paramName = null;
		String paramValue = null;
	
		while (paramEnum.hasMoreElements()) {
	
			paramName = (String)paramEnum.nextElement();
			paramValue = config.getInitParameter(paramName);
			System.out.println("paramName=" + paramName + ", paramValue=" + paramValue);
			loadClass(paramValue);
		}
	}
	
	/**
	 * Loads, instantiates and initializes the class on a daemon thread.
	 */
	private void loadClass(final String className) {
		
		Thread thread = new Thread( new Runnable() {
			public void run() {
				try {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					Class clazz = cl.loadClass(className);
					Object fObj = clazz.newInstance();
					try {
						// getDeclaredMethod finds only methods declared on the class itself, not
						// inherited ones. If initialize is missing, the error is printed and the
						// created instance is simply dropped.
						Method fMethod = clazz.getDeclaredMethod("initialize", null);
						fMethod.invoke(fObj, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch ( Exception e) {
					e.printStackTrace();
				}	
			}
		});
		thread.setDaemon(true);
		// Gives the thread the web application's class loader, so run() resolves the class names
		// from there.
		thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		thread.start();
	}
	
}
