package com.zentalin.glue.bean;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * PosBeanFactory를 제공하기 위해 Spring Framework를 활용한다.
 * 
 * @see PosBeanFactory
 * 
 */
public class PosBeanFactoryImpl implements PosBeanFactory {
    protected XmlBeanFactory ctx;

    public PosBeanFactoryImpl() {
        // The bean definitions are read from the classpath file when this object is built, so a
        // missing or malformed file fails here and not at the first lookup.
        this.ctx = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
    }

    /**
     * 지정된 이름으로 Bean을 가져온다.
     * 
     * @param beanName
     *            bean을 가져오기 위한 특정 이름
     */
    public Object getBeanObject(String beanName) {
        // Spring throws an exception for an unknown bean name instead of returning null.
        return ctx.getBean(beanName);
    }

    public ListableBeanFactory getWrappedBeanFactory() {
        return ctx;
    }
}
