package com.zentalin.glue.dao;

import com.zentalin.glue.bean.PosBeanFactoryImpl;

/**
 * JDBC DAO를 생산하는 팩토리 클래스.
 */
public class PosJdbcDaoFactory extends PosBeanFactoryImpl implements PosDaoFactory {
	
	/**
	 * 지정한 이름의 DAO 객체를 생성한다.
	 * @param name DAO 자원 이름
	 * @return 생성된 다오
	 */
	public PosGenericDao getDao(String name) {
		// beanFactory comes from PosBeanFactoryImpl. The cast fails with ClassCastException when
		// the bean under this name is not a PosGenericDao.
		return (PosGenericDao) beanFactory.getBean(name);
	}

}
