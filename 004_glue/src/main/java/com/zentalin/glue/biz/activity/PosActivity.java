package com.zentalin.glue.biz.activity;

import com.zentalin.glue.bean.PosBeanFactory;
import com.zentalin.glue.component.PosComponentFactory;
import com.zentalin.glue.component.PosComponentIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.transaction.PosTransactionManager;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.List;
import java.util.Map;

/**
 * <code>PosActivity</code> is the base class of all activities.
 * 
 * <b>Transaction Applied</b>
 */
public abstract class PosActivity {
	
	/**
	 * PARAM_SEPERATORS
	 */
	protected static final String PARAM_SEPERATORS = "|";
	/**
	 * EQUALS
	 */
	protected static final String EQUALS = "=";
	/**
	 * properties
	 */
	private Map properties = null;
	/**
	 * beanFactory
	 */
	private PosBeanFactory beanFactory = PosContext.getBeanFactory();
	/**
	 * component
	 */
	private PosComponentIF component = null;
	
	/**
	 * logger
	 */
	protected PosLog logger = PosLogFactory.getLogger(getClass());
	
	/**
	 * name : activity name
	 */
	protected String name = null;
	/**
	 * transition
	 */
	protected Map transition = null;
	/**
	 * eventList
	 */
	protected List eventList = null;
	
	/**
	 * runActivity
	 * @param ctx PosContext
	 * @return String
	 */
	public abstract String runActivity(PosContext ctx);

	/**
	 * Sets the properties.
	 * @param properties Map
	 */
	public void setProperty(Map properties) {
		this.properties = properties;
	}

	/**
	 * Adds a property (key, value).
	 * @param key String
	 * @param value String
	 */
	public void addProperty(String key, String value) {
		// Requires a map set by setProperty first, because the field starts as null.
		this.properties.put(key, value);
	}
	
	/**
	 * Removes a property.
	 * @param key key of property
	 */
	public void removeProperty(String key) {
		this.properties.remove(key);
	}

	/**
	 * Returns the value of a property.
	 * @param key key of property
	 * @return value of property
	 */
	public String getProperty(String key) {
		// Every property value must be a String or the cast fails. A missing key gives null.
		String value = (String) this.properties.get(key);
		return value;
	}
	
	/**
	 * Looks up a DAO bean.
	 * @param daoId daoId
	 * @return dao object
	 */
	public PosGenericDao getDao(String daoId) {
		// The bean registered under daoId must be a PosGenericDao, or the cast fails.
		return (PosGenericDao) this.beanFactory.getBeanObject(daoId);
	}
	
	/**
	 * processComponent.
	 * @param componentCode int
	 * @param ctx PosContext
	 */
	public void processComponent(int componentCode, PosContext ctx)  {
		// The component is kept in a field, so the last one processed stays referenced after the
		// call.
		this.component = PosComponentFactory.getInstance().getComponent(componentCode);	
		this.component.processComponent(ctx);
	}
	
	/**
	 * commitTransaction
	 * @param daoId String
	 */
	public void commitTransaction(String daoId) {
		// Here daoId must name a bean that implements PosTransactionManager.
		PosTransactionManager ptm =
			(PosTransactionManager) beanFactory.getBeanObject(daoId);
		// After the commit the status is cleared and a new transaction is started, so later DAO
		// work in the flow runs in a fresh transaction.
		ptm.commit();
		logger.logInfo(daoId + ": transaction is committed");
		ptm.clearTransactionStatus();
		ptm.startTransaction();
	}
	
	/**
	 * rollbackTransaction
	 * @param daoId String
	 */
	public void rollbackTransaction(String daoId) {
		PosTransactionManager ptm =
			(PosTransactionManager) beanFactory.getBeanObject(daoId);
		// Same order as commit: end, log, clear, then start again.
		ptm.rollback();
		logger.logInfo(daoId + ": transaction is rollback");
		ptm.clearTransactionStatus();
		ptm.startTransaction();
	}

	/**
	 * @return the name
	 */
	protected String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the transition
	 */
	protected Map getTransition() {
		return transition;
	}

	/**
	 * @param transition the transition to set
	 */
	@SuppressWarnings("unchecked")
	public void setTransition(Map transition) {
		this.transition = transition;
	}

	/**
	 * @return the eventList
	 */
	protected List getEventList() {
		return eventList;
	}

	/**
	 * @param eventList the eventList to set
	 */
	@SuppressWarnings("unchecked")
	public void setEventList(List eventList) {
		this.eventList = eventList;
	}
}
