package com.zentalin.glue.bean;

import com.zentalin.glue.biz.constants.PosBizControlConstants;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * <code>PosBeanFactoryImpl</code> implements PosBeanFactory on top of
 * the beans defined in applicationContext.xml.
 * 
 */
public class PosBeanFactoryImpl implements PosBeanFactory {
	
	/**
	 * POS Glue Bean Factory (use Spring XmlBeanFactroy)  
	 */
	protected XmlBeanFactory beanFactory = new XmlBeanFactory(
	      new ClassPathResource("applicationContext.xml"));

	/**
	 * ${...} values in applicationContext.xml come from the glue properties, a system property of
	 * the same name taking precedence.
	 */
	public PosBeanFactoryImpl() {
		PropertyPlaceholderConfigurer placeholders = new PropertyPlaceholderConfigurer();
		placeholders.setLocation(new ClassPathResource(PosBizControlConstants.GLUE_CONFIG_FILE));
		placeholders.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
		placeholders.postProcessBeanFactory(beanFactory);
	}

	/** (non-Javadoc)
	 * @see com.zentalin.glue.bean.PosBeanFactory#getBeanObject(java.lang.String)
	 */
	public Object getBeanObject(String key) {
		 // Lookups go straight to the Spring factory, so an unknown key fails there instead of
		 // returning null.
		 return beanFactory.getBean(key);
	}

	/** (non-Javadoc)
	 * @see com.zentalin.glue.bean.PosBeanFactory#getWrappedBeanFactory()
	 */
	public ListableBeanFactory getWrappedBeanFactory() {
		// Exposes the underlying factory itself, so callers can see every bean defined in
		// applicationContext.xml.
		return beanFactory;
	}
	
}
