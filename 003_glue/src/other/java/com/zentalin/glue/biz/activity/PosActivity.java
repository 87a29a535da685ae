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
 * Abstract Class 형태로 Activity의 추상성을 지원한다. Activity는 Process 관리를 위한 기본 처리
 * Unit을 의미하며, 이를 통해 Job을 구성하게 된다. runActivity method를 구현하도록 정의한다. 그리고, 이를 통해,
 * 각 Activity 수행후 결과 값을 Return한다.
 * 
 * PosDelete, PosInsert, PosModify, PosSearch, PosParseMessage,
 * PosCreateMessage 등이 Activity에 해당되며,
 * 이러한 Activity들로 POS Framework의 JOB를 구성한다.
 * 
 */
public abstract class PosActivity {
	// Activity는 수행시 Property를 포함하며, Job Configuration File에 지정한다.
	private Map properties = null;
	// Activity 수행을 위한 DAO등의 DynamicFactory정보를 사용한다.
	private PosBeanFactory factory = PosContext.getBeanFactory();
	private PosComponentIF component = null;

	/**
	 * getClass() is the concrete subclass, so log entries carry the name of the activity actually
	 * running.
	 */
	protected PosLog logger = PosLogFactory.getLogger(getClass());

	// Activity에서 사용할 이름, 전이값(Transition Value), Event정보등을 기록한다.
	protected String name = null;
	protected Map transition = null;
	protected List eventList = null;

	/**
	 * 정의된 Activity를 수행한다. Activity 수행후, Transition에 의한 결과값을 return한다.
	 * 
	 * @param context
	 *            Activity수행을 위한 Data 정보들을 관리한다.
	 */
	public abstract String runActivity(PosContext context);

	// ----------------------------------- Property Method 설정
	// ----------------------------------//

	/**
	 * Activity Property을 설정한다.
	 * 
	 * @param config
	 *            설정하고자 하는 JOB Config정보
	 */
	public void setProperty(Map config) {
		// The map is stored as given and is not copied. addProperty and removeProperty change this
		// same map and throw NullPointerException until it is set.
		this.properties = config;
	}

	/**
	 * Activity Property에 Key, Value를 추가한다.
	 * 
	 * @param key
	 *            Property Key값
	 * @param value
	 *            Property Data값
	 */
	public void addProperty(String key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * Activity에 설정된 Property중 특정 Key를 삭제한다.
	 * 
	 * @param key
	 *            제거할 Key
	 */
	public void removeProperty(String key) {
		this.properties.remove(key);
	}

	/**
	 * Property중 특정 Key에 제공되는 값을 정의한다.
	 * 
	 * @param key
	 *            Property Key값
	 * @return Property Data값
	 */
	public String getProperty(String key) {
		// Returns null for a missing key. A value that is not a String throws ClassCastException.
		return (String) this.properties.get(key);
	}

	/**
	 * DAO의 객체를 BeanFactory(Spring Framework의 BeanFactory)를 통해서 가져온다.
	 * DAO의 이름을 함께 제공 받아야 한다.
	 * 
	 * @param daoName
	 *            사용하고자 하는 DAO의 이름
	 */
	public PosGenericDao getDao(String daoName) {
		// The bean under daoName must be a PosGenericDao, or the cast throws ClassCastException.
		PosGenericDao dao = (PosGenericDao) factory.getBeanObject(daoName);
		return dao;
	}

	/**
	 * 이전에 정의된 Component를 통해 Business Process를 수행한다.
	 * 
	 * @param componentID
	 *            수행될 Component ID이다.
	 * @param context
	 *            Process 수행을 위한 PosContext 객체
	 */
	public void processComponent(int componentID, PosContext context) {
		// The component is looked up again on every call. The field only keeps the most recent
		// one.
		component = PosComponentFactory.getInstance().getComponent(componentID);
		component.processComponent(context);
	}

	/**
	 * Transaction Manager 지정된 이름의 Transaction를 Commit을 수행한다.
	 * 
	 * @param transactionName
	 *            Transaction Name
	 */
	public void commitTransaction(String transactionName) {
		PosTransactionManager manager = (PosTransactionManager) factory.getBeanObject(transactionName);
		// The bean under transactionName must be a PosTransactionManager.
		manager.commit();
		logger.logInfo(transactionName + ": transaction is committed");
		// After the commit, the status is cleared and a new transaction is started so later
		// activities of the job still run inside one.
		manager.clearTransactionStatus();
		manager.startTransaction();
	}

	/**
	 * Transaction Manager 지정된 이름의 Transaction을 Rollback을 수행한다.
	 * 
	 * @param transactionName
	 *            Transaction Name
	 */
	public void rollbackTransaction(String transactionName) {
		PosTransactionManager manager = (PosTransactionManager) factory.getBeanObject(transactionName);
		manager.rollback();
		logger.logInfo(transactionName + ": transaction is rollback");
		// As with commit, a fresh transaction is started so work after the rollback is still
		// transactional.
		manager.clearTransactionStatus();
		manager.startTransaction();
	}

	// --------------------------- Getter & Setter Method 정의 ---------------------------//

	protected String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected Map getTransition() {
		return transition;
	}

	public void setTransition(Map transition) {
		this.transition = transition;
	}

	protected List getEventList() {
		return eventList;
	}

	public void setEventList(List eventList) {
		this.eventList = eventList;
	}
}
