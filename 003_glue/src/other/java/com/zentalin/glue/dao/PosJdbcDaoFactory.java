/*
 * Returns the bean named beanName from the inherited ctx, cast to PosGenericDao.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.bean.PosBeanFactoryImpl;

public class PosJdbcDaoFactory extends PosBeanFactoryImpl implements PosDaoFactory{
	
	public PosGenericDao getDao(String beanName) {
		return (PosGenericDao)ctx.getBean(beanName);
	}
	
}
